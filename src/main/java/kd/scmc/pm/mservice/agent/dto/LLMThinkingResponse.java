/*
 * Holds one piece of a model reply: a role, the answer text and, apart from it, the reasoning
 * text. It can be filled through setters or through the fluent builder, and builder calls write
 * straight into one instance.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;

/**
 * 描述：大模型回复片段，思考内容 reasoningContent 与正文 content
 */
public class LLMThinkingResponse implements Serializable {

    private String role;

    private String content;

    private String reasoningContent;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getReasoningContent() {
        return reasoningContent;
    }

    public void setReasoningContent(String reasoningContent) {
        this.reasoningContent = reasoningContent;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates one instance in its constructor and sets that instance's fields directly on every
     * call.
     */
    public static class Builder {
        private LLMThinkingResponse message;

        public Builder() {
            message = new LLMThinkingResponse();
        }

        /**
         * Returns the same instance each time, so builder calls made after build still change the
         * object already returned.
         */
        public LLMThinkingResponse build() {
            return message;
        }

        public Builder role(String role) {
            message.role = role;
            return this;
        }

        public Builder content(String content) {
            message.content = content;
            return this;
        }

        /**
         * Kept separate from content, so reasoning text and answer text can be shown apart.
         */
        public Builder reasoningContent(String reasoningContent) {
            message.reasoningContent = reasoningContent;
            return this;
        }
    }
}
