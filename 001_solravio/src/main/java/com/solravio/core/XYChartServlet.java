/*
 * Serves a JPEG line chart of a stored query. doGet reads the query ID from the _q_ parameter,
 * runQuery resolves and runs that query and returns all its rows, and renderChart plots each row's
 * first two properties as x and y. runQuery is public and static, so other code can fetch a stored
 * query's rows with parameters and datawindow arguments. Errors raised before the response is
 * committed are reported as a plain-text stack trace.
 */
package com.solravio.core;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.query.PagedQueryIterator;
import com.solravio.query.RowIterator;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.urls.StandardXYURLGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class XYChartServlet extends HttpServlet {
  
  public static final int CHART_WIDTH = 640;
  public static final int CHART_HEIGHT = 480;

  public void doGet(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
    // Obtained outside the try, so a failure here propagates instead of being written as text.
    DatabaseSession session = SqlUtil.getDatabaseSession(getServletContext(), req);
    // The content type is set before rendering. On failure an uncommitted response is reset and
    // the stack trace is written as plain text.
    rsp.setContentType("image/jpeg");
    try {
      renderChart(session, req, rsp);
      }
    catch (Exception ex) {
      // Catches only Exception, so an Error such as NoClassDefFoundError still propagates.
      if (rsp.isCommitted()) {
        // A committed response can no longer be reset, so the error is rethrown rather than
        // written as text.
        throw new ServletException(ex);
        }
      rsp.reset();
      rsp.setContentType("text/plain");
      ex.printStackTrace(rsp.getWriter());
      }
    }

  private void renderChart(DatabaseSession session, HttpServletRequest req, HttpServletResponse rsp)
                           throws Exception {
    
    String id = req.getParameter("_q_");  

    String sql = "SELECT q.name AS \"name\", q.query AS \"query\", q.type AS \"type\", q.table_name AS \"table_name\" " +
                 "FROM queries q " +
                 "WHERE q.ID = " + Long.parseLong(id);
    // This lookup supplies only the series name; runQuery repeats the same query for the SQL text
    // and throws NoRecordException for an unknown ID.
    QueryRecordAdapter adapter = new QueryRecordAdapter(session, sql);
    String seriesName = adapter.getString("name");
    
    UserContext userContext = SqlUtil.getUserContext(session, req);
    userContext.getLocale();
    String scope = SqlUtil.getContextPrefix(req);
    // Passes empty parameter and datawindow maps, so runQuery skips its datawindow step.
    List data = runQuery(session, scope, userContext, id, new HashMap(), new HashMap(), null, false);

    // Axis names come from the first row, so an empty result throws IndexOutOfBoundsException, and
    // every row needs at least two properties.
    Iterator props = ((DynamicPropertySet)data.get(0)).propertyIterator();
    String xName = ((DynamicProperty)props.next()).getName();
    String yName = ((DynamicProperty)props.next()).getName();
    
    // autoSort is on, so points are kept in x order whatever the row order.
    XYSeries series = new XYSeries(seriesName, true);
    Iterator i = data.iterator();
    while (i.hasNext()) {
      DynamicPropertySet dps = (DynamicPropertySet)i.next();
      Iterator j = dps.propertyIterator();
      DynamicProperty dp0 = (DynamicProperty)j.next();
      DynamicProperty dp1 = (DynamicProperty)j.next();
      try {
        // Values go through toString and then Float, so ("2", "4.5") becomes (2.0, 4.5); a null or
        // non-numeric value throws and that row is skipped.
        series.add(new Float(dp0.getValue().toString()), new Float(dp1.getValue().toString()));
        }
      catch (Exception ex) {
        // Do nothing, ignore this data point
        }
      }
    XYSeriesCollection sc = new XYSeriesCollection(series);
    // The title is the literal text chart, with legend and tooltips on and URLs off.
    JFreeChart chart = ChartFactory.createXYLineChart("chart", xName, yName, sc, PlotOrientation.VERTICAL, true, true, false);
    // Once image bytes are flushed the response is committed, so a later failure takes the
    // ServletException path in doGet.
    ChartUtilities.writeChartAsJPEG(rsp.getOutputStream(), chart, CHART_WIDTH, CHART_HEIGHT);
    }

  public static List runQuery(DatabaseSession session, 
                              String scope,
                              UserContext userContext,
                              String id,
                              Map parameters,
			                        Map datawindowArgs,
		                    		String[] datawindowNames,
			                        boolean isOnlyData) throws Exception {
    List retval = new ArrayList();
    
    String sql = "SELECT q.name AS \"name\", q.query AS \"query\", q.type AS \"type\", q.table_name AS \"table_name\" " +
                 "FROM queries q " +
                 "WHERE q.ID = " + Long.parseLong(id);
    QueryRecordAdapter adapter = new QueryRecordAdapter(session, sql);
    String query = adapter.getString("query");
    String queryType = adapter.getString("type");
    String tableName = adapter.getString("table_name");
    // pMap is also passed as the SettingsStore argument to a custom query's constructor.
    ParameterMap pMap = new ParameterMap(parameters);
    // Order matters: parameters, then user context, each applied to the previous
    // output.
    String resolvedSql = query;
    resolvedSql = SqlUtil.prepareQuery(session, resolvedSql, pMap.getAll(), null);
    resolvedSql = SqlUtil.resolveText(session, resolvedSql, userContext);
    // Filtering runs only when parameters were given.
    if (!pMap.getAll().isEmpty()) {
      resolvedSql = SqlUtil.substituteParams(session, resolvedSql, tableName, null, pMap.getAll(), false, userContext);
      }
    if (datawindowArgs != null && !datawindowArgs.isEmpty()) {
      // Each datawindow argument gets a user- prefix before a second prepareQuery pass, e.g.
      // region=north becomes user-region=north.
      HashMap arguments = new HashMap(datawindowArgs.size());
      Iterator i = datawindowArgs.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry)i.next();
        arguments.put("user-"+(String)entry.getKey(), entry.getValue());
        }
      resolvedSql = SqlUtil.prepareQuery(session, resolvedSql, arguments, null);
      }
    // Stays null on the custom path, so finally passes null to closeResultSet.
    ResultSet resultSet = null;
		try {
			Iterator rowIterator = null;
			DynamicPropertySet currentRecord = null;
			
			// Standard query
			if (!"custom".equals(queryType)) {
				resultSet = session.executeQuery(resolvedSql);
				rowIterator = new PagedQueryIterator(resultSet, userContext, null, session, 0, Long.MAX_VALUE, 0, Long.MAX_VALUE);
	      }
			// Custom query
			else {
				// For custom queries the resolved text is a class name. That class needs a public
				// constructor taking (UserContext, SettingsStore, DatabaseSession, long, long) and
				// must implement RowIterator.
				Class customQueryClass = Class.forName(resolvedSql);
				// Add constructor parameters
        Object[] constructorParams = new Object[5];
        constructorParams[0] = userContext;
        constructorParams[1] = pMap;
        constructorParams[2] = session;
        // Reflection unboxes these Long objects for the long parameters, passing 0 and
        // Long.MAX_VALUE.
        constructorParams[3] = new Long(0);
        constructorParams[4] = new Long(Long.MAX_VALUE);
				Class[] constructorParamTypes = new Class[5];
        constructorParamTypes[0] = UserContext.class;
        constructorParamTypes[1] = SettingsStore.class;
        constructorParamTypes[2] = DatabaseSession.class;
        constructorParamTypes[3] = long.class;
        constructorParamTypes[4] = long.class;
				// Needs an exact public constructor match; a missing class, a missing constructor
				// or a class that is not a RowIterator surfaces as an exception to the caller.
				Constructor customQueryConstructor = customQueryClass.getConstructor(constructorParamTypes);
				rowIterator = (RowIterator)customQueryConstructor.newInstance(constructorParams);
	      }
			// Every row is held in memory; nothing here limits the count.
			while (rowIterator.hasNext()) {
			  retval.add(rowIterator.next());
        }
     // The finally block runs before this return completes.
     return retval;
		 } finally{
			session.closeResultSet(resultSet);
			}
    }

  private JFreeChart createChart(String title, String xName, String yName, XYDataset data, boolean legend, boolean toolTips, boolean urls, Locale locale) {
    // create plot ...
    DateAxis domainAxis = new DateAxis(xName);
    // Adds two percent padding on each side of the date range.
    domainAxis.setLowerMargin(0.02);
    domainAxis.setUpperMargin(0.02);
    domainAxis.setTickUnit(new DateTickUnit(DateTickUnit.MONTH, 1));
    // Monthly ticks, labelled with the month and a two-digit year in the given locale.
    domainAxis.setDateFormatOverride(new SimpleDateFormat("MMM-yy", locale));
    NumberAxis numberAxis = new NumberAxis(yName);
    // The y range fits the data instead of being stretched down to zero.
    numberAxis.setAutoRangeIncludesZero(false);
    XYPlot plot = new XYPlot(data, domainAxis, numberAxis, null);

    StandardXYToolTipGenerator ttg = null;
    if (toolTips) {
      ttg = new StandardXYToolTipGenerator();
      }

    StandardXYURLGenerator urlg = null;
    if (urls) {
      urlg = new StandardXYURLGenerator();
      }

    // A null generator leaves tooltips or URLs off for the lines renderer.
    plot.setRenderer(new StandardXYItemRenderer(StandardXYItemRenderer.LINES, ttg, urlg));
    // DEFAULT_TITLE_FONT is JFreeChart's own default; the legend follows the flag.
    JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, legend);
    return chart;

    }

  private class ChartValues {
    Object tag = null;
    Object data = null;
    }
  }
