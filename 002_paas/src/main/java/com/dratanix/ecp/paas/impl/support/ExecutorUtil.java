/*
 * Gives static access to two shared executors: a three-thread scheduler for one-shot delayed tasks
 * and a cached pool that creates threads as needed for immediate tasks.
 */
package com.dratanix.ecp.paas.impl.support;

import com.dratanix.ecp.commons.utils.ThreadPoolUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 线程池和定时调度器
 * @ClassName: ExecutorUtil
 *
 */
public class ExecutorUtil {
	
	/**定时任务调度**/
	private static ScheduledExecutorService schExecutor= ThreadPoolUtil.newScheduledExecutorService(3, "后台调度(backendSchedule)");
	/**线程池**/
	private static ExecutorService threadpool= Executors.newCachedThreadPool();
	
	/**
	 * 延迟任务，执行一次
	 * @param task
	 * @param delay 毫秒
	 */
	public static void schedule(Runnable task,long delay){
		schExecutor.schedule(task, delay, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 提交任务
	 * @param task
	 */
	public static void submit(Runnable task){
		// The returned Future is discarded, so an exception thrown by the task is held there and
		// not reported.
		threadpool.submit(task);
	}
}
