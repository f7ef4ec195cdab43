/*
 * Stand-in for the Cosmic platform (kd.bos): a distributed lock by name. Here the lock is held within the process: one
 * reentrant lock per name, shared by every DLock created with that name.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    /** Takes the lock within the time (milliseconds); false when another holder keeps it. */
    public boolean tryLock(long waitMillis) {
        try {
            return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Releases the lock when this thread holds it (a lock not taken is left alone). */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
