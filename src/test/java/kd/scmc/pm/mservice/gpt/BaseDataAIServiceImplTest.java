/*
 * Tests BaseDataAIServiceImpl's lookups of materials, orgs, users, inventory settings and stock,
 * and the purchase recommendation built from them. The direct calls run with 200 as the context
 * user and 100 as the context org, the defaults used when a map gives neither. The material and
 * permission tests go through DispatchServiceHelper.invokeBizService by service and method name.
 * This lets the same permission checks be asked of both BaseDataForAIService and
 * PurOrderServiceForAIService. Every call returns a list of maps, one per row found.
 */
package kd.scmc.pm.mservice.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.pm.TestData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Base data, inventory and permissions on master-data.sql and base-data.sql: org 100 (purchase) takes inventory
 * org 101 from its relation; in org 101 A4纸 (1004) has 30 in stock against a maximum of 40 (in 箱, precision 2),
 * 打印机 (1000) has 8 against a maximum of 5; user 200 holds the pm grants in org 100 only, user 201 only the
 * apply-bill view there; bills PA-10301 / PO-10401 are in org 100, PA-10302 / PO-10402 in org 102.
 */
class BaseDataAIServiceImplTest {

    private final BaseDataAIServiceImpl service = new BaseDataAIServiceImpl();

    @BeforeEach
    void load() {
        TestData.load(200, 100, "master-data.sql", "base-data.sql");
    }


    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> invoke(String service, String method, Map<String, Object> parameter) {
        // The map is wrapped as the single argument of the named method, and the result is cast
        // unchecked to rows.
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", service, method,
                new Object[]{parameter});
    }

    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    @Test
    void queryMaterialFindsByMasterIdByNumberOrByPartOfTheName() {
        // Each lookup uses one key only: the master id (a Long), the number, or part of the name.
        assertEquals(List.of("MAT-PAPER"), column(invoke("BaseDataForAIService", "queryMaterial", TestData.map("materialId", 1004L)),
                "materialNumber"));
        assertEquals(List.of("1000"), column(invoke("BaseDataForAIService", "queryMaterial",
                TestData.map("materialNumber", "MAT-PRINTER")), "materialId"));
        // Part of a name can match several materials in any order, so the numbers are sorted
        // before comparing.
        assertEquals(List.of("MAT-PEN", "MAT-PEN-RED"), column(invoke("BaseDataForAIService", "queryMaterial",
                TestData.map("materialName", "签字")), "materialNumber").stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void queryOrgTakesTheContextOrgWhenNothingIsGivenElseIdNumberOrName() {
        // An empty map falls back to the context org, 100.
        assertEquals(List.of(100L), column(service.queryOrg(TestData.map()), "orgId"));
        assertEquals(List.of("华东仓储中心"), column(service.queryOrg(TestData.map("orgId", 101L)), "orgName"));
        assertEquals(List.of(102L), column(service.queryOrg(TestData.map("orgNumber", "ORG-SALE")), "orgId"));
        // 华东 matches both org 100 and org 101.
        assertEquals(List.of(100L, 101L), column(service.queryOrg(TestData.map("orgName", "华东")), "orgId").stream().sorted()
                .collect(Collectors.toList()));
    }

    @Test
    void getOrgRelationGivesTheInventoryOrgsOfAPurchaseOrg() throws Exception {
        // From purchase org 100 the relation leads to a single inventory org, 101, marked as the
        // default.
        assertEquals(List.of(Map.of("orgId", 101L, "isDefault", true)),
                service.getOrgRelation(TestData.map("orgId", 100L, "fromViewType", "02", "toViewType", "05")));
    }

    @Test
    void getUserInfoGivesTheContextUserWithTheWebSocketUrlParameter() {
        // An empty map gives the context user, 200.
        Map<String, Object> user = service.getUserInfo(TestData.map()).get(0);
        assertEquals("200 zhangsan 张三 U-ZHANG 100", user.get("id") + " " + user.get("username") + " " + user.get("name")
                + " " + user.get("workNumber") + " " + user.get("defaultOrgId"));
        // The WebSocket and base URLs come back beside the user's own fields.
        assertEquals("ws://localhost:8080/pm/priceai", user.get("webSocketUrl"));
        assertEquals("http://localhost:8080/ierp", user.get("baseUrl"));
    }

    @Test
    void queryMaterialInvInfoScalesTheSettingsToTheUnitPrecision() throws Exception {
        Map<String, Object> info = service.queryMaterialInvInfo(TestData.map("materialId", 1004L, "createOrgId", 101L)).get(0);
        // Quantities are scaled to the box unit's precision of 2, so a maximum of 40 comes back as
        // 40.00.
        assertEquals("箱 2.35 40.00 5.50 10.00 20.13", info.get("inventoryUnitName") + " " + info.get("minInvQty") + " "
                + info.get("maxInvQty") + " " + info.get("safteyInvQty") + " " + info.get("reorderPointQty") + " "
                + info.get("reorderBatchQty"));
    }

    @Test
    void queryMaterialInventoryQtySumsTheOrgsBalanceAndItsLockedQuantity() throws Exception {
        List<Map<String, Object>> qty = service.queryMaterialInventoryQty(TestData.map("materialId", 1004L, "createOrgId", 101L));
        // Stock of org 101 is summed into one row, and the usable quantity is the balance less the
        // locked one: 30 - 2 = 28.
        assertEquals(1, qty.size());
        assertEquals("30 2 28", qty.get(0).get("totalBaseQty") + " " + qty.get(0).get("totalLockQty") + " "
                + qty.get(0).get("totalCanUseQty"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void getMaterialInvInfoAndInvQtyRecommendsAMaterialBelowItsMaximumInAnInventoryOrg() throws Exception {
        // Org 101 is itself the inventory org, and 30 in stock is below the maximum of 40, so the
        // material is recommended.
        Map<String, Object> result = service.getMaterialInvInfoAndInvQty(TestData.map("materialId", 1004L, "orgId", 101L)).get(0);
        assertEquals(true, result.get("isRecommended"));
        assertEquals(101L, ((Map<String, Object>) result.get("inventoryResult")).get("createOrgId"));
        assertEquals("30", ((Map<String, Object>) result.get("inventoryQtyResult")).get("totalBaseQty"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPurchaseOrgTakesItsInventoryOrgFromItsRelationsAndStockAboveTheMaximumIsNotRecommended() throws Exception {
        // For purchase org 100 the stock is read from inventory org 101, where 8 printers exceed
        // the maximum of 5.
        Map<String, Object> result = service.getMaterialInvInfoAndInvQty(TestData.map("materialId", 1000L, "orgId", 100L)).get(0);
        assertEquals(101L, ((Map<String, Object>) result.get("inventoryQtyResult")).get("orgId"));
        assertEquals(false, result.get("isRecommended"));
        // a maximum of zero is no maximum maintained
        DB.execute(null, "UPDATE t_bd_materialinventoryinfo SET fmaxinvqty = 0 WHERE fmasterid = 1000", new Object[0]);
        assertEquals(true, service.getMaterialInvInfoAndInvQty(TestData.map("materialId", 1000L, "orgId", 100L)).get(0)
                .get("isRecommended"));
    }

    @Test
    void checkHasPermissionGrantsWhatTheUserHoldsInTheBillsOrgAndRefusesTheRest() {
        // Both services must give the same answers, and the failure message names the service that
        // differed.
        for (String service : List.of("BaseDataForAIService", "PurOrderServiceForAIService")) {
            // 1 grants and 0 refuses; the save check passes no bill number, and invoice_search is
            // refused for user 200 even on an org-100 order.
            assertEquals(List.of(1, 1, 1, 0), List.of(
                    permission(service, 200L, "PA-10301", "applybill_search"),
                    permission(service, 200L, null, "applybill_save"),
                    permission(service, 200L, "PO-10401", "orderbill_search"),
                    permission(service, 200L, "PO-10401", "invoice_search")), service);
            // refused: bills of org 102, a bill that does not exist, a grant the user does not hold
            assertEquals(List.of(0, 0, 0, 0), List.of(
                    permission(service, 200L, "PA-10302", "applybill_search"),
                    permission(service, 200L, "PO-10402", "orderbill_search"),
                    permission(service, 200L, "PO-MISSING", "orderbill_search"),
                    permission(service, 201L, null, "applybill_save")), service);
        }
    }

    /**
     * The org is always 100, and the answer is the hasPermission value of the first row returned.
     */
    private static Object permission(String service, Long userId, String billNo, String checkType) {
        return invoke(service, "checkHasPermission", TestData.map("userId", userId, "orgId", 100L, "billNo", billNo,
                "checkType", checkType)).get(0).get("hasPermission");
    }
}
