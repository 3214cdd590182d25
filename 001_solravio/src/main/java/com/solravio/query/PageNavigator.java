/*
 * Writes the paging bar for a query result: First and Prev links, a window of up to eleven
 * numbered page links, Next, and then either an ellipsis or a Last link with the record total.
 * computePages derives the current page, last page and window from offset, pageSize and
 * totalRecords, and must run before hasFullWindow or any writing, since both read those fields.
 * While the total is still uncounted and the window is full, the bar is wrapped in a div and a
 * NavigationReader is registered with AjaxDivServlet. When that reader is read, it re-enters
 * writeNavigationPart with includeDiv false, which runs a count query, updates totalRecords and
 * renders the complete bar.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SimpleQuery;
import com.solravio.core.SqlUtil;
import com.solravio.core.render.AjaxDivServlet;
import com.solravio.core.sql.CountQueryBuilder;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Renders page navigation links for a paged query result. When the window of page
 * links is full, the links are wrapped in a div whose content AjaxDivServlet
 * delivers later, counting the records at that time.
 */
public class PageNavigator {
    private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.query.PageNavigator");

	/**
	 * The window spans WINDOW_SIZE + 1 page numbers and starts WINDOW_SIZE / 2 = 5 pages before
	 * the current one.
	 */
	public static final int WINDOW_SIZE = 10;
		
	protected long offset;
	protected long limit;
	protected long pageSize;
	protected long totalRecords;
	protected UrlMangler builder;
	protected DatabaseSession connection;
	protected String outputFormat;
	/**
	 * True while totalRecords may be below the real total; cleared once a count query succeeds or
	 * the view skips counting.
	 */
	protected boolean needsCount;
	protected long currentPage;
	protected long lastPage;
	protected long firstWindowPage;
	protected long lastWindowPage;
	protected String summaryLabel = "Result Pages";
	private String firstLabel  = "First";
	private String prevLabel   = "Prev";
	private String nextLabel   = "Next";
	private String lastLabel   = "Last";
	private String totalLabel  = "Total records";
	protected String offsetParam = "";

	public PageNavigator(long offset, long limit, long pageSize, long totalRecords, UrlMangler builder,
		 DatabaseSession connection, String outputFormat, boolean needsCount) {
		this.offset = offset;
		this.limit = limit;
		this.pageSize = pageSize;
		this.totalRecords = totalRecords;
		this.builder = builder;
		this.connection = connection;
		this.outputFormat = outputFormat;
		this.needsCount = needsCount;
	}

	public String getSummaryLabel() {
		return summaryLabel;
	}

	public String getFirstLabel() {
		return firstLabel;
	}

	/**
	 * WML output gets bracketed text labels, and every other format gets an icon image with the
	 * label as alt text; the Prev, Next and Last link getters follow the same rule.
	 */
	public String getFirstLink() {
		if ("WML".equalsIgnoreCase(outputFormat)) return "[" + firstLabel + "]";
		else return "<img border=\"0\" src=\"be-icons/rec_first.gif\" alt=\"" + firstLabel + "\"/>" ;
	}

	public String getPrevLabel() {
		return prevLabel;
	}

	public String getPrevLink() {
		if ("WML".equalsIgnoreCase(outputFormat)) return "[&lt;&lt;" + prevLabel + "]";
		else return "<img border=\"0\" src=\"be-icons/rec_prev.gif\" alt=\"" + prevLabel + "\"/>" ;
	}

	public String getNextLabel() {
		return nextLabel;
	}

	public String getNextLink() {
		if ("WML".equalsIgnoreCase(outputFormat)) return "[" + nextLabel + "&gt;&gt;]";
		else return "<img border=\"0\" src=\"be-icons/rec_next.gif\" alt=\"" + nextLabel + "\"/>";
	}

	public String getLastLabel() {
		return lastLabel;
	}

	public String getLastLink(){
		if ("WML".equalsIgnoreCase(outputFormat)) return "[" + lastLabel + "]";
		else return "<img border=\"0\" src=\"be-icons/rec_last.gif\" alt=\"" + lastLabel + "\"/>" ;
	}

	public String getTotalLabel() {
		return totalLabel;
	}

	public void setLabels(String summaryLabel, String firstLabel, String prevLabel,
		String nextLabel, String lastLabel, String totalLabel) {
		this.summaryLabel = summaryLabel;
		this.firstLabel = firstLabel;
		this.prevLabel = prevLabel;
		this.nextLabel = nextLabel;
		this.lastLabel = lastLabel;
		this.totalLabel = totalLabel;
	}

	/**
	 * Returns url unchanged; every link of the bar passes through here, so a subclass can rewrite
	 * them all in one place.
	 */
	public String toPageUrl(String url) {
		return url;
	}

	/**
	 * Builds the prefix to which a record offset is appended: an empty url gives "_off_=",
	 * "list?a=1" gives "list?a=1&_off_=" and "list" gives "list?_off_=".
	 */
	public void setBaseUrl(String url) {
		if (SqlUtil.isEmpty(url)) offsetParam = "_off_=";
			else if (url.indexOf('?') >= 0) {
				offsetParam = url + "&" + "_off_" + "=";
			} else {
				offsetParam = url + "?" + "_off_" + "=";
			}
	}

	public void writeNavigation(Writer writer) throws IOException {
		writeNavigationPart(writer, true);
	}

	/**
	 * Synchronized because NavigationReader calls it later on the same instance, and it rewrites
	 * totalRecords, needsCount and the page fields.
	 */
	public synchronized void writeNavigationPart(Writer writer, boolean includeDiv) throws IOException {
		computePages();
		// An id is drawn on every call, even when no div is written.
		int divId = AjaxDivServlet.getInstance().nextId();
		// WML output never gets the div wrapper
		if ("WML".equalsIgnoreCase(outputFormat)) includeDiv = false;

		// Without a full window there is nothing to defer, so no div is written and no count query
		// runs.
		if (!hasFullWindow()) {
			includeDiv = false;
		} else if (!includeDiv) {
			if (builder.getViewSettings().skipsCounting()) {
				// Counting is skipped: the pages are recomputed and needsCount is cleared, so the
				// bar ends with Last and the current total.
				computePages();
				needsCount = false;
			} else {
				String sql = builder.getViewSettings().getQuerySql();
				String countSql = null;

				try {
					// The count query is derived from the view's SQL and bound with the same query
					// parameters; an empty result leaves needsCount set.
					countSql = CountQueryBuilder.buildCountQuery(sql, connection);

					if (!SqlUtil.isEmpty(countSql)) {
						countSql = SqlUtil.prepareQuery(connection, countSql, builder.getQueryParams(), null);
						long recCount = new SimpleQuery(connection, countSql).getFirstLong();
						// the known total only grows
						if (recCount > totalRecords) {
							totalRecords = recCount;
							computePages();
						}

						needsCount = false;
					}
				} catch (Exception e) {
					// Any failure is logged and needsCount stays true, so the bar still ends with
					// an ellipsis.
					if(countSql != null) {
						Logger.error(log, "Exception while counting records. \nQuery = " + countSql, e);						
					} else {
						Logger.error(log, "Exception while counting records.\nOroginal query = " + sql , e);
					}
				}
			}
		}

		if (includeDiv) {
			writer.write("<div id=\"" + AjaxDivServlet.divIdPrefix + divId + "\">");
			// The reader renders lazily, so the count query runs only when AjaxDivServlet reads
			// the div content.
			AjaxDivServlet.getInstance().addReader(divId, new NavigationReader());
		}
			
		writer.write("<p id=\"");
		writer.write("pageNavigator");
		writer.write("\" align=\"left\">&nbsp;<b>");
		writer.write(summaryLabel);
		writer.write(":</b>");

		String link = "&nbsp;<a class=\"pageNavigatorLink\" href=\"";
		String off = offsetParam;

		if (currentPage != 1) {
			writer.write(link  + toPageUrl(off + "0") + "\">" + getFirstLink() + "</a>");
		}

		if (offset > 0) {
			writer.write(link  + toPageUrl(off + (offset - pageSize)) + "\">" + getPrevLink() + "</a>");
		}

		for (long i = firstWindowPage; i <= lastWindowPage; i++) {
			if (i == currentPage) {
				writer.write("&nbsp;<b>" + i + "</b>");
			} else {
				// Page i starts at record (i - 1) * pageSize; with pageSize 10, page 3 links to
				// offset 20.
				writer.write(link + toPageUrl(off + (((long)(i-1))*pageSize)) + "\">" + i + "</a>");
			}
		}

		if (limit < totalRecords) {
			writer.write(link + toPageUrl(off + (offset+pageSize)) + "\">" + getNextLink() + "</a>");
		}

		// A full window means the total is still uncounted, so lastPage is not final and Last and
		// the total are left out.
		if (hasFullWindow()) {
			// ellipsis
			writer.write("&nbsp;...</p>");
		} else {
			if (currentPage != lastPage) {
				// Example: totalRecords 95 and pageSize 10 give lastPage 10, which links to offset
				// 90.
				writer.write(link  + toPageUrl(off + (lastPage - 1) * pageSize) + "\">" + getLastLink() + "</a>");
			}

			if (!includeDiv) {
				writer.write("&nbsp;&nbsp;&nbsp;<b>"+ getTotalLabel() + ":</b>&nbsp;" + totalRecords + "</p>");
			}
		}

		if (includeDiv) {
			writer.write("</div>");
			AjaxDivServlet.writeScript(writer, divId);
		}
	}

	/**
	 * Example: offset 30, pageSize 10 and totalRecords 95 give currentPage 4 and lastPage 10. The
	 * window starts at 4 - 5 = -1 and clamps to 1. It would end at 11, so it is cut to 10 and
	 * restarts at 0, clamped again to 1, and pages 1 to 10 show. pageSize must be nonzero because
	 * it divides.
	 */
	protected void computePages() {
		// pages are numbered from 1
		currentPage = (offset / pageSize + 1);

		// Rounds up: 95 records at 10 per page is 9 full pages plus one partial page, so 10.
		lastPage = (totalRecords / pageSize) + ((totalRecords % pageSize) > 0 ? 1 : 0);

		firstWindowPage = currentPage - WINDOW_SIZE / 2;

		if (firstWindowPage < 1) firstWindowPage = 1;

		lastWindowPage = firstWindowPage + WINDOW_SIZE;

		if (lastWindowPage > lastPage) {
			lastWindowPage = lastPage;
			firstWindowPage = lastWindowPage - WINDOW_SIZE;
			if (firstWindowPage < 1) firstWindowPage = 1;
		}
	}

	/**
	 * Full means the count is still wanted, the window spans WINDOW_SIZE + 1 pages, and at least
	 * five pages follow the current one. Example: offset 0, pageSize 10 and totalRecords 500 give
	 * pages 1 to 11 with ten pages after page 1, so the window is full.
	 */
	protected boolean hasFullWindow() {
		return needsCount && (lastWindowPage - firstWindowPage == WINDOW_SIZE) &&
			(lastWindowPage - currentPage >= WINDOW_SIZE / 2);
	}

	/**
	 * Reader handed to AjaxDivServlet for the deferred div; the first ready, read or reset renders
	 * the whole bar once into a string, and later calls read from that string.
	 */
	public class NavigationReader extends Reader {
		private StringReader reader = null;

		public void close() throws IOException {
		}

		public boolean ready() throws IOException {
			if (reader == null) renderNavigation();
			return reader.ready();
		}

		public int read(char[] data, int offset, int length) throws IOException {
			if (reader == null) renderNavigation();
			return reader.read(data, offset, length);
		}

		private void renderNavigation() throws IOException {
			StringWriter writer = new StringWriter();
			// includeDiv false makes this pass run the count and write the final bar instead of
			// another div.
			writeNavigationPart(writer, false);
			reader = new StringReader(writer.toString());
		}

		public void reset() throws IOException {
			if (reader == null) this.renderNavigation();
			reader.reset();
		}

	}

}
