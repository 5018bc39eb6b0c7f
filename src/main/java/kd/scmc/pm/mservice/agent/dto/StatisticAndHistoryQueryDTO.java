/*
 * Carries the input of a statistics-and-history query: material entries, a time window, a bill
 * number, a business unit id and the name of a grouping field. It can be filled through setters or
 * through the fluent Builder, which writes the same fields. Nothing here checks that startTime
 * precedes endTime, that either date is set, or that entries are present; any such checks belong
 * to the code that runs the query.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * @Description 采购订单辅助属性统计分析及将最新维度历史数据历史数据的查询参数
 */
public class StatisticAndHistoryQueryDTO implements Serializable {

    /**
     * 物料分录
     */
    List<PurOrderMaterialEntryDTO> materialEntries;

    /**
     * 起始时间
     */
    private Date startTime;

    /**
     * 结束时间
     */
    private Date endTime;

    /**
     * 采购订单编码
     */
    private String billNo;

    /**
     * 采购订单-业务单元id
     */
    private Long orgId;

    /**
     * 根据勾选的辅助属性字段进行历史数据铺展(分组)
     */
    private String groupByField;

    /**
     * materialEntries has package access rather than private, so classes in this package can read
     * and write it directly as well as through these accessors.
     */
    public List<PurOrderMaterialEntryDTO> getMaterialEntries() {
        return materialEntries;
    }

    public void setMaterialEntries(List<PurOrderMaterialEntryDTO> materialEntries) {
        this.materialEntries = materialEntries;
    }

    /**
     * java.util.Date is mutable and is stored by reference, so a caller that later changes its
     * Date object also moves this query's time window.
     */
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * groupByField is a plain string naming the field used to group history data; its allowed
     * values are not checked here.
     */
    public String getGroupByField() {
        return groupByField;
    }

    public void setGroupByField(String groupByField) {
        this.groupByField = groupByField;
    }


    public static Builder builder() {
        return new Builder();
    }

    /**
     * As with the other builders, build() returns the single wrapped instance, so one Builder
     * yields exactly one query object.
     */
    public static class Builder {
        private StatisticAndHistoryQueryDTO message;

        public Builder() {
            message = new StatisticAndHistoryQueryDTO();
        }

        public StatisticAndHistoryQueryDTO build() {
            return message;
        }

        public Builder materialEntries(List<PurOrderMaterialEntryDTO> materialEntries) {
            message.materialEntries = materialEntries;
            return this;
        }

        public Builder startTime(Date startTime) {
            message.startTime = startTime;
            return this;
        }

        public Builder endTime(Date endTime) {
            message.endTime = endTime;
            return this;
        }

        public Builder billNo(String billno) {
            message.billNo = billno;
            return this;
        }

        public Builder orgId(Long orgid) {
            message.orgId = orgid;
            return this;
        }

        public Builder groupByField(String groupByField) {
            message.groupByField = groupByField;
            return this;
        }
    }
}
