/*
 * Serializable bean for task messages sent to the front end. type selects the kind of message:
 * task list, task result, task finish or recommendation. childTaskNumber names the sub-task,
 * materialId ties a result to a material, and data carries the content. The builder sets every
 * field directly on one instance.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;

/**
 * 描述：任务消息，推送给前端的任务列表、任务结果和任务结束
 */
public class TaskMessageDTO implements Serializable {

    private String userId;

    private String sessionId;

    private String taskId;

    /**
     * 消息类型：TASK_LIST / TASK_RESULT / TASK_FINISH / OP_RECOMMEND
     */
    private String type;

    /**
     * 子任务编号，如 createPurApply、materialTable、tips
     */
    private String childTaskNumber;

    private String materialId;

    private Object data;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Sub-task number as free text; nothing here checks it against the example values.
     */
    public String getChildTaskNumber() {
        return childTaskNumber;
    }

    public void setChildTaskNumber(String childTaskNumber) {
        this.childTaskNumber = childTaskNumber;
    }

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String materialId) {
        this.materialId = materialId;
    }

    /**
     * Typed as Object, so its JSON form depends on what was set.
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
     * Creates one TaskMessageDTO in its constructor; each call writes into it and returns the
     * builder for chaining.
     */
    public static class Builder {
        private TaskMessageDTO message;

        public Builder() {
            message = new TaskMessageDTO();
        }

        /**
         * Returns the same instance each time, so calls made after build change the built object.
         */
        public TaskMessageDTO build() {
            return message;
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

        public Builder childTaskNumber(String childTaskNumber) {
            message.childTaskNumber = childTaskNumber;
            return this;
        }

        /**
         * Material id as text, like the other ids in this message.
         */
        public Builder materialId(String materialId) {
            message.materialId = materialId;
            return this;
        }

        public Builder data(Object data) {
            message.data = data;
            return this;
        }
    }
}
