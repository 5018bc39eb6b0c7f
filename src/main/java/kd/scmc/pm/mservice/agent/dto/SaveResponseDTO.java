/*
 * Serializable result of saving a purchase request: the new bill's id and number, both as text.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;

/**
 * 描述：采购申请单保存结果
 */
public class SaveResponseDTO implements Serializable {

    private String billId;

    private String billNo;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
