/*
 * Stand-in for the platform's distributed lock, written from the project's use: an in-process
 * lock per key, shared by everything in this process.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final String key;
    private final ReentrantLock lock;
    private boolean held;

    public DLock(String key) {
        this.key = key;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public String getKey() {
        return key;
    }

    /** Waits at most the given milliseconds for the lock. */
    public boolean tryLock(long millis) {
        try {
            held = held || lock.tryLock(Math.max(0, millis), TimeUnit.MILLISECONDS);
            return held;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Releases the lock when this DLock took it; otherwise does nothing. */
    public void unlock() {
        if (held) {
            held = false;
            lock.unlock();
        }
    }
}
