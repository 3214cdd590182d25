/*
 * Records the life of a running process as a row in the processes table, keyed by the thread that
 * stands for it. startProcess inserts the row, registers the returned ID against the thread in a
 * static map and can start the thread. Later calls look up the record by thread and update
 * progress, errors, message or end time. A thread that was never registered makes these calls do
 * nothing. endProcess stops a ProcessMonitorThread by flag and interrupts any other thread.
 */
package com.solravio.process;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlDialect;
import com.solravio.core.SqlUtil;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process manager allows events of the process to be written into
 * the database.
 */
public class ProcessManager {

    private static final LoggingHandle LOG = 
		Logger.getHandle("com.solravio.enterprise.process.ProcessManager");

    /*
     * Maximum length of the message column, read from the database
     * on the first start of a process. Longer messages are not stored.
     */
    static long maxMessageLength = -1;
   
    /*
     * Some kind of concurrent hash map (synchronized, see java.util.Collections.synchronizedMap) is
     * required to protect the MAP against corruption from multithreaded
     * access.
     */
    static Map threadRecords = Collections.synchronizedMap(new HashMap());

    /**
     * Returns null for a thread that was not registered through startProcess.
     */
    public static String getProcessId(Thread poller) {
        ProcessRecord record = findRecord(poller);
        return (record != null ? record.getId() : null);
    }
    
    public static void startProcess(DatabaseSession database, Thread poller, String type, String name, boolean start)
        throws SQLException {

        if (maxMessageLength < 0){
            // The column size is read once, on the first startProcess, and then used as the limit
            // in appendRecordMessage.
            maxMessageLength = SqlUtil.getColumnSize(database, "PROCESSES", "MESSAGE");
        }	
        SqlDialect factory = database.getDialect();
		// The string returned by executeInsert is stored as the record's ID and concatenated
		// unquoted into every later WHERE ID = clause.
		String sql = database.executeInsert(
			factory.insertInto("processes", "ID") + 
			"name, " + factory.quoteIdentifier("start") + ",type ) " + factory.valuesClause()  +
            SqlUtil.quote(database, name, true) + ", " + SqlUtil.quote(database, factory.currentTimestamp(), false) + ", " + SqlUtil.quote(database, type, true) + ")");
        ProcessRecord record = new ProcessRecord(sql, poller);
        // Registering before the thread starts lets it find its own record from its first
        // iteration; ProcessMonitorThread, for example, calls updateProgress with itself.
        registerRecord(record);
        if (start)
			poller.start();
    }
			

    public static void endProcess(DatabaseSession database, Thread poller) {
        ProcessRecord record = findRecord(poller);
        if (record != null) {
            String end = database.getDialect().currentTimestamp();
			String name = database.getDialect().quoteIdentifier("end");
            try {
                database.executeUpdate("UPDATE processes SET " + name + " = " + end + " WHERE ID = " + record.getId());	
            } catch (SQLException e) {
                Logger.error(LOG, "When ending process", e);
            }
			// A ProcessMonitorThread gets a stop flag and leaves its loop after its current sleep;
			// any other thread is logged as an error and interrupted.
			if (poller instanceof ProcessMonitorThread)
				((ProcessMonitorThread) poller).requestStop();
			else {
                Logger.error(LOG, "The process " + poller.getName() + " is not instance of ProcessManagerThread ");
				poller.interrupt();
			}
        }
    }
    
    public static void updateProgress(DatabaseSession jdbc, Thread poller, String progress)  throws SQLException {
        ProcessRecord record = findRecord(poller);
        if (record != null) {
			jdbc.executeUpdate("UPDATE processes SET progress = " + 
                SqlUtil.quote(jdbc, progress, true) +
				" WHERE ID = " + record.getId());
        }

    }

    public static void updateErrors(DatabaseSession database, Thread poller, String errors) throws SQLException {
        ProcessRecord record = findRecord(poller);
        if (record != null) {
		    database.executeUpdate("UPDATE processes SET errors = " + 
                SqlUtil.quote(database, errors, true) +
				" WHERE ID = " + record.getId());	
        }
    }
    
    public static void appendMessage(DatabaseSession jdbc, Thread poller, String message) throws SQLException, IOException {
        ProcessRecord record = findRecord(poller);
        if (record != null)
            appendRecordMessage(record, jdbc, message);
    }
    
    public static void appendMessageTo(DatabaseSession jdbc, Thread poller, String message, Writer writer) throws SQLException, IOException {
        // The database append happens first; the writer is optional and is flushed after each
        // message.
        ProcessManager.appendMessage(jdbc, poller, message);
        if (writer != null) {
            writer.write(message);
            writer.flush();
        }
        
    }
    private static String readText (DatabaseSession jdbc, ResultSet rs, String name) throws IOException, SQLException {
        // On Oracle the column is read as a plain string, with null turned into "". Otherwise the
        // CLOB is read line by line, and because readLine drops line terminators, stored "a\nb"
        // comes back as "ab".
        if (jdbc.isOracle()) {
            String value = rs.getString(name);
            return (value != null ? value : "");
        } else {
            String rv = "";
            Clob clob = rs.getClob(name);
            if (clob != null) {
                BufferedReader reader = new BufferedReader(clob.getCharacterStream());
                String line = null;
                while ((line = reader.readLine()) != null) {
                    rv += line;
                }
                reader.close();
            }
            return rv;
        }
    }

    private static void writeText (DatabaseSession jdbc, PreparedStatement ps, int pos, String text) throws IOException, SQLException {
    {
        if (jdbc.isOracle()) {
            ps.setString(pos, text);
            ps.executeUpdate();
        } else {
            Reader reader = new StringReader(text.toString());
            // Non-Oracle databases get the text as a character stream with its length, which
            // matches the CLOB read in readText.
            ps.setCharacterStream(pos, reader, text.length());
            ps.executeUpdate();
            reader.close();
        }
            
    }
    }

    private static void appendRecordMessage(ProcessRecord record, DatabaseSession jdbc, String message) throws SQLException, IOException {
        String text;
        String sql = "SELECT message AS message FROM processes WHERE ID = " + record.getId();
        ResultSet rs = null;
        try {
            rs = jdbc.executeQuery(sql);
            if (rs.next()) {
                // The new message is appended to the stored text; for example, stored "step1;"
                // plus "step2;" gives "step1;step2;".
                String org = readText(jdbc, rs, "message");
                text = org + message;    
            } else { 
                // A missing row is only logged at debug level, and nothing is written.
                Logger.debug(LOG, "Process not found");	
                return;
            }
        } finally {
            jdbc.closeResultSet(rs);
        }
        sql = "UPDATE processes SET message = ? WHERE ID = " + record.getId();
        // If the combined text reaches the column size, nothing is written and the call returns
        // without error; with a size of 4000, a result of exactly 4000 characters is dropped.
        if (text.length() < maxMessageLength) {
            PreparedStatement ps = null;
            Connection con = null;
            try {
                con = jdbc.getConnection();
                ps = con.prepareStatement(sql);
                writeText(jdbc, ps, 1, text);
            } finally {
                if (ps != null)
                    ps.close();
                // The connection is handed back through setSharedConnection instead of being
                // closed.
                jdbc.setSharedConnection(con);
            }
        }
    }
    
    private static synchronized void registerRecord(ProcessRecord record) {
        // Keys are Thread objects, so each thread maps to at most one record and a later
        // startProcess with the same thread replaces it.
        threadRecords.put(record.getThread(), record);
    }
    
    private static synchronized ProcessRecord findRecord(Thread poller) {
        return (ProcessRecord) threadRecords.get(poller);
    }
    
    private static class ProcessRecord {
        private String id = null;
        private Thread thread = null;
        
        ProcessRecord(String id, Thread thread) {
            this.id = id;
            this.thread = thread;
        }

        public final String getId() {
            return id;
        }

        public final Thread getThread() {
            return thread;
        }
    }
}
