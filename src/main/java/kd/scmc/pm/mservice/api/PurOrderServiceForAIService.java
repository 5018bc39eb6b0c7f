package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.result.OpenApiResult;

/**
 * 采购订单 AI 助手服务：价格分析、历史价格、库存汇总、WebSocket 对话与采购申请
 */
public interface PurOrderServiceForAIService {

    /**
     * 查询采购单行物料的价格分析，以及最高、最低、最新、平均价格（purOrder / materialEntries, startTime, endTime）
     */
    List<Map<String, Object>> analyzePurOrderMaterialEntriesPrice(Map<String, Object> params) throws Exception;

    /**
     * 通过单号或物料查询每个物料的历史采购价格（billNo / materialIdList, orgId, startTime, endTime,
     * supplierId, settleCurrency, groupByField）
     */
    List<List<Map<String, Object>>> listMaterialHistoryPrice(Map<String, Object> params) throws Exception;

    /**
     * 按比较类型（queryType: max / min / latest）获取一条价格采购单明细
     */
    List<Map<String, Object>> getPriceOrderByCompareType(Map<String, Object> params) throws Exception;

    /**
     * 物料价格统计 + 历史每笔采购单价 + 每月均价
     */
    List<Map<String, Object>> getMaterialPriceStatisticAndHistoryData(Map<String, Object> parameter) throws Exception;

    /**
     * 按物料、供应商分组的最新价格采购单明细
     */
    List<Map<String, Object>> getLatestPriceOrderGroupBySupplier(Map<String, Object> params) throws Exception;

    /**
     * 物料价格统计与库存情况（priceInfo, invInfoList）
     */
    List<Map<String, Object>> getPriceAndInvAllInfo(Map<String, Object> parameter) throws Exception;

    /**
     * 物料月均价，按物料分组
     */
    List<List<Map<String, Object>>> getMaterialAvgPriceEveryMonth(Map<String, Object> params) throws Exception;

    /**
     * 处理 WebSocket 消息（MessageDTO 的 JSON 文本），结果推送给用户
     */
    void getAiChatReponseByWebSocket(String messageWs);

    /**
     * 查询采购申请单；checkFlag 为 true 时先校验查看权限
     */
    OpenApiResult searchPurApplyOrder(String userId, String orgId, String billno, boolean checkFlag);

    /**
     * 校验用户是否有权限操作当前单据（userId, orgId, billNo, checkType）
     */
    List<Map<String, Object>> checkHasPermission(Map<String, Object> parameter);
}
