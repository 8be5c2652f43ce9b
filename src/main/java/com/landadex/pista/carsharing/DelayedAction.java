/*
 * Runs one action after a delay on a background thread; arm, cancel and restart control a single
 * pending run.
 */
package com.landadex.pista.carsharing;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DelayedAction {

	/**
	 * One scheduler thread is shared by every instance, so all actions run one at a time, off the
	 * calling thread.
	 */
	private static final ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor();

	private boolean armed = false;
	private ScheduledFuture<?> pendingTask;
	private Runnable action;
	
	public boolean isArmed () {
		return armed;
	}
	
	public void arm(Runnable action) {
		if (!armed) {
			this.action = action;
			armed = true;
			// Arming starts a fixed 60-second countdown. Arming again while armed is ignored, even
			// with a different action.
			scheduleAfter(60000);
		}
	}
	
	public void scheduleAfter(int ms) {
		if (action != null && armed) {
			pendingTask = executor.schedule(action, ms, TimeUnit.MILLISECONDS);
		}
	}

	public void cancel() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		armed = false;
	}
	
	public void restart() {
		cancel();
		// Cancels and re-arms with the stored action, so the 60 seconds start over.
		arm(action);
	}
}
