/*
 * Stand-in for the AI model service (kd.ai.nova), written from the project's calls: the text of
 * an answer (or of one streamed chunk).
 */
package kd.ai.nova.core.data.message;

public class AiMessage {
    private final String text;

    public AiMessage(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }

    public String getText() {
        return text;
    }
}
