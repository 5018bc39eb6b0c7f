/*
 * Runs each price analysis job of PurOrderServiceForAIServiceImpl against order data loaded fresh
 * before every test, and checks its figures, warnings and row order. Every request is built by
 * request(), which sets the 2026 window first and lets the given pairs add to it or replace it.
 * Rows come back as maps, so row() and values() pick fields by key. The first group of tests
 * covers one job each. The second group covers rules that cut across jobs: which orders count,
 * quantity-weighted averages, price warnings and ties at an extreme price.
 */
package kd.scmc.pm.mservice.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.scmc.pm.TestData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The price analysis jobs of PurOrderServiceForAIServiceImpl on examples/price-orders.sql (its header lists the
 * expected figures). Every call names the year 2026 as its window, so the results do not depend on today's date.
 */
class PriceAnalysisTest {

    /**
     * The supplier names the jobs report for suppliers 500, 501 and 502, compared against the
     * supplierName fields of the rows.
     */
    private static final String SUP_500 = "上海办公用品有限公司";
    private static final String SUP_501 = "苏州电子科技有限公司";
    private static final String SUP_502 = "杭州贸易有限公司";

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own service.
     */
    private final PurOrderServiceForAIServiceImpl service = new PurOrderServiceForAIServiceImpl();

    @BeforeEach
    void load() {
        TestData.load(200, 100, "master-data.sql", "price-orders.sql");
    }

    /** A request over the year 2026 with the given key/value pairs. */
    private static Map<String, Object> request(Object... keyValues) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> map = new HashMap<>();
        map.put("startTime", format.parse("2026-01-01 00:00:00"));
        map.put("endTime", format.parse("2026-12-31 23:59:59"));
        // Pairs are put after the window, so a later startTime or endTime replaces the 2026
        // default. An odd number of arguments throws ArrayIndexOutOfBoundsException at keyValues[i
        // + 1], and a key that is not a String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }


    /**
     * String.valueOf lets the materialId of a row be a Long or a String. orElseThrow fails the
     * test with NoSuchElementException when no row has that id.
     */
    private static Map<String, Object> row(List<Map<String, Object>> rows, String materialId) {
        return rows.stream().filter(r -> materialId.equals(String.valueOf(r.get("materialId")))).findFirst().orElseThrow();
    }

    /**
     * Keeps the order of the rows and gives null for a missing key, so comparing the result checks
     * the row order too.
     */
    private static List<Object> values(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ one test a job

    @Test
    void analyzesTheLinesOfAnOrderByBillNo() throws Exception {
        List<Map<String, Object>> rows = service.analyzePurOrderMaterialEntriesPrice(request("purOrder", TestData.map("billNo", "PO-PRICE-008")));
        // the gift line (price 0) of the bill is no line to analyze
        assertEquals(List.of("1002", "1004", "1000"), values(rows, "materialId"));
        // Pen prices newest first are 3.00, 2.60, 2.00, 2.20, 1.80, 2.50, 2.00. The maximum 3.00
        // comes from supplier 502 and the minimum 1.80 from 500. The average 2.18 is weighted by
        // quantity, and the latest 3.00 comes from 502.
        Map<String, Object> pens = row(rows, "1002");
        assertEquals(List.of("3.00", SUP_502, "1.80", SUP_500, "2.18", "3.00", SUP_502),
                List.of(pens.get("maxPrice"), pens.get("maxSupplierName"), pens.get("minPrice"), pens.get("minSupplierName"),
                        pens.get("avgPrice"), pens.get("lastPrice"), pens.get("lastSupplierName")));
        assertEquals(List.of("¥", "个", "个", "华东采购中心"),
                List.of(pens.get("currencySign"), pens.get("unitName"), pens.get("baseUnitName"), pens.get("orgName")));
        // 3.00 is above 2.18 * 1.1 = 2.398, which gives the first warning. The three newest prices
        // 2.00, 2.60, 3.00 rise each time, which gives the second. 3.00 only equals the maximum,
        // so there is no "above the highest" warning. Several warnings are joined with ';'.
        assertEquals("超出平均价+10%;连续上涨三次", pens.get("priceExceptionInfo"));
    }

    @Test
    void analyzesRequestEntriesInTheContextOrg() throws Exception {
        List<Map<String, Object>> rows = service.analyzePurOrderMaterialEntriesPrice(
                request("materialEntries", List.of(TestData.map("materialId", "1000", "price", "1150"))));
        // Printer history is 1150, 1120, 1200, giving a maximum of 1200, a minimum of 1120 from
        // supplier 501 and a weighted average of 1147.50.
        Map<String, Object> printer = rows.get(0);
        // name and number come from the material; the USD line counts at its local-currency price 1120
        assertEquals(List.of("打印机", "MAT-PRINTER", "华东采购中心", "1200.00", "1120.00", SUP_501, "1147.50", "1150.00"),
                List.of(printer.get("materialName"), printer.get("materialNumber"), printer.get("orgName"), printer.get("maxPrice"),
                        printer.get("minPrice"), printer.get("minSupplierName"), printer.get("avgPrice"), printer.get("lastPrice")));
        // 1150 is neither above 1200 nor below 1120, and not above 1147.50 * 1.1 = 1262.25. The
        // history 1200, 1120, 1150 does not rise each time either. With no warning the key is left
        // out instead of being set empty.
        assertFalse(printer.containsKey("priceExceptionInfo"));
    }

    @Test
    void listsTheHistoryOfAnOrdersMaterialsInOneList() throws Exception {
        // A billNo asks for one list holding the history of all materials of that order together.
        List<List<Map<String, Object>>> history = service.listMaterialHistoryPrice(request("billNo", "PO-PRICE-008"));
        assertEquals(1, history.size());
        // Here materialId is compared as a Long; row() accepts either form.
        List<Map<String, Object>> paper = history.get(0).stream().filter(r -> Long.valueOf(1004).equals(r.get("materialId")))
                .collect(Collectors.toList());
        // newest first; the boxes of February are priced per piece: 2000 / 100
        assertEquals(List.of("21.00", "22.00", "22.00", "20.00"), values(paper, "price"));
        assertEquals(List.of("PO-PRICE-008", "PO-PRICE-006", "PO-PRICE-003", "PO-PRICE-001"), values(paper, "billNo"));
        // Index 3 is the oldest paper line, PO-PRICE-001. It keeps its order unit and base unit
        // although its price is given per base unit.
        assertEquals(List.of("箱", "个"), List.of(paper.get(3).get("unitName"), paper.get(3).get("baseUnitName")));
        // 14 rows are the 7 pen prices, 4 paper prices and 3 printer prices of the order's three
        // materials.
        assertEquals(14, history.get(0).size());
    }

    @Test
    void listsTheHistoryOfMaterialIdsGroupedByMaterial() throws Exception {
        // groupByField materialId splits the history into one list per material. The first list
        // here holds the pens and the second the printer.
        List<List<Map<String, Object>>> history = service.listMaterialHistoryPrice(
                request("materialIdList", List.of(1002L, 1000L), "orgId", 100L, "groupByField", "materialId"));
        assertEquals(2, history.size());
        assertEquals(List.of("3.00", "2.60", "2.00", "2.20", "1.80", "2.50", "2.00"), values(history.get(0), "price"));
        assertEquals(List.of("1150.00", "1120.00", "1200.00"), values(history.get(1), "price"));
    }

    @Test
    void averagesEachMonthInTheWindowsWholeMonths() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The window runs from 15 June to 1 September, yet June's and September's averages appear
        // whole. July has no row, so a month without orders is left out. Months are newest first,
        // written without a leading zero ("2026-9").
        List<List<Map<String, Object>>> months = service.getMaterialAvgPriceEveryMonth(request("materialIdList", List.of(1002L),
                "startTime", day.parse("2026-06-15"), "endTime", day.parse("2026-09-01")));
        assertEquals(1, months.size());
        assertEquals(List.of("2026-9", "2026-8", "2026-6"), values(months.get(0), "yearAndMonth"));
        // August weighs by quantity: (100 * 2.20 + 300 * 2.00) / 400 = 2.05, not 2.10
        assertEquals(List.of("2.60", "2.05", "1.80"), values(months.get(0), "avgPrice"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void combinesStatisticsHistoryAndMonthlyAveragesOfRequestEntries() throws Exception {
        // The entry price 1300 is above the highest 1200 and above 1147.50 * 1.1 = 1262.25, hence
        // both warnings. The printer history 1200, 1120, 1150 does not rise each time, so there is
        // no third warning.
        List<Map<String, Object>> result = service.getMaterialPriceStatisticAndHistoryData(
                request("orgId", 100L, "materialEntries", List.of(TestData.map("materialId", "1000", "price", "1300"))));
        Map<String, Object> all = result.get(0);
        List<Map<String, Object>> statistics = (List<Map<String, Object>>) all.get("analyzeStatisticDataList");
        assertEquals("超过历史最高价;超出平均价+10%", statistics.get(0).get("priceExceptionInfo"));
        List<List<Map<String, Object>>> history = (List<List<Map<String, Object>>>) all.get("historyPriceDataList");
        assertEquals(List.of("1150.00", "1120.00", "1200.00"), values(history.get(0), "price"));
        List<List<Map<String, Object>>> months = (List<List<Map<String, Object>>>) all.get("everyMonthAvgList");
        assertEquals(List.of("2026-11", "2026-10", "2026-4"), values(months.get(0), "yearAndMonth"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void addsTheInventoryOfEachMaterialOfTheOrder() throws Exception {
        // Each result map pairs a priceInfo of the price statistics with an invInfoList of stock
        // per material. Its three statistics rows are the order's three materials.
        Map<String, Object> all = service.getPriceAndInvAllInfo(request("billNo", "PO-PRICE-008")).get(0);
        Map<String, Object> priceInfo = (Map<String, Object>) all.get("priceInfo");
        assertEquals(3, ((List<?>) priceInfo.get("analyzeStatisticDataList")).size());
        List<Map<String, Object>> inventory = (List<Map<String, Object>>) all.get("invInfoList");
        // pens and paper have stock in inventory org 101; the pens (1200) are above their maximum of 1000
        Map<String, Object> pensQty = (Map<String, Object>) inventory.get(0).get("inventoryQtyResult");
        Map<String, Object> paperQty = (Map<String, Object>) inventory.get(1).get("inventoryQtyResult");
        // Stock quantities come back as strings and isRecommended as a Boolean. The pens have 1200
        // in stock, above their maximum of 1000, so they are not recommended. The paper, with 80,
        // is recommended.
        assertEquals(List.of("1200", "1100", false, "80", true),
                List.of(pensQty.get("totalBaseQty"), pensQty.get("totalCanUseBaseQty"), inventory.get(0).get("isRecommended"),
                        paperQty.get("totalBaseQty"), inventory.get(1).get("isRecommended")));
    }

    @Test
    void findsTheHighestLowestAndLatestOrderLine() throws Exception {
        // Each triple is a queryType, the bill expected for it and that bill's printer price: the
        // highest 1200, the lowest 1120 and the newest line at 1150.
        for (String[] expected : new String[][] { { "max", "PO-PRICE-002", "1200" }, { "min", "PO-PRICE-007", "1120" },
                { "latest", "PO-PRICE-008", "1150" } }) {
            List<Map<String, Object>> found = service.getPriceOrderByCompareType(
                    request("materialId", "1000", "orgId", 100L, "queryType", expected[0]));
            // Each query type gives exactly one line.
            assertEquals(1, found.size());
            assertEquals(List.of(expected[1], expected[2]), List.of(found.get(0).get("billNo"), found.get(0).get("curHistoryPrice")));
        }
    }

    @Test
    void findsTheNewestLinePerSupplier() throws Exception {
        // One row per pen supplier. Supplier 502, who sold the newest pen line (see the first
        // test), comes first, with bill ids falling in step.
        List<Map<String, Object>> latest = service.getLatestPriceOrderGroupBySupplier(request("materialId", "1002"));
        assertEquals(List.of(502L, 501L, 500L), values(latest, "supplierId"));
        assertEquals(List.of("20008", "20006", "20003"), values(latest, "billId"));
    }

    // ------------------------------------------------------------------ the rules

    @Test
    void countsOnlyAuditedUnchangedRealOrdersOfTheOrg() throws Exception {
        // PO-PRICE-010..014 (not audited, under change, virtual, supply transfer, org 102) and the gift line stay out
        List<List<Map<String, Object>>> history = service.listMaterialHistoryPrice(request("materialIdList", List.of(1002L)));
        // Only the seven bills that pass every rule remain, newest first.
        assertEquals(List.of("PO-PRICE-008", "PO-PRICE-006", "PO-PRICE-005", "PO-PRICE-004", "PO-PRICE-003", "PO-PRICE-002",
                "PO-PRICE-001"), values(history.get(0), "billNo"));
        // an order that is not audited cannot be analyzed by its number
        assertTrue(service.analyzePurOrderMaterialEntriesPrice(request("purOrder", TestData.map("billNo", "PO-PRICE-010"))).isEmpty());
        // the USD order without exchange rate (no local-currency amount) is no supplier's latest printer price
        assertEquals(List.of(502L, 501L), values(service.getLatestPriceOrderGroupBySupplier(request("materialId", "1000")), "supplierId"));
    }

    @Test
    void averagesWeightByQuantity() throws Exception {
        // all pens: 2110 / 970 = 2.18, not the mean 2.30 of the seven prices (the monthly averages: see above)
        List<Map<String, Object>> rows = service.analyzePurOrderMaterialEntriesPrice(
                request("materialEntries", List.of(TestData.map("materialId", "1002"))));
        // The entry carries no price, yet the statistics of the material's history are still
        // computed.
        assertEquals("2.18", rows.get(0).get("avgPrice"));
    }

    @Test
    void warnsAboutThePriceOfEachEntry() throws Exception {
        // The bill PO-NEW-001 with orgId 100 gives the org context, and each entry is diagnosed
        // against its material's history.
        List<Map<String, Object>> rows = service.analyzePurOrderMaterialEntriesPrice(request(
                "purOrder", TestData.map("billNo", "PO-NEW-001", "orgId", 100L),
                "materialEntries", List.of(
                        TestData.map("materialId", "1002", "price", "3.50"),
                        TestData.map("materialId", "1002", "price", "2.50"),
                        TestData.map("materialId", "1004", "price", "18"),
                        TestData.map("materialId", "1004", "price", "22.00"),
                        TestData.map("materialId", "1000", "price", "170", "curAmountAndTaxNullFlag", "1"))));
        // Pens at 3.50 are above the highest 3.00 and above 2.398. Pens at 2.50 are only above
        // 2.398. Both get the rise warning because the history 2.00, 2.60, 3.00 rose, whatever the
        // entry's own price. Paper at 18 is below its lowest price of 20.00.
        assertEquals(List.of("超过历史最高价;超出平均价+10%;连续上涨三次", "超出平均价+10%;连续上涨三次", "低于历史最低价"),
                values(rows.subList(0, 3), "priceExceptionInfo"));
        // a price equal to the highest is no warning
        assertFalse(rows.get(3).containsKey("priceExceptionInfo"));
        // a foreign-currency order without local amount gets the notice instead of the warnings
        assertEquals("本单为外币单，无汇率计算本位币价格，无法进行价格诊断，以下价格分析供参考。", rows.get(4).get("priceExceptionInfo"));
    }

    @Test
    void reportsTheNewestLineOfThoseTiedAtTheExtremePrice() throws Exception {
        // paper was bought at 22.00 from 500 in June and from 501 in September
        List<Map<String, Object>> max = service.getPriceOrderByCompareType(request("materialId", "1004", "orgId", 100L, "queryType", "max"));
        // Both lines sit at 22.00, and the newer September line from supplier 501 is the one
        // reported.
        assertEquals(List.of("PO-PRICE-006", SUP_501), List.of(max.get(0).get("billNo"), max.get(0).get("supplierName")));
        List<Map<String, Object>> rows = service.analyzePurOrderMaterialEntriesPrice(
                request("materialEntries", List.of(TestData.map("materialId", "1004"))));
        // The analysis job breaks the same tie the same way, naming 501 as the supplier of the
        // highest price.
        assertEquals(SUP_501, rows.get(0).get("maxSupplierName"));
    }
}
