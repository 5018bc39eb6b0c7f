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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scmc.pm.mservice.agent.dto.MessageDTO;
import kd.scmc.pm.mservice.api.AIChatSessionService;
import kd.scmc.pm.mservice.api.PurOrderServiceForAIService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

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
                        int size = minConsecutive;
                        for (int i = 0; i < size-1; i++) {
                            // The comparison is strict, so an equal price breaks the streak. With
                            // 3, prices 12, 11, 10 (newest first) rise twice and qualify; prices
                            // 12, 13, 10 do not.
                            if(sortedGroup.get(i).getPrice().compareTo(sortedGroup.get(i+1).getPrice()) > 0){
                                currentStreak++;
                                if(currentStreak == minConsecutive){
                                    // The record added is the older one of the last compared pair;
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

}
