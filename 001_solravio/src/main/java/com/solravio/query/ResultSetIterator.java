/*
 * Row iterator over a JDBC ResultSet. Subclasses supply the iteration, and close hands the set
 * back to the database session.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;

import java.sql.ResultSet;

public abstract class ResultSetIterator extends RowIterator
{
	protected ResultSet resultSet;

	/**
	 * Row iterator backed by a JDBC ResultSet.
	 */
	public ResultSetIterator (ResultSet results, UserContext bean, SettingsStore properties,  DatabaseSession database, long start, long end)
	{
		super(bean, properties, database, start, end); 
		this.resultSet = results;
	}
	
	

	public void close()
	{
		database.closeResultSet(resultSet);
		// Nulled once closed, so later use cannot touch the closed set.
		resultSet = null;
	}
}
