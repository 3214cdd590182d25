/*
 * Streams text from stored Readers into page divisions on request and writes the browser script
 * that fetches it. A page calls nextId for an id, registers a Reader under it with addReader, and
 * emits writeScript for that id. About a second later the script requests this servlet with the
 * id, and doGet copies the reader's text into the response. The script then puts that text into
 * the div named after the id. Ids and readers live in one instance that getInstance shares,
 * guarded by that instance's lock.
 */
package com.solravio.core.render;

import com.solravio.core.BaseServlet;
import com.solravio.core.RequestParams;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AjaxDivServlet extends BaseServlet
{
	private static LoggingHandle logHandle = Logger.getHandle("com.solravio.enterprise.dynamic.AjaxDivServlet");
	/**
	 * Only changed inside the synchronized nextId, so ids are handed out in order starting at 1.
	 */
	private int requestCount = 0;

	/**
	 * Set by each constructor call, so whichever instance was built last is the one getInstance
	 * returns.
	 */
	private static AjaxDivServlet instance = null;

	public static String ridParam = "rid";
	public static String divIdPrefix = "ajax_div_";

	/**
	 * Keyed by Integer id. Once it holds more than MAX_READERS entries, the smallest key is
	 * dropped, which is the oldest entry when the ids come from nextId.
	 */
	private TreeMap readers = new TreeMap();
	public static final int MAX_READERS = 100;

	public AjaxDivServlet()
	{
		if (instance != null) Logger.warn(logHandle, "servlet already instantiated, that's bad, replacing old reference");
		instance = this;
	}

	public static AjaxDivServlet getInstance()
	{
		if (instance == null) new AjaxDivServlet();
		return(instance);
	}

	public synchronized int nextId()
	{
		return(++requestCount);
	}

	public synchronized void addReader(int id, Reader reader)
	{
		readers.put(new Integer(id), reader);
		// Example: with ids 1 to 100 stored, adding 101 makes the size 101, so key 1 is removed.
		if ( readers.size() > MAX_READERS ) readers.remove(readers.firstKey());
	}

	protected void doGet( HttpServletRequest req, HttpServletResponse res )
	throws ServletException, IOException
	{
		prepareResponse(req, res, "text/html");
		RequestParams rp = getRequestParams(req);
		String rid = rp.get(ridParam);
		
		Integer key = null;
		try
		{
			// A missing rid reaches valueOf as null and fails with NumberFormatException too, so
			// it ends the same way, with an empty response body.
			key = Integer.valueOf(rid);
		}
		catch (NumberFormatException e)
		{
			Logger.error(logHandle, "can't parse reader id parameter");
			return;
		}
		Reader reader;
		// Only the map lookup holds the lock, so a slow copy does not block addReader or other
		// lookups.
		synchronized (this) { reader = (Reader)readers.get(key); }

		char[] data = new char[4096];
		int numread;
		Writer out;

		try
		{
			out = res.getWriter();
			// Copies in blocks of up to 4096 chars for as long as the reader reports ready. A -1
			// from read stops the loop early.
			while ( reader.ready())
			{
				numread = reader.read(data);
				if ( numread == -1 ) break;
				out.write(data, 0, numread);
			}
			// Called after copying so that a later request with the same id can read the reader
			// again.
			reader.reset();
		}
		catch ( Throwable e)
		{
			// Every failure is logged and swallowed here, so the client gets whatever was written
			// before the failure.
			Logger.error(logHandle, "Weird exception", e);
		}
	}

	public static void writeScript( Writer out, int rid ) throws IOException
	{
		out.write("<script language=\"javascript\" type=\"text/javascript\">\n");
		// Every generated function name ends in rid, so several scripts on one page do not
		// overwrite each other's functions.
		out.write("function AJAXInteraction" + rid + "( callback )\n");
		out.write("{\n");
		out.write("    var req = init" + rid + "();\n");
		out.write("    req.onreadystatechange = processRequest" + rid + ";\n");
		out.write("    function init" + rid + "()\n");
		out.write("    {\n");
		out.write("        if ( window.XMLHttpRequest )\n");
		out.write("            return new XMLHttpRequest();\n");
		out.write("        else if ( window.ActiveXObject )\n");
		out.write("            return new ActiveXObject(\"Microsoft.XMLHTTP\");\n");
		out.write("    }\n");
		out.write("    function processRequest" + rid + "()\n");
		out.write("    {\n");
		out.write("        try\n");
		out.write("        {\n");
		out.write("            if ( req.readyState == 4 && req.status == 200 && callback )\n");
		out.write("                callback(req.responseText);\n");
		out.write("        }\n");
		out.write("        catch ( e )\n");
		out.write("        {\n");
		out.write("            callback(\"Error :\" + e.description);\n");
		out.write("        }\n");
		out.write("    }\n");
		out.write("    this.doGet = function()\n");
		out.write("    {\n");
		// The relative ajaxDiv URL carries the id. The _ts_ millisecond timestamp makes each
		// request URL unique, so the browser does not reuse a cached reply.
		out.write("        req.open(\"GET\", \"ajaxDiv?rid=" + rid + "&_ts_=\" + new Date().getTime(), true);\n");
		out.write("        req.send(null);\n");
		out.write("    }\n");
		out.write("}\n");

		out.write("function makeRequest" + rid + "()\n");
		out.write("{\n");
		out.write("    var ai = new AJAXInteraction" + rid + "( processStatus"  + rid + ");\n");
		out.write("    ai.doGet();\n");
		out.write("}\n");

		out.write("function delayedRequest" + rid + "()\n");
		out.write("{\n");
		out.write("    window.setTimeout(makeRequest" + rid + ", 1000);\n");
		out.write("}\n");

		out.write("function processStatus" + rid + "( status )\n");
		out.write("{\n");
		// Targets the div whose id is divIdPrefix plus rid; for rid 7 that is "ajax_div_7".
		out.write("    document.getElementById(\"" + divIdPrefix + rid + "\").innerHTML = status;\n");
		out.write("}\n");

		// The fetch is scheduled only when the page contains an element with id
		// tabularPropertyInspector.
		out.write("if ( document.getElementById(\"tabularPropertyInspector\") != null)\n");
		out.write("{\n");
		out.write("  delayedRequest" + rid + "();\n");
		out.write("}\n");

		out.write("</script>\n");
	}
}
