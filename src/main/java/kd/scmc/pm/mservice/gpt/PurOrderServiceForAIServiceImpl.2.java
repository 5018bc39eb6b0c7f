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
 */
package kd.scmc.pm.mservice.gpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.mservice.api.PurOrderServiceForAIService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 采购订单服务实现类
 */
public class PurOrderServiceForAIServiceImpl implements PurOrderServiceForAIService {
	/**
	 * Shared static logger; the shown code uses it only to record that a bill number matched no
	 * material lines.
	 */
	private static Log log = LogFactory.getLog(PurOrderServiceForAIServiceImpl.class);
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
			Date endTimeParm = endTime;
			Date startTimeParm = startTime;
			QFilter filter2 = new QFilter("biztime", ">=", startTimeParm);
			QFilter filter3 = new QFilter("biztime", "<=", endTimeParm);
			QFilter filter4 = new QFilter("org", "=", orgId);
			// Matches on the material master id, so all materials sharing a master are counted
			// together; that master id is the value the rest of the method calls material.
			QFilter filter5 = new QFilter("billentry.material.masterid.id", "in", joinedMaterialids);
			allFilters.add(filter2);
			allFilters.add(filter3);
			allFilters.add(filter4);
			allFilters.add(filter5);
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
		// Each entry is a field path with an optional alias. The aliases are the column names both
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
		String selectField = String.join(",", selectorSet);
		return selectField;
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
		QFilter filter2 = new QFilter("biztime", ">=", startTime);
		QFilter filter3 = new QFilter("biztime", "<=", endTime);
		QFilter filter4 = new QFilter("org", "=", orgId);
		QFilter filter5 = new QFilter("billentry.material.masterid.id", "in", materialIds);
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

		allFilters.add(filter2);
		allFilters.add(filter3);
		allFilters.add(filter4);
		allFilters.add(filter5);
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
}
