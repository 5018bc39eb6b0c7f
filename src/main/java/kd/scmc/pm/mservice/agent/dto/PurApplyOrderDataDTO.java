/*
 * Display row of a purchase request. Per the field docs, billNo can hold an error message and
 * orgName a permission notice, so a reader can't tell from the field alone which kind of value it
 * holds.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;

/**
 * 描述：采购申请单展示数据
 */
public class PurApplyOrderDataDTO implements Serializable {

    /**
     * 单据编号；保存失败时放错误信息
     */
    private String billNo;

    /**
     * 申请组织名称；无权限时放提示信息
     */
    private String orgName;

    /**
     * 业务类型名称
     */
    private String bizTypeName;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getBizTypeName() {
        return bizTypeName;
    }

    public void setBizTypeName(String bizTypeName) {
        this.bizTypeName = bizTypeName;
    }
}
