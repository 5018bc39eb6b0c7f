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
package kd.scmc.pm.mservice.gpt;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.mservice.api.PurOrderServiceForAIService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Holds no state besides the static logger, so every call builds its own filters, dataset context
 * and result list.
 */
public class PurOrderServiceForAIServiceImpl implements PurOrderServiceForAIService {
    /**
     * Written to only when a bill number given to getMaterialAvgPriceEveryMonth yields no
     * materials.
     */
    private static Log log = LogFactory.getLog(PurOrderServiceForAIServiceImpl.class);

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
        // Sized for the three keys filled below: analyzeStatisticDataList, historyPriceDataList
        // and everyMonthAvgList.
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
            List<List<Map<String, Object>>> resultAllList = groupMapsByKey(result, "materialId");
            // Returned from inside the try block, so all rows have been read into maps before the
            // AlgoContext closes.
            return resultAllList;
        }
    }

}
