/*
 * Yields rows from an iterator that a subclass builds in load() on the first hasNext. The position
 * counter allows at most end minus start rows.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;

import java.util.Iterator;

/**
 * A lazy row iterator walks an iterator that subclasses supply from load()
 * on first use, skipping rows before the start and stopping at the end limit.
 */ 
public abstract class LazyRowIterator extends RowIterator
{
	/**
	 * Starts at start minus 1 and is raised on each hasNext call.
	 */
	protected long position = -1;
	protected Iterator iterator = null;
	/**
	 * Stays 0 unless a subclass sets it.
	 */
	protected long count = 0;

	public LazyRowIterator(SettingsStore properties,  DatabaseSession database, long start, long end )
		{
			this(UserContext.DEFAULT,properties, database, start, end);
		}
	public LazyRowIterator(UserContext userContext, SettingsStore properties,  DatabaseSession database, long start, long end )
	{
		super(userContext, properties, database, start, end); 
		position += start;
	}



	protected abstract void load();

	public boolean hasNext()
	{
		// load() must assign iterator; otherwise the hasNext call on the next line fails.
		if (iterator == null) load();
		// Each call advances position, so callers must call hasNext once per next. Example: start
		// 10 and end 20 allow positions 10 to 19, which is ten rows.
		return ( ++position < end && iterator.hasNext() );
	}

	public Object next()
	{
		return iterator.next();
	}

	public long getCount()
	{
		return count;
	}

	public void setLimit(long max)
	{
		// Example: at position 15, setLimit(12) sets end to 15, and the next hasNext compares 16
		// with 15, so iteration stops.
		if ( max < position )
		{
			end = position ;
		}
		else
		{
			end = max;
		}
	}

	public Aggregates getAggregator()
	{
		throw(new RuntimeException("getAggregator() method is not supported"));
	}

	public void setAggregator(Aggregates aggregator)
	{
		throw(new RuntimeException("setAggregator() method is not supported"));
	}

}
