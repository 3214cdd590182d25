/*
 * Runs a query cut to its first row and exposes that row as named properties through
 * PropertyHolder2, with helpers that read the first or a named value as text or numbers. The
 * constructor does all the database work and releases the result set before returning; the
 * first-value getters read the inherited properties list.
 */
package com.solravio.core;

import com.solravio.beans.DynamicProperty;

import java.sql.ResultSet;
import java.sql.SQLException;

public class QueryRecordAdapter extends PropertyHolder2 {
	private boolean caseInsensitive;
	private transient ResultSet resultSet;
	
	public QueryRecordAdapter(DatabaseSession aSession, String queryString) throws NoRecordException, SQLException {
		caseInsensitive = aSession.isCaseInsensitive();
    StringBuffer sb = new StringBuffer(queryString);
    // The dialect edits the buffer in place with 0 and 1; the edited text is what runs and what
    // the no-record message quotes.
    aSession.getDialect().applyLimit(sb, 0L, 1L);
    try {
		  resultSet = aSession.executeQuery(sb.toString());
		  // An empty result becomes NoRecordException; the finally block still releases the result
		  // set.
		  if (!resultSet.next()) {
			  throw new QueryRecordAdapter.NoRecordException("No record produced by JDBCRecordAdapterAsQuery, sql query is " + sb);
			  }
			// Must run here, while the cursor is on the row and before finally releases it.
			initialize();
			}
    catch (SQLException ex) {
      throw ex;
      }
		finally {
			aSession.closeResultSet(resultSet);
			}
		}

  /**
   * Get the named DynamicProperty, ignoring case when the session is case-insensitive.
   * 
   * @param propertyName the name of the property
   */  
  protected DynamicProperty findProperty(String propertyName) {
    if (!caseInsensitive) return super.findProperty(propertyName);
    // Tries the upper-cased name first, so "Name" finds a property stored as NAME, then falls back
    // to the exact-name lookup.
    DynamicProperty property = (DynamicProperty)propHashUpper.get(propertyName.toUpperCase());
    if (property == null) {
      property = super.findProperty(propertyName);
      }
    return property;
    }
	
	public ResultSet getResultSet() {
		return resultSet;
		}
	
	public Object getFirstValue() {
		return ((DynamicProperty)properties.elementAt(0)).getValue();
		}
	
	public String getFirstString() {
		Object value = getFirstValue();
		return value == null ? null : value.toString();
		}
	
	public int getFirstInt() {
		// A null value throws NullPointerException and non-numeric text throws
		// NumberFormatException; getInt and the long getters behave the same way.
		return Integer.parseInt(getFirstValue().toString());
		}
	
	public long getFirstLong() {
		return Long.parseLong(getFirstValue().toString());
		}
	
	public String getString(String fieldName) {
		Object value = getValue(fieldName);
		return value == null ? null : value.toString();
		}
	
	public int getInt(String fieldName) {
		return Integer.parseInt(getValue(fieldName).toString());
		}
	
	public long getLong(String fieldName) {
		return Long.parseLong(getValue(fieldName).toString());
		}
	
  public static final class NoRecordException extends Exception {
    /**
     * Constructor NoRecordException
     *
     * @param reason The error message
     *
     */
    public NoRecordException(String reason) {
      super(reason);
      }
    }

	}
