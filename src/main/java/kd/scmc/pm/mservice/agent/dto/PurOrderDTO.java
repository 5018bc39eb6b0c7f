/*
 * Carries a few header values of one purchase order as a serializable bean with plain getters and
 * setters: bill number and id, operator, operator group, settlement currency and business unit. It
 * is the order part that PurOrderMaterialAnalyzeQueryDTO nests next to its material entries.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;

/**
 *  @Description 采购订单dto，只存储需要用的字段
 */
public class PurOrderDTO implements Serializable {

    /**
     * 单据编码
     */
    private String billNo;

    /**
     * 采购订单id
     */
    private Long billId;

    /**
     * 单据操作人
     */
    private Long operator;

    /**
     * 单据操作人所在人事组织
     */
    private Long operatorGroup;

    /**
     * 结算币别
     */
    private Long settleCurrency;

    /**
     * 业务单元id
     */
    private Long org;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getOperator() {
        return operator;
    }

    public void setOperator(Long operator) {
        this.operator = operator;
    }

    public Long getOperatorGroup() {
        return operatorGroup;
    }

    public void setOperatorGroup(Long operatorGroup) {
        this.operatorGroup = operatorGroup;
    }

    /**
     * Settlement currency is held as a numeric id only; PurOrderEntryAnalyzeResultDTO keeps the
     * currency symbol separately in currencySign.
     */
    public Long getSettleCurrency() {
        return settleCurrency;
    }

    public void setSettleCurrency(Long settleCurrency) {
        this.settleCurrency = settleCurrency;
    }

    /**
     * This value matches orgId in the result and query DTOs, but the names differ, so a copy that
     * matches properties by name will not carry it across.
     */
    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }
}
