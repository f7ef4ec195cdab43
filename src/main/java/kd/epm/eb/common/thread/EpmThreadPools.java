/*
 * Provides one shared fixed pool of four daemon worker threads for background tasks.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * EPM 公共线程池
 */
public final class EpmThreadPools {

    private static final AtomicInteger THREADS = new AtomicInteger();

    /** 公共后台任务线程池（守护线程） */
    public static final ExecutorService CommPools = Executors.newFixedThreadPool(4, task -> {
        // The shared counter names threads epm-comm-1, epm-comm-2 and so on; as daemon threads
        // they do not keep the JVM running.
        Thread thread = new Thread(task, "epm-comm-" + THREADS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private EpmThreadPools() {
    }
}
