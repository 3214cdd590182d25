/*
 * Servlet that, on init, reads the ProcessQueue settings LockPort and WaitBetween and binds a UDP
 * socket on the lock port so a second instance cannot bind the same port. It then opens the queue
 * through an overridable hook and starts a background thread that sleeps delayMillis in a loop
 * until destroy sets stopped. The queue hooks are empty by default, and service does nothing.
 */
package com.solravio.process;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;

import java.net.DatagramSocket;
import java.net.SocketException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ProcessQueueServlet extends GenericServlet implements Runnable {

	private static ServletContext servletContext;
	private DatagramSocket lockSocket = null;
	private int delayMillis = 1000;
	/**
	 * Volatile, so the loop in run sees the write made by destroy on another thread.
	 */
	private volatile boolean stopped;
	
	public void onProcessEvent(Thread process, String event) {
		
	}

	public String getServletInfo() {
		return "Process queue";
	}

	public void service(ServletRequest request, ServletResponse response) {

	}

	public void init() throws ServletException {
		servletContext = getServletContext();
		DatabaseSession database = SqlUtil.getDatabase(servletContext, (HttpServletRequest) null);
		String lockport = SqlUtil.readParameter(database, "ProcessQueue", "LockPort");
		try {
			// the bound socket keeps a second instance from starting
			lockSocket = new DatagramSocket(Integer.parseInt(lockport));
		} catch (NumberFormatException e) {
			// A missing or non-numeric port leaves lockSocket null, and init goes on.
			log("lockport is not provided - multiple instances of the thread can be running");
		} catch (SocketException e2) {
			// A port already in use is only logged; init still opens the queue and starts the
			// thread.
			log("already running on port " + lockport);
		}
		openQueue();
		String delay = SqlUtil.readParameter(database, "ProcessQueue", "WaitBetween");
		try {
			delayMillis = Integer.parseInt(delay);
		} catch (NumberFormatException e2) {
			// An unparsable value keeps the 1000 ms default.
			log("Invalid delay parameter - " + delay + ".");
		}

		new Thread(this).start();

	}
	
	protected void openQueue () {};
	protected Object pollItem () {return null;};
	protected Object peekItem () {return null;}
	protected void closeQueue() {};
	protected void releaseResources () {};
	
	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(delayMillis);
			} catch (Throwable e) {
				log("When slipping", e);
			}
		}
	}

	public void destroy() {
		stopped = true;
		closeQueue();
		releaseResources();
		// The socket is closed after the queue hooks so the port is freed last.
		if (lockSocket != null) {
			lockSocket.close();
			lockSocket = null;
		}
	}

}
