package com.melmevel.threading;

/** RunnableWithPriority
 * 
 * Implement Runnable that having priority. The priority is higher when the value is higher.
 */
public class RunnableWithPriority implements Runnable {
	private Runnable runnable;
	private int priority;
	
	public RunnableWithPriority(Runnable run, int pri) {
		runnable = run;
		priority = pri;
	}

	public int getPriority() {
		return priority;
	}

	public Runnable getRunnable() {
		return runnable;
	}

	@Override
	public void run() {
		runnable.run();
	}

}
