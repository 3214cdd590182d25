/*
 * Runs a stored or request-driven query through UrlMangler after editing a cloned set of request
 * parameters, and keeps the resulting RowIterator for counting, formatting and conversion. Callers
 * pick the query either by id or by table and name, which sets the matching selector parameters
 * and clears the other pair. For stored queries, the query text is read from the queries table and
 * parameters not found in it are dropped before explicit ones are applied. execute then removes
 * transient parameters, resolves the page size, builds the UrlMangler and fetches rows, which
 * toStringRows and toBeans then advance.
 */
package com.solravio.query;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.ELAdapter;
import com.solravio.core.DatabaseSession;
import com.solravio.core.Operation;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.beans.FeatureDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Holds the data needed to execute a query, possibly paged,
 * and runs it through UrlMangler.
 */
public class PagedQuery {
	private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.query.QueryExecuter");
	protected DatabaseSession connection;
	protected HttpServletRequest request;
	protected HttpSession session;
	protected RequestParams params;  
	protected UserContext context;
	protected String queryKey;
	protected String encoding = "UTF-8";
	protected UrlMangler builder;
	protected Map resultParams;
	protected boolean storedQuery;
	private String[] columnNames;
	private Class[] columnTypes;		
	protected String action;

	protected boolean paramsRequested;
	protected RowIterator rows;

	/**
	 * Negative sentinels for pageSize; execute replaces any of them with the view's rows-per-page
	 * setting or 20.
	 */
	public static final long SIZE_FROM_SOURCE_1 = -1L;
	public static final long SIZE_FROM_SOURCE_2 = -2L;
	public static final long SIZE_FROM_SOURCE_3 = -3L;

	
	public PagedQuery(DatabaseSession connection, UserContext context, RequestParams params) {
		this.connection = connection;
		try {
			// A CloneNotSupportedException is swallowed, leaving this.params null.
			this.params = (RequestParams)params.clone();
		} catch(CloneNotSupportedException cnse) {}
		this.request = this.params.getRequest();
		this.session = request.getSession();
		this.context = context;
		// The query key comes from the request unless the stored-query constructor replaces it.
		queryKey = SqlUtil.getQueryKey(request);		
		action = "calculate";
	}

	public PagedQuery(DatabaseSession connection, UserContext context, RequestParams params, boolean isStored) {
		this(connection, context, params);
		storedQuery = isStored;
	}
		
	public PagedQuery(DatabaseSession connection, UserContext context,
			        Operation.AttributeSource source, Map settings, String queryString) {
		// The parameters come from the attribute source and settings instead of a request;
		// queryString replaces the request-derived key, and the query is treated as stored.
		this(connection, context, new RequestParams(source, settings));
		queryKey = queryString;
		this.storedQuery = true;
	}
				
	/**
	 * Sets the action passed to UrlMangler, default is calculate.
	 */
	public void setAction(String action) {
		this.action = action;
	}
		
	public void includeParams() {
		paramsRequested = true;
	}
				
	public RowIterator executeQuery(String queryId) throws Exception {
		return executeQueryWithParams(queryId, Collections.EMPTY_MAP);
	}
	
	/**
	 * Returns number of rows selected from database, 0 if nothing was executed yet.
	 */
	public long getRowCount() {
		if (rows == null) return 0;
		return rows.getCount();
	}
		
	/**
	 * Returns names of database cloumns corresponding to columns selected in
	 * current query.
	 */
	public String[] getColumnNames() {
		return columnNames;
	}
		
	/**
	 * Returns types of database cloumns corresponding to columns selected in
	 * current query.
	 */
	public Class[] getColumnTypes() {
		return columnTypes;
	}
		
	/**
	 * Specifies that query with specified id should be executed.
	 */
	public RowIterator executeQueryWithParams(String queryId, Map queryParams) throws Exception {
		// _q_ selects by id, while _t_ and _qn_ select by table and name, so the latter are
		// removed to leave one selection.
		params.putParameterValues("_q_", new String[] { queryId });				
		params.removeParameter("_t_");
		params.removeParameter("_qn_");
			
		if (storedQuery) {
			String getQuerySQL;
						
			// The id is inlined unquoted when queries.ID is numeric and quoted otherwise, and it
			// is escaped in both cases.
			if (SqlUtil.isNumericColumn(connection, "queries", "ID")) getQuerySQL = "SELECT q.query AS \"query\" FROM queries q WHERE q.ID = " + SqlUtil.escapeValue(connection, queryId);
			else getQuerySQL = "SELECT q.query AS \"query\" FROM queries q WHERE q.ID = '" + SqlUtil.escapeValue(connection, queryId) + "'";				

			// Pruning runs before applyParams, so values in queryParams are kept even if the
			// stored query does not name them.
			removeUnusedParams(getQuerySQL);
		}		
						
		applyParams(queryParams);
		return execute();
	}   
	
	/**
	 * Specifies that query should be selected from table with specified name
	 * using specified name identifying query (view).
	 */
	public RowIterator executeNamedQuery(String table, String name) throws Exception {
		return executeNamedQueryWithParams(table, name, Collections.EMPTY_MAP);
	}
	
	public RowIterator executeNamedQueryWithParams(String table, String name, Map queryParams) throws Exception  {
		params.putParameterValues("_t_", new String[] { table });		
		params.putParameterValues("_qn_", new String[] { name });
		params.removeParameter("_q_");
		
		if (storedQuery) {
			String getQuerySQL = "SELECT q.query AS \"query\" FROM queries q " + 
				                     "WHERE q.table_name = '" +  SqlUtil.escapeValue(connection, table) + "' AND " +
				                     "q.name = '" + SqlUtil.escapeValue(connection, name) + "'";
			removeUnusedParams(getQuerySQL);
		}
		
		applyParams(queryParams);		
		return execute();	   
   }
	
	/**
	 * Copies each entry into params, replacing existing values. A String[] is stored as is, and
	 * anything else becomes a one-element array via String.valueOf, so Integer 5 becomes {"5"} and
	 * null becomes {"null"}.
	 */
	private void applyParams(Map paramMap) {
		if (!paramMap.isEmpty()) {
			for (Iterator iterator = paramMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry)iterator.next();
				String name = (String)entry.getKey();
				Object value = entry.getValue();
			
				if (value instanceof String[]) {
					String[] values = (String[])value;
					params.putParameterValues(name, values);
				} else {
					params.putParameterValues(name, new String[] { String.valueOf(value) });
				}
			}
		}
	}

	/**
	 * Removes request parameters that the stored query does not use.
	 */
	private void removeUnusedParams(String getQuerySQL) throws Exception  {
		// Fetches the stored query's text; when no text is found, every parameter is kept.
		String sql = new QueryRecordAdapter(connection, getQuerySQL).getString("query");										
						
		if (SqlUtil.isEmpty(sql)) return;				
						
		Map paramMap = SqlUtil.getQueryParameters(sql).asMap();
		Iterator effectiveParamIt = params.getAllRaw().entrySet().iterator();
		while(effectiveParamIt.hasNext()) {
			String effectiveKey = (String)((Map.Entry)effectiveParamIt.next()).getKey();				
			// Removes each parameter whose name is not a key of the map that SqlUtil extracts from
			// the stored query text.
			if (!paramMap.containsKey(effectiveKey)) params.removeParameter(effectiveKey);
		}
	}
		
	/**
	 * The size of page. SIZE_FROM_SOURCE_1, SIZE_FROM_SOURCE_2 and SIZE_FROM_SOURCE_3
	 * take it from the view settings, falling back to 20.
	 */
	protected long pageSize = 1000000L;

	/**
	 * Set size of page, see {@link #pageSize}.
	 */
	public void setPageSize(long pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * -1 means no offset, so execute removes _off_ instead of setting it.
	 */
	private long offset = -1;

	public long getOffset(){
		return this.offset; 
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
		
	protected void beforeExecute() {
	}
		
	public RowIterator execute() throws Exception {				
		// Unless _upage_ is set, offset and sort order are reset: _off_ follows this.offset, and
		// _asc_ and _desc_ are dropped.
		if (params.getSetting("_upage_") == null) {
			if (offset == -1) params.removeParameter("_off_");
			else params.putParameterValues("_off_", new String[] { String.valueOf(offset) });
			params.removeParameter("_asc_");
			params.removeParameter("_desc_");
		}		
		// These parameters are always removed before UrlMangler is built, _upage_ included.
		params.removeParameter("_r_");
		params.removeParameter("_n_");
		params.removeParameter("_ts_");	
		params.removeParameter("_upage_");	
		builder = new UrlMangler("q",  session, queryKey, context, encoding, params, connection, action, null, null);
			
		String pageSizeSetting = null;
		// Each sentinel reads the view's rows-per-page setting, with 20 when it is missing.
		// pageSize is overwritten, so later runs use the resolved number. Example:
		// SIZE_FROM_SOURCE_1 with a query rows-per-page of "50" gives 50.
		if(pageSize == SIZE_FROM_SOURCE_3) {
			pageSizeSetting = builder.getViewSettings().getMaxRecordsPerPage();				
			if(pageSizeSetting == null) pageSize = 20L;
		} else if(pageSize == SIZE_FROM_SOURCE_1) {
			pageSizeSetting = builder.getViewSettings().getMaxRecordsPerPage();
			if(pageSizeSetting == null) pageSize = 20L;
		} else if(pageSize == SIZE_FROM_SOURCE_2) {
			pageSizeSetting = builder.getViewSettings().getMaxRecordsPerPage();
			if(pageSizeSetting == null) pageSize = 20L;
		} 
			
		// pageSizeSetting is non-null only for a sentinel, so an explicit positive pageSize is
		// used as given. A numeric setting replaces pageSize; a value that fails to parse is
		// logged, and pageSize keeps its current value.
		if(pageSizeSetting != null) {
			try {
				pageSize = Long.parseLong(pageSizeSetting);
			} catch(Exception ne) {
				Logger.error(log, "Shouldn't happen", ne);
			}
		}
		builder.setPageSize(pageSize);	
		
		// resultParams is fetched only after includeParams, and toStringRows uses it to translate
		// header names.
		if (paramsRequested) resultParams = builder.getResultParams();
		// beforeExecute runs once builder is configured and before any row is fetched.
		beforeExecute();
		// rows is kept for getRowCount, the conversion methods and closeRows.
		rows = builder.execute(connection);
		return rows;
	}
	
	public void closeRows() {
		// Only a ResultSetIterator is closed; other iterators are left as they are.
		if (rows instanceof ResultSetIterator) ((ResultSetIterator)rows).close();
	}

	public Object formatValue(Object value, FeatureDescriptor descriptor, DynamicPropertySet parentSet) throws Exception {
		return builder.formatValue(value, descriptor, parentSet);		
	}
	
	public Object formatProperty(DynamicProperty property, DynamicPropertySet parentSet) throws Exception {
		return builder.formatValue(property.getValue(), property.getDescriptor(), parentSet);		
	}
	
	public final String[][] toStringArrays() throws Exception {
		return toStringRows(null, false);
	}
		
	/**
	 * Drains the remaining rows into string arrays. With columns null, each row holds every
	 * non-hidden property in iteration order. Otherwise it holds the named columns in the given
	 * order, skipping names the row lacks, so with columns {"id", "name"} a row without name
	 * yields one cell. With includeColumnNames, the first row also sets columnNames and adds them
	 * as a header row; an empty result gives no header and leaves columnNames unchanged.
	 */
	public final String[][] toStringRows(String[] columns, boolean includeColumnNames) throws Exception {
		ArrayList result = new ArrayList();
		boolean firstRow = true;
			
		while(rows.hasNext()) {
			final List columnList = columns == null ? null : Arrays.asList(columns);
			DynamicPropertySet rowSet = (DynamicPropertySet)rows.next();
					
			if (includeColumnNames && firstRow) {
				captureColumns(rowSet, columns, resultParams);
				result.add(columnNames);			
				firstRow = false;
			}
			ArrayList strRow = new ArrayList();
				
			if (columnList == null) {
				ArrayList columnList2 = new ArrayList();
				Iterator visibleIt = rowSet.propertyIterator();
			
				for(; visibleIt.hasNext(); ) {
					DynamicProperty property = (DynamicProperty)visibleIt.next();
					if (property.isHidden()) continue;
					else columnList2.add(property);
				}
							
				Iterator visibleIt2 = columnList2.iterator();
				while(visibleIt2.hasNext()) {
					DynamicProperty property = (DynamicProperty)visibleIt2.next();
					Object value = property.getValue();
								
					// Each cell holds the builder's formatted value passed through String.valueOf,
					// so a null becomes "null".
					Object displayVal = builder.formatValue(value, property.getDescriptor(), rowSet);
					strRow.add(String.valueOf(displayVal));
				}
			} else {
				for (int i=0; i < columns.length; i++) {
					DynamicProperty property = rowSet.getProperty(columns[i]);
						
					if (property != null) {
						Object value = property.getValue();
						Object displayVal = builder.formatValue(value, property.getDescriptor(), rowSet);						
						strRow.add(String.valueOf(displayVal));						
					}
				}
			}
			result.add(strRow.toArray(new String[0]));
		}		
		return (String[][])result.toArray(new String [0][0]);
	}
			
	/**
	 * Drains the remaining rows, turning each into an instance of beanClass through ELAdapter.
	 */
	public final List toBeans(Class beanClass) throws Exception {
		ArrayList result = new ArrayList();
				
		while(rows.hasNext()) {
			DynamicPropertySet rowSet = (DynamicPropertySet)rows.next();
			Object bean = ELAdapter.makeInstance(rowSet, beanClass);
			result.add(bean);					
		}
		return result;
	}

	/**
	 * Fills columnNames and columnTypes from one row. Without a columns list, the non-hidden
	 * properties are taken. With a list, every property whose name is listed is taken, hidden or
	 * not, in the row's property order, and the loop stops once columns.length names are found.
	 * Names are translated through majorParams when it is non-null.
	 */
	private void captureColumns(DynamicPropertySet rowSet, String[] columns, Map majorParams) {
		ArrayList columnNameList = new ArrayList();
		ArrayList columnTypeList = new ArrayList();
		final List columnList = columns == null ? null : Arrays.asList(columns);

		Iterator visibleIt = rowSet.propertyIterator();
			
		for(; visibleIt.hasNext(); ) {
			DynamicProperty property = (DynamicProperty)visibleIt.next();
					
			String name = property.getName();
			Class type = property.getType();				
					
			if (columnList == null) {
				if (property.isHidden()) continue;
				else {
					if (majorParams != null) name = SqlUtil.translateName(majorParams, name);
					columnNameList.add(name);
					columnTypeList.add(type);
				}
			} else {
				if (columnList.contains(name)) {
					if (majorParams != null) name = SqlUtil.translateName(majorParams, name);	
					columnNameList.add(name);
					columnTypeList.add(type);
				}
				// all requested columns found
				if (columnNameList.size() == columns.length) break;
			}
		}		
				
		this.columnNames = (String[])columnNameList.toArray(new String[columnNameList.size()]);
		this.columnTypes = (Class[])columnTypeList.toArray(new Class[columnTypeList.size()]);
	}


	
}
