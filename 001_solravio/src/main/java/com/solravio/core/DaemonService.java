/*
 * Keeps one process-wide scheduler, the database it was started on and the running threaded
 * daemons in static fields that every method shares. start builds an in-memory Quartz scheduler,
 * registers the status listener, schedules each ID in the daemons table and only then starts
 * firing. schedule reads one row and either starts a ThreadedDaemon directly or stores a durable
 * job with an optional cron trigger. runDaemon and reinitDaemon rely on start having run first,
 * unless their start flag is set. shutdown stops both kinds of daemon and clears the scheduler so
 * that start can run again.
 */
package com.solravio.core;

import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;
import com.solravio.process.DaemonExecutionListener;
import com.solravio.process.ThreadedDaemon;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Runs the rows of table daemons: a Quartz job per row (className, cron expression in schedule,
 * configSection, dataSource), with DaemonExecutionListener writing their status; a ThreadedDaemon
 * row is started on its own thread instead. Started with the web app (a servlet loaded on
 * start-up), it also serves /daemonsNotification?daemonId= by re-initialising that daemon here.
 */
public class DaemonService extends HttpServlet {
    private static final LoggingHandle log = Logger.getHandle(DaemonService.class);
    /**
     * A null scheduler means the service is not running; start and shutdown switch it under the
     * class lock.
     */
    private static Scheduler scheduler;
    /**
     * Set by start before any scheduling, because schedule and doGet read their connection from
     * it.
     */
    private static DatabaseSession database;
    /**
     * Holds only the threaded daemons, keyed by daemon ID; Quartz jobs live in the scheduler
     * instead.
     */
    private static final Map threadedDaemons = new Hashtable();

    public void init() throws ServletException {
        try {
            start(SqlUtil.getDatabase(getServletContext(), null));
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public void destroy() {
        shutdown();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // Acts on the database given to start and writes nothing to the response body.
            reinitDaemon(database, request.getParameter("daemonId"), false);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Schedules every daemons row on db; does nothing when already started.
     */
    public static synchronized void start(DatabaseSession db) throws Exception {
        // Repeated calls are ignored, so runDaemon or reinitDaemon with start set do not rebuild a
        // running service.
        if (scheduler != null) {
            return;
        }
        Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.instanceName", "DaemonService");
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        props.setProperty("org.quartz.threadPool.threadCount", "4");
        // The job store is in memory, so nothing survives a restart and the jobs are rebuilt from
        // the table on each start.
        props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = new StdSchedulerFactory(props).getScheduler();
        // The listener is added before any job exists, so every execution is seen and its status
        // is written to db.
        scheduler.getListenerManager().addJobListener(new DaemonExecutionListener(db));
        database = db;
        try {
            for (Iterator it = SqlUtil.queryList(db, "SELECT ID FROM daemons").iterator(); it.hasNext();) {
                schedule((String) it.next());
            }
            // Jobs fire only after every row has been scheduled, so a failing row stops the whole
            // start before any job runs.
            scheduler.start();
        } catch (Exception e) {
            // Stops threaded daemons already started and nulls the scheduler, so a later start can
            // retry from scratch.
            shutdown();
            throw e;
        }
    }

    public static synchronized void shutdown() {
        if (scheduler == null) {
            return;
        }
        try {
            // Passing true waits for running jobs to finish before the threaded daemons are
            // stopped.
            scheduler.shutdown(true);
        } catch (Exception e) {
            Logger.error(log, "When stopping the daemons", e);
        }
        for (Iterator it = threadedDaemons.values().iterator(); it.hasNext();) {
            ((ThreadedDaemon) it.next()).stop();
        }
        threadedDaemons.clear();
        scheduler = null;
    }

    /**
     * Runs the daemon now; with start, first starts the service on db if it is not running.
     */
    public static void runDaemon(DatabaseSession db, String daemonId, boolean start) throws Exception {
        if (start) {
            start(db);
        }
        // Fires the stored job once, independently of its cron trigger; threaded daemons have no
        // job under this key.
        scheduler.triggerJob(new JobKey(daemonId));
    }

    /**
     * Reads the daemon's row again and schedules it anew (or drops it when the row is gone).
     */
    public static synchronized void reinitDaemon(DatabaseSession db, String daemonId, boolean start) throws Exception {
        if (start) {
            start(db);
        }
        // Deleting the job also drops its trigger, so a changed schedule does not leave the old
        // cron behind.
        scheduler.deleteJob(new JobKey(daemonId));
        // The old instance is removed and stopped first so that schedule does not leave two copies
        // of one threaded daemon running.
        ThreadedDaemon daemon = (ThreadedDaemon) threadedDaemons.remove(daemonId);
        if (daemon != null) {
            daemon.stop();
        }
        // When the row no longer exists, schedule adds nothing, so the daemon stays removed.
        schedule(daemonId);
    }

    public static void setStatus(DatabaseSession db, String daemonId, String status) {
        try {
            // Failures are only logged, so a status write that goes wrong never interrupts the
            // daemon or the listener that calls this.
            PreparedStatement ps = db.getConnection().prepareStatement("UPDATE daemons SET ___status = ? WHERE ID = ?");
            try {
                ps.setString(1, status);
                ps.setString(2, daemonId);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (Exception e) {
            Logger.error(log, "When setting the status of daemon " + daemonId, e);
        }
    }

    private static void schedule(String daemonId) throws Exception {
        // Closing the statement in the finally block also closes the result set it produced.
        PreparedStatement ps = database.getConnection().prepareStatement(
                "SELECT name, className, schedule, configSection, dataSource FROM daemons WHERE ID = ?");
        try {
            ps.setString(1, daemonId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return;
            }
            // An unknown class name throws here, and during start this aborts the whole service.
            Class type = Class.forName(rs.getString(2));
            // Threaded daemons ignore the schedule and data source columns; they run on their own
            // thread until stopped.
            if (ThreadedDaemon.class.isAssignableFrom(type)) {
                ThreadedDaemon daemon = (ThreadedDaemon) type.newInstance();
                daemon.setId(daemonId);
                daemon.setName(rs.getString(1));
                daemon.setConfigSection(rs.getString(4));
                daemon.setDatabase(database);
                threadedDaemons.put(daemonId, daemon);
                daemon.start();
                return;
            }
            JobDataMap data = new JobDataMap();
            data.put("ID", daemonId);
            data.put("name", rs.getString(1));
            data.put("configSectionName", rs.getString(4));
            String dataSource = rs.getString(5);
            // A row without a data source inherits the JNDI name of the service's own connection;
            // otherwise the job gets the connect string.
            if (dataSource == null && database instanceof JndiConnection) {
                dataSource = ((JndiConnection) database).getDataSourceName();
            }
            if (dataSource != null) {
                data.put("dataSource", dataSource);
            } else {
                data.put("connectString", database.getConnectString());
            }
            // storeDurably keeps the job without any trigger, so a daemon with an empty schedule
            // can still be run through runDaemon; addJob with true replaces an existing job of the
            // same ID.
            JobDetail job = JobBuilder.newJob(type.asSubclass(Job.class)).withIdentity(daemonId)
                    .usingJobData(data).storeDurably().build();
            scheduler.addJob(job, true);
            String cron = rs.getString(3);
            if (!SqlUtil.isEmpty(cron)) {
                // The trigger has the daemon's ID as its identity, so each daemon has at most one
                // cron trigger.
                scheduler.scheduleJob(TriggerBuilder.newTrigger().withIdentity(daemonId).forJob(job)
                        .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
            }
        } finally {
            ps.close();
        }
    }
}
