/*
 * Base for background daemons that read their settings from a named configuration section through
 * a database session, log through the servlet context and record outcomes in tables. The session
 * must be set with setDatabase before the settings, journal or result methods run, since
 * writeJournal dereferences it directly. setLastResult writes to the daemons row chosen by
 * getId().
 */
package com.solravio.process;

import com.solravio.core.ActionOutput;
import com.solravio.core.DatabaseSession;
import com.solravio.core.ServletContextHolder;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.core.ValuePair;

import java.util.HashMap;

import javax.servlet.ServletContext;

public abstract class AbstractDaemon implements ActionOutput {
	
	/**
	 * Status strings a daemon can store as its last result through setLastResult.
	 */
	public final static String STATUS_OK = "OK";
	public final static String STATUS_FAIL = "FAIL";
	public final static String STATUS_INTERRUPTED = "INTERRUPTED";
	public final static String STATUS_KILLED_AFTER_TIMEOUT = "KILLED_AFTER_TIMEOUT";
	private String id;
	
	protected String name;
	


	/**
	 * Section of configuration. When configuration value is
	 * read, this section is used.
	 */
	protected String configSection;
	/**
	 * Session used for settings, journal entries and last-result updates; it stays null until
	 * setDatabase is called.
	 */
	protected DatabaseSession database;
	/**
	 * Scope used when loading records.
	 */
	protected UserContext scope = UserContext.DEFAULT;

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	

	public String getConfigSection() {
		return configSection;
	}

	/**
	 * Set section of configuration, where all values for
	 * the daemon are defined. The section is retrieved by name.
	 *
	 * @param configSection name of the configuration section
	 */
	public void setConfigSection(String configSection) {
		this.configSection = configSection;
	}
	
	public ValuePair loadRecord() throws Exception {
		// Loads using the servlet context held by ServletContextHolder, this daemon's database and
		// its scope.
		return SqlUtil.loadValuePair(ServletContextHolder.getContext(), database, null, scope);
	}
	
	
	public UserContext getScope() {
		return scope;
	}
	
	protected DatabaseSession getDatabase () {
		return database;
	}
	

	public void setDatabase(DatabaseSession database) {
		this.database = database;
	}
	
	protected String getSetting(String key) throws Exception {
		// The cast selects the String overload, so a missing key yields what SqlUtil.getSetting
		// returns for a null default.
		return getSettingWithDefault(key, (String) null);
	}
	

	protected String getSettingWithDefault(String key, String def) {
		return SqlUtil.getSetting(getDatabase(), getConfigSection(), key, def);
	}
	
	protected int getIntSetting(String key, int def) {
		try {
			// Any lookup or parse failure, including a null or non-numeric value, falls back to
			// def; for example "30" gives 30 and "abc" gives def.
			return Integer.parseInt(getSetting(key));
		} catch (Exception e) {
			//return def value
		}
		return def;
	}
	

	
	/**
	 * Synchronized on this daemon, so statements sent through executeSql run one at a time per
	 * instance.
	 */
	protected final synchronized void executeSql(DatabaseSession database,String sql) throws Exception {
		SqlUtil.executeSql(database, sql);
	}
	
	protected void logInfo(String info)  {
		ServletContext context =
			ServletContextHolder.getContext();
		// Logging is skipped without notice when no servlet context has been registered.
		if (context != null)
			context.log(getName() + ": " + info);
	}	
	protected void logError(String info, Throwable e)  {
		ServletContext context =
			ServletContextHolder.getContext();
		if (context != null)
			context.log(getName() + ": " + info, e);
	}
	
	/**
	 * Make a journal entry
	 */
	protected void writeJournal (String info, Throwable e) {
		String tableName = "daemonLogs";
		// The dialect supplies the INSERT prefix with the ID column; the other column names and
		// the closing parenthesis are appended here, so this text must match the prefix and
		// valuesClause.
		String insertPrefix = database.getDialect().insertInto(tableName, "ID");
		String   insertColumns = insertPrefix + 
			" daemonName, occuredAt, message )";
		String sql = insertColumns + database.getDialect().valuesClause();
		// Name and message go through SqlUtil.quote, while the timestamp is a raw SQL expression
		// from the dialect and is left unquoted.
		sql += SqlUtil.quote(database, name, true) + 
			"," + database.getDialect().currentTimestamp() +
			"," + SqlUtil.quote(database, info, true) +")";
		
		// A failed journal write is only logged, so a journal problem does not stop the daemon's
		// work.
		try {
			database.executeUpdate(sql);
		} catch (Exception e1) {
			//never mind!
			logError("Unable to make journal entry for \"" + info + "\"", e1);
		}
	}
	protected void journal (String info) {
		writeJournal(info, null);
	}

	protected void setLastResult(String result) {
		try {
			String daemonId = getId();
			HashMap values = new HashMap();
			// Only the ___lastResult column of the daemons row keyed by getId() is updated; any
			// failure is logged and swallowed.
			values.put("___lastResult", result);
			SqlUtil.updateRecord(getDatabase(), UserContext.DEFAULT, "daemons", new String[] {daemonId}, values);
		} catch (Exception e) {
			logError("", e);
		}
	}
}
