package com.solravio.process;

import com.solravio.core.ActionOutput;
import com.solravio.core.DataSourceFactory;
import com.solravio.core.DatabaseSession;
import com.solravio.core.JdbcConnector;
import com.solravio.core.JndiConnection;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.Serializable;

import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.quartz.UnableToInterruptJobException;

/**
 * Can be executed by JobScheduler. It will make work within
 * {@link #doWork} method. The job data map must contain following
 * keys:
 * <li>name - name of the daemon
 * <li>ID - ID record of the daemon
 * <li>configSectionName - same as configSection property
 * <li>dataSource - JNDI name of the datasource where configuration is
 * placed (if dataSource is null then connectString must be present)
 * <li>connectString - jdbc connect string
 */

public abstract class AbstractDaemonJob 
	extends AbstractDaemon
	implements StatefulJob,  InterruptableJob, ActionOutput, Serializable  {
	
	
	/**
	 * The log handle is keyed by the Daemon class, which is loaded once and cached in daemonClass.
	 */
	private static LoggingHandle log =
		Logger.getHandle(AbstractDaemonJob.daemonClass == null ? (daemonClass = loadClass("com.solravio.process.AbstractDaemonJob")) : AbstractDaemonJob.daemonClass);
	/**
	 * Set by interrupt() on the scheduler's thread and read by doWork on the job's thread. Both
	 * accessors are synchronized so the write is seen.
	 */
	private boolean interrupted = false;

	
	protected JobExecutionContext context;

	/**
	 * Reads ID from the job data map rather than the inherited id field, so it needs execute to
	 * have stored the context.
	 */
	public String getId() {
		return (String) getJobData("ID");
	}

	public synchronized boolean isInterrupted() {
		return interrupted;
	}
	private synchronized void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}
	
	/**
	 * Method is called before {@link #doWork()}. It should
	 * extract all variables from the configuration
	 * section.
	 *
	 */
	public void prepare() throws Exception {
		
	}

	/**
	 * Method is called after {@link #prepare()}.
	 * implementation of the daemon supposed in this place.
	 *
	 */
	public abstract String doWork() throws Exception;
	
	/**
	 * Setup failures and doWork failures both reach the scheduler as JobExecutionException. A
	 * disabled daemon still runs prepare, but it skips doWork and leaves the last result
	 * unchanged.
	 */
	public final void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			initialize(context);
			prepare();
		} catch (Exception e) {
			throw new JobExecutionException(e);
		}
		if (this.isEnabled()) {
				try {
					setLastResult(doWork());
				} catch (Exception e) {
					Logger.debug(log, "", e);
					throw new JobExecutionException(e);
				}
		} else {
			Logger.debug(log, "Daemon disabled:" + getClass().getName());
		}
	}
	/**
	 * Only a STATUS of exactly "enabled" runs the job. A missing setting counts as disabled.
	 */
	private boolean isEnabled () {
		return "enabled".equals(getSettingWithDefault("STATUS", "disabled"));
	}

	public void interrupt() throws UnableToInterruptJobException {
		Logger.debug(log, "Daemon interrupt requested:" + getClass().getName());
		//abstract daemon has no control over thread
		//therefore we trust that implementer will check result isInterrupted and behave accordingly.
		setInterrupted(true);
	}

	/**
	 * The context must be stored first, because createDataSource reads it through getJobData.
	 */
	protected void initialize(JobExecutionContext context) throws Exception {
		this.context = context;
		JobDataMap map = context.getJobDetail().getJobDataMap();
		setDatabase(createDataSource());
		configSection = map.getString("configSectionName");
		setName(map.getString("name"));
	}
	protected Object getJobData(String name) {
		return context.getJobDetail().getJobDataMap().get(name);
	}
	protected void putJobData(String name, Object value) {
		context.getJobDetail().getJobDataMap().put(name, value);
	}
	/**
	 * dataSource takes precedence over connectString. With neither present, a JdbcConnector gets a
	 * null catalog.
	 */
	protected DatabaseSession createDataSource() {
		String dataSourceName = (String) getJobData("dataSource");
		String connectString = (String) getJobData("connectString");
		DatabaseSession database;
		if (dataSourceName != null) {
			if (DataSourceFactory.supports(dataSourceName))
				database = new DataSourceFactory();
			else
				database = new JndiConnection();
			database.setConnectString(dataSourceName);
		} else {
			JdbcConnector jdbc = new JdbcConnector();
			jdbc.setConnectString(connectString);
			database = jdbc;
		}
		return database;
	}
	/**
	 * Cached class reference for the logger
	 */
	static Class daemonClass;
	/**
	 * Loads a class by name, reporting a missing class as NoClassDefFoundError
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
