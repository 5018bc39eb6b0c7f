/*
 * Runs the price assistant end to end through
 * PurOrderServiceForAIServiceImpl.getAiChatReponseByWebSocket. Each test sends a JSON browser
 * message and captures every push the service prints to standard output. It then parses the pushes
 * and checks them by type, childTaskNumber and materialId, and reads the saved session back
 * through AIChatSessionServiceImpl. Standard output is redirected to a buffer before each test and
 * put back after it, so pushes can be read only between those two steps. A few tests also call
 * searchPurApplyOrder or PriceAITools directly to check permissions outside the chat.
 */
package kd.scmc.pm.mservice.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.TestData;
import kd.scmc.pm.mservice.agent.tools.PriceAITools;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The AI price assistant on ai-assistant.sql: orders of org 100 in 2026 for 打印机 (1000, prices rising to 2260),
 * 音响 (1001), both 签字笔 (1002, 1003) and A4纸 (1004); 打印机 has 3 in stock in org 101 under its maximum of 20
 * (stock recommended), A4纸 8 and no inventory settings; apply bill CGSQ-40301; user 200 may add and view apply
 * bills and view orders in org 100, user 201 nothing. Pushes to the browser are read from standard output.
 */
class AiAssistantTest {

    /**
     * The four analysis child tasks, in the order their pushes come for each material.
     */
    private static final String[] ANALYSIS = {"materialTable", "priceHistory", "avgPriceHistory", "supPriceHistory"};
    /**
     * Template for a purchase apply request: the first %s is the material master id, and the
     * second is extra JSON fields placed after billEntry, such as a billNo, or empty to leave
     * numbering to the code rule.
     */
    private static final String PEN = "{\"tax\":true,\"billEntry\":[{\"materialMasterId\":\"%s\",\"applyQty\":5,"
            + "\"price\":1900,\"priceAndTax\":2147,\"unitName\":\"个\",\"supplierName\":\"苏州电子科技有限公司\"}]%s}";

    private final PurOrderServiceForAIServiceImpl service = new PurOrderServiceForAIServiceImpl();
    /**
     * Holds everything printed during the test; pushes() reparses the whole buffer on each call,
     * so a test must reset it to look only at later pushes.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @BeforeEach
    void load() {
        TestData.load(200, 100, "master-data.sql", "ai-assistant.sql");
        stdout = System.out;
        // Autoflush sends each printed line to the buffer at once, and UTF-8 matches the decoding
        // in pushes() so the Chinese content parses back intact.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restore() {
        // Without restoring, output printed after this test would go into a buffer nobody reads.
        System.setOut(stdout);
    }

    /** Sends one browser message of user (session S-1 of that user, task T-1, org 100). */
    private void send(String userId, String type, String param) {
        // A LinkedHashMap keeps the keys in insertion order in the JSON sent.
        Map<String, Object> message = new LinkedHashMap<>();
        // The id is taken from the bytes printed so far, e.g. M-0 for the first message after a
        // load or reset.
        message.put("id", "M-" + out.size());
        message.put("userId", userId);
        message.put("sessionId", "S-1");
        message.put("taskId", "T-1");
        message.put("orgId", "100");
        message.put("type", type);
        message.put("param", param);
        service.getAiChatReponseByWebSocket(JSON.toJSONString(message));
    }

    /** The pushes printed so far, as JSON objects. */
    private List<JSONObject> pushes() {
        List<JSONObject> pushes = new ArrayList<>();
        // Output is split into lines, and only lines with the handler prefix are pushes; other
        // prints are skipped.
        for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("PriceAIWebSocketHandler ")) {
                // What follows the prefix and its space must be one JSON object.
                pushes.add(JSON.parseObject(line.substring("PriceAIWebSocketHandler ".length())));
            }
        }
        return pushes;
    }

    /** "type childTaskNumber materialId" of each task push. */
    private List<String> tasks() {
        // Only pushes carrying a childTaskNumber count as task pushes; the materialId is appended
        // only when present, e.g. "TASK_LIST materialTable 1000" but "OP_RECOMMEND
        // showChooseMaterial".
        return pushes().stream().filter(p -> p.containsKey("childTaskNumber"))
                .map(p -> p.getString("type") + " " + p.getString("childTaskNumber")
                        + (p.getString("materialId") == null ? "" : " " + p.getString("materialId")))
                .collect(Collectors.toList());
    }

    private JSONObject push(String type, String childTaskNumber) {
        // Takes the first matching push in print order; orElseThrow fails the test if there is
        // none.
        return pushes().stream().filter(p -> type.equals(p.getString("type"))
                && childTaskNumber.equals(p.getString("childTaskNumber"))).findFirst().orElseThrow();
    }

    /** The streamed answer: the content of the CHAT pushes joined. */
    private String answer() {
        // The answer is streamed in pieces, so joining the content of every CHAT push in order
        // rebuilds the full text.
        return pushes().stream().filter(p -> "CHAT".equals(p.getString("type")))
                .map(p -> p.getJSONObject("data").getString("content")).collect(Collectors.joining());
    }

    private List<String> analysisTasks(String materialId) {
        // Twelve entries for one material: all four TASK_LIST pushes first, then a TASK_RESULT
        // followed by its TASK_FINISH for each task in turn.
        List<String> expected = new ArrayList<>();
        for (String task : ANALYSIS) {
            expected.add("TASK_LIST " + task + " " + materialId);
        }
        for (String task : ANALYSIS) {
            expected.add("TASK_RESULT " + task + " " + materialId);
            expected.add("TASK_FINISH " + task + " " + materialId);
        }
        return expected;
    }

    private static boolean applyBillExists(String billNo) {
        return QueryServiceHelper.exists("pm_purapplybill", new QFilter[]{new QFilter("billno", "=", billNo)});
    }

    private Map<String, Object> sessionDetail() throws Exception {
        // S-1 is the session id that send puts in every message.
        return new AIChatSessionServiceImpl().getSessionDetail(Map.of("sessionUid", "S-1"));
    }

    @SuppressWarnings("unchecked")
    private List<String> savedChildTasks() throws Exception {
        // A child task saved with an empty material id shows as its number followed by a trailing
        // space, as with showPurApplyData.
        return ((List<Map<String, Object>>) sessionDetail().get("childTasks")).stream()
                .map(c -> c.get("childTaskNumber") + " " + c.get("materialId")).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void chatAboutOneMaterialRunsTheAnalysisTasksAndSavesTheSession() throws Exception {
        // The tool arguments are written as key=value pairs inside the Chinese question.
        send("200", "CHAT", "请分析 materialName=打印机 price=2300 startTimeString=2026-01-01 endTimeString=2026-12-31 的采购价格");

        List<String> expected = analysisTasks("1000");
        // After the analysis come one tips list, three tips results and one finish, then the stock
        // recommendation without a material id.
        expected.addAll(List.of("TASK_LIST tips 1000", "TASK_RESULT tips 1000", "TASK_RESULT tips 1000",
                "TASK_RESULT tips 1000", "TASK_FINISH tips 1000", "OP_RECOMMEND showPurApplyData"));
        assertEquals(expected, tasks());
        JSONObject row = push("TASK_RESULT", "materialTable").getJSONArray("data").getJSONObject(0)
                .getJSONObject("priceInfo").getJSONArray("analyzeStatisticDataList").getJSONObject(0);
        assertEquals("2300", row.getString("price"));
        // 2300 is above the highest order price of 2260 and follows three rises, which gives the
        // two reasons joined by a semicolon.
        assertEquals("超过历史最高价;连续上涨三次", row.getString("priceExceptionInfo"));
        JSONObject stock = push("OP_RECOMMEND", "showPurApplyData").getJSONArray("data").getJSONObject(0);
        // Org 101 holds 3 printers against a maximum of 20, so a purchase apply is proposed.
        assertEquals(true, stock.getBoolean("isRecommended"));
        assertEquals(3, stock.getJSONArray("inventoryQtyResult").getJSONObject(0).getIntValue("totalBaseQty"));
        // The first push is the reasoning line naming the tool the model called.
        assertTrue(pushes().get(0).getJSONObject("data").getString("reasoningContent")
                .startsWith("调用工具 getInfoByNameAndCreateAnalyzeTask"));
        assertEquals("[{\"createdAnalyzeTask\":true,\"materialName\":\"打印机\"}]", answer());

        Map<String, Object> detail = sessionDetail();
        List<Map<String, Object>> messages = (List<Map<String, Object>>) detail.get("messages");
        // Two messages are saved, the user's question and the answer; the one with userMessage 0
        // holds the tool result.
        assertEquals(2, messages.size());
        assertTrue(messages.stream().anyMatch(m -> m.get("userMessage").equals(0)
                && m.get("contentJson").toString().contains("createdAnalyzeTask")));
        assertEquals(1, ((List<?>) detail.get("tasks")).size());
        assertEquals(List.of("materialTable 1000", "priceHistory 1000", "avgPriceHistory 1000", "supPriceHistory 1000",
                "tips 1000", "showPurApplyData "), savedChildTasks());
    }

    @Test
    void stockWithoutInventorySettingsGetsItsAnswerButNoApplyProposal() throws Exception {
        // A4纸 is found by number here; with no inventory settings the tips still finish but no
        // stock proposal is pushed.
        send("200", "CHAT", "物料 materialNumber=MAT-PAPER startTimeString=2026-01-01 endTimeString=2026-12-31 的价格");

        assertTrue(tasks().contains("TASK_FINISH tips 1004"));
        assertFalse(tasks().contains("OP_RECOMMEND showPurApplyData"));
        assertEquals("[{\"createdAnalyzeTask\":true,\"materialName\":\"A4纸\"}]", answer());
        assertTrue(sessionDetail().get("messages").toString().contains("createdAnalyzeTask"));
    }

    @Test
    void chatAboutANameSeveralMaterialsCarryAsksToChooseOne() throws Exception {
        // 签字笔 matches two materials, so no analysis runs until the user picks one.
        send("200", "CHAT", "请分析 materialName=签字笔 的采购价格");

        assertEquals(List.of("OP_RECOMMEND showChooseMaterial"), tasks());
        // The candidates are the first element of the data array.
        List<Object> offered = push("OP_RECOMMEND", "showChooseMaterial").getJSONArray("data").getJSONArray(0)
                .stream().map(m -> ((JSONObject) m).get("materialNumber")).collect(Collectors.toList());
        assertEquals(List.of("MAT-PEN", "MAT-PEN-RED"), offered);
        assertEquals(List.of("showChooseMaterial "), savedChildTasks());
    }

    @Test
    void chatAboutAnOrderAnalysesEachOfItsMaterials() {
        // For an order, each of its materials is analysed in turn, with no tips or stock pushes
        // after them.
        send("200", "CHAT", "订单 billno=CGDD-40001 startTimeString=2026-01-01 endTimeString=2026-12-16 的价格分析");

        List<String> expected = analysisTasks("1000");
        expected.addAll(analysisTasks("1001"));
        assertEquals(expected, tasks());
    }

    @Test
    void savePurApplyTakesTheNumberFromTheParamOrTheCodeRule() throws Exception {
        // The first request carries its own bill number, and the second leaves numbering to the
        // code rule.
        send("200", "SAVE_PUR_APPLY", String.format(PEN, "1000", ",\"billNo\":\"CGSQ-1\""));
        send("200", "SAVE_PUR_APPLY", String.format(PEN, "1000", ""));

        assertEquals(List.of("TASK_LIST createPurApply", "TASK_RESULT createPurApply", "TASK_FINISH createPurApply",
                "TASK_LIST createPurApply", "TASK_RESULT createPurApply", "TASK_FINISH createPurApply"), tasks());
        // Each finished save carries the new bill's number and org name in its first result row.
        List<String> rows = pushes().stream().filter(p -> "TASK_FINISH".equals(p.getString("type")))
                .map(p -> p.getJSONObject("data").getJSONObject("data").getJSONArray("rows").getJSONObject(0))
                .map(r -> r.getString("billNo") + " " + r.getString("orgName")).collect(Collectors.toList());
        // The second number comes from the code rule, giving PM_PURAPPLYBILL-000001 when no other
        // bill has used it.
        assertEquals(List.of("CGSQ-1 华东采购中心", "PM_PURAPPLYBILL-000001 华东采购中心"), rows);
        assertTrue(applyBillExists("CGSQ-1") && applyBillExists("PM_PURAPPLYBILL-000001"));
    }

    @Test
    void chooseMaterialRunsTheAnalysisForEachChosenMaterial() {
        // The user picks 1002 with an input price of 2.5 and a period.
        send("200", "CHOOSE_MATERIAL_RESULT", "[{\"materialId\":\"1002\",\"inputPrice\":2.5,\"startTime\":\"2026-01-01\",\"endTime\":\"2026-12-31\"}]");
        assertEquals(analysisTasks("1002"), tasks());
        JSONObject row = push("TASK_RESULT", "materialTable").getJSONArray("data").getJSONObject(0)
                .getJSONObject("priceInfo").getJSONArray("analyzeStatisticDataList").getJSONObject(0);
        // 2.5 is above the pen's highest price and more than 10% above its average price.
        assertEquals("超过历史最高价;超出平均价+10%", row.getString("priceExceptionInfo"));

        // Clearing the buffer limits the next check to the second send's pushes and restarts the
        // message ids at M-0.
        out.reset();
        // Without price or period the chosen materials are still analysed, in the order given.
        send("200", "CHOOSE_MATERIAL_RESULT", "[{\"materialId\":\"1002\"},{\"materialId\":\"1003\"}]");
        List<String> expected = analysisTasks("1002");
        expected.addAll(analysisTasks("1003"));
        assertEquals(expected, tasks());
    }

    @Test
    void applyBillSearchChecksThePermissionOnlyWhenAsked() {
        // With the check on, user 200's view grant in org 100 lets the bill be returned.
        assertEquals("[{\"billNo\":\"CGSQ-40301\",\"orgName\":\"华东采购中心\",\"bizTypeName\":\"物料类采购申请\"}]",
                JSON.toJSONString(((Map<?, ?>) service.searchPurApplyOrder("200", "100", "CGSQ-40301", true).getData())
                        .get("rows")));
        // User 201 holds no grant, yet the search succeeds because the last argument turns the
        // check off.
        assertTrue(service.searchPurApplyOrder("201", "100", "CGSQ-40301", false).isStatus());

        // Asked in chat, the model calls the searchPurApplyOrder tool, and the streamed answer is
        // that tool's JSON result.
        send("200", "CHAT", "查询采购申请单 billno=CGSQ-40301 的详情");
        assertTrue(pushes().get(0).getJSONObject("data").getString("reasoningContent")
                .startsWith("调用工具 searchPurApplyOrder"));
        assertEquals("CGSQ-40301", JSON.parseObject(answer()).getJSONObject("data").getJSONArray("rows")
                .getJSONObject(0).getString("billNo"));

        // The message comes from user 201, but afterwards the request context user is still 200,
        // so handling a message leaves the context unchanged.
        send("201", "CHAT", "查询采购申请单 billno=CGSQ-40301 的详情");
        assertEquals(200L, RequestContext.get().getCurrUserId());
    }

    @Test
    @SuppressWarnings("unchecked")
    void offTopicQuestionIsRefusedWithoutAToolAndTheRefusalIsSaved() throws Exception {
        send("200", "CHAT", "明天天气怎么样？");

        List<JSONObject> pushes = pushes();
        // Exactly two pushes, the refusal text and the CHAT finish, with no reasoning push for a
        // tool.
        assertEquals(2, pushes.size());
        assertTrue(pushes.get(0).getJSONObject("data").getString("content").startsWith("对不起，我只支持供应链价格相关问题"));
        assertEquals("TASK_FINISH CHAT", pushes.get(1).getString("type") + " " + pushes.get(1).getString("childTaskNumber"));
        List<Map<String, Object>> messages = (List<Map<String, Object>>) sessionDetail().get("messages");
        assertEquals(2, messages.size());
        assertTrue(messages.stream().anyMatch(m -> m.get("userMessage").equals(0)
                && m.get("contentJson").toString().contains("对不起")));
    }

    @Test
    void withoutPermissionNoOrderIsAnalysedNoApplyBillSavedOrShown() throws Exception {
        // As user 201, who lacks the order view grant, the tool returns an empty list and pushes
        // no task.
        assertEquals(List.of(), new PriceAITools().getPriceInfoByBillNo("201S-1", "201", "100", "CGDD-40001", null, null));
        assertEquals(List.of(), tasks());

        send("201", "SAVE_PUR_APPLY", String.format(PEN, "1000", ",\"billNo\":\"CGSQ-1\""));
        // The refusal text comes back in the orgName field of the result row, and no bill is
        // created.
        assertEquals("用户无该组织采购申请新增权限，生成失败", push("TASK_RESULT", "createPurApply")
                .getJSONObject("data").getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("orgName"));
        assertFalse(applyBillExists("CGSQ-1"));

        OpenApiResult refused = service.searchPurApplyOrder("201", "100", "CGSQ-40301", true);
        assertFalse(refused.isStatus());
        // A refused search has a false status and no data.
        assertEquals(null, refused.getData());
    }

    @Test
    void failedSaveCarriesTheErrorRowAndSavesNothingButTheChildTask() throws Exception {
        // Material 9999 does not exist, so the save fails on its first entry.
        send("200", "SAVE_PUR_APPLY", String.format(PEN, "9999", ",\"billNo\":\"CGSQ-1\""));

        JSONObject row = push("TASK_FINISH", "createPurApply").getJSONObject("data").getJSONObject("data")
                .getJSONArray("rows").getJSONObject(0);
        // The error message comes back in the billNo field of the row.
        assertEquals("第1行：物料 9999 不存在", row.getString("billNo"));
        assertFalse(applyBillExists("CGSQ-1"));
        List<String> saved = new ArrayList<>();
        // The createPurApply child task of T-1 is still saved once, with the error row as its
        // data.
        for (Row child : DB.queryDataSet("test", DBRoute.of("scm"), "SELECT fdatajson_tag FROM t_pm_aichat_child_task"
                + " WHERE ftaskuid = ? AND fchildtasknumber = ?", new Object[]{"T-1", "createPurApply"})) {
            saved.add(child.getString("fdatajson_tag"));
        }
        assertEquals(1, saved.size());
        assertEquals("第1行：物料 9999 不存在", JSON.parseObject(saved.get(0)).getString("billNo"));
    }
}
