/*
 * Holds one process-wide executor: getInstance lazily builds the single ThreadManager under a
 * class lock, addWorkStealingPool submits to a pool made on first use, and releaseWorkStealPool
 * ends that pool.
 */
package com.zennevio.mylibrary.decode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide runner for the decoder's background work. The work-stealing pool is made when first
 * needed and shut down on release, so the next add makes a new one.
 */
public class ThreadManager {
    static ThreadManager mInstance;
    private ExecutorService workStealingPool;

    public static ThreadManager getInstance() {
        synchronized (ThreadManager.class) {
            if (mInstance == null) {
                mInstance = new ThreadManager();
            }
        }
        return mInstance;
    }

    public synchronized void addWorkStealingPool(Runnable runnable) {
        if (workStealingPool == null) {
            workStealingPool = Executors.newWorkStealingPool();
        }
        workStealingPool.execute(runnable);
    }

    public synchronized void releaseWorkStealPool() {
        if (workStealingPool != null) {
            // shutdown still lets tasks already submitted run, but it does not wait for them.
            workStealingPool.shutdown();
            workStealingPool = null;
        }
    }
}
