/*
 * One bean for both directions of the WebSocket exchange. The front end's request fills the user,
 * session, task, org, type and param fields. The reply sets questionMsgId to the id of the request
 * it answers and carries its content in data. param stays text even when it holds JSON, so the
 * reader parses it. The builder covers id, userId, sessionId, taskId, type, questionMsgId and
 * data; orgId, param, baseUrl, tenantId and accountId are only reachable through their setters.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;

/**
 * 描述：WebSocket 消息，既是前端发来的请求，也是推送给前端的回复
 */
public class MessageDTO implements Serializable {

    /**
     * 消息id
     */
    private String id;

    private String userId;

    private String sessionId;

    private String taskId;

    private String orgId;

    /**
     * 消息类型：CHAT / SAVE_PUR_APPLY / CHOOSE_MATERIAL_RESULT
     */
    private String type;

    /**
     * 用户输入；JSON 对象或数组也以文本保存
     */
    private String param;

    private String baseUrl;

    private String tenantId;

    private String accountId;

    /**
     * 回复所对应的提问消息id
     */
    private String questionMsgId;

    /**
     * 回复内容
     */
    private Object data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * Type is plain text, so nothing here checks it against the listed values.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Raw text; a JSON object or array in it has to be parsed by whoever reads it.
     */
    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getQuestionMsgId() {
        return questionMsgId;
    }

    public void setQuestionMsgId(String questionMsgId) {
        this.questionMsgId = questionMsgId;
    }

    /**
     * Typed as Object, so its JSON form depends on the runtime type of what was set.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates one MessageDTO in its constructor and writes each field straight into it.
     */
    public static class Builder {
        private MessageDTO message;

        public Builder() {
            message = new MessageDTO();
        }

        /**
         * Returns the same instance each time, so later builder calls change the object already
         * returned.
         */
        public MessageDTO build() {
            return message;
        }

        public Builder id(String id) {
            message.id = id;
            return this;
        }

        public Builder userId(String userId) {
            message.userId = userId;
            return this;
        }

        public Builder sessionId(String sessionId) {
            message.sessionId = sessionId;
            return this;
        }

        public Builder taskId(String taskId) {
            message.taskId = taskId;
            return this;
        }

        public Builder type(String type) {
            message.type = type;
            return this;
        }

        /**
         * Links a reply to the id of the request message it answers.
         */
        public Builder questionMsgId(String questionMsgId) {
            message.questionMsgId = questionMsgId;
            return this;
        }

        /**
         * Reply content of any type.
         */
        public Builder data(Object data) {
            message.data = data;
            return this;
        }
    }
}
