/*
 * Stand-in for the AI model service (kd.ai.nova), written from the project's calls: per-request
 * options. enableThinking makes stream() send a reasoning chunk first; reasoningContentAsThinking
 * is carried along (reasoning always comes flagged in the chunk's metadata).
 */
package kd.ai.nova.chat;

public class RequestOptions {
    private final boolean enableThinking;
    private final boolean reasoningContentAsThinking;

    private RequestOptions(boolean enableThinking, boolean reasoningContentAsThinking) {
        this.enableThinking = enableThinking;
        this.reasoningContentAsThinking = reasoningContentAsThinking;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isEnableThinking() {
        return enableThinking;
    }

    public boolean isReasoningContentAsThinking() {
        return reasoningContentAsThinking;
    }

    public static class Builder {
        private boolean enableThinking;
        private boolean reasoningContentAsThinking;

        public Builder enableThinking(boolean enableThinking) {
            this.enableThinking = enableThinking;
            return this;
        }

        public Builder reasoningContentAsThinking(boolean reasoningContentAsThinking) {
            this.reasoningContentAsThinking = reasoningContentAsThinking;
            return this;
        }

        public RequestOptions build() {
            return new RequestOptions(enableThinking, reasoningContentAsThinking);
        }
    }
}
