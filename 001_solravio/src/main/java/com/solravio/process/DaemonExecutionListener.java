/*
 * Quartz job listener that mirrors each job's lifecycle into the daemons row whose key is the "ID"
 * entry of the job data map. Before a run it marks the row working, stamps the start time and
 * sends nulls for finish time and last result. After a run it marks the row not working with a
 * finish time, and on a veto it marks it vetoed. Database errors are logged and swallowed, so the
 * scheduler's own flow is not interrupted.
 */
package com.solravio.process;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.util.HashMap;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

/**
 * It can be used as a global listener for
 * the scheduler.
 *
 */

public class DaemonExecutionListener 
	implements JobListener {
	
	/**
	 * The class reference is loaded on first use and then cached in executionListenerClass.
	 */
	private static LoggingHandle log =
		Logger.getHandle(DaemonExecutionListener.executionListenerClass == null ? (executionListenerClass = loadClass("com.solravio.process.DaemonExecutionListener")) : DaemonExecutionListener.executionListenerClass);
	DatabaseSession database;
	public DaemonExecutionListener(DatabaseSession database) {
		this.database = database;
	}

	public String getName() {
		// The class name serves as the listener name, so every instance reports the same name to
		// the scheduler.
		return getClass().getName();
	}

	public void jobToBeExecuted(JobExecutionContext context) {
		try {
			String daemonId = (String) context.getJobDetail().getJobDataMap().get("ID");
			HashMap values = new HashMap();
			values.put("___status", "working");
			values.put("___started", SqlUtil.now());
			// Null values for ___finished and ___lastResult are sent with the new start time, so
			// these columns are part of this update.
			values.put("___finished", null);
			values.put("___lastResult", null);
			SqlUtil.updateRecord(database, UserContext.DEFAULT, "daemons", new String[] {daemonId}, values);
		} catch (Exception e) {
			Logger.error(log, "", e);
		}
	}

	/**
	 * jobException is not inspected, so the same not working status is written whether the job
	 * succeeded or failed.
	 */
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		try {
			String daemonId = (String) context.getJobDetail().getJobDataMap().get("ID");
			HashMap values = new HashMap();
			values.put("___status", "not working");
			values.put("___finished", SqlUtil.now());
			SqlUtil.updateRecord(database, UserContext.DEFAULT, "daemons", new String[] {daemonId}, values);
		} catch (Exception e) {
			Logger.error(log, "", e);
		}
	}

	public void jobExecutionVetoed(JobExecutionContext context) {
		try {
			String daemonId = (String) context.getJobDetail().getJobDataMap().get("ID");
			HashMap values = new HashMap();
			values.put("___status", "vetoed");
			SqlUtil.updateRecord(database, UserContext.DEFAULT, "daemons", new String[] {daemonId}, values);
		} catch (Exception e) {
			Logger.error(log, "", e);
		}
	}
	/**
	 * Cached class reference for the logger
	 */
	static Class executionListenerClass;
	/**
	 * Loads a class by name, reporting a missing class as NoClassDefFoundError
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// initCause keeps the ClassNotFoundException as the cause of the NoClassDefFoundError.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
