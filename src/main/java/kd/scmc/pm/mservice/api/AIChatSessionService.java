package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * AI 问答历史数据服务：会话、消息、任务、子任务
 * <p>
 * Every method takes a parameter map and, except for the list and detail queries, answers a map
 * holding "errorCode".
 */
public interface AIChatSessionService {

    /**
     * 根据用户标识，获取AI问答历史列表（userId, pageSize）
     */
    List<Map<String, Object>> listAIChatSession(Map<String, Object> parameter) throws Exception;

    /**
     * 创建AI问答Session（sessionUid, userId, tenantId, sessionTitle）
     */
    Map<String, Object> createSession(Map<String, Object> parameter) throws Exception;

    /**
     * 删除AI问答Session及其消息、任务、子任务（sessionUid）
     */
    Map<String, Object> deleteSession(Map<String, Object> parameter) throws Exception;

    /**
     * 获取会话详情：messages / tasks / childTasks（sessionUid）
     */
    Map<String, Object> getSessionDetail(Map<String, Object> parameter) throws Exception;

    /**
     * 保存消息记录（存在则更新，不存在则插入）
     */
    Map<String, Object> saveMessage(Map<String, Object> parameter) throws Exception;

    /**
     * 保存任务
     */
    Map<String, Object> saveTask(Map<String, Object> parameter) throws Exception;

    /**
     * 保存子任务（存在则更新，不存在则插入）
     */
    Map<String, Object> saveChildTask(Map<String, Object> parameter) throws Exception;

    /**
     * 更新子任务状态
     */
    Map<String, Object> updateChildTaskStatus(Map<String, Object> parameter) throws Exception;

    /**
     * 更新会话标题和最后修改时间
     */
    Map<String, Object> updateSessionInfo(Map<String, Object> parameter) throws Exception;
}
