/*
 * Serializable wrapper for the rows of a purchase-request query result.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 描述：采购申请单查询结果
 */
public class PurApplyOrderDTO implements Serializable {

    /**
     * 采购申请单行
     */
    private List<PurApplyOrderDataDTO> rows;

    public List<PurApplyOrderDataDTO> getRows() {
        return rows;
    }

    public void setRows(List<PurApplyOrderDataDTO> rows) {
        this.rows = rows;
    }
}
