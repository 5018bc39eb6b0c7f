package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 采购订单财务反写服务
 * <p>
 * Each method takes the write-back rows (mainbillentity, mainbillid, mainbillentryid, settleorgid,
 * amount, baseqty ...) and answers a map with "success" and "message".
 */
public interface PurFiService {

    /**
     * 反写应付数量和金额
     */
    Map<String, Object> WbApQtyAndAmount(List<Map<String, Object>> list);

    /**
     * 反写已付金额
     */
    Map<String, Object> WbPayAmountOnly(List<Map<String, Object>> list);

    /**
     * 反写付款计划关联付款金额
     */
    @Deprecated
    Map<String, Object> WbPayPlanJoinAmountOnly(List<Map<String, Object>> list);

    /**
     * 反写预付款金额
     */
    Map<String, Object> WbPreAmount(List<Map<String, Object>> list);

    /**
     * 反写已付金额和预付金额，分录明细上反写付款计划已付金额
     */
    Map<String, Object> WbPayPlanPayAmount(List<Map<String, Object>> list);

    /**
     * 反写已付金额和预付金额，分录明细上反写付款计划已付金额和关联付款金额
     */
    Map<String, Object> WbPayPlanJoinAmount(List<Map<String, Object>> list);
}
