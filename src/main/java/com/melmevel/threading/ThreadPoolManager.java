package com.melmevel.threading;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** ThreadPoolManager
 * 
 * Singleton thread pool. Scheduling tasks to run with priority
 */
public class ThreadPoolManager {
	public static final int PRIORITY_LOW = 1;
	public static final int PRIORITY_NORMAL = 2;
	public static final int PRIORITY_HIGH = 3;
	
	/**
	 * Core and max sizes are equal and the queue is unbounded, so the pool never grows past 8
	 * threads and extra tasks wait in the priority queue.
	 */
	private static final int CORE_POOL_SIZE = 8;
	private static final int MAX_POOL_SIZE = 8;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	private static final int KEEP_ALIVE_TIME = 1;
	
	private static final int QUEUE_INIT_CAPACITY = 20;
	
	private static ThreadPoolManager mInstance = new ThreadPoolManager();
	/**
	 * Initial capacity only; the priority queue grows as needed, so execute never rejects for lack
	 * of room.
	 */
	private final BlockingQueue<Runnable> mWorkingQueue = 
		new PriorityBlockingQueue<Runnable>(QUEUE_INIT_CAPACITY, new PriorityComparator());
	private final ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(
		CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mWorkingQueue);
	
	public static ThreadPoolManager getInstance() {
		return mInstance;
	}
	
	private ThreadPoolManager() {
	}
	
	public static void startApiRequestTask(Runnable runnable) {
		RunnableWithPriority pr = new RunnableWithPriority(runnable, PRIORITY_HIGH);
		mInstance.mThreadPoolExecutor.execute(pr);
	}
	
	public static void startTask(Runnable runnable) {
		RunnableWithPriority pr = new RunnableWithPriority(runnable, PRIORITY_NORMAL);
		mInstance.mThreadPoolExecutor.execute(pr);
	}
	
	public static void startTask(Runnable runnable, int priority) {
		RunnableWithPriority pr = new RunnableWithPriority(runnable, priority);
		mInstance.mThreadPoolExecutor.execute(pr);
	}
	
	public static Future<?> submitTask(Runnable runnable, int priority) {
		// The future goes inside the priority wrapper, so the queue holds only wrappers.
		FutureTask<Object> future = new FutureTask<Object>(runnable, null);
		mInstance.mThreadPoolExecutor.execute(new RunnableWithPriority(future, priority));
		return future;
	}
	
	/**
	 * Only tasks still waiting in the queue can be removed; a running task is not stopped. The
	 * queue holds wrappers, so the one around the given runnable is removed.
	 */
	public static boolean removeTask(Runnable runnable) {
		for (Runnable queued : mInstance.mWorkingQueue) {
			if (((RunnableWithPriority) queued).getRunnable() == runnable) {
				return mInstance.mThreadPoolExecutor.remove(queued);
			}
		}
		return mInstance.mThreadPoolExecutor.remove(runnable);
	}
	
	/** PriorityComparator
	 * 
	 * Compare two RunnableWithPriority object. A negative result means r1 has higher priority,
	 * so it is taken from the queue first.
	 */
	private class PriorityComparator implements Comparator<Runnable> {
		/**
		 * Higher numbers sort first, e.g. PRIORITY_HIGH (3) against PRIORITY_LOW (1) gives -1.
		 * Tasks with equal priority have no guaranteed order.
		 */
		@Override
		public int compare(Runnable r1, Runnable r2) {	
			int result = 1;
			if (r1 == null && r2 == null) {
				result = 0;
			} else if (r1 == null) {
				result = -1;
			} else if (r2 == null) {
				result = 1;
			} else {
				// Both items must be RunnableWithPriority, or the cast throws ClassCastException.
				int p1 = ((RunnableWithPriority)r1).getPriority(); 
				int p2 = ((RunnableWithPriority)r2).getPriority();
				
				result = (p1 < p2) ? 1 : (p1 == p2) ? 0 : -1;
			}
			
			return result;
		}
	}
}
