/*
 * Stand-in for the AI model service (kd.ai.nova), written from the project's calls: an answer
 * (or one streamed chunk) and its metadata ("reasoning" -> Boolean: a thinking chunk).
 */
package kd.ai.nova.core.model.chat.response;

import java.util.Map;

import kd.ai.nova.core.data.message.AiMessage;

public class ChatResponse {
    private final AiMessage aiMessage;
    private final Map<String, Object> metadata;

    public ChatResponse(AiMessage aiMessage, Map<String, Object> metadata) {
        this.aiMessage = aiMessage;
        this.metadata = metadata;
    }

    public AiMessage aiMessage() {
        return aiMessage;
    }

    public Map<String, Object> metadata() {
        return metadata;
    }
}
