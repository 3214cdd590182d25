package com.solravio.process;

import com.solravio.core.DatabaseSession;

import java.sql.SQLException;

/**
 * Use this thread as an argument
 * to the {@link ProcessManager#startProcess(DatabaseSession, Thread, String, String, boolean)}.
 */
public class ProcessMonitorThread extends Thread {
	private final  long intervalMillis;
	private volatile boolean stopRequested = false;
	private boolean reportProgress = true;
	private final long startTime;
	private final DatabaseSession database;



	/**
	 * 
	 * @param database is the database where the progress is written
	 * @param intervalMillis is interval of polling
	 */
	public ProcessMonitorThread(DatabaseSession database, long intervalMillis) {
		super();
		this.database = database;
		this.intervalMillis = intervalMillis;
		this.startTime = System.currentTimeMillis();
	}
	
	public ProcessMonitorThread(DatabaseSession database, long intervalMillis, boolean reportProgress) {
		super();
		this.database = database;
		this.intervalMillis = intervalMillis;
		this.startTime = System.currentTimeMillis();
		this.reportProgress = reportProgress;
	}
	
	/**
	 * Takes effect after the current sleep, so stopping can take up to intervalMillis.
	 */
	public void requestStop () {
		stopRequested = true;
	}

	/**
	 * An interrupt during sleep also ends monitoring.
	 */
	public void run() {
		try {
			monitorLoop();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void monitorLoop() throws InterruptedException {
		while (!stopRequested) {

			if (reportProgress) {
				// Whole seconds since construction, e.g. 61500 ms is written as "61 sec". Nothing
				// is written unless this thread was registered through startProcess.
				long amount = (System.currentTimeMillis() - startTime) / 1000;
				try {
					ProcessManager.updateProgress(database, this, amount + " sec");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			sleep(intervalMillis);
		}
	}
}
