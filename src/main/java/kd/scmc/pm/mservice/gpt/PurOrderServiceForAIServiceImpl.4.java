package kd.scmc.pm.mservice.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.chat.RequestOptions;
import kd.ai.nova.chat.advisor.ToolCallAdvisor;
import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.cosmic.chat.AiccModelParser;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.scmc.pm.helper.PmDbParamServiceHelper;
import kd.scmc.pm.mservice.agent.dto.CommonResponse;
import kd.scmc.pm.mservice.agent.dto.LLMThinkingResponse;
import kd.scmc.pm.mservice.agent.dto.MessageDTO;
import kd.scmc.pm.mservice.agent.dto.PurApplyOrderDTO;
import kd.scmc.pm.mservice.agent.dto.PurApplyOrderDataDTO;
import kd.scmc.pm.mservice.agent.dto.PurApplySaveForAIRequestDTO;
import kd.scmc.pm.mservice.agent.dto.SaveResponseDTO;
import kd.scmc.pm.mservice.agent.dto.TaskMessageDTO;
import kd.scmc.pm.mservice.agent.tools.PriceAITools;
import kd.scmc.pm.mservice.api.PurOrderServiceForAIService;

import reactor.core.publisher.Flux;

/**
 * <p>采购订单服务实现类</p>
 * 该类实现了PurOrderServiceForAIService接口，提供了与AI助手进行交互的服务，包括：
 * 1. 处理WebSocket消息，进行意图识别和分发
 * 2. 调用大模型进行对话和分析
 * 3. 处理采购价格分析、采购申请创建等功能
 *
 * 核心功能：
 * - 意图识别和智能分发（价格分析、采购申请等）
 * - 大模型集成和流式响应处理
 * - WebSocket消息处理和实时通信
 * - 采购申请单的创建
 * - 物料价格和库存信息查询与分析
 */
public class PurOrderServiceForAIServiceImpl implements  PurOrderServiceForAIService{

    public static final ConcurrentMap<String, MessageDTO> userSessions = new ConcurrentHashMap<>();
    private static Log log = LogFactory.getLog(PurOrderServiceForAIServiceImpl.class);

    @Override
    public void getAiChatReponseByWebSocket(String messageWs) {
        log.info("Received message : {}",messageWs);
        MessageDTO messageDTO = JSONObject.parseObject(messageWs, MessageDTO.class);
        String userIdAndSessionId = messageDTO.getUserId()+messageDTO.getSessionId();
        String id = messageDTO.getId();
        String sessionId=messageDTO.getSessionId();
        String taskId = messageDTO.getTaskId();
        String param = messageDTO.getParam();
        String userId = messageDTO.getUserId();
        String orgId = messageDTO.getOrgId();
        String type = messageDTO.getType();
        String baseUrl = messageDTO.getBaseUrl();
        String tenantId = messageDTO.getTenantId();
        String accountId = messageDTO.getAccountId();

        log.info("0 Received message from : {}",param);
        userSessions.put(userIdAndSessionId, messageDTO);
        // 持久化用户消息（CHAT）
        if (Objects.equals("CHAT", type)) {
            asyncPersist(() -> {
                try {
                    Map<String, Object> msgParam = new HashMap<>(16);
                    msgParam.put("messageUid", id);
                    msgParam.put("sessionUid", sessionId);
                    msgParam.put("questionMsgId", "");
                    msgParam.put("taskId", taskId);
                    msgParam.put("msgType", "CHAT");
                    msgParam.put("userMessage", 1);
                    msgParam.put("useReasoning", 0);
                    msgParam.put("reasoningEnd", 0);
                    msgParam.put("finishFlag", 1);
                    msgParam.put("contentJson", JSON.toJSONString(Collections.singletonList(Collections.singletonMap("content", param))));
                    msgParam.put("param", param);
                    getSessionService().saveMessage(msgParam);
                } catch (Exception e) {
                    log.error("持久化用户消息失败", e);
                }
            });
        }
        String responseId ="message"+java.util.UUID.randomUUID();
        // 创建意图识别的客户端
        String toolCallModelCode = PmDbParamServiceHelper.getValue("PM_PRICE_CALL_MODEL_CODE");
        if (null == toolCallModelCode || kd.bos.util.StringUtils.isEmpty(toolCallModelCode)) {
            toolCallModelCode = "scmc-ai-qwen3-30b";
        }
        String classifyModelCode = PmDbParamServiceHelper.getValue("PM_PRICE_CLASSIFY_MODEL_CODE");
        if (null == classifyModelCode || kd.bos.util.StringUtils.isEmpty(classifyModelCode)) {
            classifyModelCode = "scmc-ai-qwen-plus";
        }
        ModelOptions classifyOptions = AiccModelParser.fromNumber(classifyModelCode)
            .sourceCode("SCMC_PRICE_AI")
            .parse();
        ChatClient classifyClient = ChatClient.builder(classifyOptions).build();

        ChatResponse classifyResponse = classifyClient.request()
            .system(ResManager.loadKDString("###Role: 供应链问题意图分类助手，专注于识别并分类供应链相关查询。 ###Task：根据用户传入的content进行问题分类，仅输出意图标签（SUPPLY_CHAIN_QUESTION/OTHER），无任何额外解释。###Step: 1. 读取用户查询，提取关键词及上下文； 2. 判断是否与供应链相关（含物料、供应商、价格、库存等主题）；3. 如果与供应链相关，返回SUPPLY_CHAIN_QUESTION，如果与供应链相关无关返回OTHER；4. 直接输出标签，不附加任何描述和其他内容。###Example 查询：请输出物料名称为牛奶的物料的价格对比？ 输出：SUPPLY_CHAIN_QUESTION 查询：明天天气怎么样？输出：OTHER","PurOrderServiceForAIImpl_16","scmc-pm-mservice"))
            .user(param)
            .call();
        String classify = classifyResponse.aiMessage().getText();
        if (Objects.equals(classify,"SUPPLY_CHAIN_QUESTION")||!Objects.equals("CHAT", type)) {
            try {
                if (Objects.equals("CHAT", type)) {
                    try {
                        String systemPrompt = String.format(ResManager.loadKDString("分析用户提问信息并调用合适的tools。用户传入物料信息包含中文判断为物料名称，优先判断使用[getInfoByNameAndCreateAnalyzeTask]，查询不到数据再调用[getInfoByNumberAndCreateAnalyzeTask];询问提到订单、单号或带有CGDD，可以使用[getPriceInfoByBillNo] ;硬性要求：每次调用查询物料信息的tools请额外增加以下三个入参,值直接透传不许修改:sessionKey=%1$s 、orgId=%2$s 、userId=%3$s ;如果用户提到日期范围调用getCurrentTime获取当前日期作为结束日期;", "PurOrderServiceForAIImpl_09","scmc-pm-mservice"), userIdAndSessionId,orgId,userId,baseUrl,tenantId,accountId);

                        // 构建选项并调用流式接口
                        ModelOptions toolOptions = AiccModelParser.fromNumber(toolCallModelCode)
                                .sourceCode("SCMC_PRICE_AI")
                                .parse();

                        boolean[] inThinkingMode = {false};  // 使用数组来允许在Lambda中修改
                        boolean[] inAnswerMode = {false};
                        StringBuilder reasoningAccumulator = new StringBuilder();
                        StringBuilder contentAccumulator = new StringBuilder();

                        RequestOptions requestOptions = RequestOptions.builder()
                                .enableThinking(true)
                                .reasoningContentAsThinking(false)
                                .build();
                        ChatClient toolClient = ChatClient.builder(toolOptions).build();
                        Flux<ChatResponse> flux = toolClient.request(requestOptions)
                                .system(systemPrompt)
                                .user(param)
                                .tools(new PriceAITools())
                                .advisors(new ToolCallAdvisor(5))
                                .stream();

                        // 逐步处理响应流
                        flux.doOnNext(response -> {
                            AiMessage aiMessage = response.aiMessage();
                            String text = aiMessage.text();

                            // 检查是否是思考内容
                            Boolean isReasoning = (Boolean) response.metadata().get("reasoning");

                            if (text != null && !text.isEmpty()) {
                                if (Boolean.TRUE.equals(isReasoning)) {
                                    if (!inThinkingMode[0]) {
                                        inThinkingMode[0] = true;
                                    }
                                    reasoningAccumulator.append(text);
                                    sendThinkingMessage(text, responseId, userIdAndSessionId,sessionId,taskId,id,true);
                                } else {
                                    if (inThinkingMode[0] && !inAnswerMode[0]) {
                                        inAnswerMode[0] = true;
                                    }
                                    contentAccumulator.append(text);
                                    // 直接将content的增量返回前端
                                    sendThinkingMessage(text, responseId, userIdAndSessionId,sessionId,taskId,id,false);
                                }
                            }
                        }).blockLast();

                        // 持久化流式回复最终内容
                        asyncPersist(() -> {
                            try {
                                Map<String, Object> msgParam = new HashMap<>(16);
                                msgParam.put("messageUid", responseId);
                                msgParam.put("sessionUid", sessionId);
                                msgParam.put("questionMsgId", id);
                                msgParam.put("taskId", taskId);
                                msgParam.put("msgType", "CHAT");
                                msgParam.put("userMessage", 0);
                                msgParam.put("useReasoning", inThinkingMode[0] ? 1 : 0);
                                msgParam.put("reasoningEnd", 1);
                                msgParam.put("finishFlag", 1);
                                msgParam.put("contentJson", JSON.toJSONString(Collections.singletonList(new HashMap<String, Object>() {{
                                    put("reasoningContent", reasoningAccumulator.toString());
                                    put("content", contentAccumulator.toString());
                                }})));
                                msgParam.put("param", "");
                                getSessionService().saveMessage(msgParam);
                            } catch (Exception e) {
                                log.error("持久化AI流式回复失败", e);
                            }
                        });
                    }catch (Exception e) {
                        log.error("5-2-WebSocket error:",e);
                        LLMThinkingResponse errorResponse = LLMThinkingResponse
                                .builder()
                                .content(ResManager.loadKDString("抱歉，处理请求时出现错误,请重试", "PurOrderServiceForAIImpl_10","scmc-pm-mservice"))
                                .role("assistant")
                                .reasoningContent(ResManager.loadKDString("抱歉，处理请求时出现错误,请重试", "PurOrderServiceForAIImpl_10","scmc-pm-mservice"))
                                .build();
                        MessageDTO responseMessage = MessageDTO.builder().type("CHAT")
                                .id(responseId)
                                .userId(userIdAndSessionId)
                                .sessionId(sessionId)
                                .taskId(taskId)
                                .questionMsgId(id)
                                .data(errorResponse)
                                .build();
                        sendMessageDTOToUser(userIdAndSessionId, responseMessage, userSessions.get(userIdAndSessionId));
                    }

                }
                if (Objects.equals("SAVE_PUR_APPLY", type)){
                    Map<String, Object> checkPermissionRequestBody = new HashMap<>();
                    checkPermissionRequestBody.put("userId", Long.parseLong(userId));
                    checkPermissionRequestBody.put("orgId", Long.parseLong(orgId));
                    checkPermissionRequestBody.put("checkType","applybill_save");
                    List<Map<String, Object>> permissionResultDTOS = checkHasPermission(checkPermissionRequestBody);
                    log.info("QUERY_CHECK_HAS_PERMISSION_URL result: {}", JSON.toJSON(permissionResultDTOS));
                    if (permissionResultDTOS!=null&&!permissionResultDTOS.isEmpty()&&(int)permissionResultDTOS.get(0).get("hasPermission")!=0){
                        // 创建平台应用任务的拆解信息
                        TaskMessageDTO purApplySaveTaskList = TaskMessageDTO.builder()
                                .userId(userIdAndSessionId)
                                .sessionId(sessionId)
                                .type("TASK_LIST")
                                .childTaskNumber("createPurApply")
                                .build();
                        sendTaskMessageToUser(userIdAndSessionId,purApplySaveTaskList, userSessions.get(userIdAndSessionId));


                        PurApplySaveForAIRequestDTO purApplySaveForAIRequestDTO = JSONObject.parseObject(param, PurApplySaveForAIRequestDTO.class);
                        purApplySaveForAIRequestDTO.setOrgId(orgId);
                        Map<String, Object> saveParam = (Map<String, Object>) JSON.toJSON(purApplySaveForAIRequestDTO);
                        Map<String, Object> saveData = new HashMap<>();
                        changeRequestData(saveParam,saveData);
                        Map<String, Object> requestParam = new HashMap<>();
                        requestParam.put("data", saveData);
                        String url ="/v2/pm/pm_purapplybill/purApplySaveForAI";
                        SaveResponseDTO saveResponseDTO = new SaveResponseDTO();
                        OpenApiResult resultApi = OpenApiSdkUtil.invoke(url, requestParam);
                        if (resultApi.getData()==null){
                            // 保存失败，未返回结果数据
                            // 创建空的响应对象（DTO）
                            PurApplyOrderDTO purApplyOrderDTO = new PurApplyOrderDTO();
                            PurApplyOrderDataDTO applyOrderDataDTO = new PurApplyOrderDataDTO();
                            applyOrderDataDTO.setOrgName("-");
                            applyOrderDataDTO.setBillNo(ResManager.loadKDString("保存采购申请单失败", "PurOrderServiceForAIImpl_14","scmc-pm-mservice"));
                            applyOrderDataDTO.setBizTypeName("-");

                            List<PurApplyOrderDataDTO> rows = new ArrayList<>();
                            rows.add(applyOrderDataDTO);
                            purApplyOrderDTO.setRows(rows);
                            CommonResponse<PurApplyOrderDTO> purchaseApplyOrderDataDTOCommonResponse = new CommonResponse<>();
                            purchaseApplyOrderDataDTOCommonResponse.setData(purApplyOrderDTO);
                            purchaseApplyOrderDataDTOCommonResponse.setStatus(true);
                            // 创建平台应用任务的执行结果信息
                            TaskMessageDTO purApplySaveTaskResult = TaskMessageDTO.builder()
                                    .type("TASK_RESULT")
                                    .childTaskNumber("createPurApply")
                                    .data(purchaseApplyOrderDataDTOCommonResponse)
                                    .build();
                            sendTaskMessageToUser(userIdAndSessionId,purApplySaveTaskResult, userSessions.get(userIdAndSessionId));
                            // 创建平台应用任务结束信息
                            TaskMessageDTO purApplySaveTaskFinishResult = TaskMessageDTO.builder()
                                    .type("TASK_FINISH")
                                    .childTaskNumber("createPurApply")
                                    .data(purchaseApplyOrderDataDTOCommonResponse)
                                    .build();
                            sendTaskMessageToUser(userIdAndSessionId,purApplySaveTaskFinishResult, userSessions.get(userIdAndSessionId));
                            CommonResponse<PurApplyOrderDTO> nullDataResponse = purchaseApplyOrderDataDTOCommonResponse;
                            asyncPersist(() -> {
                                try {
                                    Map<String, Object> childParam = new HashMap<>(8);
                                    childParam.put("taskUid", taskId);
                                    childParam.put("materialId", "");
                                    childParam.put("childTaskNumber", "createPurApply");
                                    childParam.put("childTaskName", "createPurApply");
                                    childParam.put("finishFlag", 1);
                                    childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertCreatePurApply(nullDataResponse)));
                                    getSessionService().saveChildTask(childParam);
                                } catch (Exception e) {
                                    log.error("持久化createPurApply子任务失败", e);
                                }
                            });
                        }else {
                            ApiSaveResult dataObj = (ApiSaveResult) resultApi.getData();
                            List<ApiSaveItemData> results = dataObj.getResult();
                            if (!results.isEmpty()) {
                                String billid = results.get(0).getId();
                                saveResponseDTO.setBillId(billid);
                            }
                            saveResponseDTO.setBillNo((String)saveData.get("billno"));
                            // 检查保存结果
                            if (dataObj.getSuccessCount() <= 0) {
                                // 保存失败，返回错误信息
                                // 创建空的响应对象（DTO）
                                PurApplyOrderDTO purApplyOrderDTO = new PurApplyOrderDTO();
                                PurApplyOrderDataDTO applyOrderDataDTO = new PurApplyOrderDataDTO();
                                applyOrderDataDTO.setOrgName("-");
                                applyOrderDataDTO.setBillNo(extractSaveErrorMessage(dataObj));
                                applyOrderDataDTO.setBizTypeName("-");

                                List<PurApplyOrderDataDTO> rows = new ArrayList<>();
                                rows.add(applyOrderDataDTO);
                                purApplyOrderDTO.setRows(rows);
                                CommonResponse<PurApplyOrderDTO> purchaseApplyOrderDataDTOCommonResponse = new CommonResponse<>();
                                purchaseApplyOrderDataDTOCommonResponse.setData(purApplyOrderDTO);
                                purchaseApplyOrderDataDTOCommonResponse.setStatus(true);
                                // 创建平台应用任务的执行结果信息
                                TaskMessageDTO purApplySaveTaskResult = TaskMessageDTO.builder()
                                        .type("TASK_RESULT")
                                        .childTaskNumber("createPurApply")
                                        .data(purchaseApplyOrderDataDTOCommonResponse)
                                        .build();
                                sendTaskMessageToUser(userIdAndSessionId,purApplySaveTaskResult, userSessions.get(userIdAndSessionId));
                                // 创建平台应用任务结束信息
                                TaskMessageDTO purApplySaveTaskFinishResult = TaskMessageDTO.builder()
                                        .type("TASK_FINISH")
                                        .childTaskNumber("createPurApply")
                                        .data(purchaseApplyOrderDataDTOCommonResponse)
                                        .build();
                                sendTaskMessageToUser(userIdAndSessionId,purApplySaveTaskFinishResult, userSessions.get(userIdAndSessionId));
                                CommonResponse<PurApplyOrderDTO> errorResponse = purchaseApplyOrderDataDTOCommonResponse;
                                asyncPersist(() -> {
                                    try {
                                        Map<String, Object> childParam = new HashMap<>(8);
                                        childParam.put("taskUid", taskId);
                                        childParam.put("materialId", "");
                                        childParam.put("childTaskNumber", "createPurApply");
                                        childParam.put("childTaskName", "createPurApply");
                                        childParam.put("finishFlag", 1);
                                        childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertCreatePurApply(errorResponse)));
                                        getSessionService().saveChildTask(childParam);
                                    } catch (Exception e) {
                                        log.error("持久化createPurApply子任务失败", e);
                                    }
                                });
                            } else {
                                String billno = saveResponseDTO.getBillNo();
                                OpenApiResult purchaseApplyOrderResponse = searchPurApplyOrder(userId, orgId, billno, true);
                                CommonResponse<PurApplyOrderDTO> response = new CommonResponse<>();
                                response.setMessage(purchaseApplyOrderResponse.getMessage());
                                response.setErrorCode(purchaseApplyOrderResponse.getErrorCode());
                                response.setStatus(purchaseApplyOrderResponse.isStatus());
                                if (response.isStatus()) {
                                    PurApplyOrderDTO purApplyOrderDTO = JSONObject.parseObject(JSON.toJSONString(purchaseApplyOrderResponse.getData()), PurApplyOrderDTO.class);
                                    response.setData(purApplyOrderDTO);
                                }
                                log.info("execute SAVE_PUR_APPLY received message is : " + response);

                                // 创建平台应用任务的执行结果信息
                                TaskMessageDTO purApplySaveTaskResult = TaskMessageDTO.builder()
                                        .type("TASK_RESULT")
                                        .childTaskNumber("createPurApply")
                                        .data(response)
                                        .build();
                                sendTaskMessageToUser(userIdAndSessionId,purApplySaveTaskResult, userSessions.get(userIdAndSessionId));
                                // 创建平台应用任务结束信息
                                TaskMessageDTO purApplySaveTaskFinishResult = TaskMessageDTO.builder()
                                        .type("TASK_FINISH")
                                        .childTaskNumber("createPurApply")
                                        .data(response)
                                        .build();
                                sendTaskMessageToUser(userIdAndSessionId,purApplySaveTaskFinishResult, userSessions.get(userIdAndSessionId));
                                CommonResponse<PurApplyOrderDTO> successResponse = response;
                                asyncPersist(() -> {
                                    try {
                                        Map<String, Object> childParam = new HashMap<>(8);
                                        childParam.put("taskUid", taskId);
                                        childParam.put("materialId", "");
                                        childParam.put("childTaskNumber", "createPurApply");
                                        childParam.put("childTaskName", "createPurApply");
                                        childParam.put("finishFlag", 1);
                                        childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertCreatePurApply(successResponse)));
                                        getSessionService().saveChildTask(childParam);
                                    } catch (Exception e) {
                                        log.error("持久化createPurApply子任务失败", e);
                                    }
                                });
                            }
                        }
                    }else{
                        // 创建平台应用任务的拆解信息
                        TaskMessageDTO purApplySaveTaskList = TaskMessageDTO.builder()
                                .userId(userIdAndSessionId)
                                .sessionId(sessionId)
                                .type("TASK_LIST")
                                .childTaskNumber("createPurApply")
                                .build();
                        sendTaskMessageToUser(userIdAndSessionId,purApplySaveTaskList, userSessions.get(userIdAndSessionId));
                        // 生成失败，缺乏相关权限
                        // 创建空的响应对象（DTO）
                        PurApplyOrderDTO purApplyOrderDTO = new PurApplyOrderDTO();
                        PurApplyOrderDataDTO applyOrderDataDTO = new PurApplyOrderDataDTO();
                        applyOrderDataDTO.setOrgName(ResManager.loadKDString("用户无该组织采购申请新增权限，生成失败", "PurOrderServiceForAIImpl_11","scmc-pm-mservice"));
                        applyOrderDataDTO.setBillNo("-");
                        applyOrderDataDTO.setBizTypeName("-");

                        List<PurApplyOrderDataDTO> rows = new ArrayList<>();
                        rows.add(applyOrderDataDTO);
                        purApplyOrderDTO.setRows(rows);
                        CommonResponse<PurApplyOrderDTO> purchaseApplyOrderDataDTOCommonResponse = new CommonResponse<>();
                        purchaseApplyOrderDataDTOCommonResponse.setData(purApplyOrderDTO);
                        purchaseApplyOrderDataDTOCommonResponse.setStatus(true);
                        // 创建平台应用任务的执行结果信息
                        TaskMessageDTO purApplySaveTaskResult = TaskMessageDTO.builder()
                                .type("TASK_RESULT")
                                .childTaskNumber("createPurApply")
                                .data(purchaseApplyOrderDataDTOCommonResponse)
                                .build();
                        sendTaskMessageToUser(userIdAndSessionId,purApplySaveTaskResult, userSessions.get(userIdAndSessionId));
                        // 创建平台应用任务结束信息
                        TaskMessageDTO purApplySaveTaskFinishResult = TaskMessageDTO.builder()
                                .type("TASK_FINISH")
                                .childTaskNumber("createPurApply")
                                .data(purchaseApplyOrderDataDTOCommonResponse)
                                .build();
                        sendTaskMessageToUser(userIdAndSessionId,purApplySaveTaskFinishResult, userSessions.get(userIdAndSessionId));
                        CommonResponse<PurApplyOrderDTO> noPermResponse = purchaseApplyOrderDataDTOCommonResponse;
                        asyncPersist(() -> {
                            try {
                                Map<String, Object> childParam = new HashMap<>(8);
                                childParam.put("taskUid", taskId);
                                childParam.put("materialId", "");
                                childParam.put("childTaskNumber", "createPurApply");
                                childParam.put("childTaskName", "createPurApply");
                                childParam.put("finishFlag", 1);
                                childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertCreatePurApply(noPermResponse)));
                                getSessionService().saveChildTask(childParam);
                            } catch (Exception e) {
                                log.error("持久化createPurApply子任务失败", e);
                            }
                        });
                    }
                }

                if (Objects.equals("CHOOSE_MATERIAL_RESULT", type)){
                    MessageDTO materialChooseResultMessage = JSONObject.parseObject(messageWs, MessageDTO.class);
                    JSONArray materialInfoList = JSONObject.parseArray(materialChooseResultMessage.getParam());
                    if (materialInfoList.size() == 1){
                        JSONObject materialInfo = materialInfoList.getJSONObject(0);
                        String materialId = materialInfo.getString("materialId");
                        BigDecimal inputPrice = materialInfo.getBigDecimal("inputPrice");
                        Date startTime = materialInfo.getDate("startTime");
                        Date endTime = materialInfo.getDate("endTime");
                        List<String> materialIdList = new ArrayList<>();
                        materialIdList.add(materialId);
                        getPriceAndInventoryInfoDTOS(userIdAndSessionId,orgId,userId,null, materialIdList,inputPrice, startTime, endTime);
                    }
                    if (materialInfoList.size() > 1){
                        List<String> materialIdList = new ArrayList<>(10);
                        Date startTime = null;
                        Date endTime = null;
                        for (int i = 0; i < materialInfoList.size(); i++){
                            JSONObject materialInfo = materialInfoList.getJSONObject(i);
                            String materialId = materialInfo.getString("materialId");
                            startTime = materialInfo.getDate("startTime");
                            endTime = materialInfo.getDate("endTime");
                            materialIdList.add(materialId);
                        }
                        getPriceAndInventoryInfoDTOS(userIdAndSessionId,orgId,userId,null, materialIdList,null, startTime, endTime);
                    }
                }

            } catch (Exception e) {
                log.error("Error during chat processing", e);
            }
        }else {
            LLMThinkingResponse lLMThinkingResponse = LLMThinkingResponse
                    .builder()
                    .content(ResManager.loadKDString("对不起，我只支持供应链价格相关问题，请尝试以下问题：按3500的价格采购名称为打印机的物料是否合适?请输出名称为打印机、音响的两个物料的价格对比。请问物料签字笔过去一年内的最低采购价是多少？", "PurOrderServiceForAIImpl_07","scmc-pm-mservice"))
                    .reasoningContent(ResManager.loadKDString("此问题超出本智能价格助手分析范畴，您可以询问如‘某类商品的历史采购价格趋势’‘按某个价格采购某物料是否合理’‘目前大批量采购某商品是否合适”等和价格分析或市场行情相关的问题，以便我为您提供更准确的信息。", "PurOrderServiceForAIImpl_08","scmc-pm-mservice"))
                    .role("assistant")
                    .build();

            MessageDTO responseMessage = MessageDTO.builder()
                    .type("CHAT")
                    .id(responseId)
                    .userId(userIdAndSessionId)
                    .sessionId(sessionId)
                    .taskId(taskId)
                    .questionMsgId(id)
                    .data(lLMThinkingResponse)
                    .build();
            sendMessageDTOToUser(userIdAndSessionId, responseMessage, userSessions.get(userIdAndSessionId));
            // 持久化拒绝回复
            String finalResponseId = responseId;
            asyncPersist(() -> {
                try {
                    Map<String, Object> msgParam = new HashMap<>(16);
                    msgParam.put("messageUid", finalResponseId);
                    msgParam.put("sessionUid", sessionId);
                    msgParam.put("questionMsgId", id);
                    msgParam.put("taskId", taskId);
                    msgParam.put("msgType", "CHAT");
                    msgParam.put("userMessage", 0);
                    msgParam.put("useReasoning", 0);
                    msgParam.put("reasoningEnd", 1);
                    msgParam.put("finishFlag", 1);
                    msgParam.put("contentJson", JSON.toJSONString(Collections.singletonList(new HashMap<String, Object>() {{
                        put("reasoningContent", lLMThinkingResponse.getReasoningContent());
                        put("content", lLMThinkingResponse.getContent());
                    }})));
                    msgParam.put("param", "");
                    getSessionService().saveMessage(msgParam);
                } catch (Exception e) {
                    log.error("持久化AI拒绝回复失败", e);
                }
            });
            // 发送TASK_FINISH消息结束本次对话
            TaskMessageDTO streamingFinishResult = TaskMessageDTO.builder()
                    .userId(userIdAndSessionId)
                    .sessionId(sessionId)
                    .type("TASK_FINISH")
                    .childTaskNumber("CHAT")
                    .data(null)  // 不携带数据，表示流式响应结束
                    .build();
            sendTaskMessageToUser(userIdAndSessionId, streamingFinishResult, userSessions.get(userIdAndSessionId));
        }
    }
}
