/*
 * Exposes price-analysis tools to a chat model: material lookup by name or number, analysis of a
 * purchase order's materials, the current date and purchase requisition lookup. Each remote call
 * runs on a thread pool and is awaited through a CompletableFuture with a timeout, and failures
 * and timeouts resurface as RuntimeException. Results are pushed to the user as JSON task messages
 * addressed by a session key found in PurOrderServiceForAIServiceImpl.userSessions, and the same
 * shared map gates the asynchronous saves of tasks and child tasks. A single matched material
 * triggers per-material child tasks plus model-written advice streamed on its own thread.
 */
package kd.scmc.pm.mservice.agent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.chat.RequestOptions;
import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.core.tool.annotation.Tool;
import kd.ai.nova.core.tool.annotation.ToolParam;
import kd.ai.nova.cosmic.chat.AiccModelParser;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scmc.pm.helper.PmDbParamServiceHelper;
import kd.scmc.pm.mservice.agent.dto.CommonResponse;
import kd.scmc.pm.mservice.agent.dto.MaterialInvInfoAndInvQtyResultDTO;
import kd.scmc.pm.mservice.agent.dto.MaterialQueryDTO;
import kd.scmc.pm.mservice.agent.dto.MessageDTO;
import kd.scmc.pm.mservice.agent.dto.PriceAndInventoryInfoDTO;
import kd.scmc.pm.mservice.agent.dto.PurOrderMaterialEntryDTO;
import kd.scmc.pm.mservice.agent.dto.StatisticAndHistoryQueryDTO;
import kd.scmc.pm.mservice.agent.dto.TaskMessageDTO;
import kd.scmc.pm.mservice.api.AIChatSessionService;
import kd.scmc.pm.mservice.gpt.AIChatSessionServiceImpl;
import kd.scmc.pm.mservice.gpt.ChildTaskDataConverter;
import kd.scmc.pm.mservice.gpt.PurOrderServiceForAIServiceImpl;

import org.apache.commons.lang3.StringUtils;

import reactor.core.publisher.Flux;

/**
 * 价格分析类AI Tools
 */
public class PriceAITools {
	/**
	 * Shared logger; asyncPersist and the persistence lambdas write their failures here.
	 */
	private static final Log log = LogFactory.getLog(PriceAITools.class);

	/**
	 * Creates a new session service on every call, so each persistence lambda running on a pool
	 * thread works with its own instance.
	 */
	private AIChatSessionService getSessionService() {
		return new AIChatSessionServiceImpl();
	}

	/**
	 * Queues the action on the pool and returns at once. Any exception the action throws is logged
	 * and swallowed, so a failed save never reaches the tool's caller or stops the messages
	 * already being pushed.
	 */
	private void asyncPersist(Runnable action) {
		ThreadPools.executeOnceIncludeRequestContext("ai-chat-persist", () -> {
			try {
				action.run();
			} catch (Exception e) {
				log.error("AI聊天持久化失败", e);
			}
		});
	}

	/**
	 * Formats the current moment in the server's default time zone with the yyyy-MM-dd pattern,
	 * the same pattern the other tools parse for startTimeString and endTimeString.
	 */
	@Tool(name = "getCurrentTime", description = "获取当前的真实时间/日期。当用户的问题和时间、日期相关时，使用该工具确认真实的时间")
	public String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * Resolves a material name or list of names. A one-element list is treated as a single name. A
	 * list of two or more goes through handleMutiMaterial, which only offers a choice. A single
	 * name goes through handleSingleMaterialName, which starts the analysis when exactly one
	 * material matches. If materialName and a multi-element list are both given, the single-name
	 * call runs last and its result replaces the list result. With neither, the empty list is
	 * returned.
	 */
	@Tool(name = "getInfoByNameAndCreateAnalyzeTask", description = "核心查询能力:1、按物料名称/多个物料名称查询：返回对应物料的信息 ；如果匹配到单个任务则创建分析任务；如果匹配多个物料，列出物料编码和物料名称让客户选择物料后创建分析任务 ; 2、硬性调用规则: 假如传入数字和中文混合（2021121400005主机、轴承001）,用户问了多个物料查询项（如：请输出打印机、0211的价格分析），不允许分开多次调用，以物料编码列表materialNumberList查询; 用户只提问单个编码，则物料编码传入（materialNumber)  ;需获取当前时间进行转换成yyyy-MM-dd格式字符串传入，如果未指定时间范围，不需要传时间相关参数; 假如客户带着价格且为数字进行询问[按300采购手机是否合适],则price传字符串[300]，非数字类型则忽略；")
	public List<MaterialQueryDTO> getPriceInfoByMaterialName(
			@ToolParam(name = "sessionKey", description = "sessionKey格式特殊的字符串,示例：112121sessione1-s111", required = true) String userIdAndSessionId,
			@ToolParam(name = "userId", description = "userId", required = true) String userId,
			@ToolParam(name = "orgId", description = "orgId", required = true) String orgId,
			@ToolParam(name = "materialName", description = "物料名称", required = false) String materialName,
			@ToolParam(name = "materialNameList", description = "多个物料名称,直接传字符串列表，示例[\"打印机\"]", required = false) List<String> materialNameList,
			@ToolParam(name = "price", description = "价格(数值型字符串如：100)", required = false) String price,
			@ToolParam(name = "startTimeString", description = "查询开始时间(yyyy-MM-dd)", required = false) String startTimeString,
			@ToolParam(name = "endTimeString", description = "查询结束时间(yyyy-MM-dd)", required = false) String endTimeString)
			throws ParseException {

		List<MaterialQueryDTO> result = new ArrayList<>(12);
		Date startTime = null;
		Date endTime = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Missing or empty time strings leave the bound null, so no time limit is passed on. A
		// string that does not parse with yyyy-MM-dd throws ParseException out of the tool.
		if (StringUtils.isNotEmpty(startTimeString)) {
			startTime = sdf.parse(startTimeString);
		}

		if (StringUtils.isNotEmpty(endTimeString)) {
			endTime = sdf.parse(endTimeString);
		}
		// Example: materialNameList ["printer"] with no materialName becomes materialName
		// "printer" and takes the single-material path instead of the choice path.
		if (StringUtils.isEmpty(materialName) && materialNameList != null && materialNameList.size() == 1) {
			materialName = materialNameList.get(0);
		}
		if (materialNameList != null && materialNameList.size() > 1) {
			result = handleMutiMaterial(userIdAndSessionId, materialNameList, null, startTime, endTime);
		}
		if (StringUtils.isNotEmpty(materialName)) {
			result = handleSingleMaterialName(userIdAndSessionId, userId, orgId, null, materialName, null, price,
					startTime, endTime);
		}
		return result;
	}

	/**
	 * Same flow as the name tool, but the terms are material numbers. A one-element
	 * materialNumberList becomes materialNumber, two or more are offered for choice via
	 * handleMutiMaterial, and a single number is analysed through handleSingleMaterialName, whose
	 * result wins if both are given.
	 */
	@Tool(name = "getInfoByNumberAndCreateAnalyzeTask", description = "核心查询能力: 1、按物料编码查询：用物料编码查询匹配物料的信息 ；如果匹配到单个物料则创建分析任务；如果匹配多个物料，列出物料编码和物料名称,让客户选择物料后创建分析任务 2、硬性调用规则:假如用户问了多个物料查询项（如：请输ITEM-01、0211、A401、a001的价格分析），不允许分开多次调用，以物料编码列表materialNumberList查询;用户只提问单个编码，则物料编码传入（materialNumber)  ;需获取当前时间进行转换成yyyy-MM-dd格式字符串传入，如果未指定时间范围，不需要传时间相关参数; 假如客户带着价格且为数字进行询问[按300采购手机是否合适],则price传字符串[300]，非数字类型则忽略，不传价格参数")
	public List<MaterialQueryDTO> getPriceAndInvAllInfoByMaterialNumber(
			@ToolParam(name = "sessionKey", description = "sessionKey格式特殊的字符串,示例：112121sessione1-s111", required = true) String userIdAndSessionId,
			@ToolParam(name = "userId", description = "userId", required = true) String userId,
			@ToolParam(name = "orgId", description = "orgId", required = true) String orgId,
			@ToolParam(name = "materialNumber", description = "物料编码", required = false) String materialNumber,
			@ToolParam(name = "materialNumberList", description = "多个物料编码,直接传字符串列表，示例[\"Mat001\"]", required = false) List<String> materialNumberList,
			@ToolParam(name = "price", description = "价格(数值型字符串如：100)", required = false) String price,
			@ToolParam(name = "startTimeString", description = "查询开始时间(yyyy-MM-dd)", required = false) String startTimeString,
			@ToolParam(name = "endTimeString", description = "查询结束时间(yyyy-MM-dd)", required = false) String endTimeString)
			throws ParseException {

		List<MaterialQueryDTO> result = new ArrayList<>(12);
		Date startTime = null;
		Date endTime = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if (StringUtils.isNotEmpty(startTimeString)) {
			startTime = sdf.parse(startTimeString);
		}

		if (StringUtils.isNotEmpty(endTimeString)) {
			endTime = sdf.parse(endTimeString);
		}
		if (StringUtils.isEmpty(materialNumber) && materialNumberList != null && materialNumberList.size() == 1) {
			materialNumber = materialNumberList.get(0);
		}
		if (materialNumberList != null && materialNumberList.size() > 1) {
			result = handleMutiMaterial(userIdAndSessionId, null, materialNumberList, startTime, endTime);
		}
		if (StringUtils.isNotEmpty(materialNumber)) {
			// The null in the name position makes handleSingleMaterialName query by
			// materialNumber.
			result = handleSingleMaterialName(userIdAndSessionId, userId, orgId, null, null, materialNumber, price,
					startTime, endTime);
		}
		return result;
	}

	/**
	 * Analyses every material on a purchase order. No price is passed, and the time bounds only
	 * reach the per-material queries that follow the bill lookup inside
	 * getPriceAndInventoryInfoDTOS, not the bill query itself.
	 */
	@Tool(name = "getPriceInfoByBillNo", description = "核心查询能力:1、按采购订单号查询：返回该订单下所有物料的信息；假如用户提到含时间限定条件的查询（如「最近一年 / 半年 / 3 个月」）,需获取当前时间进行转换成yyyy-MM-dd格式字符串传入，如果未指定时间范围，不需要传时间相关参数;")
	public List<PriceAndInventoryInfoDTO> getPriceInfoByBillNo(
			@ToolParam(name = "sessionKey", description = "sessionKey格式特殊的字符串,示例：112121sessione1-s111", required = true) String userIdAndSessionId,
			@ToolParam(name = "userId", description = "userId", required = true) String userId,
			@ToolParam(name = "orgId", description = "orgId", required = true) String orgId,
			@ToolParam(name = "billno", description = "订单号/单据号", required = false) String billno,
			@ToolParam(name = "startTimeString", description = "查询开始时间(yyyy-MM-dd)", required = false) String startTimeString,
			@ToolParam(name = "endTimeString", description = "查询结束时间(yyyy-MM-dd)", required = false) String endTimeString)
			throws ParseException {
		Date startTime = null;
		Date endTime = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if (StringUtils.isNotEmpty(startTimeString)) {
			startTime = sdf.parse(startTimeString);
		}

		if (StringUtils.isNotEmpty(endTimeString)) {
			endTime = sdf.parse(endTimeString);
		}
		// getPriceAndInventoryInfoDTOS takes orgId before userId, the reverse of this tool's
		// parameter order.
		return getPriceAndInventoryInfoDTOS(userIdAndSessionId, orgId, userId, billno,
				null, null, startTime, endTime);
	}

	/**
	 * Queries materials matching one name or number, with the name winning if both are set, and
	 * branches on the match count. Exactly one match runs the full analysis and returns its name
	 * flagged as task created. Several matches push a choice list and return their names and
	 * numbers. No match returns null. The billno argument is null from both callers.
	 */
	private List<MaterialQueryDTO> handleSingleMaterialName(String userIdAndSessionId, String userId, String orgId,
			String billno, String materialName, String materialNumber, String price, Date startTime, Date endTime) {
		// 准备查询参数
		Map<String, Object> param = new HashMap<>();

		if (StringUtils.isNotEmpty(materialName)) {
			param.put("materialName", materialName);
		} else if (StringUtils.isNotEmpty(materialNumber)) {
			param.put("materialNumber", materialNumber);
		}
		// The service call runs on a pool thread while this thread waits up to 30 seconds. A
		// timeout, a thrown service error or an interrupt becomes a RuntimeException, with the
		// interrupt flag restored first.
		CompletableFuture<List<Map<String, Object>>> future = new CompletableFuture<>();
		ThreadPools.executeOnceIncludeRequestContext("PriceAI-PurOrderServiceForAIService", () -> {
			try {
				// 调用查询物料服务
				List<Map<String, Object>> materialList = (List<Map<String, Object>>) DispatchServiceHelper
						.invokeBizService("scmc", "pm", "BaseDataForAIService", // 服务名称
								"queryMaterial", // 方法名称
								new Object[] { param } // 参数
				);
				// The instanceof test also rejects null, which becomes an empty list. Each row is
				// copied into a new HashMap, so the later puts of inputPrice, startTime and
				// endTime go into maps this method created.
				if (materialList instanceof List) {
					List<Map<String, Object>> copiedResult = materialList.stream().map(HashMap::new)
							.collect(Collectors.toList());
					future.complete(copiedResult);
				} else {
					future.complete(new ArrayList<>());
				}
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
		});
		List<Map<String, Object>> materialList = null;
		try {
			materialList = future.get(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (ExecutionException | TimeoutException e) {
			throw new RuntimeException(e);
		}

		// 处理查询结果
		if (materialList != null) {
			// 单个物料：创建分析任务，通知前端展示并持久化
			if (materialList.size() == 1) {
				// The id is taken as text; a missing materialId key gives the string "null".
				String materialId = String.valueOf(materialList.get(0).get("materialId"));
				List<String> materialidList = new ArrayList<>();
				materialidList.add(materialId);
				// Because billno is null here, this call goes straight to the material-id branch.
				// It returns the price and inventory rows and, as a side effect, pushes and
				// persists the materialTable, priceHistory, avgPriceHistory and supPriceHistory
				// child tasks for this material.
				List<PriceAndInventoryInfoDTO> result = getPriceAndInventoryInfoDTOS(userIdAndSessionId, orgId, userId,
						billno, materialidList, price, startTime, endTime);
				// 检测是否存在价格信息
				boolean hasPriceData = hasPriceInfo(result);
				// 根据价格数据存在情况决定是否发送后续通知
				if (hasPriceData) {
					// 1. 发送任务开始通知
					sendTaskMessageToUser(userIdAndSessionId, materialId, "tips", "TASK_LIST", null);
					// 2. 异步生成AI建议
					ThreadPools.executeOnceIncludeRequestContext("genAIadvice",
							() -> generateAndSendAIRecommendation(userIdAndSessionId, materialId, result));
					// 3. 发送推荐列表
					String data = JSONObject.toJSONString(result);
					// The JSON round trip builds a separate set of DTOs. The recommendation filter
					// therefore reads objects apart from result, which the advice thread
					// serialises at the same time.
					List<PriceAndInventoryInfoDTO> list = JSONObject.parseArray(data, PriceAndInventoryInfoDTO.class);
					sendRecommendedListMessage(userIdAndSessionId, list);
				}
				// Wraps the single list in an outer list, the same shape as the multi-match
				// branch. Only the name is set on the returned row.
				List<List<Map<String, Object>>> list = new ArrayList<List<Map<String, Object>>>();
				list.add(materialList);
				List<MaterialQueryDTO> matchMaterialResults = new ArrayList<>();
				for (List<Map<String, Object>> materials : list) {
					materials.forEach(item -> {
						MaterialQueryDTO materialQueryDTO = new MaterialQueryDTO();
						materialQueryDTO.setMaterialName(item.get("materialName").toString());
						materialQueryDTO.setCreatedAnalyzeTask(Boolean.TRUE);
						matchMaterialResults.add(materialQueryDTO);
					});
				}
				return matchMaterialResults;
			} else if (materialList.size() > 1) {
				// 多个物料，返回编码和名称，让客户去选择
				materialList.forEach(material -> {
					// Each pushed and persisted row carries the query's price and time bounds
					// together with the material.
					material.put("inputPrice", price);
					material.put("startTime", startTime);
					material.put("endTime", endTime);
				});
				List<List<Map<String, Object>>> list = new ArrayList<List<Map<String, Object>>>();
				list.add(materialList);
				List<MaterialQueryDTO> matchMaterialResults = new ArrayList<>();
				for (List<Map<String, Object>> materials : list) {
					materials.forEach(item -> {
						MaterialQueryDTO materialQueryDTO = new MaterialQueryDTO();
						materialQueryDTO.setMaterialName(item.get("materialName").toString());
						materialQueryDTO.setMaterialNumber(item.get("materialNumber").toString());
						// This branch sets the flag to TRUE for its choice rows, while
						// handleMutiMaterial sets FALSE for its own.
						materialQueryDTO.setCreatedAnalyzeTask(Boolean.TRUE);
						matchMaterialResults.add(materialQueryDTO);
					});
				}
				// The payload is a list of lists, one inner list per query term, the same shape as
				// handleMutiMaterial's showChooseMaterial payload.
				this.sendTaskMessageToUser(userIdAndSessionId, null, "showChooseMaterial", "OP_RECOMMEND", list);
				asyncPersist(() -> {
					try {
						// The session is looked up again inside the pool task; if it is gone by
						// then, neither the task nor the showChooseMaterial child task is saved.
						// The task row is saved before its child, which refers to it by taskUid.
						MessageDTO chooseUserInfo = PurOrderServiceForAIServiceImpl.userSessions
								.get(userIdAndSessionId);
						if (chooseUserInfo != null) {
							Map<String, Object> taskParam = new HashMap<>(8);
							taskParam.put("taskUid", chooseUserInfo.getTaskId());
							taskParam.put("sessionUid", chooseUserInfo.getSessionId());
							taskParam.put("messageUid", "");
							taskParam.put("userId", chooseUserInfo.getUserId());
							getSessionService().saveTask(taskParam);

							Map<String, Object> childParam = new HashMap<>(8);
							childParam.put("taskUid", chooseUserInfo.getTaskId());
							childParam.put("materialId", "");
							childParam.put("childTaskNumber", "showChooseMaterial");
							childParam.put("childTaskName", "showChooseMaterial");
							childParam.put("finishFlag", 1);
							childParam.put("dataJson", JSON.toJSONString(list));
							getSessionService().saveChildTask(childParam);
						}
					} catch (Exception e) {
						log.error("Failed to persist showChooseMaterial child task", e);
					}
				});
				return matchMaterialResults;
			}
		}
		// Reached when no material matches; both tool methods return this null to the model as the
		// tool result.
		return null;
	}

	/**
	 * The userId parameter receives the session key. Collects stock rows flagged as recommended
	 * that have a non-empty inventory result, across all result DTOs, and pushes and persists them
	 * as the showPurApplyData child task. With no such rows, nothing is sent or saved.
	 */
	private void sendRecommendedListMessage(String userId, List<PriceAndInventoryInfoDTO> multiMaterialResult) {
		// 从 multiMaterialResult 中筛选出推荐的库存信息
		List<MaterialInvInfoAndInvQtyResultDTO> recommendedList = multiMaterialResult.stream() // 1. 启动流
				.flatMap(dto -> dto.getInvInfoList().stream()) // 2. 扁平化
				.filter(matInv -> matInv.getIsRecommended()) // 3. 过滤推荐的
				.filter(matInv -> matInv.getInventoryResult() != null && !matInv.getInventoryResult().isEmpty()) // 4. 过滤非空的
				.collect(Collectors.toList()); // 5. 收集结果
		if (!recommendedList.isEmpty()) {
			// 如果最终的推荐列表不为空，则发送消息
			this.sendTaskMessageToUser(userId, null, "showPurApplyData", "OP_RECOMMEND", recommendedList);
			asyncPersist(() -> {
				try {
					MessageDTO recUserInfo = PurOrderServiceForAIServiceImpl.userSessions.get(userId);
					if (recUserInfo != null) {
						Map<String, Object> childParam = new HashMap<>(8);
						childParam.put("taskUid", recUserInfo.getTaskId());
						childParam.put("materialId", "");
						childParam.put("childTaskNumber", "showPurApplyData");
						childParam.put("childTaskName", "showPurApplyData");
						childParam.put("finishFlag", 1);
						childParam.put("dataJson", JSON.toJSONString(recommendedList));
						getSessionService().saveChildTask(childParam);
					}
				} catch (Exception e) {
					log.error("Failed to persist showPurApplyData child task in PriceAITools", e);
				}
			});
		}
	}

	/**
	 * 检测结果集中是否包含有效的价格信息（priceInfo -> everyMonthAvgList）
	 * 
	 * @param result 查询返回的数据列表
	 * @return 是否存在有效价格数据
	 */
	private boolean hasPriceInfo(List<PriceAndInventoryInfoDTO> result) {
		// Only the first DTO is examined.
		if (result == null || result.isEmpty()) {
			return false;
		}
		try {
			// Converting the DTO through JSON to a map reads the nested
			// priceInfo.everyMonthAvgList by key without depending on the DTO's getters. Any
			// conversion or cast failure is caught below and counts as no price data.
			Map<String, Object> map = JSON.parseObject(JSON.toJSONString(result.get(0)));
			if (map == null || map.get("priceInfo") == null) {
				return false;
			}
			Map<String, Object> priceInfo = (Map<String, Object>) map.get("priceInfo");
			Object analyzeList = priceInfo.get("everyMonthAvgList");
			// Example: everyMonthAvgList of [] or a non-list value gives false; a list holding one
			// month's entry gives true.
			return analyzeList instanceof List && !((List<?>) analyzeList).isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Runs on the genAIadvice pool thread. It reads the model code, streams advice from the chat
	 * model for the first result DTO, pushes each visible chunk as a tips TASK_RESULT, then sends
	 * TASK_FINISH and persists the full text. Nothing happens unless priceInfo and
	 * analyzeStatisticDataList are both present.
	 */
	private void generateAndSendAIRecommendation(String userIdAndSessionId, String materialId,
			List<PriceAndInventoryInfoDTO> result) {
		// 解析第一条数据中的 priceInfo 字段
		Map<String, Object> map = JSON.parseObject(JSON.toJSONString(result.get(0)));

		Map<String, Object> mapPriceInfo = map == null ? null : (Map<String, Object>) map.get("priceInfo");
		List<Map<String, Object>> mapAnalyze = mapPriceInfo == null ? null
				: (List<Map<String, Object>>) mapPriceInfo.get("analyzeStatisticDataList");

		if (map != null && map.get("priceInfo") != null && mapAnalyze != null) {
			String callModelCode = "";
			// Clears the price history in the JSON copy only. The detailed history rows are left
			// out of the prompt, while the DTOs in result keep them.
			mapPriceInfo.put("historyPriceDataList", null);
			// The prompt data is a one-element JSON array holding that trimmed map.
			String data = JSONObject.toJSONString(Collections.singletonList(map));
			CompletableFuture<String> future = new CompletableFuture<>();
			ThreadPools.executeOnceIncludeRequestContext("PriceAI-PurOrderServiceForAIService", () -> {
				try {
					// The configured model code is fetched on a pool thread and awaited for at
					// most 10 seconds. A failure or timeout throws RuntimeException, which ends
					// this advice thread before any chunk is sent.
					future.complete(PmDbParamServiceHelper.getValue("PM_PRICE_CALL_MODEL_CODE"));
				} catch (Exception e) {
					future.completeExceptionally(e);
				}
			});

			try {
				callModelCode = future.get(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			} catch (ExecutionException | TimeoutException e) {
				throw new RuntimeException(e);
			}

			// 未配置模型编码时使用默认模型
			if (null == callModelCode || kd.bos.util.StringUtils.isEmpty(callModelCode)) {
				callModelCode = "scmc-ai-qwen3-30b";
			}
			// Loaded through ResManager under a resource key and project name, so the text can be
			// localised. It asks for inventory, price, supplier and timing advice drawn only from
			// the supplied data.
			final String systemPrompt = ResManager.loadKDString("###Role: 生成包含价格建议、供应商建议、采购时点建议的AI智能综合建议,不许进行假设或捏造。" + "如果数据存在小数位如1.0000不允许自行去掉小数位，确保数据按结构化数据原始返回。" +
							"###Action: 根据结构化数据中的库存信息、价格趋势和价格诊断，提供采购建议,没有数据的部分不许进行假设或捏造，直接在该部分说明缺少数据无法给出准确建议即可 。" +
							"###Context: 本系统致力于通过深度解析库存状况、内部采购行为模式及市场价值变动，为采购决策提供数据驱动的洞察。我们将利用实时信息，全面审视库存量、价格波动及市场供需平衡，为您的采购活动量身打造指导方案，旨在精进库存管控，减轻财务风险。"
							+ "###Example: " +
							"1. 库存状态诊断: 输出库存组织是哪个组织并判断当前库存处于什么水平：严重缺货、警戒线边缘、健康、偏高、满库。结合安全库存和最大库存，给出紧迫性评级（如：立即行动、本周内决策、可观望）。" +
							"2. 价格与市场分析价格合理性：采购组织是哪个组织，当前价格在历史区间中的位置（低位、合理区间、高位）。趋势判断：结合近期走势，预判未来1-2个月的价格方向（上涨/下跌/平稳），并简述依据。风险提示：是否存在价格上涨的诱因，或价格跳水的可能。" +
							"3. 供应商分析:最低价供应商：是否可信？是否需试探？潜在风险（质量、交期、稳定性）？常用/稳定供应商：价格是否合理？合作是否顺畅？能否作为首选？备选供应商：是否有必要引入新供应商来增加议价或分散风险？" +
							"4. 策略生成（核心）请基于以上分析，动态生成以下建议，不必拘泥于所有子标题，但要涵盖关键决策点。采购时点决策：是立即采购、分阶段采购，还是暂停观望？为什么？如果立即采购，建议采购量是多少？（可参考：补至安全库存以上、补至最大库存的一定比例等）价格策略：当前价格是否可接受？如果接受，理由是什么？如果不接受，目标心理价位是多少？是否需要与供应商谈判（如锁价、阶梯折扣、账期优惠）？供应商选择：首选哪个供应商？理由（价格、稳定性、合作历史等）。是否建议同时向低价供应商询价或试单？是否建议分散采购（如60%给稳定供应商，40%试探低价供应商）？" +
							"5. 后续行动计划短期行动指令（如：今日下单XX台给XX供应商）。中期监控计划（如：若11月价格跌破2000元，追加采购至500台；若涨至2300元以上，暂停采购）。风险预案（如：低价供应商出现质量问题，备选方案是什么）。" +
							"###输出要求：语言风格：专业、简洁、指令明确，格式要求：各类指标的分析段落，逻辑清晰结构分明，像给采购经理的直接汇报。逻辑性：每一个建议都要有数据或推理支撑。灵活性：不要生搬硬套结构，如果某些维度信息不足，可以基于合理假设补充，但需标注“假设”。不用输出结构化数据英文字段到报告中：createOrgName=库存组织、orgName=采购组织、totalBaseQty=当前物料总库存、mininvqty=最小库存、maxinvqty=最大库存、saftyinvqty=安全库存，以上是分析对应字段说明，仅用于提醒，不要输出原始结构化数据中的英文字段到报告中；" +
							"###Format：1.最终输出格式可以灵活，可以结合图形标识、数据表格等,只要逻辑格式清晰 2.大段分析内容（如采购时点决策）用独立段落，段落前后空一行，避免与列表混排 3.流式输出时，必须先输出完整标题，再输出对应内容，绝对不允许标题与内容错位、内容中途截断 4.报告中所有\"标签词\"（即冒号前的分类/维度名称）必须使用 **加粗** 格式。加粗规则：" +
							"- 每个分析维度的标签名加粗，格式为：**标签名：**正文内容  " +
							"- 包括但不限于以下标签词：价格合理性、趋势判断、风险提示、最低供应商、常规/稳定供应、备选供应商、目标价格、行动建议、采购时点决策、价格策略、供应商选择、短期行动指令 " +
							"5.若出现格式错乱，自动修正为模板格式后再输出。",
					"PurOrderServiceForAIImpl_12", "scmc-pm-mservice");
			ModelOptions options = AiccModelParser.fromNumber(callModelCode).sourceCode("SCMC_PRICE_AI").parse();
			RequestOptions requestOptions = RequestOptions.builder().enableThinking(true)
					.reasoningContentAsThinking(false).build();

			ChatClient novaClient = ChatClient.builder(options).build();

			// The user message inserts the JSON data into a localised template through
			// String.format's %s.
			Flux<ChatResponse> flux = novaClient.request(requestOptions).system(systemPrompt)
					.user(String.format(
							ResManager.loadKDString("帮我根据这些数据生成AI智能综合建议:%s", "PurOrderServiceForAIImpl_13", "scmc-pm-mservice"),
							data))
					.stream();

			// Collects every pushed chunk, so the persisted tips child task holds the whole advice
			// text.
			final StringBuilder tipsAccumulator = new StringBuilder();
			// blockLast makes this thread wait for the whole stream, so TASK_FINISH below always
			// follows the last pushed chunk.
			flux.doOnNext(response -> {
				try {
					AiMessage aiMessage = response.aiMessage();
					String text = aiMessage.text();
					Boolean isReasoning = (Boolean) response.metadata().get("reasoning");
					// Only chunks whose reasoning metadata is exactly Boolean.FALSE are shown and
					// stored. A chunk flagged true, or with no flag at all, is dropped, as are
					// null or empty texts.
					if (text != null && !text.isEmpty() && Boolean.FALSE.equals(isReasoning)) {
						tipsAccumulator.append(text);
						this.sendTaskMessageToUser(userIdAndSessionId, materialId, "tips", "TASK_RESULT", text);
					}
				} catch (Exception e) {
					// The wrapped exception ends the stream with an error, which blockLast
					// rethrows. TASK_FINISH is then not sent and nothing is persisted for that
					// run.
					throw new RuntimeException(e);
				}
			}).blockLast();
			this.sendTaskMessageToUser(userIdAndSessionId, materialId, "tips", "TASK_FINISH", null);
			// The accumulated text is stored as a JSON string literal, and only if the session
			// still exists when the pool task runs.
			asyncPersist(() -> {
				try {
					MessageDTO tipsUserInfo = PurOrderServiceForAIServiceImpl.userSessions.get(userIdAndSessionId);
					if (tipsUserInfo != null) {
						Map<String, Object> childParam = new HashMap<>(8);
						childParam.put("taskUid", tipsUserInfo.getTaskId());
						childParam.put("materialId", materialId);
						childParam.put("childTaskNumber", "tips");
						childParam.put("childTaskName", "tips");
						childParam.put("finishFlag", 1);
						childParam.put("dataJson", JSON.toJSONString(tipsAccumulator.toString()));
						getSessionService().saveChildTask(childParam);
					}
				} catch (Exception e) {
					log.error("持久化tips子任务失败", e);
				}
			});
		}
	}

	/**
	 * Queries every term in turn and returns all matches flagged as no task created, while pushing
	 * them as one showChooseMaterial choice. No analysis is started here.
	 */
	private List<MaterialQueryDTO> handleMutiMaterial(String userIdAndSessionId, List<String> materialNameList,
			List<String> materialNumberList, Date startTime, Date endTime) {
		List<List<Map<String, Object>>> materialListList = new ArrayList<>();

		List<String> materialQueryList = new ArrayList<>(10);
		boolean isNameFlag = true;
		// Only one list is used: a non-empty name list wins over the number list. With neither,
		// the loop does not run and null is returned.
		if (null != materialNameList && !materialNameList.isEmpty()) {
			materialQueryList = materialNameList;
		} else if (null != materialNumberList && !materialNumberList.isEmpty()) {
			materialQueryList = materialNumberList;
			isNameFlag = false;
		}

		// 遍历物料名称/编码列表，依次查询
		for (String name : materialQueryList) {
			Map<String, Object> param = new HashMap<>();
			if (isNameFlag) {
				param.put("materialName", name);
			} else {
				param.put("materialNumber", name);
			}

			CompletableFuture<List<Map<String, Object>>> future = new CompletableFuture<>();
			ThreadPools.executeOnceIncludeRequestContext("PriceAI-PurOrderServiceForAIService", () -> {
				try {
					List<Map<String, Object>> result = (List<Map<String, Object>>) DispatchServiceHelper
							.invokeBizService("scmc", "pm", "BaseDataForAIService", // 服务名称
									"queryMaterial", // 方法名称
									new Object[] { param } // 参数
					);
					if (result instanceof List) {
						List<Map<String, Object>> copiedResult = result.stream().map(HashMap::new)
								.collect(Collectors.toList());
						future.complete(copiedResult);
					} else {
						future.complete(new ArrayList<>());
					}
				} catch (Exception e) {
					future.completeExceptionally(e);
				}
			});

			List<Map<String, Object>> materialList = null;
			try {
				materialList = future.get(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			} catch (ExecutionException | TimeoutException e) {
				throw new RuntimeException(e);
			}

			// 处理查询结果
			if (materialList != null) {
				// 设置查询时间范围
				for (Map<String, Object> item : materialList) {
					// This method receives no price, so only the time bounds are stored in each
					// row.
					item.put("startTime", startTime);
					item.put("endTime", endTime);
				}
				materialListList.add(materialList);
			}
		}

		// Empty only when there were no terms at all; terms without matches still add an inner
		// list.
		if (materialListList.isEmpty()) {
			return null;
		}
		// 多物料查询后，发送选择物料消息
		List<MaterialQueryDTO> matchMaterialResults = new ArrayList<>();
		for (List<Map<String, Object>> materials : materialListList) {
			materials.forEach(item -> {
				MaterialQueryDTO materialQueryDTO = new MaterialQueryDTO();
				materialQueryDTO.setMaterialName(item.get("materialName").toString());
				materialQueryDTO.setMaterialNumber(item.get("materialNumber").toString());
				// No analysis task is created on this path, so every row is flagged FALSE.
				materialQueryDTO.setCreatedAnalyzeTask(Boolean.FALSE);
				matchMaterialResults.add(materialQueryDTO);
			});
		}
		// Example: terms ["A","B"], where A matches two materials and B none, push [[a1,a2],[]].
		this.sendTaskMessageToUser(userIdAndSessionId, null, "showChooseMaterial", "OP_RECOMMEND", materialListList);
		// Saves the task and then the showChooseMaterial child task with the same nested list,
		// when the session still exists at that time.
		asyncPersist(() -> {
			try {
				MessageDTO chooseUserInfo = PurOrderServiceForAIServiceImpl.userSessions.get(userIdAndSessionId);
				if (chooseUserInfo != null) {
					Map<String, Object> taskParam = new HashMap<>(8);
					taskParam.put("taskUid", chooseUserInfo.getTaskId());
					taskParam.put("sessionUid", chooseUserInfo.getSessionId());
					taskParam.put("messageUid", "");
					taskParam.put("userId", chooseUserInfo.getUserId());
					getSessionService().saveTask(taskParam);

					Map<String, Object> childParam = new HashMap<>(8);
					childParam.put("taskUid", chooseUserInfo.getTaskId());
					childParam.put("materialId", "");
					childParam.put("childTaskNumber", "showChooseMaterial");
					childParam.put("childTaskName", "showChooseMaterial");
					childParam.put("finishFlag", 1);
					childParam.put("dataJson", JSON.toJSONString(materialListList));
					getSessionService().saveChildTask(childParam);
				}
			} catch (Exception e) {
				log.error("Failed to persist showChooseMaterial child task (multi-material query)", e);
			}
		});

		return matchMaterialResults;
	}

	/**
	 * 查询并处理价格和库存信息
	 * <p>
	 * 根据单据号或物料ID列表查询价格、库存等信息，并执行相应的业务逻辑处理，包括权限验证、数据查询、 异步通知发送、数据持久化等操作。
	 * </p>
	 *
	 * @param userIdSession   用户ID，用于获取用户会话信息
	 * @param orgId           组织ID，用于权限验证和数据过滤
	 * @param userId          用户ID，用于权限校验
	 * @param billno          单据号，可为null
	 * @param materialidList  物料ID列表，可为null
	 * @param price           价格参数，用于价格查询
	 * @param startTime       查询开始时间
	 * @param endTime         查询结束时间
	 * @return 价格和库存信息列表
	 */
	public List<PriceAndInventoryInfoDTO> getPriceAndInventoryInfoDTOS(String userIdSession, String orgId,
			String userId, String billno, List<String> materialidList, String price, Date startTime, Date endTime) {
		// Starts as an empty list. Each successful query replaces it rather than adding to it, so
		// when the material branch runs, its result is what gets returned.
		List<PriceAndInventoryInfoDTO> multiMaterialResult = new CopyOnWriteArrayList<>();
		StatisticAndHistoryQueryDTO statisticAndHistoryQueryDTO = new StatisticAndHistoryQueryDTO();
		// 如果 billno 不为空，则根据单据号获取物料信息
		if (StringUtils.isNotEmpty(billno)) {
			// 校验权限
			List<Map<String, Object>> permissionResultDTOS = this.checkPermission(userId, orgId, billno,
					"orderbill_search");
			if (permissionResultDTOS == null || permissionResultDTOS.isEmpty()
					|| null == permissionResultDTOS.get(0).get("hasPermission")) {
				return Collections.emptyList();
			}
			// The cast needs an Integer value; 1 means permitted.
			int hasPermission = (int) permissionResultDTOS.get(0).get("hasPermission");
			if (hasPermission != 1) {
				return Collections.emptyList();
			}
			// 构建查询参数
			statisticAndHistoryQueryDTO = StatisticAndHistoryQueryDTO.builder().billNo(billno)
					.orgId(Long.valueOf(orgId)).build();

			// 查询价格和库存信息
			List<PriceAndInventoryInfoDTO> orderResult = this.queryPriceAndInventoryByBill(statisticAndHistoryQueryDTO);

			// 数据处理
			if (orderResult != null) {
				multiMaterialResult = orderResult;

				// 检查并更新 materialidList
				if (!multiMaterialResult.isEmpty()) {
					// Material ids are taken from each row's priceInfo.analyzeStatisticDataList
					// and replace any ids passed in, so the branch below reruns the analysis per
					// material with the time bounds. If the bill query returns an empty list, the
					// ids stay as given, null from getPriceInfoByBillNo, and that empty list is
					// returned.
					materialidList = extractMaterialIds(multiMaterialResult);
				}
			}
		}

		// 如果有物料ID列表，则根据物料ID查询信息
		if (materialidList != null && materialidList.size() > 0) {
			// 构建物料条目列表
			List<PurOrderMaterialEntryDTO> materialEntries = buildMaterialEntries(materialidList, price);
			statisticAndHistoryQueryDTO = StatisticAndHistoryQueryDTO.builder().materialEntries(materialEntries)
					.startTime(startTime).endTime(endTime).orgId(Long.valueOf(orgId)).build();

			// 查询价格和库存信息
			List<PriceAndInventoryInfoDTO> materialResults = this
					.queryPriceAndInventoryByMaterials(statisticAndHistoryQueryDTO);

			// queryPriceAndInventoryByMaterials returns an empty list instead of null, so whenever
			// this branch runs, its result replaces the bill result.
			if (materialResults != null) {
				multiMaterialResult = materialResults;
			}

			// 循环处理每个物料ID
			for (String materialid : materialidList) {
				this.processMaterialById(userIdSession, materialid, price, startTime, endTime, orgId);
			}
		}

		return multiMaterialResult;
	}

	/**
	 * 校验用户权限
	 *
	 * @param userId      用户ID
	 * @param orgId       组织ID
	 * @param billno      单据号
	 * @param checkType   校验类型（如 "orderbill_search"）
	 * @return 权限校验结果
	 */
	private List<Map<String, Object>> checkPermission(String userId, String orgId, String billno, String checkType) {
		// userId and orgId must be numeric strings, or Long.valueOf throws NumberFormatException
		// before any remote call is made.
		Map<String, Object> checkPermissionRequestBody = new HashMap<>(4);
		checkPermissionRequestBody.put("userId", Long.valueOf(userId));
		checkPermissionRequestBody.put("billNo", billno);
		checkPermissionRequestBody.put("orgId", Long.valueOf(orgId));
		checkPermissionRequestBody.put("checkType", checkType);

		CompletableFuture<List<Map<String, Object>>> future = new CompletableFuture<>();
		ThreadPools.executeOnceIncludeRequestContext("PriceAI-PurOrderServiceForAIService", () -> {
			try {
				List<Map<String, Object>> permissionResultDTOS = (List<Map<String, Object>>) DispatchServiceHelper
						.invokeBizService("scmc", "pm", "BaseDataForAIService", // 服务名称
								"checkHasPermission", // 方法名称
								new Object[] { checkPermissionRequestBody } // 参数
				);
				if (permissionResultDTOS instanceof List) {
					List<Map<String, Object>> copiedResult = permissionResultDTOS.stream().map(HashMap::new)
							.collect(Collectors.toList());
					future.complete(copiedResult);
				} else {
					future.complete(new ArrayList<>());
				}
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
		});

		try {
			// Returns the copied rows, or an empty list when the service returned no list.
			return future.get(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (ExecutionException | TimeoutException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 通过采购订单号查询价格和库存信息
	 * 
	 * 该方法调用远程服务获取指定订单的物料价格和库存信息
	 * 
	 * @param queryDTO 查询参数对象，包含组织ID和单据号
	 * @return List<PriceAndInventoryInfoDTO> 返回价格和库存信息列表
	 * @throws RuntimeException 当远程服务调用失败时抛出
	 */
	private List<PriceAndInventoryInfoDTO> queryPriceAndInventoryByBill(StatisticAndHistoryQueryDTO queryDTO) {
		// 构建查询参数
		Map<String, Object> param = (Map<String, Object>) JSON.toJSON(queryDTO);
		// Unlike the material query, a null service result is passed through as null, which
		// getPriceAndInventoryInfoDTOS checks.
		CompletableFuture<List<PriceAndInventoryInfoDTO>> future = new CompletableFuture<>();
		ThreadPools.executeOnceIncludeRequestContext("PriceAI-PurOrderServiceForAIService", () -> {
			try {
				// 调用物料价格查询服务
				List<PriceAndInventoryInfoDTO> priceAndInventoryInfoDTO = (List<PriceAndInventoryInfoDTO>) DispatchServiceHelper
						.invokeBizService("scmc", "pm", "PurOrderServiceForAIService", // Bus服务名
								"getPriceAndInvAllInfo", // 方法名
								new Object[] { param } // 参数
				);

				// 返回查询结果
				future.complete(priceAndInventoryInfoDTO);
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
		});

		try {
			return future.get(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (ExecutionException | TimeoutException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 通过物料ID查询价格和库存信息
	 * 
	 * 该方法调用远程服务获取指定物料的价格和库存信息 支持批量查询多个物料的信息
	 * 
	 * @param queryDTO 查询参数对象，包含物料列表、组织ID和时间范围
	 * @return List<PriceAndInventoryInfoDTO> 返回价格和库存信息列表
	 * @throws RuntimeException 当远程服务调用失败时抛出
	 */
	private List<PriceAndInventoryInfoDTO> queryPriceAndInventoryByMaterials(StatisticAndHistoryQueryDTO queryDTO) {
		// 构建查询参数
		Map<String, Object> param = (Map<String, Object>) JSON.toJSON(queryDTO);

		// The query DTO has already been converted by fastjson into a map, the form handed to the
		// bus service.
		CompletableFuture<List<PriceAndInventoryInfoDTO>> future = new CompletableFuture<>();
		ThreadPools.executeOnceIncludeRequestContext("PriceAI-PurOrderServiceForAIService", () -> {
			try {
				// 调用物料价格查询服务
				List<PriceAndInventoryInfoDTO> priceAndInventoryInfoDTO = (List<PriceAndInventoryInfoDTO>) DispatchServiceHelper
						.invokeBizService("scmc", "pm", "PurOrderServiceForAIService", // Bus服务名
								"getPriceAndInvAllInfo", // 方法名
								new Object[] { param } // 参数
				);

				// 返回查询结果
				if (priceAndInventoryInfoDTO != null) {
					future.complete(priceAndInventoryInfoDTO);
				} else {
					future.complete(new ArrayList<>());
				}
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
		});

		try {
			List<PriceAndInventoryInfoDTO> result = future.get(30, TimeUnit.SECONDS);
			// Never returns null: a null service result becomes an empty list at both levels.
			return result != null ? result : Collections.emptyList();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (ExecutionException | TimeoutException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 从查询结果中提取物料ID列表
	 *
	 * @param results 价格和库存信息结果列表
	 * @return 物料ID列表
	 */
	private List<String> extractMaterialIds(List<PriceAndInventoryInfoDTO> results) {
		// Ids are collected in order with duplicates kept. Rows without a priceInfo map or analyze
		// list add nothing. Example: two rows that each list material 101 yield ["101","101"].
		List<String> extractedMaterialIds = new ArrayList<>();
		List<Map<String, Object>> resultsMap = (List<Map<String, Object>>) JSON.toJSON(results);
		for (Map<String, Object> item : resultsMap) {
			Object priceInfoObj = item.get("priceInfo");
			if (priceInfoObj instanceof Map) {
				Map<String, Object> priceInfo = (Map<String, Object>) priceInfoObj;
				Object analyzeListObj = priceInfo.get("analyzeStatisticDataList");
				if (analyzeListObj instanceof List) {
					List<Map<String, Object>> analyzeList = (List<Map<String, Object>>) analyzeListObj;
					for (Map<String, Object> analyzeItem : analyzeList) {
						Object materialId = analyzeItem.get("materialId");
						if (materialId != null) {
							extractedMaterialIds.add(materialId.toString());
						}
					}
				}
			}
		}
		return extractedMaterialIds;
	}

	/**
	 * 构建物料条目列表
	 *
	 * @param materialIds 物料ID列表
	 * @param price 价格参数
	 * @return 物料条目数据传输对象列表
	 */
	private List<PurOrderMaterialEntryDTO> buildMaterialEntries(List<String> materialIds, String price) {
		List<PurOrderMaterialEntryDTO> materialEntries = new ArrayList<>(materialIds.size());
		for (String materialid : materialIds) {
			materialEntries.add(PurOrderMaterialEntryDTO.builder().materialId(materialid).price(price).build());
		}
		return materialEntries;
	}

	/**
	 * 处理单个物料ID
	 *
	 * @param userIdSession 用户ID
	 * @param materialId    物料ID
	 * @param price         价格参数
	 * @param startTime     开始时间
	 * @param endTime       结束时间
	 * @param orgId         组织ID
	 */
	private void processMaterialById(String userIdSession, String materialId, String price, Date startTime, Date endTime,
			String orgId) {
		// 构建查询条件
		List<PurOrderMaterialEntryDTO> materialEntries = new ArrayList<>();
		// A one-material query with the time bounds, which is reused for the supplier comparison.
		materialEntries.add(PurOrderMaterialEntryDTO.builder().materialId(materialId).price(price).build());
		// querySupplierPriceComparison later sets a supplierId grouping on this same DTO instance.
		// The plain material query must therefore run first, as below, or it would also come back
		// grouped by supplier.
		StatisticAndHistoryQueryDTO queryDTO = StatisticAndHistoryQueryDTO.builder()
				.materialEntries(materialEntries).startTime(startTime).orgId(Long.valueOf(orgId)).endTime(endTime)
				.build();

		// 查询物料信息
		List<PriceAndInventoryInfoDTO> materialResult = this.queryPriceAndInventoryByMaterials(queryDTO);

		// 发送任务消息
		sendMaterialTaskMessages(userIdSession, materialId, materialResult);

		// 查询供应商价格对比数据
		querySupplierPriceComparison(userIdSession, materialId, queryDTO);
	}

	/**
	 * 发送物料相关任务消息到用户
	 *
	 * @param userIdSession 用户ID和会话ID
	 * @param materialId    物料ID
	 * @param materialResult 物料信息结果
	 */
	private void sendMaterialTaskMessages(String userIdSession, String materialId,
			List<PriceAndInventoryInfoDTO> materialResult) {
		// The session is read once here and captured by all lambdas below. If it is absent,
		// nothing is persisted, and sendTaskMessageToUser finds no session either and sends
		// nothing.
		MessageDTO taskUserInfo = PurOrderServiceForAIServiceImpl.userSessions.get(userIdSession);
		if (taskUserInfo != null) {
			asyncPersist(() -> {
				try {
					Map<String, Object> taskParam = new HashMap<>(8);
					taskParam.put("taskUid", taskUserInfo.getTaskId());
					taskParam.put("sessionUid", taskUserInfo.getSessionId());
					taskParam.put("messageUid", "");
					taskParam.put("userId", taskUserInfo.getUserId());
					getSessionService().saveTask(taskParam);
				} catch (Exception e) {
					log.error("持久化Task失败", e);
				}
			});
		}

		// 发送所有任务列表消息
		this.sendTaskMessageToUser(userIdSession, materialId, "materialTable", "TASK_LIST", null);
		this.sendTaskMessageToUser(userIdSession, materialId, "priceHistory", "TASK_LIST", null);
		this.sendTaskMessageToUser(userIdSession, materialId, "avgPriceHistory", "TASK_LIST", null);
		this.sendTaskMessageToUser(userIdSession, materialId, "supPriceHistory", "TASK_LIST", null);

		// 发送物料表格数据
		this.sendTaskMessageToUser(userIdSession, materialId, "materialTable", "TASK_RESULT", materialResult);
		this.sendTaskMessageToUser(userIdSession, materialId, "materialTable", "TASK_FINISH", materialResult);
		asyncPersist(() -> {
			try {
				if (taskUserInfo != null) {
					Map<String, Object> childParam = new HashMap<>(8);
					childParam.put("taskUid", taskUserInfo.getTaskId());
					childParam.put("materialId", materialId);
					childParam.put("childTaskNumber", "materialTable");
					childParam.put("childTaskName", "materialTable");
					childParam.put("finishFlag", 1);
					childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertMaterialTable(materialResult)));
					getSessionService().saveChildTask(childParam);
				}
			} catch (Exception e) {
				log.error("持久化materialTable子任务失败", e);
			}
		});

		// 发送价格历史数据
		this.sendTaskMessageToUser(userIdSession, materialId, "priceHistory", "TASK_RESULT", materialResult);
		this.sendTaskMessageToUser(userIdSession, materialId, "priceHistory", "TASK_FINISH", materialResult);
		asyncPersist(() -> {
			try {
				if (taskUserInfo != null) {
					Map<String, Object> childParam = new HashMap<>(8);
					childParam.put("taskUid", taskUserInfo.getTaskId());
					childParam.put("materialId", materialId);
					childParam.put("childTaskNumber", "priceHistory");
					childParam.put("childTaskName", "priceHistory");
					childParam.put("finishFlag", 1);
					childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertPriceHistory(materialResult)));
					getSessionService().saveChildTask(childParam);
				}
			} catch (Exception e) {
				log.error("持久化priceHistory子任务失败", e);
			}
		});

		// 发送平均价格历史数据
		this.sendTaskMessageToUser(userIdSession, materialId, "avgPriceHistory", "TASK_RESULT", materialResult);
		this.sendTaskMessageToUser(userIdSession, materialId, "avgPriceHistory", "TASK_FINISH", materialResult);
		asyncPersist(() -> {
			try {
				if (taskUserInfo != null) {
					Map<String, Object> childParam = new HashMap<>(8);
					childParam.put("taskUid", taskUserInfo.getTaskId());
					childParam.put("materialId", materialId);
					childParam.put("childTaskNumber", "avgPriceHistory");
					childParam.put("childTaskName", "avgPriceHistory");
					childParam.put("finishFlag", 1);
					childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertAvgPriceHistory(materialResult)));
					getSessionService().saveChildTask(childParam);
				}
			} catch (Exception e) {
				log.error("持久化avgPriceHistory子任务失败", e);
			}
		});
	}

	/**
	 * 查询供应商价格对比数据
	 *
	 * @param userIdSession 用户ID
	 * @param materialId    物料ID
	 * @param queryDTO      查询条件
	 */
	private void querySupplierPriceComparison(String userIdSession, String materialId,
			StatisticAndHistoryQueryDTO queryDTO) {
		// 设置供应商分组查询
		queryDTO.setGroupByField("supplierId");
		Map<String, Object> param = (Map<String, Object>) JSON.toJSON(queryDTO);

		CompletableFuture<List<PriceAndInventoryInfoDTO>> future = new CompletableFuture<>();
		List<PriceAndInventoryInfoDTO> resultByGroupFinal = new ArrayList<>();

		ThreadPools.executeOnceIncludeRequestContext("PriceAI-PurOrderServiceForAIService", () -> {
			try {
				// 调用物料价格查询服务
				List<PriceAndInventoryInfoDTO> resultByGroup = (List<PriceAndInventoryInfoDTO>) DispatchServiceHelper
						.invokeBizService("scmc", "pm", "PurOrderServiceForAIService", // Bus服务名
								"getPriceAndInvAllInfo", // 方法名
								new Object[] { param } // 参数
				);

				// 返回查询结果
				if (resultByGroup != null) {
					future.complete(resultByGroup);
				} else {
					future.complete(new ArrayList<>());
				}
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
		});

		try {
			resultByGroupFinal = future.get(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (ExecutionException | TimeoutException e) {
			throw new RuntimeException(e);
		}
		// Guarantees the pushes and the converter receive a list rather than null.
		if (resultByGroupFinal == null) {
			resultByGroupFinal = Collections.emptyList();
		}

		// 发送供应商价格历史数据
		this.sendTaskMessageToUser(userIdSession, materialId, "supPriceHistory", "TASK_RESULT", resultByGroupFinal);
		this.sendTaskMessageToUser(userIdSession, materialId, "supPriceHistory", "TASK_FINISH", resultByGroupFinal);

		// An effectively final copy is needed because resultByGroupFinal is reassigned, and Java
		// lambdas may only capture effectively final locals.
		List<PriceAndInventoryInfoDTO> resultByGroupForPersist = resultByGroupFinal;
		asyncPersist(() -> {
			try {
				MessageDTO supUserInfo = PurOrderServiceForAIServiceImpl.userSessions.get(userIdSession);
				if (supUserInfo != null) {
					Map<String, Object> childParam = new HashMap<>(8);
					childParam.put("taskUid", supUserInfo.getTaskId());
					childParam.put("materialId", materialId);
					childParam.put("childTaskNumber", "supPriceHistory");
					childParam.put("childTaskName", "supPriceHistory");
					childParam.put("finishFlag", 1);
					childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertSupPriceHistory(resultByGroupForPersist)));
					getSessionService().saveChildTask(childParam);
				}
			} catch (Exception e) {
				log.error("持久化supPriceHistory子任务失败", e);
			}
		});
	}

	/**
	 * Looks up a purchase requisition by bill number through the OpenAPI endpoint, asking for the
	 * first page of up to 20 rows.
	 */
	@Tool(name = "searchPurApplyOrder",description = "根据采购申请单据编号查询采购申请单据详情。注意是采购申请单，非采购订单")
	private CommonResponse<Object> searchPurApplyOrder(@ToolParam(description = "userId",required = true)String userId,
													   @ToolParam(description = "orgId",required = true)String orgId,
													   @ToolParam(description = "采购申请单单据编号" ,required = true) String billno) {
		CommonResponse<Object> response = new CommonResponse<>();
		Map<String, Object> requestBody = new HashMap<>();
		// 构建查询条件
		Map<String, Object> data = new HashMap<>();
		data.put("billno", billno);
		data.put("userId", userId);

		requestBody.put("data", data);

		// 设置分页参数
		requestBody.put("pageNo", 1);
		requestBody.put("pageSize", 20);

		CompletableFuture<CommonResponse<Object>> future = new CompletableFuture<>();
		// The request context is switched to the given organisation, and to the given user only
		// when the caller has none, before the task is submitted. It is restored right after
		// submission, without waiting for the task.
		RequestContext requestContext = RequestContext.get();
		String callerUserId = requestContext.getUserId();
		Long callerOrgId = requestContext.getOrgId();
		// 已登录用户保持其身份，不切换为模型传入的userId
		if (StringUtils.isEmpty(callerUserId)) {
			requestContext.setUserId(userId);
		}
		requestContext.setOrgId(Long.parseLong(orgId));
		ThreadPools.executeOnceIncludeRequestContext("PriceAI-PurOrderServiceForAIService",() -> {
			try {
				OpenApiResult resultApi = OpenApiSdkUtil.invoke("/v2/pm/pm_purapplybill/searchPurApply", requestBody);
				// Status, error code and message are always copied; data only when the call
				// succeeded.
				response.setStatus(resultApi.isStatus());
				response.setErrorCode(resultApi.getErrorCode());
				response.setMessage(resultApi.getMessage());
				if (response.isStatus()) {
					response.setData(resultApi.getData());
				}
				future.complete(response);
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
		});
		requestContext.setUserId(callerUserId);
		requestContext.setOrgId(callerOrgId);
		try {
			return future.get(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (ExecutionException | TimeoutException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 发送任务消息到用户
	 *
	 * @param userId            用户ID
	 * @param materialId        物料ID
	 * @param childTaskNumber   子任务编号
	 * @param taskType          任务类型
	 * @param data              任务数据
	 */
	private void sendTaskMessageToUser(String userId, String materialId, String childTaskNumber, String taskType, Object data) {
		// The userId parameter holds the session key in every call from this class. With an empty
		// key or no session in userSessions, the message is dropped silently. The session supplies
		// sessionId and taskId, and the whole message is sent as JSON to the
		// PriceAIWebSocketHandler channel.
		if (StringUtils.isNotEmpty(userId)) {
			MessageDTO userInfo = PurOrderServiceForAIServiceImpl.userSessions.get(userId);
			if (userInfo != null) {
				TaskMessageDTO taskMessage = TaskMessageDTO.builder()
						.type(taskType)
						.childTaskNumber(childTaskNumber)
						.userId(userId)
						.sessionId(userInfo.getSessionId())
						.taskId(userInfo.getTaskId())
						.data(data)
						.materialId(materialId)
						.build();

				MsgSendFactory.getSender().send("PriceAIWebSocketHandler", JSONObject.toJSONString(taskMessage));
			}
		}
	}

}
