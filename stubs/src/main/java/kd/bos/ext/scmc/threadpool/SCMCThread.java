/*
 * Stand-in for the platform's scmc thread pool, written from the project's calls: execute runs
 * the task on the caller's thread; as in a pool, a failing task is logged, not thrown.
 */
package kd.bos.ext.scmc.threadpool;

import kd.bos.threads.ThreadPools;

public class SCMCThread {
    private final SCMCTaskType type;

    private SCMCThread(SCMCTaskType type) {
        this.type = type;
    }

    public static SCMCThread get(SCMCTaskType type) {
        return new SCMCThread(type);
    }

    public void execute(Runnable task) {
        ThreadPools.executeOnceIncludeRequestContext(type.name(), task);
    }
}
