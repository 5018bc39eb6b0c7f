/*
 * Stand-in for the other app's (kd.mpscmm.msbd) lock helper, written from the project's calls:
 * in-process locks per key (DLock); tryDLocks fails when a lock is not had within its timeout.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import kd.bos.dlock.DLock;

public class LockHelper {
    /** One lock per key; with sorted true they are taken in key order, so two callers cannot deadlock. */
    public static List<DLock> createDLocks(Collection<String> keys, boolean sorted) {
        List<DLock> locks = new ArrayList<>();
        for (String key : sorted ? new TreeSet<>(keys) : keys) {
            locks.add(new DLock(key));
        }
        return locks;
    }

    /** Takes every lock within timeoutMillis in all; on failure releases those taken and throws. */
    public static void tryDLocks(List<DLock> locks, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        List<DLock> taken = new ArrayList<>();
        for (DLock lock : locks) {
            if (!lock.tryLock(deadline - System.currentTimeMillis())) {
                unDLocks(taken);
                throw new IllegalStateException("lock " + lock.getKey() + " not obtained within " + timeoutMillis + " ms");
            }
            taken.add(lock);
        }
    }

    public static void unDLocks(List<DLock> locks) {
        for (DLock lock : locks) {
            lock.unlock();
        }
    }
}
