package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.PropertyHolder2;
import com.solravio.core.SettingsStore;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An iterator for cached query records.
 * <p>
 * Column metadata and column attributes are read from the cache tables.
 */
public class CachedQueryIterator
	extends ResultSetIterator {
	private static LoggingHandle log =
		Logger.getHandle("com.solravio.enterprise.query.CachedQueryIterator");

	/**
	 * Metadata of one cached column, as restored from the cache.
	 */
	static class CachedColumnInfo {
		int position;
		String typeName;
		int displaySize;
		String columnName;
		String columnLabel;
		String columnTypeName;
		int columnType;
		boolean readOnly;
		boolean nullable;
		Map attributes = null;
	}

	private long rowsRead = 0;
	private boolean exhausted = false;
	private final String cachedQueryId;
	private final String tablePrefix;

	/**
	 * Metadata of the cached query,
	 * maps column position->CachedColumnInfo object
	 */
	private Map columnInfo = new HashMap();
	
	/**
	 * Attributes of the cached columns.
	 */
	private AttributeCache attributeCache = null;

	/**
	 * Constructor.
	 *
	 * @param cid the id of the cached query
	 * @param resultSet the cached result set of the query
	 * @param bean the user context
	 * @param properties the settings being used
	 * @param session the database session
	 * @param start the start of the batch
	 * @param batchSize the size of the batch
	 */
	public CachedQueryIterator(
		String cid,
		ResultSet resultSet,
		UserContext bean,
		SettingsStore properties,
		DatabaseSession session,
		long start,
		long batchSize) {
		super(resultSet, bean, properties, session, start, batchSize);
		cachedQueryId = cid;
		tablePrefix = getTablePrefix();
		
		try {
			exhausted = !this.resultSet.next();
			attributeCache = new AttributeCache();
			loadColumnInfo();
			if (exhausted) {
				this.close();
			}
		} catch (Exception e) {
			Logger.error(log, "When constructing cached query iterator", e);
			this.close();
			exhausted = true;
		}
	}

	/**
	 * The count is not known in advance.
	 */
	public long getCount() {
		return 0;
	}

	/**
	 * @see Iterator#hasNext()
	 */
	public boolean hasNext() {
		return !exhausted;
	}

	public void close() {
		super.close();
		if (attributeCache != null) {
			database.closeResultSet(attributeCache.attrResultSet);
		}
	}

	/**
	 * @see Iterator#next()
	 */
	public Object next() {
		try {
			PropertyHolder2 rec ;
			try {
				attributeCache.loadAttributes(rowsRead);
	
				// record to be returned
				rec = new CachedRecord(columnInfo);
	
				// Set the cached attributes of the row on each property, falling back to the column's own ones
				for (Iterator i = rec.propertyIterator(); i.hasNext();) {
					DynamicProperty prop = (DynamicProperty) i.next();
					int colNo = rec.getColumnIndex(prop.getName());
					Map attributes =  attributeCache.getAttributes(colNo-1);
					if (attributes == null) {
						attributes = ((CachedColumnInfo) columnInfo.get(new Integer(colNo))).attributes;
					}
					applyAttributes(prop, attributes); 
				} 
				exhausted = !resultSet.next();

				rowsRead++;
	
			} catch (Exception e) {
				exhausted = true;
				Logger.error(log, "When fetching next record in cache", e);
				return null;
			}
			
			if (end > 0) {
				if (rowsRead >= end) {
					exhausted = true;
				}
			}
			return rec;
		} finally {
			if (exhausted)
				this.close();
		}
	}
	
	public void setLimit(long max) {
		end = max;
	}

    	/**
     	* Load the column information from the cache.
     	*/
    	private void loadColumnInfo() throws Exception {
        	ResultSet rset = null;
        	try {
			// attributes stored under record number -1 belong to the columns themselves
			attributeCache.loadAttributes(-1);
			
			boolean isNum =
			SqlUtil.isNumericColumn(
			    database,
			    tablePrefix + "cachedQueries",
			    "ID");
						
				// quoted aliases keep the case of the column labels
				String query =
                		new StringBuffer()
                    		.append("SELECT ID AS \"id\",position AS \"position\",typeName AS \"typeName\",columnName AS \"columnName\",columnLabel AS \"columnLabel\",columnTypeName AS \"columnTypeName\",columnType AS \"columnType\",isReadOnly AS \"isReadOnly\",isNullable AS \"isNullable\"")
                    		.append(" FROM ")
                    		.append(tablePrefix)
                    		.append("cachedQueryColumns ")
                    		.append(
					"WHERE cachedQueryID=" + SqlUtil.formatValue(database, cachedQueryId, !isNum)
				)
                    		.toString();
				rset = database.executeQuery(query);
                		CachedColumnInfo info = null;
		        	while (rset.next()) {
                			info = new CachedColumnInfo();
					// Set the column info
	                		info.position = rset.getInt("position");
	                		info.typeName = rset.getString("typeName");
	                		info.columnName = rset.getString("columnName");
	                		info.columnLabel = rset.getString("columnLabel");
	                		info.columnTypeName = rset.getString("columnTypeName");
	                		info.columnType = rset.getInt("columnType");
	                		info.readOnly = "yes".equals(rset.getString("isReadOnly"));
	                		info.nullable = "yes".equals(rset.getString("isNullable"));
					
					// Set its attributes
					info.attributes = attributeCache.getAttributes(info.position-1);
					
					// put them to the cache
                			columnInfo.put(new Integer(info.position), info);
               			}
        	    	} finally {
            			database.closeResultSet(rset);
        	    	}
	}
	
	private String getTablePrefix() {
		return null != properties.get("_cache_") ? properties.get("_cache_") : "";
	}

    	/**
    	 * Apply the attributes to a particular DynamicProperty object.
     	*/
    	private void applyAttributes(DynamicProperty prop, Map attributes) {
		if (attributes == null || prop == null)
			return;
        	for (Iterator j = attributes.entrySet().iterator(); j.hasNext();) {
        		Map.Entry e = (Map.Entry) j.next();
	                prop.setAttribute((("") + (e.getKey())), e.getValue());
        	}

    	}

	/**
	 * Reads the cached queries' column attributes.
	 */
	private class AttributeCache {
		// maps column number -> attribute map
		private Map attributes = new HashMap();
		private ResultSet attrResultSet;
		private boolean 
		hasPending = false; // a read but not yet processed row

		/**
		 * Loads the attributes of the given record from the attribute
		 * result set, which is ordered by record and column number;
		 * records have to be requested in ascending order.
		 */
		public void loadAttributes(long recNo) throws Exception {
			attributes.clear();

			ResultSet rset = openAttrResultSet();

			// check if the attribute is for the right row
			while (hasPending && recNo == rset.getLong("recNo")) {
				Map attrs = null;
				final Integer col = new Integer(rset.getInt("columnNo"));
				final String aName = rset.getString("name");
				String xml = rset.getString("value");

				attrs =
					attributes.containsKey(col)
						? (Map) attributes.get(col)
						: new HashMap();
				
				ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				XMLDecoder decoder = new XMLDecoder(bis);
				
				Object obj = decoder.readObject();
				decoder.close();

				// "ALL" holds a whole attribute map
				if ("ALL".equalsIgnoreCase(aName)) { 
					attrs.putAll((Map) obj);
				} else {
					// else single attribute element
					attrs.put(aName, obj);
				}

				attributes.put(col, attrs);

				hasPending = rset.next();
			}
		}

		public Map getAttributes(int colNo) {
			return (Map) attributes.get(new Integer(colNo));
		}

		private ResultSet openAttrResultSet() throws SQLException {
			if (null == attrResultSet) {
				boolean isNum = SqlUtil.isNumericColumn(database, tablePrefix + "cachedQueryColumnAttrs", "ID");

				final String query =
										"SELECT recNo AS \"recNo\", columnNo AS \"columnNo\", name AS \"name\", value AS \"value\" FROM " + 
										tablePrefix + "cachedQueryColumnAttrs " +
										" WHERE cachedQueryID = " +
										SqlUtil.formatValue(database, cachedQueryId, !isNum)
										+ " ORDER BY recNo, columnNo";
				attrResultSet = database.executeQuery(query);
				hasPending = attrResultSet.next();
			}
			return attrResultSet;
		}
	}

    /**
     * A record over the current row that uses the cached column metadata.
     */
    private class CachedRecord extends PropertyHolder2 {
	Map columnInfo;
        public CachedRecord(Map columnInfo) {
            super();
	    this.columnInfo = columnInfo;
        }
        public ResultSet getResultSet() { return resultSet; }

	protected ResultSetMetaData getMetaData(ResultSet rset) throws SQLException {
		return new ResultSetMetaDataWrapper(columnInfo, super.getMetaData(rset));
	}
    }

}
