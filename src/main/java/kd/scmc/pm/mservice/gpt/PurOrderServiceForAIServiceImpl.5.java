package kd.scmc.pm.mservice.gpt;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.pm.mservice.agent.dto.LLMThinkingResponse;
import kd.scmc.pm.mservice.agent.dto.MessageDTO;
import kd.scmc.pm.mservice.agent.dto.TaskMessageDTO;
import kd.scmc.pm.mservice.api.PurOrderServiceForAIService;

public class PurOrderServiceForAIServiceImpl implements PurOrderServiceForAIService {

    public static final ConcurrentMap<String, MessageDTO> userSessions = new ConcurrentHashMap<>();
    private static Log log = LogFactory.getLog(PurOrderServiceForAIServiceImpl.class);

    /**
     * 发送思考过程消息
     */
    private void sendThinkingMessage(String text, String responseId, String userIdAndSessionId,
                                     String sessionId, String taskId, String id, boolean isReasoning) {
        // 构建思考过程响应DTO
        LLMThinkingResponse thinkingResponse = LLMThinkingResponse.builder()
                .content(isReasoning ? "" : text) // 如果是推理内容，则content为空
                .role("assistant")
                .reasoningContent(isReasoning ? text : "") // 如果是推理内容，则reasoningContent为当前chunk
                .build();
        // 构建响应DTO
        MessageDTO responseMessage = MessageDTO.builder()
                .type("CHAT")
                .id(responseId)
                .userId(userIdAndSessionId)
                .sessionId(sessionId)
                .taskId(taskId)
                .questionMsgId(id)
                .data(thinkingResponse)
                .build();
        sendMessageDTOToUser(userIdAndSessionId, responseMessage, userSessions.get(userIdAndSessionId));
    }
    /**
     * 提取保存结果中的错误信息
     */
    private String extractSaveErrorMessage(ApiSaveResult dataObj) {
        // 从result属性中提取错误信息
        if (dataObj != null && dataObj.getResult() != null && !dataObj.getResult().isEmpty()) {
            ApiSaveItemData firstResult = dataObj.getResult().get(0);
            if (firstResult != null && firstResult.getErrors() != null && !firstResult.getErrors().isEmpty()) {
                // 获取第一个错误
                ApiSaveRowErrorData firstError = firstResult.getErrors().get(0);
                if (firstError != null && firstError.getRowMsg() != null && !firstError.getRowMsg().isEmpty()) {
                    // 使用 String.join 方法将 List<String> 转换为字符串
                    return String.join(", ", firstError.getRowMsg());
                }
                return ResManager.loadKDString("保存采购申请单失败", "PurOrderServiceForAIImpl_14", "scmc-pm-mservice", new Object[0]);
            }
            return ResManager.loadKDString("保存采购申请单失败", "PurOrderServiceForAIImpl_14", "scmc-pm-mservice", new Object[0]);
        }
        return ResManager.loadKDString("保存采购申请单失败", "PurOrderServiceForAIImpl_14", "scmc-pm-mservice", new Object[0]);
    }

    /**
     * 发送消息DTO到用户
     */
    public void sendMessageDTOToUser(String userId, MessageDTO messageDTO, MessageDTO userInfo) {
        messageDTO.setUserId(userId);
        messageDTO.setTaskId(userInfo.getTaskId());
        messageDTO.setSessionId(userInfo.getSessionId());
        MsgSendFactory.getSender().send("PriceAIWebSocketHandler", JSONObject.toJSONString(messageDTO));
    }
    /**
     * 发送任务消息DTO到用户
     */
    public void sendTaskMessageToUser(String userId, TaskMessageDTO taskMessageDTO, MessageDTO userInfo) {
        taskMessageDTO.setUserId(userId);
        taskMessageDTO.setTaskId(userInfo.getTaskId());
        taskMessageDTO.setSessionId(userInfo.getSessionId());
        MsgSendFactory.getSender().send("PriceAIWebSocketHandler", JSONObject.toJSONString(taskMessageDTO));
    }

    /**
     * 设置默认的过滤条件
     */
    private void setDefaultFilter(List<QFilter> allFilters) {

        QFilter billStatus = new QFilter("billstatus", "=", "C");
        QFilter priceAndTax = new QFilter("billentry.priceandtax", "!=", BigDecimal.ZERO);
        QFilter changeStatus = new QFilter("changestatus", "!=", "B");
        QFilter isVirtualBill = new QFilter("isvirtualbill", "=", Boolean.FALSE);
        QFilter isSupplyTrans = new QFilter("supplytrans", "=", Boolean.FALSE);

        allFilters.add(billStatus);
        allFilters.add(priceAndTax);
        allFilters.add(changeStatus);
        allFilters.add(isVirtualBill);
        allFilters.add(isSupplyTrans);

    }

    @Override
    public OpenApiResult searchPurApplyOrder(String userId, String orgId, String billno, boolean checkFlag) {

        Map<String, Object> checkPermissionRequestBody = new HashMap<>();
        checkPermissionRequestBody.put("userId", Long.parseLong(userId));
        checkPermissionRequestBody.put("orgId", Long.parseLong(orgId));
        checkPermissionRequestBody.put("billNo", billno);
        checkPermissionRequestBody.put("checkType", "applybill_search");

        OpenApiResult response = new OpenApiResult();

        if (checkFlag) {
            List<Map<String, Object>> permissionResultDTOS = checkHasPermission(checkPermissionRequestBody);
            log.info("QUERY_CHECK_HAS_PERMISSION_URL result: " + permissionResultDTOS);
            if (permissionResultDTOS == null || permissionResultDTOS.isEmpty()) {
                //用户没有操作权限
                return response;
            }
            if ((int) permissionResultDTOS.get(0).get("hasPermission") == 0) {
                //用户没有操作权限
                return response;
            }
        }

        Map<String, Object> requestBody = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        data.put("billno", billno);
        data.put("userId", userId);
        requestBody.put("data", data);
        requestBody.put("pageNo", 1);
        requestBody.put("pageSize", 20);

        response = OpenApiSdkUtil.invoke("/v2/pm/pm_purapplybill/searchPurApply", requestBody);

        return response;
    }

    /**
     * 检验用户是否有权限操作当前单据
     */
    public List<Map<String, Object>> checkHasPermission(Map<String, Object> parameter) {

        // 创建结果列表
        List<Map<String, Object>> resultList = new ArrayList<>();
        Map<String, Object> result = new HashMap<>(2);

        Long userId = null;
        Long orgId = null;
        if (null != parameter.get("userId")) {
            userId = (Long) parameter.get("userId");
        }
        if (null != parameter.get("orgId")) {
            orgId = (Long) parameter.get("orgId");
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        if (userId == null) {
            //用户没有操作权限
            result.put("hasPermission", 0);
        }

        // 获取操作类型
        String billType = (String) parameter.get("checkType");
        QFilter filter = new QFilter("billno", "=", parameter.get("billNo"));
        switch (billType) {
            case "applybill_search":
                // 单据查询权限校验
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("pm_purapplybill", "billno,org", new QFilter[]{filter});
                if (dynamicObject == null) {
                    result.put("hasPermission", 0);
                }
                // 查询组织权限
                if (dynamicObject != null && dynamicObject.get("org") != null) {
                    long org = (long) dynamicObject.get("org");
                    int hasPermission = PermissionServiceHelper.checkPermission(userId, org, "02", "pm", "pm_purapplybill", "47150e89000000ac");
                    result.put("hasPermission", hasPermission);
                } else {
                    // 用户没有操作权限
                    result.put("hasPermission", 0);
                }
                break;
            case "applybill_save":
                // 单据保存权限校验
                int hasPermission = PermissionServiceHelper.checkPermission(userId, orgId, "02", "pm", "pm_purapplybill", "47156aff000000ac");
                result.put("hasPermission", hasPermission);
                break;
            case "orderbill_search":
                // 单据查询权限校验
                DynamicObject orderObject = QueryServiceHelper.queryOne("pm_purorderbill", "billno,org", new QFilter[]{filter});
                if (orderObject == null) {
                    result.put("hasPermission", 0);
                }
                // 查询组织权限
                if (orderObject != null && orderObject.get("org") != null) {
                    long org = (long) orderObject.get("org");
                    int hasPermissionOrder = PermissionServiceHelper.checkPermission(userId, org, "02", "pm", "pm_purorderbill", "47150e89000000ac");
                    result.put("hasPermission", hasPermissionOrder);
                } else {
                    // 用户没有操作权限
                    result.put("hasPermission", 0);
                }
                break;
            default:
                // 用户没有操作权限
                result.put("hasPermission", 0);
        }
        resultList.add(result);
        return resultList;
    }

    /**
     * 转换请求数据
     */
    private void changeRequestData(Map<String, Object> param, Map<String, Object> saveData) {
        if (null != param.get("billNo")) {
            saveData.put("billno", param.get("billNo"));
        } else {
            String schemeNum = CodeRuleServiceHelper.getNumber("pm_purapplybill", BusinessDataServiceHelper.newDynamicObject("pm_purapplybill"), null);
            saveData.put("billno", schemeNum);
        }
        if (param.get("orgId") != null) {
            saveData.put("org_id", param.get("orgId"));
        } else {
            saveData.put("org_id", RequestContext.get().getOrgId());
        }
        if (param.get("isTax") != null) {
            saveData.put("istax", param.get("isTax"));
        }
        saveData.put("currency_name",ResManager.loadKDString("人民币", "PurOrderController_currency_name", "scmc-pm-webapi", new Object[0]));
        List<Map<String, Object>> billEntry = new ArrayList<>();
        if (param.get("billEntry") != null) {
            List<Map<String, Object>> entryMapList = (List<Map<String, Object>>) param.get("billEntry");
            if (entryMapList != null && entryMapList.size() > 0) {
                for (Map<String, Object> objectMap : entryMapList) {

                    // 得到料品，不存在，跳过
                    if (null == objectMap.get("materialMasterId")) {
                        continue;
                    }
                    Map<String,Object> entry = new HashMap<>();
                    entry.put("applyqty",objectMap.get("applyQty"));
                    entry.put("price",objectMap.get("price"));
                    entry.put("priceandtax",objectMap.get("priceAndTax"));
                    if (null != objectMap.get("unitName")){
                        entry.put("unit_name",objectMap.get("unitName"));
                    }
                    entry.put("material_masterid_id",objectMap.get("materialMasterId"));
                    if (null != objectMap.get("supplierName")){
                        entry.put("supplier_name", objectMap.get("supplierName"));
                    }
                    if (null != objectMap.get("supplierId")){
                        entry.put("supplier_id", objectMap.get("supplierId"));
                    }
                    billEntry.add(entry);
                }
            }
            saveData.put("billentry", billEntry);
        }
    }
}
