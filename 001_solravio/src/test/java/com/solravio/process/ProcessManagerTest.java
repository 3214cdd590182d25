/*
 * Records one process through ProcessManager with a ProcessMonitorThread on its own connection,
 * appends two messages, ends the process, and checks the whole processes row. CONCAT_WS joins the
 * columns with '|', so the expected string reads name, type, progress, the joined messages, then 1
 * and 1 for the start and end times being set. The assertion on isAlive shows that endProcess lets
 * the monitor stop within the one-second join.
 */
package com.solravio.process;

import static org.junit.Assert.*;

import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.SqlUtil;

import java.util.List;

import org.junit.Test;

public class ProcessManagerTest {
    @Test
    public void processRecordedWithItsProgressMessageAndEnd() throws Exception {
        JdbcConnector db = Db.open();
        db.executeUpdate("DELETE FROM processes");
        ProcessMonitorThread monitor = new ProcessMonitorThread(Db.open(), 50);
        ProcessManager.startProcess(db, monitor, "test", "Test process", true);
        String id = ProcessManager.getProcessId(monitor);
        Thread.sleep(300);
        ProcessManager.appendMessage(db, monitor, "first ");
        ProcessManager.appendMessage(db, monitor, "second");
        ProcessManager.endProcess(db, monitor);
        monitor.join(1000);

        List row = SqlUtil.queryList(db, "SELECT CONCAT_WS('|', name, type, progress, message, `start` IS NOT NULL, `end` IS NOT NULL)"
                + " FROM processes WHERE ID = ?", id);
        assertEquals("Test process|test|0 sec|first second|1|1", row.get(0));
        assertFalse(monitor.isAlive());
        db.setConnection(null);
    }
}
