/*
 * Builds price-analysis rows for the material lines of a purchase order, for an AI assistant.
 * analyzePurOrderMaterialEntriesPrice gets its rows in one of two ways: it loads them by bill
 * number, or it builds them from request entries through buildOrderMaterialBaseInfoByReq. It then
 * fetches historical price statistics for those materials over a period and uses
 * findContinuousIncreaseByProduct to find materials whose recent prices kept rising. Finally it
 * fills each row through buildStaticResult and analyzeExceptionPrice. Rows are plain string-keyed
 * maps, so the key constants are the contract between request, rows and statistics.
 */
package kd.scmc.pm.mservice.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.chat.RequestOptions;
import kd.ai.nova.chat.advisor.ToolCallAdvisor;
import kd.ai.nova.core.data.message.AiMessage;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.cosmic.chat.AiccModelParser;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.threads.ThreadPools;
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
import kd.scmc.pm.mservice.api.AIChatSessionService;
import kd.scmc.pm.mservice.api.PurOrderServiceForAIService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

import reactor.core.publisher.Flux;

/**
 * Apart from the static session map, every call builds its own lists and maps, so price analyses
 * running at the same time share no state.
 */
public class PurOrderServiceForAIServiceImpl implements PurOrderServiceForAIService {
    /**
     * 用户会话管理 - 内存缓存
     */
    public static final ConcurrentMap<String, MessageDTO> userSessions = new ConcurrentHashMap<>();
    private static Log log = LogFactory.getLog(PurOrderServiceForAIServiceImpl.class);

    /**
     * 公共字段KEY
     */

    private static final String KEY_USER_ID = "userId";

    /**
     * Holds the same string as KEY_BILLNO, so both constants address the same map key.
     */
    private static final String KEY_BILL_NO = "billNo";

    private static final String KEY_CHECK_TYPE = "checkType";

    private static final String KEY_BILL_ID = "billId";

    private static final String KEY_BILLNO = "billNo";

    private static final String KEY_OPERATOR = "operator";

    private static final String KEY_SETTLECURRENCY = "settleCurrency";

    private static final String KEY_SETTLECURRENCYNAME = "settleCurrencyName";

    private static final String KEY_CURRENCYNAME = "currencyName";

    private static final String KEY_ORG = "orgId";

    private static final String KEY_INV_ORG_ID = "invOrgId";

    private static final String KEY_ORGNAME = "orgName";

    private static final String KEY_UNITID = "unitId";

    private static final String KEY_UNITNAME = "unitName";
    private static final String KEY_SUPPLIER = "supplierId";
    private static final String KEY_SUPPLIER_NAME = "supplierName";

    private static final String KEY_OPERATORGROUP = "operatorGroup";

    private static final String KEY_MATERIALID = "materialId";

    private static final String KEY_MATERIALNUMBER = "materialNumber";

    private static final String KEY_MODELNUM = "modelNum";

    private static final String KEY_ORDERCOUNT = "orderCount";

    private static final String KEY_MATERIALNAME = "materialName";

    private static final String KEY_ENTRYCREATETIME = "entryCreateTime";

    private static final String KEY_PRICE = "price";

    private static final String KEY_ISCURAMOUNTANDTAXNULL = "curAmountAndTaxNullFlag";

    /**
     * Only the exact string "1" in a row's flag adds the foreign-currency notice; any other value,
     * or no value, leaves the row unchanged.
     */
    private static final String IS_CURAMOUNTANDTAXNULL = "1";

    private static final String KEY_QTY = "qty";

    private static final String KEY_CURHISTORYPRICE = "curHistoryPrice";

    private static final String KEY_PRICEANDTAX = "priceAndTax";

    private static final String KEY_AMOUNTANDTAX = "amountAndTax";

    private static final String KEY_AUXPTYID = "auxPtyId";

    /**
     * Same value as KEY_AVG_PRICE, so both address the average price in a row.
     */
    private static final String AVG = "avgPrice";

    private static final String MAX = "maxPrice";

    private static final String MIN = "minPrice";

    private static final String LAST = "lastPrice";

    /**
     * The COMPARE_TYPE values are suffixes appended to a material id to form statistics-map keys;
     * for example, id 1001 with "max" gives "1001max".
     */
    private static final String COMPARE_TYPE_MAX = "max";

    private static final String COMPARE_TYPE_MIN = "min";

    private static final String COMPARE_TYPE_LATEST = "latest";

    private static final String COMPARE_TYPE_AVG = "avg";

    // 最高供应商<br>
    // maxSupplierName<br>
    // 最低供应商<br>
    // minSupplierName<br>
    // 最近供应商<br>
    // lastSupplierName<br>
    private static final String MAXSUPPLIERNAME = "maxSupplierName";

    private static final String MINSUPPLIERNAME = "minSupplierName";

    private static final String LASTSUPPLIERNAME = "lastSupplierName";

    private static final String KEY_CURRENCYSIGN = "currencySign";

    private static final String KEY_BASEUNITNAME = "baseUnitName";

    private static final String PRICEEXCEPTIONINFO = "priceExceptionInfo";

    // AI agent param
    private static final String KEY_MATERIAL_ID_LIST = "materialIdList";

    private static final String KEY_PUR_ORDER = "purOrder";

    private static final String KEY_MATERIAL_ENTRIES = "materialEntries";

    private static final String KEY_YEAR_AND_MONTH = "yearAndMonth";

    private static final String KEY_AVG_PRICE = "avgPrice";

    private static final String KEY_QUERY_TYPE = "queryType";

    private static final String CBB_AI_CODE = "SCMC_PRICE_AI";
    /**
     * 获取会话持久服务（直连）
     */
    private AIChatSessionService getSessionService() {
        // Creates a new service object on every call; no instance is cached or reused.
        return new AIChatSessionServiceImpl();
    }
    /**
     * 异步执行持久化操作（不阻塞主流程）
     */
    private void asyncPersist(Runnable action) {
        // The action runs on the "ai-chat-persist" pool with the caller's request context carried
        // over; any exception is logged and never reaches the caller.
        ThreadPools.executeOnceIncludeRequestContext("ai-chat-persist", () -> {
            try {
                action.run();
            } catch (Exception e) {
                log.error("AI聊天持久化失败", e);
            }
        });
    }

    /**
     * AI 后台助理
     * 查询采购单行物料的价格分析，以及采购单所有物料的综合最高、最低、最新、平均数据
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> analyzePurOrderMaterialEntriesPrice(Map<String, Object> params) throws Exception {
        log.info("开始分析采购订单分录物料价格：analyzePurOrderMaterialEntriesPrice 参数："+params);
        // Returns null for missing or empty params, but an empty list for every other early exit,
        // so callers must handle both.
        if(params == null || params.isEmpty())
            return null;
        List<Map<String, Object>> resultAll = new ArrayList<>();
        // Stays null when neither path supplies an org, and the request context's org is used
        // instead. If neither purOrder nor entries are given, no row is built and an empty list is
        // returned after that org lookup.
        Long orgId = null;

        List<Long> materialIds = new ArrayList<>();
        Map<String, Object> purOrder = null != params.get(KEY_PUR_ORDER) ? (Map<String, Object>)params.get(KEY_PUR_ORDER) : null;
        List<Map<String, Object>> listMap =
                null != params.get(KEY_MATERIAL_ENTRIES) ? (List<Map<String, Object>>)params.get(KEY_MATERIAL_ENTRIES) : null;
        // Request entries take priority: the bill-number path runs only when purOrder is present
        // and there are no entries.
        boolean materialEntryIsNull = null == listMap || listMap.isEmpty(); // 是否查询全部分录
        // billNo 符合
        if(null != purOrder && materialEntryIsNull){
            String billNo = (String)purOrder.get("billNo");
            // 单号为空，直接返回
            if(StringUtils.isEmpty(billNo))
                return resultAll;

            // The lookup fills resultAll. Material ids are then read through toString, so any id
            // type with a numeric string form works on this path.
            queryPurOrderAndBuildMaterialInfoByBillNo(billNo, resultAll);

            // 行物料为空，直接返回
            materialIds = resultAll.stream()
                    .map(map -> Long.parseLong(map.get(KEY_MATERIALID).toString()))
                    .collect(Collectors.toList());
            if(materialIds.isEmpty())
                return resultAll;

            // Every row comes from the same bill, so the first row's org stands for all of them;
            // the value must be a Long.
            orgId = (Long)resultAll.get(0).get(KEY_ORG);

        }else if(!materialEntryIsNull) {
            // 行物料符合
            for(Map<String, Object> entry : listMap){
                // A missing material id on any entry stops the loop and returns the rows built so
                // far, without statistics or exception checks.
                if(null == entry.get(KEY_MATERIALID)) // 物料不符合，直接返回
                    return resultAll;
                // On this path the id must arrive as a String, or the cast fails.
                materialIds.add(Long.valueOf((String)entry.get(KEY_MATERIALID)));
                // materialIds grows with each entry, so each pass loads material data for every id
                // seen so far, including the current one.
                Map<Object, DynamicObject> materialInfo = BusinessDataServiceHelper.loadFromCache("bd_material",
                        "id,number,name,modelnum", new QFilter("id", "in", materialIds).toArray());
                buildOrderMaterialBaseInfoByReq(entry, purOrder, resultAll, materialInfo);
            }

            // Each row's orgId was copied from purOrder, so it is null when no purOrder was sent,
            // and the context org is used.
            orgId = (Long)resultAll.get(0).get(KEY_ORG);

        }

        // 用户上下文获取当前组织
        if (null == orgId)
            orgId = RequestContext.get().getOrgId();
        // 当前组织
        DynamicObject purOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId,"bos_org");
        // 数据校验
        if(resultAll.isEmpty())
            return resultAll;
        // 默认查询近一年的价格分析
        Date endTime = new Date();
        // The default window is the year up to now; for example, a call made mid-March covers the
        // previous mid-March onward.
        Date startTime = DateUtils.addYears(endTime, -1);

        // 查询时间段（默认：近一年）
        if(null != params.get("startTime") && null != params.get("endTime")){
            // The request window replaces the default only when both startTime and endTime are
            // present, and both must be Date objects; one of them alone keeps the default.
            Date startTimeReq = (Date)params.get("startTime");
            Date endTimeReq = (Date)params.get("endTime");
            startTime = startTimeReq;
            endTime = endTimeReq;
        }

        // 调用单据历史采价查询
        Map<String,StatisticPriceInfoDTO> resultMap = new HashMap<>(8);
        Map<String, String> currencyMap = new HashMap<>(8);
        Map<String, String> unitnameMap = new HashMap<>(8);
        Map<String, String> baseunitnameMap = new HashMap<>(8);
        List<PriceRecord> list = getOrderStatisticInfo(orgId, materialIds, startTime, endTime,resultMap, currencyMap, unitnameMap, baseunitnameMap);

        // Only the material ids of the returned records are used: any material present in that set
        // gets the rising-price warning.
        List<PriceRecord> records =  findContinuousIncreaseByProduct(list,3);
        HashSet<Long> alwaysIncreaseMaterialIds = new HashSet<>();
        if(!records.isEmpty())
            alwaysIncreaseMaterialIds = records.stream().map(PriceRecord::getMaterialid).collect(Collectors.toCollection(HashSet::new));


        for(Map<String, Object> result : resultAll) {
            buildStaticResult(result, resultMap);
            // The row's materialId object is used as the key as it stands, so it must match how
            // getOrderStatisticInfo keyed these maps.
            result.put(KEY_CURRENCYSIGN, currencyMap.get(result.get(KEY_MATERIALID)));
            result.put(KEY_BASEUNITNAME, baseunitnameMap.get(result.get(KEY_MATERIALID)));
            result.put(KEY_UNITNAME, unitnameMap.get(result.get(KEY_MATERIALID)));
            // Every row gets the same org name, taken from the single org loaded above.
            result.put(KEY_ORGNAME,purOrg.getString("name"));
            // Exception analysis runs before the foreign-currency check, so for a flagged row the
            // notice overwrites any exception text built here.
            analyzeExceptionPrice(result, alwaysIncreaseMaterialIds);
            // 该外币单，无法计算本位币，所以不能进行价格分析，请注意
            if(IS_CURAMOUNTANDTAXNULL.equals(result.get(KEY_ISCURAMOUNTANDTAXNULL)))
                result.put(PRICEEXCEPTIONINFO, ResManager.loadKDString("本单为外币单，无汇率计算本位币价格，无法进行价格诊断，以下价格分析供参考。", "PurOrderServiceForAIImpl_15", "scmc-pm-mservice", new Object[0]));
        }
        return resultAll;
    }

    /**
     * Builds a semicolon-separated warning text from the row's own price compared with its
     * statistics. It writes priceExceptionInfo only when at least one rule fires, and then drops
     * the trailing semicolon; two hits give "A;B".
     */
    private void analyzeExceptionPrice(Map<String, Object> params, HashSet<Long> alwaysIncreaseMaterialIds) {
        StringBuilder exceptionInfo = new StringBuilder();

        // 单据价格或历史平均价为空时，不做异常判断
        if(null != params.get(KEY_PRICE) && null != params.get(AVG)){
            // Rows without a price or an average are skipped. Once both are present, max and min
            // are read as well, so the statistics must supply all three together.
            BigDecimal price = new BigDecimal(params.get(KEY_PRICE).toString());
            BigDecimal avgprice = new BigDecimal(params.get(AVG).toString());
            BigDecimal maxprice = new BigDecimal(params.get(MAX).toString());
            BigDecimal minprice = new BigDecimal(params.get(MIN).toString());

            // Each rule is checked on its own, so one price can collect several messages,
            // including the rising-price one for materials found in alwaysIncreaseMaterialIds.
            if(price.compareTo(maxprice) > 0){
                exceptionInfo.append(ResManager.loadKDString("超过历史最高价;", "PurOrderServiceForAIImpl_01", "scmc-pm-mservice", new Object[0]));
            }
            if(price.compareTo(avgprice) > 0){
                // Threshold is average times 1.1: with an average of 100, a price of 110 passes
                // and 110.01 is flagged.
                BigDecimal avgpricePlus10per = avgprice.add(avgprice.multiply(BigDecimal.valueOf(0.1)));
                if(price.compareTo(avgpricePlus10per) > 0)
                    exceptionInfo.append(ResManager.loadKDString("超出平均价+10%;", "PurOrderServiceForAIImpl_02", "scmc-pm-mservice", new Object[0]));
            }
            // The comparison is strict: a price equal to the historical minimum is not flagged.
            if(price.compareTo(minprice) < 0){
                exceptionInfo.append(ResManager.loadKDString("低于历史最低价;", "PurOrderServiceForAIImpl_03", "scmc-pm-mservice", new Object[0]));
            }

            // 物料ID在结果中为字符串，集合中为Long
            if(alwaysIncreaseMaterialIds.contains(Long.valueOf(params.get(KEY_MATERIALID).toString())))
                exceptionInfo.append(ResManager.loadKDString("连续上涨三次;", "PurOrderServiceForAIImpl_04", "scmc-pm-mservice", new Object[0]));

        }

        // 去掉末尾的分号
        if(StringUtils.isNotEmpty(exceptionInfo))
            params.put(PRICEEXCEPTIONINFO, exceptionInfo.substring(0, exceptionInfo.length() - 1));
    }

    /**
     * Groups records by material, sorts each group newest first, and checks only the newest
     * minConsecutive records. A record is returned when each of these is priced above the next
     * older one; at most one record is returned per material.
     */
    public List<PriceRecord> findContinuousIncreaseByProduct(
            List<PriceRecord> records,
            int minConsecutive
    ) {
        return records.stream()
                .collect(Collectors.groupingBy(PriceRecord::getMaterialid))
                .values().stream()
                .flatMap(group -> {
                    // 按时间逆序（最近 → 最远）
                    List<PriceRecord> sortedGroup = group.stream()
                            .sorted(Comparator.comparing(PriceRecord::getEntrycreatetime).reversed())
                            .collect(Collectors.toList());
                    List<PriceRecord> result = new ArrayList<>();
                    // The streak starts at 1 and is checked only after it grows, so a
                    // minConsecutive of 1 or less never returns anything.
                    int currentStreak = 1;
                    // 只比较最近的 minConsecutive 条记录
                    if(sortedGroup.size() >= minConsecutive){
                        for (int i = 0; i < minConsecutive-1; i++) {
                            // The comparison is strict, so an equal price breaks the streak. With
                            // 3, prices 12, 11, 10 (newest first) rise twice and qualify; prices
                            // 12, 13, 10 do not.
                            if(new BigDecimal(sortedGroup.get(i).getPrice()).compareTo(new BigDecimal(sortedGroup.get(i+1).getPrice())) > 0){
                                currentStreak++;
                                if(currentStreak == minConsecutive){
                                    // The record added is the newer one of the last compared pair;
                                    // with 3 this is the second newest, not the newest.
                                    result.add(sortedGroup.get(i));
                                }
                            }else{
                                currentStreak = 1; // 断开后重置
                            }
                        }
                    }
                    return result.stream();
                })
                .collect(Collectors.toList());
    }
    /**
     * AI 后台助理
     * 构造统计最高、最低、综合、最新价格集合到返回字段
     */
    private void buildStaticResult(Map<String, Object> result, Map<String,StatisticPriceInfoDTO> statisticPriceInfoDTOMap){
        // The row id must be a String here. Keys are the id plus a suffix; for example, 1001
        // becomes "1001avg".
        Long priceKey = Long.valueOf((String)result.get(KEY_MATERIALID));
        StatisticPriceInfoDTO avgStatisticData = statisticPriceInfoDTOMap.get(priceKey + COMPARE_TYPE_AVG);
        if(null != avgStatisticData)
            result.put(AVG,avgStatisticData.getPrice());
        StatisticPriceInfoDTO maxStatisticData = statisticPriceInfoDTOMap.get(priceKey + COMPARE_TYPE_MAX);
        if(null != maxStatisticData) {
            result.put(MAX, maxStatisticData.getPrice());
            result.put(MAXSUPPLIERNAME, maxStatisticData.getSupplierName());
        }
        StatisticPriceInfoDTO minStatisticData = statisticPriceInfoDTOMap.get(priceKey + COMPARE_TYPE_MIN);
        if(null != minStatisticData) {
            result.put(MIN, minStatisticData.getPrice());
            result.put(MINSUPPLIERNAME, minStatisticData.getSupplierName());
        }
        StatisticPriceInfoDTO lastStatisticData = statisticPriceInfoDTOMap.get(priceKey + COMPARE_TYPE_LATEST);
        if(null != lastStatisticData) {
            result.put(LAST, lastStatisticData.getPrice());
            result.put(LASTSUPPLIERNAME, lastStatisticData.getSupplierName());
        }
    }

    /**
     * AI 后台助理
     * 根据请求的单据头与分录构造标准字段，物料编码、名称、规格缺失时取物料资料
     */
    private void buildOrderMaterialBaseInfoByReq(Map<String, Object> entry, Map<String, Object> purOrder, List<Map<String, Object>> resultAll, Map<Object, DynamicObject> materialMap) {
        // Builds one row from a request entry and appends it to resultAll; the caller reads orgId
        // from the first row it builds.
        Map<String, Object> result = new HashMap<>(8);
        Long materialId = Long.valueOf((String)entry.get(KEY_MATERIALID));
        // The map is looked up by the Long id; if nothing is found, the fallbacks below are
        // skipped and those fields stay absent.
        DynamicObject materialObj = materialMap.get(materialId);

        // Header fields are copied only when purOrder was sent; otherwise the row has no orgId and
        // the caller falls back to the context org.
        if(purOrder != null) {
            result.put(KEY_BILL_ID, purOrder.get(KEY_BILL_ID));
            result.put(KEY_BILLNO, purOrder.get(KEY_BILLNO));
            result.put(KEY_OPERATOR, purOrder.get(KEY_OPERATOR));
            result.put(KEY_SETTLECURRENCY, purOrder.get(KEY_SETTLECURRENCY));
            result.put(KEY_OPERATORGROUP, purOrder.get(KEY_OPERATORGROUP));
            result.put(KEY_ORG, purOrder.get(KEY_ORG));
        }

        result.put(KEY_UNITID, entry.get(KEY_UNITID));
        result.put(KEY_UNITNAME, entry.get(KEY_UNITNAME));
        result.put(KEY_AUXPTYID, entry.get(KEY_AUXPTYID));
        result.put(KEY_MATERIALID, entry.get(KEY_MATERIALID));

        // A value in the request wins over material master data; master data is used only when the
        // entry leaves the field null.
        if(entry.get(KEY_MATERIALNUMBER) != null) {
            result.put(KEY_MATERIALNUMBER, entry.get(KEY_MATERIALNUMBER));
        } else if(materialObj != null) {
            result.put(KEY_MATERIALNUMBER, materialObj.getString("number"));
        }

        if(entry.get(KEY_MATERIALNAME) != null) {
            result.put(KEY_MATERIALNAME, entry.get(KEY_MATERIALNAME));
        } else if(materialObj != null) {
            result.put(KEY_MATERIALNAME, materialObj.getString("name"));
        }

        if(entry.get(KEY_MODELNUM) != null) {
            result.put(KEY_MODELNUM, entry.get(KEY_MODELNUM));
        } else if(materialObj != null) {
            result.put(KEY_MODELNUM, materialObj.getString("modelnum"));
        }

        // Price and the foreign-currency flag are copied unchanged; analyzeExceptionPrice later
        // reads price as a number through its string form.
        result.put(KEY_PRICE, entry.get(KEY_PRICE));
        result.put(KEY_ISCURAMOUNTANDTAXNULL, entry.get(KEY_ISCURAMOUNTANDTAXNULL));
        result.put(KEY_PRICEANDTAX, entry.get(KEY_PRICEANDTAX));
        resultAll.add(result);
    }

    /*
     * Answers AI-facing questions about purchase order price history by reading entry lines of
     * pm_purorderbill through the ORM query helper. It derives a unit price per line as
     * curamountandtax divided by baseqty, then rounds it to the row's amtprecision.
     * listMaterialHistoryPrice picks the materials, org and time window, either from a bill number
     * through queryPurOrderAndBuildMaterialInfoByBillNo or from a supplied id list, and turns each
     * matching line into a map. getOrderStatisticInfo runs the same kind of query and also works out,
     * per material, the highest, lowest, quantity-weighted average and latest price, filling maps the
     * caller passes in. Both depend on the column aliases from getSelectField and on setDefaultFilter
     * to seed their filter list.
     * 采购订单服务实现类
     */
	/**
	 * 获取物料的历史采购价格，以及最高价、最低价、最近价、平均价等统计信息
	 */
	private List<PriceRecord> getOrderStatisticInfo(Long orgId, List<Long> joinedMaterialids, Date startTime,
			Date endTime, Map<String, StatisticPriceInfoDTO> resultMap, Map<String, String> currencyMap,
			Map<String, String> unitMap, Map<String, String> baseunitMap) {
		// 物料对应的历史采购价信息
		List<PriceRecord> list = new ArrayList<>();
		// DataSets built below belong to this Algo context and are released when the block ends,
		// so every row must be read into list and the caller's maps before the closing brace.
		try (AlgoContext context = Algo.newContext()) {
			List<QFilter> allFilters = new ArrayList<>();
			// setDefaultFilter seeds the list first; the time, org and material filters below are
			// added to whatever it put there, and all of them are applied together when passed to
			// the query as an array.
			setDefaultFilter(allFilters);
			QFilter startFilter = new QFilter("biztime", ">=", startTime);
			QFilter endFilter = new QFilter("biztime", "<=", endTime);
			QFilter orgFilter = new QFilter("org", "=", orgId);
			// Matches on the material master id, so all materials sharing a master are counted
			// together; that master id is the value the rest of the method calls material.
			QFilter materialFilter = new QFilter("billentry.material.masterid.id", "in", joinedMaterialids);
			allFilters.add(startFilter);
			allFilters.add(endFilter);
			allFilters.add(orgFilter);
			allFilters.add(materialFilter);
			// Aliases from getSelectField, such as material, baseqty, curamountandtax and
			// amtprecision, are the names every DataSet expression below refers to. The query
			// sorts by material, then biztime and id descending.
			String selectField = getSelectField();
			// 查询采购订单数据
			DataSet price = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
					selectField, allFilters.toArray(new QFilter[allFilters.size()]),
					"billentry.material desc, biztime desc,id desc");
			// 排除基本数量和价税合计金额为0的数据，避免算出的价格为0的数据
			price = price.where("baseqty != 0");
			// Both zero checks run before any division, so curamountandtax/baseqty below can
			// neither divide by zero nor give a zero price from a zero amount.
			price = price.where("curamountandtax != 0");
			// 不转币种的历史采购价 = 价税合计金额/数量
			// 本位币的历史采购价 = 本位币价税合计/基本计量单位数量
			DataSet hisPrice = price.copy().select(new String[] { "amountandtax/qty as historyprice",
					"curamountandtax/baseqty as curhistoryprice", "unitname", "baseunitname", "settlecurrencsign",
					"currencysign", "currencyname", "amtprecision", "material", "materialname", "operator", "entryid",
					"auxpty", "org", "id", "curamountandtax", "baseqty", "currency", "biztime", "supplier",
					"suppliername", "settlecurrency" });
			// Highest unit price per material, renamed recordhighprice so it can sit beside
			// curhistoryprice after the join.
			DataSet recordHighPrice = hisPrice.groupBy(new String[] { "material" }).max("curhistoryprice").finish();
			recordHighPrice = recordHighPrice.select(new String[] { "material", "curhistoryprice as recordhighprice" });
			DataSet recordLowPrice = hisPrice.groupBy(new String[] { "material" }).min("curhistoryprice").finish();
			recordLowPrice = recordLowPrice.select(new String[] { "material", "curhistoryprice as recordlowprice" });
			// The average is weighted by quantity: it divides the summed amount by the summed base
			// quantity instead of averaging unit prices. Example: lines of 100 for 10 and 300 for
			// 20 give 400/30 = 13.33, whereas a plain mean of 10 and 15 would be 12.5.
			DataSet recordAvgPrice = hisPrice.groupBy(new String[] { "material" }).sum("curamountandtax").sum("baseqty").finish();
			recordAvgPrice = recordAvgPrice.select(new String[] { "material", "curamountandtax/baseqty as recordavgprice" });
			// The left join copies the material's high price onto every one of its lines. The next
			// two joins add the low and average prices the same way and carry along the columns
			// gathered so far.
			DataSet dataSet = hisPrice.join(recordHighPrice, JoinType.LEFT).on("material", "material")
					.select(new String[] { "material", "unitname", "baseunitname", "suppliername", "settlecurrencsign",
							"currencysign", "currencyname", "amtprecision", "entryid", "id", "biztime", "historyprice",
							"curhistoryprice", "currency", "settlecurrency", "auxpty", "curamountandtax", "baseqty" },
							new String[] { "recordhighprice" })
					.finish();
			dataSet = dataSet.join(recordLowPrice, JoinType.LEFT).on("material", "material").select(
					new String[] { "material", "unitname", "baseunitname", "suppliername", "settlecurrencsign",
							"currencysign", "currencyname", "amtprecision", "entryid", "id", "biztime", "historyprice",
							"curhistoryprice", "currency", "settlecurrency", "auxpty", "curamountandtax", "baseqty",
							"recordhighprice" },
					new String[] { "recordlowprice" }).finish();
			DataSet allSet = dataSet.join(recordAvgPrice, JoinType.LEFT).on("material", "material").select(
					new String[] { "material", "unitname", "baseunitname", "suppliername", "settlecurrencsign",
							"currencysign", "currencyname", "amtprecision", "entryid", "id", "biztime", "historyprice",
							"curhistoryprice", "currency", "settlecurrency", "auxpty", "curamountandtax", "baseqty",
							"recordhighprice", "recordlowprice" },
					new String[] { "recordavgprice" }).finish();
			// Joining on both material and price keeps recordhighprice only on lines whose unit
			// price equals the maximum. Other lines get null and are dropped below, which leaves
			// the suppliers who charged the top price.
			DataSet supplierMax = hisPrice.join(recordHighPrice, JoinType.LEFT).on("material", "material")
					.on("curhistoryprice", "recordhighprice")
					.select(new String[] { "material", "unitname", "baseunitname", "suppliername",
							"settlecurrencsign", "currencysign", "currencyname", "amtprecision", "historyprice",
							"curhistoryprice", "currency", "settlecurrency", "auxpty", "curamountandtax" },
							new String[] { "recordhighprice" })
					.finish();
			// The same pairing for the minimum price, leaving the lines and suppliers at the
			// lowest price.
			DataSet supplierMin = hisPrice.join(recordLowPrice, JoinType.LEFT).on("material", "material")
					.on("curhistoryprice", "recordlowprice")
					.select(new String[] { "material", "unitname", "baseunitname", "suppliername",
							"settlecurrencsign", "currencysign", "currencyname", "amtprecision", "historyprice",
							"curhistoryprice", "currency", "settlecurrency", "auxpty", "curamountandtax" },
							new String[] { "recordlowprice" })
					.finish();
			// 剔除价格为0的数据
			allSet = allSet.where("curhistoryprice != 0");
			// A null high price marks a line that did not match the maximum in the left join
			// above.
			supplierMax = supplierMax.where("recordhighprice != null");
			supplierMin = supplierMin.where("recordlowprice != null");
			Map<Long, String> maxSupplierMap = new HashMap<>(joinedMaterialids.size());
			Map<Long, String> minSupplierMap = new HashMap<>(joinedMaterialids.size());
			for (Row r : supplierMax) {
				Long priceKey = r.getLong("material");
				// When several lines tie at the top price, putIfAbsent keeps the supplier of the
				// first row read and ignores the rest.
				maxSupplierMap.putIfAbsent(priceKey, r.getString("suppliername"));
			}
			for (Row r : supplierMin) {
				Long priceKey = r.getLong("material");
				minSupplierMap.putIfAbsent(priceKey, r.getString("suppliername"));
			}
			// Each remaining line adds one PriceRecord. The four summary entries for a material
			// are written only once, from the first line read for that material.
			for (Row r : allSet) {
				PriceRecord record = new PriceRecord();
				// The row's amtprecision is the rounding scale for every price string. For
				// example, 13.3333 with precision 2 becomes "13.33", and 2.345 becomes "2.35"
				// under HALF_UP.
				int amtprecision = r.getInteger("amtprecision");
				record.setMaterialid(r.getLong("material"));
				record.setPrice(r.getBigDecimal("curhistoryprice").setScale(amtprecision, RoundingMode.HALF_UP).toString());
				record.setEntrycreatetime(r.getDate("biztime"));
				list.add(record);

				// Keys join the material id and a suffix, so material 1001 gives "1001max",
				// "1001min", "1001latest" and "1001avg". Entries already in resultMap, including
				// any the caller put there, are never replaced.
				Long priceKey = r.getLong("material");
				if (resultMap.get(priceKey + "max") == null) {
					StatisticPriceInfoDTO maxPriceInfoDTO = new StatisticPriceInfoDTO();
					maxPriceInfoDTO.setSupplierName(maxSupplierMap.get(priceKey));
					maxPriceInfoDTO
							.setPrice(r.getBigDecimal("recordhighprice").setScale(amtprecision, RoundingMode.HALF_UP).toString());
					resultMap.put(priceKey + "max", maxPriceInfoDTO);
				}
				if (resultMap.get(priceKey + "min") == null) {
					StatisticPriceInfoDTO minPriceInfoDTO = new StatisticPriceInfoDTO();
					minPriceInfoDTO.setSupplierName(minSupplierMap.get(priceKey));
					minPriceInfoDTO.setPrice(r.getBigDecimal("recordlowprice").setScale(amtprecision,RoundingMode.HALF_UP).toString());
					resultMap.put(priceKey + "min", minPriceInfoDTO);
				}
				// The latest price comes from the first line met for the material, so it is the
				// newest only while rows keep the query's biztime-descending order.
				if (resultMap.get(priceKey + "latest") == null) {
					StatisticPriceInfoDTO recentPriceInfoDTO = new StatisticPriceInfoDTO();
					recentPriceInfoDTO.setSupplierName(r.getString("suppliername"));
					recentPriceInfoDTO.setPrice(r.getBigDecimal("curhistoryprice").setScale(amtprecision,RoundingMode.HALF_UP).toString());
					resultMap.putIfAbsent(priceKey + "latest", recentPriceInfoDTO);
				}
				// The average entry gets no supplier name because it is built from many lines.
				if (resultMap.get(priceKey + "avg") == null) {
					StatisticPriceInfoDTO avgPriceInfoDTO = new StatisticPriceInfoDTO();
					avgPriceInfoDTO.setPrice(r.getBigDecimal("recordavgprice").setScale(amtprecision,RoundingMode.HALF_UP).toString());
					resultMap.putIfAbsent(priceKey + "avg", avgPriceInfoDTO);
				}
				// These lookups are keyed by the material id as a string, unlike resultMap, and
				// the first line's values win.
				currencyMap.putIfAbsent(r.getString("material"), r.getString("currencysign"));
				baseunitMap.putIfAbsent(r.getString("material"), r.getString("baseunitname"));
				unitMap.putIfAbsent(r.getString("material"), r.getString("unitname"));
			}
		}
		// Stays empty when no order line matches; the caller's maps are then left unchanged.
		return list;
	}

	/**
	 * 查询字段信息
	 */
	public static String getSelectField() {
		// Each entry is a field path with an optional alias. The aliases are the column names the
		// DataSet pipelines use, so renaming one breaks their select and where expressions.
		List<String> selectorSet = new ArrayList(32);
		// Material is read at master level, which matches the masterid filters the queries use.
		selectorSet.add("billentry.material.masterid.id as material");
		selectorSet.add("billentry.material.masterid.name as materialname");
		selectorSet.add("billentry.material.masterid.number as materialnumber");
		selectorSet.add("billentry.material.masterid.modelnum as modelnum");
		selectorSet.add("org");
		selectorSet.add("org.name as orgname");
		selectorSet.add("supplier");
		selectorSet.add("supplier.name as suppliername");
		selectorSet.add("dept");
		selectorSet.add("operatorgroup");
		selectorSet.add("operator");
		selectorSet.add("biztime");
		selectorSet.add("billno");
		selectorSet.add("billentry.seq as rowseq");
		selectorSet.add("currency");
		// This alias supplies the rounding scale for every price string built from these rows.
		selectorSet.add("currency.amtprecision as amtprecision");
		selectorSet.add("currency.name as currencyname");
		selectorSet.add("currency.sign as currencysign");
		selectorSet.add("settlecurrency");
		selectorSet.add("settlecurrency.name as settlecurrencyname");
		selectorSet.add("settlecurrency.sign as settlecurrencsign");
		selectorSet.add("exchangerate");
		selectorSet.add("billentry.curamountandtax as curamountandtax");
		selectorSet.add("billentry.amountandtax as amountandtax");
		selectorSet.add("billentry.id as entryid");
		selectorSet.add("id");

		selectorSet.add("billentry.baseunit as baseunit");
		selectorSet.add("billentry.baseunit.name as baseunitname");
		selectorSet.add("billentry.auxpty as auxpty");
		selectorSet.add("billentry.unit as unit");
		selectorSet.add("billentry.unit.name as unitname");
		selectorSet.add("billentry.baseqty as baseqty");
		selectorSet.add("billentry.qty as qty");
		selectorSet.add("billentry.priceandtax as priceandtax");
		selectorSet.add("billentry.price as price");
		selectorSet.add("billentry.discounttype as discounttype");
		selectorSet.add("billentry.discountrate as discountrate");
		// Joined with commas into the single field-list string the query helper takes.
		return String.join(",", selectorSet);
	}

	/**
	 * 根据单号查询物料视图
	 * @param billNo 采购订单单号
	 * @param resultAll 查询结果
	 */
	private void queryPurOrderAndBuildMaterialInfoByBillNo(String billNo, List<Map<String, Object>> resultAll) {
		// 采购订单单号过滤
		QFilter qFilter = new QFilter("billno", "=", billNo);
		// 数据状态过滤
		QFilter billStatus = new QFilter("billstatus", "=", "C");
		// 物料价格过滤
		QFilter price = new QFilter("billentry.price", "!=", BigDecimal.ZERO);
		// 虚拟单据过滤
		QFilter virtualbill = new QFilter("isvirtualbill", "=", false);
		// Selecting entry fields makes the query return one row per order entry, so a bill with
		// three lines yields three maps.
		String selectFields = "id, billno, settlecurrency, org, operatorgroup, operator,supplier,supplier.name , "
				+ "billentry.auxpty, billentry.unit,billentry.unit.name, "
				+ "billentry.material.masterid.id, billentry.material.masterid.number, "
				+ "billentry.material.masterid.modelnum,billentry.qty, "
				+ "billentry.materialname, billentry.price,billentry.priceandtax";

		// Only bills with status C, a non-zero entry price and not virtual are read; the four
		// filters are chained with and into a single filter.
		DynamicObjectCollection collection = QueryServiceHelper.query("pm_purorderbill", selectFields,
				new QFilter[] { qFilter.and(billStatus).and(price).and(virtualbill) });
		for (DynamicObject dynamicObject : collection) {
			Map<String, Object> result = new HashMap<>(16);
			// billId and materialId are stored as strings through getString, while the other
			// values keep the types the query returns. listMaterialHistoryPrice parses materialId
			// back into a Long.
			result.put("billId", dynamicObject.getString("id"));
			result.put("billNo", dynamicObject.get("billno"));
			result.put("operator", dynamicObject.get("operator"));
			result.put("settleCurrency", dynamicObject.get("settlecurrency"));
			result.put("supplierId", dynamicObject.get("supplier"));
			result.put("supplierName", dynamicObject.get("supplier.name"));
			result.put("orgId", dynamicObject.get("org"));
			result.put("auxPtyId", dynamicObject.get("billentry.auxpty"));
			result.put("unitId", dynamicObject.get("billentry.unit"));
			result.put("unitName", dynamicObject.get("billentry.unit.name"));
			result.put("operatorGroup", dynamicObject.get("operatorgroup"));
			result.put("materialId", dynamicObject.getString("billentry.material.masterid.id"));
			result.put("materialNumber", dynamicObject.get("billentry.material.masterid.number"));
			result.put("modelNum", dynamicObject.get("billentry.material.masterid.modelnum"));
			result.put("materialName", dynamicObject.get("billentry.materialname"));
			result.put("price", dynamicObject.get("billentry.price"));
			result.put("qty", dynamicObject.get("billentry.qty"));
			result.put("priceAndTax", dynamicObject.get("billentry.priceandtax"));
			// Maps are appended to the caller's list, which is not cleared first.
			resultAll.add(result);
		}
	}
	/**
	 * 通过单号或物料查询采购订单每个物料的历史采购价格
	 */
	@Override
	public List<List<Map<String, Object>>> listMaterialHistoryPrice(Map<String, Object> params) throws Exception{
		// Reads billNo, materialIdList, orgId, startTime, endTime, supplierId, settleCurrency and
		// groupByField from params. Each value is cast directly, so a value of another type throws
		// ClassCastException.
		String billno = (String)params.get("billNo");
		List<Long> materialidList = (List)params.get("materialIdList");
		Long orgId = (Long)params.get("orgId");
		List<List<Map<String, Object>>> resultAllList = new ArrayList<List<Map<String, Object>>>();
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> orderInfo = new ArrayList<>();
		List<Long> materialIds = new ArrayList<Long>();
		// The default window runs from one year before now up to the current moment.
		Date endTime = new  Date();
		Date startTime = DateUtils.addYears(endTime, -1);
		//参数中有时间 用参数的
		if (null != params.get("startTime") && null != params.get("endTime")) {
			Date startTimeReq = (Date) params.get("startTime");
			Date endTimeReq = (Date) params.get("endTime");
			startTime = startTimeReq;
			endTime = endTimeReq;
		}
		
		//有单号查询单号
		if(!StringUtils.isEmpty(billno)) {
			queryPurOrderAndBuildMaterialInfoByBillNo(billno,orderInfo);
			// Duplicates remain when a material appears on several lines; they only repeat values
			// in the in filter.
			materialIds = orderInfo.stream().map(map -> Long.parseLong(map.get("materialId").toString())).collect(Collectors.toList());
			if(materialIds.isEmpty()) {
				log.info("没有找到该单据对应的物料");
				// Returns an empty outer list when the bill has no qualifying lines.
				return resultAllList;
			}
			// The org of the first order line replaces any orgId passed in params.
			orgId = (Long)orderInfo.get(0).get("orgId");
		}
		//没有单号查询物料
		if (StringUtils.isEmpty(billno) && null != materialidList) {
			materialIds = materialidList;
		}
		// With neither a bill org nor an orgId param, the current request's org is used.
		if(orgId == null) {
			orgId =  RequestContext.get().getOrgId();
		}
		List<QFilter> allFilters = new ArrayList();
		setDefaultFilter(allFilters);
		QFilter startFilter = new QFilter("biztime", ">=", startTime);
		QFilter endFilter = new QFilter("biztime", "<=", endTime);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter materialFilter = new QFilter("billentry.material.masterid.id", "in", materialIds);
		// The supplier and settlement currency filters are optional and narrow the rows only when
		// a value is given.
		Long supplierId = (Long) params.get("supplierId");
		if (null != supplierId) {
			QFilter supplierFilter = new QFilter("supplier", "=", supplierId);
			allFilters.add(supplierFilter);
		}
		Long settleCurrency = (Long) params.get("settleCurrency");
		if (null != settleCurrency) {
			QFilter settleCurrencyFilter = new QFilter("settlecurrency", "=", settleCurrency);
			allFilters.add(settleCurrencyFilter);
		}

		allFilters.add(startFilter);
		allFilters.add(endFilter);
		allFilters.add(orgFilter);
		allFilters.add(materialFilter);
		String selectField = getSelectField();
		// Rows must be copied into maps inside this block, because the DataSets are released with
		// the context.
		try (AlgoContext context = Algo.newContext();) {
			DataSet price = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
					selectField, allFilters.toArray(new QFilter[allFilters.size()]), "billentry.material desc, biztime desc");
			// Lines with a zero base quantity or a zero amount are dropped before the division
			// below.
			price = price.where("baseqty != 0");
			price = price.where("curamountandtax != 0");
			// 不转币种的历史采购价 = 价税合计金额/数量
			// 本位币的历史采购价 = 本位币价税合计/基本计量单位数量
			DataSet hisPrice = price.copy().select(new String[] { "amountandtax/qty as historyprice","billno","amtprecision",
					"curamountandtax/baseqty as curhistoryprice", "price", "baseunitname","unitname", "material","materialnumber",
					"materialname", "operator", "entryid", "auxpty", "org","orgname", "id", "curamountandtax", "baseqty", "currency","biztime",
					"supplier", "suppliername", "settlecurrency" });
			String groupByField = (String) params.get("groupByField");
			for (Row r : hisPrice) {
				int amtprecision = r.getInteger("amtprecision");
				Map<String, Object> entry = new HashMap<>();
				entry.put("billId", r.getString("id"));
				entry.put("operator", r.get("operator"));
				entry.put("orgId", r.get("org"));
				entry.put("billNo", r.get("billno"));
				entry.put("orgName", r.get("orgname"));
				entry.put("supplierId", r.get("supplier"));
				entry.put("supplierName", r.get("suppliername"));
				entry.put("entryCreateTime", r.get("biztime"));
				entry.put("materialId", r.get("material"));
				entry.put("baseUnitName", r.get("baseunitname"));
				entry.put("unitName", r.get("unitname"));
				entry.put("materialNumber", r.get("materialnumber"));
				entry.put("materialName", r.get("materialname"));
				// The price is curamountandtax/baseqty rounded HALF_UP to amtprecision; for
				// example, 250 over 3 with precision 2 gives "83.33". Unlike
				// getOrderStatisticInfo, no zero-price filter or per-material summary is applied
				// here.
				entry.put("price", r.getBigDecimal("curhistoryprice").setScale(amtprecision, RoundingMode.HALF_UP).toString());
				resultList.add(entry);
			}
			// When groupByField is set, the flat list and that key go to groupMapsByKey to build
			// the outer list; otherwise the outer list holds just the flat list.
			if (null != groupByField) {
				resultAllList = groupMapsByKey(resultList, groupByField);
			}
			else {
				resultAllList.add(resultList);
			}
		}
		return resultAllList;
	}

    /*
     * Answers price questions about purchase-order lines for a material in one purchasing organization
     * over a time window, which defaults to the year up to now. Each query method builds a QFilter
     * list, reads pm_purorderbill into an Algo DataSet inside an AlgoContext, and drops lines whose
     * base quantity or local amount with tax is zero. It then derives per-line unit prices and picks
     * the highest, lowest or latest line, keeps the newest line per material and supplier, or averages
     * by month. getMaterialPriceStatisticAndHistoryData combines statistics, per-purchase history and
     * monthly averages into one map. getPriceAndInvAllInfo reuses that map and adds inventory data per
     * material from BaseDataAIServiceImpl.
     */
    /**
     * 前置，获取近一年所有最新价格数据
     *
     * @param params 参数包含：
     *               materialId:物料id；
     *               orgId:采购组织id；
     *               supplierId:供应商id（可选）；
     *               settleCurrency:结算币别（可选）；
     *               startTime:开始时间，结束时间
     *               queryType: 最新价格类型max最高，min最低，latest最新
     */
    @Override
    public List<Map<String, Object>> getPriceOrderByCompareType(Map<String, Object> params) throws Exception {
        // materialId must arrive as a String holding digits, which Long.valueOf parses, while
        // orgId is cast straight to Long. Text that is not a number throws NumberFormatException
        // before any query runs.
        Long materialid = Long.valueOf(((String) params.get("materialId")));
        Long orgId = (Long) params.get("orgId");
        List<Map<String, Object>> resultAll = new ArrayList<>();

        Date endTime = new Date();
        // By default the window runs from exactly one year before the current instant up to that
        // instant.
        Date startTime = DateUtils.addYears(endTime, -1);
        // The caller's window replaces the default only when both bounds are present; a lone
        // startTime or endTime is ignored and the one-year default is kept.
        if (null != params.get("startTime") && null != params.get("endTime")) {
            Date startTimeReq = (Date) params.get("startTime");
            Date endTimeReq = (Date) params.get("endTime");
            startTime = startTimeReq;
            endTime = endTimeReq;
        }

        List<QFilter> allFilters = new ArrayList<>();
        // Default conditions go into the list first, and the optional supplier and currency
        // filters are appended next. The time, org and material filters follow, and the whole list
        // is passed to the query together.
        setDefaultFilter(allFilters);
        // 过滤开始时间
        QFilter startFilter = new QFilter("biztime", ">=", startTime);
        // 过滤结束时间
        QFilter endFilter = new QFilter("biztime", "<=", endTime);
        // 过滤采购组织
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // 过滤物料
        QFilter materialFilter = new QFilter("billentry.material.masterid.id", "=", materialid);
        // 过滤供应商
        Long supplierId = (Long) params.get("supplierId");
        // Supplier and settlement currency are optional narrowing; a null value leaves that
        // dimension unfiltered.
        if (null != supplierId) {
            QFilter supplierFilter = new QFilter("supplier", "=", supplierId);
            allFilters.add(supplierFilter);
        }
        Long settleCurrency = (Long) params.get("settleCurrency");
        if (null != settleCurrency) {
            QFilter settleCurrencyFilter = new QFilter("settlecurrency", "=", settleCurrency);
            allFilters.add(settleCurrencyFilter);
        }
        allFilters.add(startFilter);
        allFilters.add(endFilter);
        allFilters.add(orgFilter);
        allFilters.add(materialFilter);
        // The same select list feeds every query here, so the column names used in the later
        // select calls must exist in it.
        String selectField = getSelectField();

        // 算法数据集
        try (AlgoContext context = Algo.newContext()) {
            // 查询采购订单构建数据集
            DataSet price = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
                    selectField,
                    allFilters.toArray(new QFilter[allFilters.size()]),
                    "billentry.material desc, biztime desc");

            // 有效采购订单行
            price = price.where("baseqty != 0").
                    where("curamountandtax != 0");
            // 采购订单当前价格 物料、计价数量、计价含税单价(本位币)
            DataSet hisPrice = price.copy()
                    .select(new String[]{
                            "amountandtax/qty as historyprice",
                            "curamountandtax/baseqty as curhistoryprice",
                            "price", "qty", "materialnumber",
                            "unitname", "priceandtax", "amountandtax",
                            "currencyname", "settlecurrencyname", "orgname",
                            "material","materialname", "operator", "entryid",
                            "auxpty","org", "id",
                            "billno", "curamountandtax",
                            "baseqty", "currency", "biztime",
                            "supplier", "suppliername", "settlecurrency"
                    });
            // Only "max", "min" and "latest" produce rows. Any other value skips all three
            // branches and returns an empty list.
            String queryType = (String) params.get("queryType");
            // Finds the highest local-currency unit price (curamountandtax/baseqty) per material,
            // then joins it back to find the order line that carries it.
            if (queryType.equals("max")) {
                // 最高价格历史采购单
                DataSet recordHighPrice = hisPrice.groupBy(new String[]{
                                "material"
                        })
                        .max("curhistoryprice")
                        .finish();
                // Renames the aggregate so it can be matched against each line's curhistoryprice
                // in the join below.
                recordHighPrice = recordHighPrice.select(new String[]{
                        "material",
                        "curhistoryprice as recordhighprice"
                });


                // Joins on both material and price, so only lines whose unit price equals the
                // material's maximum survive. The RIGHT join is driven by the single aggregate row
                // per material, and several lines can match when they tie on the maximum.
                DataSet dataSet = hisPrice
                        .join(recordHighPrice, JoinType.RIGHT)
                        .on("material", "material")
                        .on("curhistoryprice",
                                "recordHighPrice")
                        .select(new String[]{
                                        "material",
                                        "materialname",
                                        "materialnumber",
                                        "price",
                                        "qty", "org", "orgname",
                                        "unitname", "priceandtax",
                                        "amountandtax", "currency",
                                        "currencyname",
                                        "id", "billno", "historyprice",
                                        "curhistoryprice",
                                        "settlecurrency", "suppliername", "settlecurrencyname",
                                        "auxpty","baseqty"
                                },
                                new String[]{"recordHighPrice"})
                        .finish();
                // Keeps a single row, so when several order lines share the extreme price only one
                // of them is reported.
                dataSet = dataSet.top(1);
                // Rows are turned into maps inside the try block, because the AlgoContext closes
                // when the block ends.
                buildStatisticOrderInfo(dataSet, resultAll);
            }

            // 最新最低价
            if (queryType.equals("min")) {
                // Mirror of the max branch using min, e.g. unit prices 12, 9 and 15 give
                // recordlowprice 9, and the line priced 9 is returned.
                DataSet recordLowPrice = hisPrice
                        .groupBy(new String[]{
                                "material"
                        })
                        .min("curhistoryprice")
                        .finish();
                // Renamed so the join can pair it with curhistoryprice.
                recordLowPrice = recordLowPrice.select(new String[]{
                        "material",
                        "curhistoryprice as recordlowprice"
                });
                // Same two-key join as the max branch; ties at the minimum again yield several
                // rows before top(1) trims them.
                DataSet dataSet = hisPrice
                        .join(recordLowPrice, JoinType.RIGHT)
                        .on("material", "material")
                        .on("curhistoryprice", "recordLowPrice")
                        .select(new String[]{
                                        "material",
                                        "materialname",
                                        "materialnumber",
                                        "price",
                                        "qty", "org", "orgname",
                                        "unitname", "priceandtax",
                                        "amountandtax", "currency",
                                        "currencyname",
                                        "id", "billno", "historyprice",
                                        "curhistoryprice",
                                        "settlecurrency", "suppliername", "settlecurrencyname",
                                        "auxpty","baseqty"
                                },
                                new String[]{"recordLowPrice"})
                        .finish();
                // One row only, chosen among lines tied at the lowest price.
                dataSet = dataSet.top(1);
                buildStatisticOrderInfo(dataSet, resultAll);
            }
            // 最新价格
            if (queryType.equals("latest")) {
                // Relies on the query ordering by material then biztime descending, so the first
                // row is the order line with the latest business time.
                DataSet dataSet = hisPrice.copy().top(1);
                buildStatisticOrderInfo(dataSet, resultAll);
            }
        }
        // Holds at most one entry, since each branch trims its dataset to one row before building
        // output.
        return resultAll;
    }

    /**
     * 前置，获取采购订单物料最新价格统计 + 采购订单物料最近12月每笔采购单价已经均价列表
     *
     * @param parameter 采购订单id，物料id
     */
    @Override
    public List<Map<String, Object>> getMaterialPriceStatisticAndHistoryData(Map<String, Object> parameter)
            throws Exception {
        // 返回值
        List<Map<String, Object>> resultAll = new ArrayList<>();
        // 统计最高最低、最新价格参数
        Map<String, Object> analyzeRequest = new HashMap<>();
        // 采购订单物料近十二月历史价格参数
        Map<String, Object> queryHistoryPriceRequest = new HashMap<>();

        // A null parameter map returns an empty list rather than failing.
        if (parameter == null) {
            return resultAll;
        }
        Long orgId = (Long) parameter.get("orgId");
        if (null == orgId) {
            // Without an explicit orgId the organization of the current request is used, and the
            // same org is then passed to both sub-requests.
            orgId = RequestContext.get().getOrgId();
        }

        Date endTime = new Date();
        Date startTime = DateUtils.addYears(endTime, -1);
        if (null != parameter.get("startTime") && null != parameter.get("endTime")) {
            Date startTimeReq = (Date) parameter.get("startTime");
            Date endTimeReq = (Date) parameter.get("endTime");
            startTime = startTimeReq;
            endTime = endTimeReq;
        }

        // 组织查询条件
        buildAnalyzeRequestParam(parameter, orgId, analyzeRequest, startTime, endTime);

        // 最高 最低 最新 的采购信息
        List<Map<String, Object>> analyzeResult = analyzePurOrderMaterialEntriesPrice(analyzeRequest);
        // Filled below with three keys: analyzeStatisticDataList, historyPriceDataList and
        // everyMonthAvgList.
        Map<String, Object> result = new HashMap<>(2);
        result.put("analyzeStatisticDataList", analyzeResult);

        // 构建历史数据
        buildHistoryQueryParam(parameter, orgId, queryHistoryPriceRequest, startTime, endTime);
        // 历史每次采购单价
        List<List<Map<String, Object>>> historyDataResult = listMaterialHistoryPrice(queryHistoryPriceRequest);
        result.put("historyPriceDataList", historyDataResult);
        // 历史每月均价
        List<List<Map<String, Object>>> everyMonthAvgList = getMaterialAvgPriceEveryMonth(queryHistoryPriceRequest);
        result.put("everyMonthAvgList", everyMonthAvgList);

        // Wrapped in a one-element list; getPriceAndInvAllInfo reads it back with get(0).
        resultAll.add(result);
        return resultAll;
    }


    /**
     * 按照物料供应商分组最新价格采购单明细
     *
     * @param params 物料id，orgId
     * @return 每个采购单的供应商和最新价格信息
     */
    @Override
    public List<Map<String, Object>> getLatestPriceOrderGroupBySupplier(Map<String, Object> params)
            throws Exception {
        // Same parsing rules as getPriceOrderByCompareType, except that a missing orgId falls back
        // to the request's org. No supplier or currency filter is applied here.
        Long materialid = Long.valueOf(((String) params.get("materialId")));
        Long orgId = (Long) params.get("orgId");
        if (null == orgId) {
            orgId = RequestContext.get().getOrgId();
        }

        List<Map<String, Object>> resultAll = new ArrayList<>();

        Date endTime = new Date();
        Date startTime = DateUtils.addYears(endTime, -1);
        if (null != params.get("startTime") && null != params.get("endTime")) {
            Date startTimeReq = (Date) params.get("startTime");
            Date endTimeReq = (Date) params.get("endTime");
            startTime = startTimeReq;
            endTime = endTimeReq;
        }

        List<QFilter> allFilters = new ArrayList<>();
        setDefaultFilter(allFilters);
        // 过滤开始时间
        QFilter startFilter = new QFilter("biztime", ">=", startTime);
        // 过滤结束时间
        QFilter endFilter = new QFilter("biztime", "<=", endTime);
        // 过滤采购组织
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // 过滤物料
        QFilter materialFilter = new QFilter("billentry.material.masterid.id", "=", materialid);
        allFilters.add(startFilter);
        allFilters.add(endFilter);
        allFilters.add(orgFilter);
        allFilters.add(materialFilter);
        String selectField = getSelectField();

        // 算法数据集
        try (AlgoContext context = Algo.newContext()) {
            // 查询采购订单构建数据集
            DataSet price = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
                    selectField,
                    allFilters.toArray(new QFilter[allFilters.size()]),
                    "supplier desc,billentry.material desc, biztime desc");

            // 有效采购订单行
            price = price.where("baseqty != 0").
                    where("curamountandtax != 0");
            // 采购订单当前价格 物料、计价数量、计价含税单价(本位币)
            DataSet hisPrice = price.copy()
                    .select(new String[]{
                            "amountandtax/qty as historyprice",
                            "curamountandtax/baseqty as curhistoryprice",
                            "price", "qty", "materialnumber",
                            "unitname", "priceandtax", "amountandtax",
                            "currencyname", "settlecurrencyname", "orgname",
                            "material","materialname", "operator", "entryid",
                            "auxpty","org", "id",
                            "billno", "curamountandtax",
                            "baseqty", "currency", "biztime",
                            "supplier", "suppliername", "settlecurrency"
                    });
            // 按排序只保留每个物料+供应商的第一行（最新）
            Set<String> entryKeySet = new HashSet<>();
            // The query sorts by supplier, material and biztime descending, so the first row met
            // for each material_supplier key is that pair's newest line. Later rows with the same
            // key are skipped, e.g. a supplier with lines at times t2 and t1 (t2 later)
            // contributes only the t2 line.
            for (Row row : hisPrice) {
                // Ids are joined with an underscore into a text key; a null supplier becomes the
                // text "null" and still forms its own group.
                String key = row.get("material") + "_" + row.get("supplier");
                if (entryKeySet.contains(key)) {
                    continue;
                }
                entryKeySet.add(key);
                Map<String, Object> entry = new HashMap<>();
                // getString turns the bill id into text, while the other ids are copied as the row
                // returns them.
                entry.put("billId", row.getString("id"));
                entry.put("operator", row.get("operator"));
                entry.put("orgId", row.get("org"));
                entry.put("orgName", row.get("orgname"));
                entry.put("supplierId", row.get("supplier"));
                entry.put("supplierName", row.get("suppliername"));
                entry.put("entryCreateTime", row.get("biztime"));
                entry.put("materialId", row.get("material"));
                entry.put("materialName", row.get("materialname"));
                entry.put("price", row.get("price"));
                resultAll.add(entry);
            }

        }
        return resultAll;
    }

    /**
     * 供应商最新采购价格和库存数量情况统计
     */
    @Override
    public List<Map<String, Object>> getPriceAndInvAllInfo(Map<String, Object> parameter)
            throws Exception {
        // resultMap gets two keys, priceInfo and invInfoList.
        Map<String, Object> resultMap = new HashMap<>(8);
        List<Map<String, Object>> resultAll = new ArrayList<>();
        // Reuses the full statistics-and-history call and takes its single combined map.
        List<Map<String, Object>> resultPrice = getMaterialPriceStatisticAndHistoryData(parameter);
        Map<String, Object> price = resultPrice.get(0);
        resultMap.put("priceInfo", price);

        // 统计物料库存情况
        BaseDataAIServiceImpl baseDataAIServiceImpl = new BaseDataAIServiceImpl();
        // Inventory is looked up once for each statistics entry, i.e. for each material the
        // highest, lowest or latest analysis reported.
        List<Map<String, Object>> statisticDataList = (List<Map<String, Object>>) price.get("analyzeStatisticDataList");
        List<Map<String, Object>> resultInvAll = new ArrayList<>();
        for (Map<String, Object> objectMap : statisticDataList) {
            Map<String, Object> paramInv = new HashMap<>(8);
            // Each statistics entry must carry materialId as a String, because it is cast and then
            // parsed to Long.
            Long materialId = Long.valueOf((String) objectMap.get("materialId"));
            paramInv.put("materialId", materialId);
            // orgId and invOrgId are forwarded only when the caller supplied them, so the
            // inventory call can apply its own defaults otherwise.
            if (null != parameter.get("orgId")) {
                paramInv.put("orgId", parameter.get("orgId"));
            }
            if (null != parameter.get("invOrgId")) {
                paramInv.put("invOrgId", parameter.get("invOrgId"));
            }
            List<Map<String, Object>> resultInv = baseDataAIServiceImpl.getMaterialInvInfoAndInvQty(paramInv);
            // Only the first inventory row per material is kept, and materials with no inventory
            // rows are left out instead of adding an empty entry.
            if (!resultInv.isEmpty()) {
                resultInvAll.add(resultInv.get(0));
            }
        }
        resultMap.put("invInfoList", resultInvAll);

        // Returned as a one-element list so it has the same shape as the other service methods.
        resultAll.add(resultMap);
        return resultAll;
    }

    /**
     * 获取近一年的物料月均价
     */
    @Override
    public List<List<Map<String, Object>>> getMaterialAvgPriceEveryMonth(Map<String, Object> params) throws Exception {
        // Materials come either from a purchase order (billNo) or from a materialIdList given
        // directly, and a bill number takes precedence over the list.
        List<List<Map<String, Object>>> resultAll = new ArrayList<>();
        //billno 采购单编码
        String billno = (String) params.get("billNo");
        //物料id
        List<Long> materialidList = (List<Long>) params.get("materialIdList");
        Long orgId = (Long) params.get("orgId");
        List<Map<String, Object>> orderInfo = new ArrayList<>();
        List<Long> materialIds = new ArrayList<>();

        Date endTime = new Date();
        Date startTime = DateUtils.addYears(endTime, -1);
        if (null != params.get("startTime") && null != params.get("endTime")) {
            Date startTimeReq = (Date) params.get("startTime");
            Date endTimeReq = (Date) params.get("endTime");
            startTime = startTimeReq;
            endTime = endTimeReq;
        }

        // Widens the window to whole months. The start moves back to the first instant of its
        // month.
        Date monthFirstDay = DateUtils.truncate(startTime, Calendar.MONTH);

        // 获取当月的最后一天
        Date endMonth = DateUtils.truncate(endTime, Calendar.MONTH); // 把日期设置为当月第一天
        // Jumping to the first day of the following month and stepping back one day finds the
        // month end whatever the month's length.
        Date nextMonthFirstDay = DateUtils.addMonths(endMonth, 1); // 增加一个月

        // For an end on day 15 of a 30-day month: truncate gives day 1 at 00:00:00, adding a month
        // gives the next month's day 1, and minus a day gives day 30. The three adds below turn
        // that into day 30 at 23:59:59.
        Date monthLastDay = DateUtils.addDays(nextMonthFirstDay, -1); // 减去多一天
        monthLastDay = DateUtils.addHours(monthLastDay, 23);
        monthLastDay = DateUtils.addMinutes(monthLastDay, 59);
        monthLastDay = DateUtils.addSeconds(monthLastDay, 59);
        // When a bill number is given, its materials and its org replace the caller's
        // materialIdList and orgId.
        if (!StringUtils.isEmpty(billno)) {
            queryPurOrderAndBuildMaterialInfoByBillNo(billno, orderInfo);
            materialIds = orderInfo.stream()
                    .map(map1 -> Long.parseLong(map1.get("materialId").toString()))
                    .collect(Collectors.toList());
            // 如果采购订单为空就直接返回
            if (materialIds.isEmpty()) {
                // A bill with no material lines ends the call with an empty result, before any
                // price query.
                log.info("没有找到该单据对应的物料");
                return resultAll;
            }
            // The org comes from the first material row of the bill.
            orgId = (Long) orderInfo.get(0).get("orgId");
        }
        // 单据为空但有物料id列表
        if (StringUtils.isEmpty(billno) && null != materialidList) {
            materialIds = materialidList;
        }
        // The request's org is the last fallback, after both the bill's org and the orgId
        // parameter.
        if (orgId == null) {
            orgId = RequestContext.get().getOrgId();
        }

        List<QFilter> allFilters = new ArrayList<>();
        setDefaultFilter(allFilters);
        // 过滤开始时间
        QFilter startFilter = new QFilter("biztime", ">=", monthFirstDay);
        // 过滤结束时间
        QFilter endFilter = new QFilter("biztime", "<=", monthLastDay);
        // 过滤采购组织
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // 过滤物料
        QFilter materialFilter = new QFilter("billentry.material.masterid.id", "in", materialIds);
        // 过滤供应商
        Long supplierId = (Long) params.get("supplierId");
        if (null != supplierId) {
            QFilter supplierFilter = new QFilter("supplier", "=", supplierId);
            allFilters.add(supplierFilter);
        }
        Long settleCurrency = (Long) params.get("settleCurrency");
        if (null != settleCurrency) {
            QFilter settleCurrencyFilter = new QFilter("settlecurrency", "=", settleCurrency);
            allFilters.add(settleCurrencyFilter);
        }
        allFilters.add(startFilter);
        allFilters.add(endFilter);
        allFilters.add(orgFilter);
        allFilters.add(materialFilter);
        String selectField = getSelectField();

        // 算法数据集
        try (AlgoContext context = Algo.newContext()) {
            // 查询采购订单构建数据集
            DataSet price = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purorderbill",
                    selectField,
                    allFilters.toArray(new QFilter[allFilters.size()]),
                    "billentry.material desc, biztime desc");


            // 有效采购订单行
            price = price.where("baseqty != 0").
                    where("curamountandtax != 0");
            // 每笔采购单明细的单价清单
            DataSet hisPrice = price.copy()
                    .select(new String[]{
                            "amountandtax/qty as historyprice",
                            "amtprecision",
                            "curamountandtax/baseqty as curhistoryprice",
                            "price",
                            "YEAR(biztime) as year",
                            "month(biztime) as month",
                            "material",
                            "materialnumber",
                            "materialname",
                            "operator",
                            "entryid",
                            "auxpty",
                            "org","orgname",
                            "id",
                            "curamountandtax",
                            "baseqty", "currency", "biztime",
                            "supplier", "suppliername",
                            "settlecurrency"
                    });

            // 物料月均价 = 本月所有采购单本位币含税金额总和 除以 本月所有采购单本位币数量总和
            // 1、分组求和找出每个物料 本位币数量 + 本位币含税金额
            DataSet recordAvgPrice = hisPrice.groupBy(new String[]{
                            "material",
                            "materialname",
                            "materialnumber",
                            "year",
                            "month",
                            "amtprecision",
                    })
                    .sum("curamountandtax")
                    .sum("baseqty")
                    .finish();
            // 2、本位币含税金额除以数量
            recordAvgPrice = recordAvgPrice.select(new String[]{
                    "material",
                    "materialname",
                    "materialnumber",
                    "year",
                    "month",
                    "amtprecision",
                    "curamountandtax",
                    "baseqty",
                    "curamountandtax/baseqty as recordavgprice"

            });
            // Monthly average = sum of local amount with tax / sum of base quantity, so large
            // purchases weigh more. E.g. lines of 100 for 4 units and 50 for 1 unit give 150/5 =
            // 30, not the mean of the unit prices (25+50)/2 = 37.5.
            List<Map<String, Object>> result = new ArrayList<>();
            for (Row row : recordAvgPrice) {
                // amtprecision is a grouping key, so each row has exactly one precision; rows with
                // different precisions for the same material and month end up as separate
                // averages.
                int amtprecision = row.getInteger("amtprecision");
                Map<String, Object> map = new HashMap<>();
                map.put("materialId", row.get("material"));
                map.put("materialNumber", row.get("materialnumber"));
                map.put("materialName", row.get("materialname"));
                // Month is joined without zero padding, so month 3 appears as "-3" rather than
                // "-03".
                map.put("yearAndMonth", row.get("year") + "-" + row.get("month"));
                // Rounded half-up to the amount precision, e.g. 30 at precision 2 becomes "30.00".
                // The value is stored as text, not as a number.
                map.put("avgPrice", row.getBigDecimal("recordavgprice").setScale(amtprecision, RoundingMode.HALF_UP).toString());
                result.add(map);
            }
            // 根据物料id分组
            // Returned from inside the try block, so all rows have been read into maps before the
            // AlgoContext closes.
            return groupMapsByKey(result, "materialId");
        }
    }


    /*
     * <p>采购订单服务实现类</p>
     * 该类实现了PurOrderServiceForAIService接口，提供了与AI助手进行交互的服务，包括：
     * 1. 处理WebSocket消息，进行意图识别和分发
     * 2. 调用大模型进行对话和分析
     * 3. 处理采购价格分析、采购申请创建等功能
     * 核心功能：
     * - 意图识别和智能分发（价格分析、采购申请等）
     * - 大模型集成和流式响应处理
     * - WebSocket消息处理和实时通信
     * - 采购申请单的创建
     * - 物料价格和库存信息查询与分析
     */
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
                            asyncPersist(() -> {
                                try {
                                    Map<String, Object> childParam = new HashMap<>(8);
                                    childParam.put("taskUid", taskId);
                                    childParam.put("materialId", "");
                                    childParam.put("childTaskNumber", "createPurApply");
                                    childParam.put("childTaskName", "createPurApply");
                                    childParam.put("finishFlag", 1);
                                    childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertCreatePurApply(purchaseApplyOrderDataDTOCommonResponse)));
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
                                asyncPersist(() -> {
                                    try {
                                        Map<String, Object> childParam = new HashMap<>(8);
                                        childParam.put("taskUid", taskId);
                                        childParam.put("materialId", "");
                                        childParam.put("childTaskNumber", "createPurApply");
                                        childParam.put("childTaskName", "createPurApply");
                                        childParam.put("finishFlag", 1);
                                        childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertCreatePurApply(purchaseApplyOrderDataDTOCommonResponse)));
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
                                asyncPersist(() -> {
                                    try {
                                        Map<String, Object> childParam = new HashMap<>(8);
                                        childParam.put("taskUid", taskId);
                                        childParam.put("materialId", "");
                                        childParam.put("childTaskNumber", "createPurApply");
                                        childParam.put("childTaskName", "createPurApply");
                                        childParam.put("finishFlag", 1);
                                        childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertCreatePurApply(response)));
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
                        asyncPersist(() -> {
                            try {
                                Map<String, Object> childParam = new HashMap<>(8);
                                childParam.put("taskUid", taskId);
                                childParam.put("materialId", "");
                                childParam.put("childTaskNumber", "createPurApply");
                                childParam.put("childTaskName", "createPurApply");
                                childParam.put("finishFlag", 1);
                                childParam.put("dataJson", JSON.toJSONString(ChildTaskDataConverter.convertCreatePurApply(purchaseApplyOrderDataDTOCommonResponse)));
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
                        new PriceAITools().getPriceAndInventoryInfoDTOS(userIdAndSessionId,orgId,userId,null, materialIdList,null == inputPrice ? null : inputPrice.toPlainString(), startTime, endTime);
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
                        new PriceAITools().getPriceAndInventoryInfoDTOS(userIdAndSessionId,orgId,userId,null, materialIdList,null, startTime, endTime);
                    }
                }

            } catch (Exception e) {
                log.error("Error during chat processing", e);
                // 告知客户端处理失败，避免其一直等待结果
                String errorText = ResManager.loadKDString("抱歉，处理请求时出现错误,请重试", "PurOrderServiceForAIImpl_10","scmc-pm-mservice");
                sendMessageDTOToUser(userIdAndSessionId, MessageDTO.builder().type("CHAT").id(responseId).userId(userIdAndSessionId)
                        .sessionId(sessionId).taskId(taskId).questionMsgId(id)
                        .data(LLMThinkingResponse.builder().content(errorText).role("assistant").reasoningContent(errorText).build())
                        .build(), userSessions.get(userIdAndSessionId));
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
            asyncPersist(() -> {
                try {
                    Map<String, Object> msgParam = new HashMap<>(16);
                    msgParam.put("messageUid", responseId);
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

    /**
     * 按指定字段分组，组内保持原顺序，分组按首次出现的顺序排列
     */
    private List<List<Map<String, Object>>> groupMapsByKey(List<Map<String, Object>> list, String key) {
        Map<Object, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> map : list) {
            groups.computeIfAbsent(map.get(key), k -> new ArrayList<>()).add(map);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * 将选中的采购订单行转换为返回结果
     */
    private void buildStatisticOrderInfo(DataSet dataSet, List<Map<String, Object>> resultAll) {
        for (Row row : dataSet) {
            Map<String, Object> result = new HashMap<>(32);
            result.put(KEY_BILL_ID, row.getString("id"));
            result.put(KEY_BILLNO, row.get("billno"));
            result.put(KEY_MATERIALID, row.get("material"));
            result.put(KEY_MATERIALNUMBER, row.get("materialnumber"));
            result.put(KEY_MATERIALNAME, row.get("materialname"));
            result.put(KEY_ORG, row.get("org"));
            result.put(KEY_ORGNAME, row.get("orgname"));
            result.put(KEY_SUPPLIER_NAME, row.get("suppliername"));
            result.put(KEY_UNITNAME, row.get("unitname"));
            result.put(KEY_AUXPTYID, row.get("auxpty"));
            result.put(KEY_QTY, row.get("qty"));
            result.put(KEY_PRICE, row.get("price"));
            result.put(KEY_PRICEANDTAX, row.get("priceandtax"));
            result.put(KEY_AMOUNTANDTAX, row.get("amountandtax"));
            result.put(KEY_CURRENCYNAME, row.get("currencyname"));
            result.put(KEY_SETTLECURRENCY, row.get("settlecurrency"));
            result.put(KEY_SETTLECURRENCYNAME, row.get("settlecurrencyname"));
            BigDecimal curHistoryPrice = row.getBigDecimal("curhistoryprice");
            result.put(KEY_CURHISTORYPRICE, curHistoryPrice == null ? null : curHistoryPrice.stripTrailingZeros().toPlainString());
            resultAll.add(result);
        }
    }

    /**
     * 构造最高、最低、最新价格分析的请求参数
     */
    private void buildAnalyzeRequestParam(Map<String, Object> parameter, Long orgId, Map<String, Object> analyzeRequest,
                                          Date startTime, Date endTime) {
        Map<String, Object> purOrder = new HashMap<>(4);
        purOrder.put(KEY_BILLNO, parameter.get(KEY_BILLNO));
        purOrder.put(KEY_ORG, orgId);
        analyzeRequest.put(KEY_PUR_ORDER, purOrder);
        analyzeRequest.put(KEY_MATERIAL_ENTRIES, parameter.get(KEY_MATERIAL_ENTRIES));
        analyzeRequest.put("startTime", startTime);
        analyzeRequest.put("endTime", endTime);
    }

    /**
     * 构造历史价格与月均价的查询参数，物料取请求的物料列表或分录物料
     */
    @SuppressWarnings("unchecked")
    private void buildHistoryQueryParam(Map<String, Object> parameter, Long orgId, Map<String, Object> queryRequest,
                                        Date startTime, Date endTime) {
        Object materialIdList = parameter.get(KEY_MATERIAL_ID_LIST);
        List<Map<String, Object>> entries = (List<Map<String, Object>>) parameter.get(KEY_MATERIAL_ENTRIES);
        if (null == materialIdList && null != entries) {
            materialIdList = entries.stream().map(entry -> Long.valueOf(entry.get(KEY_MATERIALID).toString()))
                    .collect(Collectors.toList());
        }
        queryRequest.put(KEY_BILLNO, parameter.get(KEY_BILLNO));
        queryRequest.put(KEY_MATERIAL_ID_LIST, materialIdList);
        queryRequest.put(KEY_ORG, orgId);
        queryRequest.put("startTime", startTime);
        queryRequest.put("endTime", endTime);
        queryRequest.put(KEY_SUPPLIER, parameter.get(KEY_SUPPLIER));
        queryRequest.put(KEY_SETTLECURRENCY, parameter.get(KEY_SETTLECURRENCY));
        queryRequest.put("groupByField", parameter.get("groupByField"));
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
            resultList.add(result);
            return resultList;
        }

        // 获取操作类型
        String billType = (String) parameter.get("checkType");
        QFilter filter = new QFilter("billno", "=", parameter.get("billNo"));
        switch (billType == null ? "" : billType) {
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
        if (param.get("tax") != null) {
            saveData.put("istax", param.get("tax"));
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
