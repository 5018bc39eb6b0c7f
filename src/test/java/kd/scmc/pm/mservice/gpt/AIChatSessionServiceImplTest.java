/*
 * Tests the chat-session service against the rows of base-data.sql. Each test calls one or more
 * service methods and reads the result back in one of two ways: through listAIChatSession or
 * getSessionDetail, or straight from the t_pm_aichat_session, message, task and child-task tables
 * through the values helper. Sessions, messages and tasks are linked by sessionUid, and child
 * tasks hang off their task by taskUid. Deleting a session is expected to follow those links down
 * to the child tasks.
 */
package kd.scmc.pm.mservice.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.scmc.pm.TestData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The chat history on base-data.sql: user 200 has sessions S-10001 (2024-01) and S-10002 (2024-02), user 201 has
 * S-10003; S-10002 holds messages M-10011 (question) and M-10012 (answer), task T-10021 and its child task.
 */
class AIChatSessionServiceImplTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own service
     * object.
     */
    private final AIChatSessionServiceImpl service = new AIChatSessionServiceImpl();

    @BeforeEach
    void load() {
        // Reloading before each test lets inserts and deletes made in one test stay out of the
        // others' expected rows.
        TestData.load(200, 100, "master-data.sql", "base-data.sql");
    }


    /** Column v of each row of the query. */
    private static List<String> values(String sql, Object... params) {
        // Every query passed in must alias its one selected column as v, because only that column
        // is read.
        List<String> values = new ArrayList<>();
        // Parameters bind positionally to the ? marks on the scm route, and rows come back in the
        // query's own order.
        for (Row row : DB.queryDataSet("test", DBRoute.of("scm"), sql, params)) {
            values.add(row.getString("v"));
        }
        return values;
    }

    /**
     * Reads one key from each row in list order; a row without that key contributes null, which
     * Collectors.toList accepts.
     */
    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    /**
     * A page size of 10 is above the number of sessions any user has here (at most three), so the
     * list is never cut short.
     */
    private List<Map<String, Object>> sessionsOf(String userId) throws Exception {
        return service.listAIChatSession(TestData.map("userId", userId, "pageSize", 10));
    }

    @Test
    void createSessionAddsTheSessionOnceWithItsFirstTitle() throws Exception {
        service.createSession(TestData.map("sessionUid", "S-NEW", "userId", "200", "tenantId", "tenant", "sessionTitle", "签字笔比价"));
        // A second create with the same sessionUid but another title checks that the first row is
        // neither duplicated nor renamed.
        service.createSession(TestData.map("sessionUid", "S-NEW", "userId", "200", "tenantId", "tenant", "sessionTitle", "重复"));
        List<Map<String, Object>> sessions = sessionsOf("200");
        // Newest first: the new session comes first, then S-10002 (2024-02), then S-10001
        // (2024-01).
        assertEquals(List.of("S-NEW", "S-10002", "S-10001"), column(sessions, "sessionUid"));
        assertEquals("签字笔比价", sessions.get(0).get("sessionTitle"));
    }

    @Test
    void listGivesOnlyTheUsersSessionsNewestFirstAtMostPageSize() throws Exception {
        // A page size of 1 keeps only the newer of user 200's two sessions.
        List<Map<String, Object>> sessions = service.listAIChatSession(TestData.map("userId", "200", "pageSize", 1));
        assertEquals(List.of("S-10002"), column(sessions, "sessionUid"));
        assertEquals("2024-02-20T10:00:00", sessions.get(0).get("lastModifyTime"));
        // User 201 sees only its own session, so the list is filtered by userId.
        assertEquals(List.of("S-10003"), column(sessionsOf("201"), "sessionUid"));
    }

    @Test
    void updateSessionInfoRenamesTheSessionAndMakesItTheNewest() throws Exception {
        // Renaming S-10001 must also refresh its modify time, since it then sorts ahead of S-10002
        // from 2024-02.
        service.updateSessionInfo(TestData.map("sessionUid", "S-10001", "sessionTitle", "打印机比价"));
        List<Map<String, Object>> sessions = sessionsOf("200");
        assertEquals(List.of("S-10001", "S-10002"), column(sessions, "sessionUid"));
        assertEquals("打印机比价", sessions.get(0).get("sessionTitle"));
    }

    @Test
    void deleteSessionRemovesItsMessagesTasksAndChildTasksOnly() throws Exception {
        // These rows are tied to S-10001 and must survive deleting S-10002; they show that the
        // delete matches by session and task uid, not by table.
        service.saveMessage(TestData.map("messageUid", "M-KEEP", "sessionUid", "S-10001"));
        service.saveTask(TestData.map("taskUid", "T-KEEP", "sessionUid", "S-10001", "userId", "200"));
        service.saveChildTask(TestData.map("taskUid", "T-KEEP", "materialId", "1000", "childTaskNumber", "queryPrice"));

        service.deleteSession(TestData.map("sessionUid", "S-10002"));

        // The other users' and other sessions' rows stay, and only S-10002 is gone.
        assertEquals(List.of("S-10001", "S-10003"), values("SELECT fsessionuid v FROM t_pm_aichat_session ORDER BY fsessionuid"));
        // M-10011, M-10012, T-10021 and T-10021's child task are all removed, leaving just the
        // rows added above.
        assertEquals(List.of("M-KEEP"), values("SELECT fmessageuid v FROM t_pm_aichat_message"));
        assertEquals(List.of("T-KEEP"), values("SELECT ftaskuid v FROM t_pm_aichat_task"));
        assertEquals(List.of("T-KEEP"), values("SELECT ftaskuid v FROM t_pm_aichat_child_task"));
    }

    @Test
    void saveMessageInsertsThenUpdatesTheSameMessageUid() throws Exception {
        service.saveMessage(TestData.map("messageUid", "M-NEW", "sessionUid", "S-10002", "taskId", "T-NEW", "useReasoning", 1,
                "contentJson", "正在查询"));
        // The second save for M-NEW has no taskId, and the expected row still shows T-NEW, so an
        // update leaves out columns missing from the map.
        service.saveMessage(TestData.map("messageUid", "M-NEW", "sessionUid", "S-10002", "useReasoning", 1, "reasoningEnd", 1,
                "finishFlag", 1, "contentJson", "可用库存28个"));
        // SQL || joins the columns into one string; contentJson is stored in fcontentjson_tag.
        assertEquals(List.of("S-10002 T-NEW 可用库存28个 1 1 1"), values("SELECT fsessionuid || ' ' || ftaskid || ' ' || "
                + "fcontentjson_tag || ' ' || fusereasoning || ' ' || freasoningend || ' ' || ffinishflag v "
                + "FROM t_pm_aichat_message WHERE fmessageuid = ?", "M-NEW"));
    }

    @Test
    void saveTaskSavesATaskUidOnce() throws Exception {
        service.saveTask(TestData.map("taskUid", "T-NEW", "sessionUid", "S-10002", "messageUid", "M-10012", "userId", "200"));
        // The same taskUid saved again with another messageUid must not change the row: M-10012
        // from the first save remains.
        service.saveTask(TestData.map("taskUid", "T-NEW", "sessionUid", "S-10002", "messageUid", "M-OTHER", "userId", "200"));
        assertEquals(List.of("M-10012 200"), values("SELECT fmessageuid || ' ' || fuserid v FROM t_pm_aichat_task "
                + "WHERE ftaskuid = ?", "T-NEW"));
    }

    @Test
    void saveChildTaskUpdatesTheSameTaskNumberAndMaterialAndInsertsAnotherMaterial() throws Exception {
        // T-10021 already has a child task for 1004/queryInventory, so this call updates it; the
        // result shows two rows, not three.
        service.saveChildTask(TestData.map("taskUid", "T-10021", "materialId", "1004", "childTaskNumber", "queryInventory",
                "childTaskName", "查询库存", "dataJson", "{\"totalQty\":\"28\"}"));
        // Material 1000 has no child task under T-10021 yet, so this inserts a second row with the
        // finish flag given.
        service.saveChildTask(TestData.map("taskUid", "T-10021", "materialId", "1000", "childTaskNumber", "queryInventory",
                "childTaskName", "查询库存", "finishFlag", 1, "dataJson", "{\"totalQty\":\"8\"}"));
        // The 1004 row keeps finish flag 0 because the first call passed none; ordering by
        // material fixes the row order.
        assertEquals(List.of("1000 {\"totalQty\":\"8\"} 1", "1004 {\"totalQty\":\"28\"} 0"), values("SELECT fmaterialid || ' ' "
                + "|| fdatajson_tag || ' ' || ffinishflag v FROM t_pm_aichat_child_task WHERE ftaskuid = ? ORDER BY fmaterialid",
                "T-10021"));
    }

    @Test
    void updateChildTaskStatusSetsTheFinishFlag() throws Exception {
        service.updateChildTaskStatus(TestData.map("taskUid", "T-10021", "materialId", "1004", "childTaskNumber", "queryInventory",
                "finishFlag", 0));
        // Only one row comes back, so T-10021 holds a single child task, the 1004/queryInventory
        // one.
        assertEquals(List.of("0"), values("SELECT ffinishflag v FROM t_pm_aichat_child_task WHERE ftaskuid = ?", "T-10021"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void getSessionDetailGivesMessagesOldestFirstTasksNewestFirstAndTheirChildTasks() throws Exception {
        service.saveTask(TestData.map("taskUid", "T-NEW", "sessionUid", "S-10002", "userId", "200"));
        service.saveChildTask(TestData.map("taskUid", "T-NEW", "materialId", "1000", "childTaskNumber", "queryPrice"));
        // A task and child task under S-10001 check that the detail of S-10002 leaves out other
        // sessions' tasks.
        service.saveTask(TestData.map("taskUid", "T-ELSEWHERE", "sessionUid", "S-10001", "userId", "200"));
        service.saveChildTask(TestData.map("taskUid", "T-ELSEWHERE", "materialId", "1001", "childTaskNumber", "queryPrice"));

        Map<String, Object> detail = service.getSessionDetail(TestData.map("sessionUid", "S-10002"));

        assertEquals(List.of("M-10011", "M-10012"), column((List<Map<String, Object>>) detail.get("messages"), "messageUid"));
        // Tasks come newest first, so T-NEW, created during the test, precedes T-10021 from the
        // data script.
        assertEquals(List.of("T-NEW", "T-10021"), column((List<Map<String, Object>>) detail.get("tasks"), "taskUid"));
        List<Object> childTasks = column((List<Map<String, Object>>) detail.get("childTasks"), "materialId");
        // The order of child tasks is not fixed, so they are sorted by natural order before
        // comparing; 1001 from T-ELSEWHERE must be absent.
        childTasks.sort(null);
        assertEquals(List.of("1000", "1004"), childTasks);
    }
}
