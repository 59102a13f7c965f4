/*
 * Creates scheduled and bounded-queue executors. Their threads come from a per-pool factory that
 * names the threads and marks them as daemons.
 */
package com.dratanix.ecp.commons.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池创建：线程以名称命名，均为守护线程，不阻止使用方程序退出
 */
public final class ThreadPoolUtil {

    /**
     * 定时调度线程池
     */
    public static ScheduledExecutorService newScheduledExecutorService(int coreSize, String name) {
        return Executors.newScheduledThreadPool(coreSize, newThreadFactory(name));
    }

    /**
     * 有界队列线程池
     */
    public static ExecutorService newExecutorService(int coreSize, int maxSize, long keepAliveSeconds, int queueSize,
            String name) {
        // Threads beyond coreSize start only once the queue is full, and the default abort policy
        // rejects anything further. For example, with core 2, max 4, queue 10 and no task
        // finishing: tasks 1-2 start threads, tasks 3-12 wait, tasks 13-14 add threads, and the
        // 15th throws RejectedExecutionException.
        return new ThreadPoolExecutor(coreSize, maxSize, keepAliveSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(queueSize), newThreadFactory(name));
    }

    private static ThreadFactory newThreadFactory(final String name) {
        // Each factory has its own counter, so each pool numbers its threads name-1, name-2 and so
        // on.
        final AtomicInteger counter = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + counter.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    private ThreadPoolUtil() {
    }
}
