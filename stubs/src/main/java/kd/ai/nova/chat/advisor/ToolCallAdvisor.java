/*
 * Stand-in for the AI model service (kd.ai.nova), written from the project's calls: allows up to
 * n tool-call rounds. The stand-in model calls at most one tool per request, so any n >= 1 is
 * enough; the number is only carried along.
 */
package kd.ai.nova.chat.advisor;

public class ToolCallAdvisor {
    private final int maxToolCalls;

    public ToolCallAdvisor(int maxToolCalls) {
        this.maxToolCalls = maxToolCalls;
    }

    public int getMaxToolCalls() {
        return maxToolCalls;
    }
}
