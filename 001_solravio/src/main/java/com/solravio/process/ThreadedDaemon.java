package com.solravio.process;

import com.solravio.core.DaemonService;

public abstract class ThreadedDaemon extends AbstractDaemon {
	
	private volatile boolean running = true;
	private Thread workerThread = null;
	
	
	public static final int STOP_TIMEOUT_MS = 10000;
	public void onInit () {};
	

	
	/**
	 * Runs in the worker thread started by {@link #start()}.
	 * implementation of the daemon supposed in this place.
	 *
	 */
	public abstract void doWork() throws Exception;
	
	/**
	 * Marks the daemon working and returns at once, with doWork running on a new thread. If doWork
	 * fails, the status becomes error and the last result FAIL.
	 */
	public void start() {
		this.logInfo("starting");
		
		DaemonService.setStatus(database, getId(), "working");
		Runnable worker = new Runnable() {

			public void run() {
				try {
						setLastResult("");
						doWork();
				} catch (Exception e) {
					logError("service \"" + getName() + "\" has failed!", e);
					DaemonService.setStatus(database, getId(), "error");
					setLastResult(STATUS_FAIL);
				}
			}
		};
		workerThread = new Thread(worker);
		workerThread.start();
	}
	
	protected Thread getWorkerThread () {
		return workerThread;
	}
	
	protected void onStop () {};
	
	/**
	 * Call only after start, because the helper thread reads workerThread. Returns without
	 * waiting. The helper polls every 100 ms for up to STOP_TIMEOUT_MS (10 s), interrupts a worker
	 * still alive, and then sets the status to not working in either case.
	 */
	public void stop() {
		this.logInfo("stopping");
		// Cleared before onStop, so a doWork loop checking isRunning sees the request.
		setRunning(false);
		onStop();
		//it's better to wait until the worker thread has stopped
		Thread t  = new Thread() {
			public void run() {
				long timeout = System.currentTimeMillis() + STOP_TIMEOUT_MS;
				while (workerThread.isAlive() && System.currentTimeMillis() < timeout) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						//ignore
					}
				}
				if (workerThread.isAlive()) {
					logInfo("Killing still running tread after timeout.");
					workerThread.interrupt();
					setLastResult(STATUS_KILLED_AFTER_TIMEOUT);
				} else {
					logInfo("Stopped successfully.");
				}
				DaemonService.setStatus(database, ThreadedDaemon.this.getId(), "not working");
			}
		};
		t.start();
	}

	protected boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
	

	
}
