/*
 * Base for row iterators that share a start and end range, the request context, and an optional
 * aggregator. Subclasses implement the limit and count, and RangeList cuts a loaded list down to
 * that range.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class RowIterator implements Iterator
{

	public long getEnd()
	{
		return this.end;
	}

	protected long start;
	protected long end;
	protected UserContext bean;
	protected SettingsStore properties;
	protected DatabaseSession database;
	protected Aggregates aggregator;

	public abstract void setLimit(long val);

	public abstract long getCount();


	public RowIterator(UserContext bean, SettingsStore properties, DatabaseSession database, long start, long end)
	{
		this.bean = bean;
		this.properties = properties;
		this.database = database;
		this.start = start;
		this.end = end;
	}

	public Aggregates getAggregator()
	{
		return this.aggregator;
	}

	public void setAggregator(Aggregates aggregator)
	{
		this.aggregator = aggregator;
	}

	/**
	 * Does nothing, so removing through this iterator leaves rows in place.
	 */
	public void remove()
	{
		// Implemented optionally
	}

	public DatabaseSession getDatabase()
	{
		return(this.database);
	}

	/**
	 * Inner class, so trim reads the enclosing iterator's start and end.
	 */
	protected class RangeList extends ArrayList
	{
		public RangeList(int dataSize)
		{
			super(dataSize);
		}

		public void trim()
		{
			// Example: with 50 items, start 10 and end 20, items 20 to 49 go first and then items
			// 0 to 9, leaving the ten items that were at positions 10 to 19.
			int end_i = (int)end;
			if (end_i < size()) removeRange(end_i, size());

			int start_i = (int)start;
			// Clamps start to the list size, so a start past the end empties the list instead of
			// throwing.
			if (start_i > size()) start_i = size();
			removeRange(0, start_i);
		}
	}
}
