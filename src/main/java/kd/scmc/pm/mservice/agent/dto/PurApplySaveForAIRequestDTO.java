/*
 * Request body for saving a purchase requisition: bill number, business time, organization id as a
 * String, a tax flag, currency name and the entry list.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PurApplySaveForAIRequestDTO implements Serializable {
    private String billNo;

    /**
     * No JSON date format is set on bizTime, unlike reqDate in ApplyBillEntryDTO, so the
     * serializer's default applies.
     */
    private Date bizTime;

    private String orgId;

    /**
     * Boolean object; its accessors are getTax and setTax, so the bean property is tax, not isTax.
     */
    private Boolean isTax;

    private String currencyName;

    private List<BillEntryDTO> billEntry;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getBizTime() {
        return bizTime;
    }

    public void setBizTime(Date bizTime) {
        this.bizTime = bizTime;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Boolean getTax() {
        return isTax;
    }

    public void setTax(Boolean tax) {
        isTax = tax;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public List<BillEntryDTO> getBillEntry() {
        return billEntry;
    }

    public void setBillEntry(List<BillEntryDTO> billEntry) {
        this.billEntry = billEntry;
    }
}
