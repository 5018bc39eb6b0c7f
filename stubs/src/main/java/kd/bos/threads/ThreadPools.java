/*
 * Stand-in for the platform's thread pools, written from the project's calls: the task runs on
 * the caller's thread (with the caller's request context), so every run is deterministic and the
 * host sees all work done. As in a pool, a failing task does not reach the caller; it is logged.
 */
package kd.bos.threads;

import kd.bos.logging.LogFactory;

public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LogFactory.getLog(ThreadPools.class).error("task " + name + " failed:", e);
        }
    }
}
