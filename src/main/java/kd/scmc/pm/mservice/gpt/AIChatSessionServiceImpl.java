/*
 * Stores and reads the history of AI chat for production planning in four linked tables: sessions,
 * messages, tasks and child tasks. Rows are found by string uids; the generated fid is only a
 * surrogate key. Reads go through the query helpers on the pm_aichat_* entity names, while every
 * write is raw SQL through DbUtil on the t_pm_aichat_* tables over one route. A task points to its
 * session by session uid, and a child task points to its task by task uid. getSessionDetail
 * follows that chain to build a detail view, and deleteSession removes it starting from the child
 * tasks.
 */
package kd.scmc.pm.mservice.gpt;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.mservice.api.AIChatSessionService;
import kd.scmc.pm.utils.DbUtil;

/**
 * @Description: 生产计划 AI 问答历史数据服务实现类
 * 基于自研表 t_pm_aichat_session / t_pm_aichat_message / t_pm_aichat_task / t_pm_aichat_child_task
 *
 */
public class AIChatSessionServiceImpl implements AIChatSessionService {

    private static final Log log = LogFactory.getLog(AIChatSessionServiceImpl.class);

    /**
     * Every raw SQL insert, update and delete in this class runs on this route. The reads go
     * through entity names and the query helpers instead, so they do not pass it.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("scm");

    /**
     * 返回时间格式：yyyy-MM-dd'T'HH:mm:ss
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * 根据用户标识，获取AI问答历史列表
     * 返回字段：sessionUid / userId / tenantId / sessionTitle / lastModifyTime
     * 排序：按 lastmodifytime 倒序，默认取最近200条
     */
    public List<Map<String, Object>> listAIChatSession(Map<String, Object> parameter) throws Exception {
        List<Map<String, Object>> resultList = new ArrayList<>();
        String userId = (String) parameter.get("userId");
        // pageSize falls back to 200 when absent. Any Number is narrowed with intValue, so a Long
        // 50 becomes 50. A String value fails the Number cast with ClassCastException.
        int pageSize = parameter.get("pageSize") != null ? ((Number) parameter.get("pageSize")).intValue() : 200;

        String selectFields = "sessionuid,userid,tenantid,sessiontitle,lastmodifytime";
        // userId must be a numeric string. Long.parseLong throws on null or on text such as "abc",
        // so a bad id makes the call fail rather than return an empty list.
        QFilter userFilter = new QFilter("userid", "=", Long.parseLong(userId));
        // Sorting by lastmodifytime descending with pageSize as the limit returns the newest
        // sessions first. updateSessionInfo sets that column to NOW(), which moves an edited
        // session to the head of this list.
        DynamicObjectCollection collection = QueryServiceHelper.query("pm_aichat_session", selectFields,
                new QFilter[]{userFilter}, "lastmodifytime desc", pageSize);

        for (DynamicObject obj : collection) {
            Map<String, Object> result = new HashMap<>(8);
            result.put("sessionUid", obj.getString("sessionuid"));
            result.put("userId", obj.getString("userid"));
            result.put("tenantId", obj.getString("tenantid"));
            result.put("sessionTitle", obj.getString("sessiontitle"));
            // formatDateTime turns a null time into "" rather than null, so lastModifyTime is
            // always a String.
            result.put("lastModifyTime", formatDateTime(obj.getDate("lastmodifytime")));
            resultList.add(result);
        }
        return resultList;
    }

    /**
     * 创建AI问答Session
     */
    public Map<String, Object> createSession(Map<String, Object> parameter) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>(2);
        String sessionUid = (String) parameter.get("sessionUid");
        String userId = (String) parameter.get("userId");
        String tenantId = (String) parameter.get("tenantId");
        // A missing title is replaced by a localized default text loaded from the scmc-pm-mservice
        // resources.
        String sessionTitle = parameter.get("sessionTitle") != null
                ? (String) parameter.get("sessionTitle")
                : ResManager.loadKDString("新会话", "AIChatSessionServiceImpl_1", "scmc-pm-mservice");

        QFilter filter = new QFilter("sessionuid", "=", sessionUid);
        // If the sessionUid already exists, the call returns errorCode 0 and writes nothing.
        // Repeating a create is therefore harmless, but it also never changes the title or owner
        // of the existing row.
        DynamicObject existing = QueryServiceHelper.queryOne("pm_aichat_session", "sessionuid", new QFilter[]{filter});
        if (existing != null) {
            result.put("errorCode", 0);
            return result;
        }

        // Asks DbUtil for one new long id, which becomes fid. The session is still looked up by
        // fsessionuid everywhere else.
        long[] ids = DbUtil.genLongIds("t_pm_aichat_session", 1);
        // fstatus is always written as '1', and both times come from the database's NOW(), not
        // from the JVM clock. userId is stored as a long and tenantId as text.
        String sql = "INSERT INTO t_pm_aichat_session (fid,fsessionuid, fuserid, ftenantid, fsessiontitle, fstatus, flastmodifytime, fcreatetime) "
                + "VALUES (?,?, ?, ?, ?, '1', NOW(), NOW())";
        DbUtil.execute(DB_ROUTE, sql, new Object[]{ids[0], sessionUid, Long.parseLong(userId), tenantId, sessionTitle});
        result.put("errorCode", 0);
        return result;
    }

    /**
     * 删除AI问答Session（级联删除对应 message/task/child_task）
     */
    public Map<String, Object> deleteSession(Map<String, Object> parameter) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>(2);
        String sessionUid = (String) parameter.get("sessionUid");

        // Child tasks carry no session column, so they are found through a subquery on the task
        // table. This delete must run before the task delete; otherwise the subquery finds no
        // tasks and the child rows stay behind.
        String deleteChildTaskSql = "DELETE FROM t_pm_aichat_child_task WHERE ftaskuid IN (SELECT ftaskuid FROM t_pm_aichat_task WHERE fsessionuid = ?)";
        String deleteTaskSql = "DELETE FROM t_pm_aichat_task WHERE fsessionuid = ?";
        String deleteMessageSql = "DELETE FROM t_pm_aichat_message WHERE fsessionuid = ?";
        String deleteSessionSql = "DELETE FROM t_pm_aichat_session WHERE fsessionuid = ?";

        Object[] params = new Object[]{sessionUid};
        // The four statements run one after another in this order, from child tasks up to the
        // session. A failure throws out of the method before the later deletes run.
        DbUtil.execute(DB_ROUTE, deleteChildTaskSql, params);
        DbUtil.execute(DB_ROUTE, deleteTaskSql, params);
        DbUtil.execute(DB_ROUTE, deleteMessageSql, params);
        DbUtil.execute(DB_ROUTE, deleteSessionSql, params);

        // errorCode 0 is returned even when the uid matched no rows, so a caller cannot tell a
        // missing session from a deleted one.
        result.put("errorCode", 0);
        return result;
    }

    /**
     * 获取会话详情：消息、任务、子任务
     * 任务字段：taskUid / sessionUid / messageUid / userId / createTime
     */
    public Map<String, Object> getSessionDetail(Map<String, Object> parameter) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>(4);
        String sessionUid = (String) parameter.get("sessionUid");

        // 消息列表（按创建时间正序）
        List<Map<String, Object>> messages = new ArrayList<>(10);
        String msgFields = "messageuid,sessionuid,questionmsgid,taskid,msgtype,usermessage,"
                + "usereasoning,reasoningend,finishflag," + "contentjson_tag,param_tag";
        // Messages come back in createtime ascending order, which is the order of the
        // conversation. They are loaded as full objects through BusinessDataServiceHelper.load
        // with only the listed fields.
        DynamicObject[] msgCollection = BusinessDataServiceHelper.load("pm_aichat_message", msgFields,
                new QFilter[]{new QFilter("sessionuid", "=", sessionUid)}, "createtime asc");
        for (DynamicObject obj : msgCollection) {
            Map<String, Object> msg = new HashMap<String, Object>(16);
            msg.put("messageUid", obj.getString("messageuid"));
            msg.put("sessionUid", obj.getString("sessionuid"));
            msg.put("questionMsgId", obj.getString("questionmsgid"));
            msg.put("taskId", obj.getString("taskid"));
            msg.put("msgType", obj.getString("msgtype"));
            // The four flag columns are returned as ints. saveMessage writes them with the same
            // names and defaults them to 0.
            msg.put("userMessage", obj.getInt("usermessage"));
            msg.put("useReasoning", obj.getInt("usereasoning"));
            msg.put("reasoningEnd", obj.getInt("reasoningend"));
            msg.put("finishFlag", obj.getInt("finishflag"));
            msg.put("contentJson", obj.getString("contentjson_tag"));
            msg.put("param", obj.getString("param_tag"));
            messages.add(msg);
        }
        result.put("messages", messages);

        // 任务列表（按创建时间倒序）
        List<Map<String, Object>> tasks = new ArrayList<>();
        String taskFields = "taskuid,sessionuid,messageuid,userid,createtime";
        // Tasks are listed newest first. Each taskUid is also collected, because it is the key
        // used to fetch the child tasks below.
        DynamicObjectCollection taskCollection = QueryServiceHelper.query("pm_aichat_task", taskFields,
                new QFilter[]{new QFilter("sessionuid", "=", sessionUid)}, "createtime desc");
        List<String> taskUids = new ArrayList<>();
        for (DynamicObject obj : taskCollection) {
            Map<String, Object> task = new HashMap<String, Object>(8);
            String taskUid = obj.getString("taskuid");
            task.put("taskUid", taskUid);
            task.put("sessionUid", obj.getString("sessionuid"));
            task.put("messageUid", obj.getString("messageuid"));
            task.put("userId", obj.getString("userid"));
            task.put("createTime", formatDateTime(obj.getDate("createtime")));
            tasks.add(task);
            taskUids.add(taskUid);
        }
        result.put("tasks", tasks);

        // 子任务列表
        List<Map<String, Object>> childTasks = new ArrayList<>();
        // With no tasks, the child query is skipped, so no IN filter is built on an empty list.
        // childTasks is still put as an empty list, so the result always has all three keys.
        if (!taskUids.isEmpty()) {
            String childFields = "taskuid,materialid,childtasknumber,childtaskname,finishflag,datajson_tag";
            QFilter taskUidFilter = new QFilter("taskuid", "in", taskUids);
            DynamicObjectCollection childCollection = QueryServiceHelper.query("pm_aichat_child_task", childFields,
                    new QFilter[]{taskUidFilter});
            for (DynamicObject obj : childCollection) {
                Map<String, Object> child = new HashMap<String, Object>(8);
                child.put("taskUid", obj.getString("taskuid"));
                child.put("materialId", obj.getString("materialid"));
                child.put("childTaskNumber", obj.getString("childtasknumber"));
                child.put("childTaskName", obj.getString("childtaskname"));
                child.put("finishFlag", obj.getInt("finishflag"));
                child.put("dataJson", obj.getString("datajson_tag"));
                childTasks.add(child);
            }
        }
        result.put("childTasks", childTasks);

        return result;
    }

    /**
     * 保存消息记录（存在则更新，不存在则插入）
     */
    @Override
    public Map<String, Object> saveMessage(Map<String, Object> parameter) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>(2);
        String messageUid = (String) parameter.get("messageUid");
        String sessionUid = (String) parameter.get("sessionUid");
        // Optional fields default to "" for text, "CHAT" for msgType and 0 for the flags. An
        // insert therefore never writes null for them, but messageUid and sessionUid are used as
        // given.
        String questionMsgId = parameter.get("questionMsgId") != null ? (String) parameter.get("questionMsgId") : "";
        String taskId = parameter.get("taskId") != null ? (String) parameter.get("taskId") : "";
        String msgType = parameter.get("msgType") != null ? (String) parameter.get("msgType") : "CHAT";
        int userMessage = parameter.get("userMessage") != null ? ((Number) parameter.get("userMessage")).intValue() : 0;
        int useReasoning = parameter.get("useReasoning") != null ? ((Number) parameter.get("useReasoning")).intValue() : 0;
        int reasoningEnd = parameter.get("reasoningEnd") != null ? ((Number) parameter.get("reasoningEnd")).intValue() : 0;
        int finishFlag = parameter.get("finishFlag") != null ? ((Number) parameter.get("finishFlag")).intValue() : 0;
        String contentJson = parameter.get("contentJson") != null ? (String) parameter.get("contentJson") : "";
        String param = parameter.get("param") != null ? (String) parameter.get("param") : "";

        // 先检查是否存在
        boolean existing = QueryServiceHelper.exists("pm_aichat_message", new QFilter[]{new QFilter("messageuid", "=", messageUid)});

        // The message is matched by messageUid alone. An update changes only the content, finish
        // and reasoning fields. sessionUid, questionMsgId, taskId, msgType, userMessage and param
        // keep the values from the first insert, so later saves of the same message can only
        // refresh its content and progress.
        if (existing) {
            String updateSql = "UPDATE t_pm_aichat_message SET fcontentjson_tag=?, ffinishflag=?, freasoningend=?, fusereasoning=? WHERE fmessageuid=?";
            DbUtil.execute(DB_ROUTE, updateSql, new Object[]{contentJson, finishFlag, reasoningEnd, useReasoning, messageUid});
        } else {
            // New message: it gets a fresh fid and a createtime from the database. Since updates
            // never touch fcreatetime, the message keeps its first position in the ordering used
            // by getSessionDetail.
            long[] ids = DbUtil.genLongIds("t_pm_aichat_message", 1);
            String insertSql = "INSERT INTO t_pm_aichat_message (fid,fmessageuid, fsessionuid, fquestionmsgid, ftaskid, fmsgtype, fusermessage, fusereasoning, freasoningend, ffinishflag, fcontentjson_tag, fparam_tag, fcreatetime) "
                    + "VALUES (?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW()) ";
            DbUtil.execute(DB_ROUTE, insertSql,
                    new Object[]{ids[0], messageUid, sessionUid, questionMsgId, taskId, msgType, userMessage, useReasoning,
                            reasoningEnd, finishFlag, contentJson, param});
        }
        result.put("errorCode", 0);
        return result;
    }

    /**
     * 保存任务
     */
    @Override
    public Map<String, Object> saveTask(Map<String, Object> parameter) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>(2);
        String taskUid = (String) parameter.get("taskUid");
        String sessionUid = (String) parameter.get("sessionUid");
        String messageUid = parameter.get("messageUid") != null ? (String) parameter.get("messageUid") : "";
        // userId defaults to "0", which is parsed to the long 0 for fuserid. A non-numeric value
        // throws NumberFormatException before anything is written.
        String userId = parameter.get("userId") != null ? (String) parameter.get("userId") : "0";

        boolean existing = QueryServiceHelper.exists("pm_aichat_task", new QFilter[]{new QFilter("taskuid", "=", taskUid)});

        // A task already stored under this taskUid is left untouched and still reports errorCode
        // 0. Tasks are written once and never updated here.
        if (existing) {
            result.put("errorCode", 0);
            return result;
        }

        long[] ids = DbUtil.genLongIds("t_pm_aichat_task", 1);
        String sql = "INSERT INTO t_pm_aichat_task (fid, ftaskuid, fsessionuid, fmessageuid, fuserid, fcreatetime) "
                + "VALUES (?, ?, ?, ?, ?, NOW())";
        DbUtil.execute(DB_ROUTE, sql, new Object[]{ids[0], taskUid, sessionUid, messageUid, Long.parseLong(userId)});
        result.put("errorCode", 0);
        return result;
    }

    /**
     * 保存子任务
     */
    @Override
    public Map<String, Object> saveChildTask(Map<String, Object> parameter) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>(2);
        String taskUid = (String) parameter.get("taskUid");
        String materialId = (parameter.get("materialId") != null) ? (String) parameter.get("materialId") : "";
        String childTaskNumber = (String) parameter.get("childTaskNumber");
        String childTaskName = (parameter.get("childTaskName") != null) ? (String) parameter.get("childTaskName") : "";
        int finishFlag = parameter.get("finishFlag") != null ? ((Number) parameter.get("finishFlag")).intValue() : 0;
        String dataJson = (parameter.get("dataJson") != null) ? (String) parameter.get("dataJson") : "";

        // A child task is identified by the triple taskUid, childTaskNumber and materialId. A
        // missing materialId is stored and matched as "", so child tasks without a material still
        // match each other by that empty value.
        boolean existing = QueryServiceHelper.exists("pm_aichat_child_task", new QFilter[]{
                new QFilter("taskuid", "=", taskUid),
                new QFilter("childtasknumber", "=", childTaskNumber),
                new QFilter("materialid", "=", materialId)});

        if (existing) {
            // The update rewrites data, finish flag and name, and it refreshes fupdatetime. The
            // key columns and fcreatetime stay as first inserted.
            String updateSql = "UPDATE t_pm_aichat_child_task SET fdatajson_tag=?, ffinishflag=?, fchildtaskname=?, fupdatetime=NOW() WHERE ftaskuid=? AND fchildtasknumber=? AND fmaterialid=?";
            DbUtil.execute(DB_ROUTE, updateSql, new Object[]{dataJson, finishFlag, childTaskName, taskUid, childTaskNumber, materialId});
        } else {
            long[] ids = DbUtil.genLongIds("t_pm_aichat_child_task", 1);
            String insertSql = "INSERT INTO t_pm_aichat_child_task (fid, ftaskuid, fmaterialid, fchildtasknumber, fchildtaskname, ffinishflag, fdatajson_tag, fcreatetime, fupdatetime) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, NOW(), NOW()) ";
            DbUtil.execute(DB_ROUTE, insertSql, new Object[]{ids[0], taskUid, materialId, childTaskNumber, childTaskName, finishFlag, dataJson});
        }
        result.put("errorCode", 0);
        return result;
    }

    /**
     * 更新子任务状态
     */
    public Map<String, Object> updateChildTaskStatus(Map<String, Object> parameter) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>(2);

        String taskUid = (String) parameter.get("taskUid");
        String materialId = (parameter.get("materialId") != null) ? (String) parameter.get("materialId") : "";
        String childTaskNumber = (String) parameter.get("childTaskNumber");
        // finishFlag is required here. Without it, the intValue call fails on null, unlike
        // saveChildTask, which defaults the flag to 0.
        int finishFlag = ((Number) parameter.get("finishFlag")).intValue();

        // Uses the same triple key as saveChildTask, with materialId "" when absent. If no row
        // matches, nothing is inserted and errorCode 0 is still returned.
        String sql = "UPDATE t_pm_aichat_child_task SET ffinishflag = ?, fupdatetime = NOW() WHERE ftaskuid = ? AND fmaterialid = ? AND fchildtasknumber = ?";
        DbUtil.execute(DB_ROUTE, sql, new Object[]{finishFlag, taskUid, materialId, childTaskNumber});
        result.put("errorCode", 0);
        return result;
    }

    /**
     * Replaces the title of the session and sets flastmodifytime to NOW(), so the session moves to
     * the top of listAIChatSession. The uid is matched exactly, and errorCode 0 comes back whether
     * or not a row changed.
     */
    public Map<String, Object> updateSessionInfo(Map<String, Object> parameter) throws Exception {
        Map<String, Object> result = new HashMap<>(2);
        String sessionUid = (String) parameter.get("sessionUid");
        String sessionTitle = (String) parameter.get("sessionTitle");
        String sql = "UPDATE t_pm_aichat_session SET flastmodifytime = NOW(),fsessiontitle = ? WHERE fsessionuid = ?";
        DbUtil.execute(DB_ROUTE, sql, new Object[]{sessionTitle, sessionUid});
        result.put("errorCode", 0);
        return result;
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 格式化 Date 为 yyyy-MM-dd'T'HH:mm:ss；为空返回空字符串
     */
    private String formatDateTime(Date date) {
        // A null date yields "" so that callers can put the value into a map without a null check.
        if (date == null) {
            return "";
        }
        // The Timestamp route turns the epoch millis into a LocalDateTime in the JVM's default
        // time zone. DATE_FMT then prints seconds with no milliseconds or zone offset, so two
        // instants within the same second print the same.
        Timestamp ts = new Timestamp(date.getTime());
        LocalDateTime ldt = ts.toLocalDateTime();
        return ldt.format(DATE_FMT);
    }
}
