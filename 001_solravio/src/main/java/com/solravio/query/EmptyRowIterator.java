package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;

/**
 * An empty row iterator never produces any rows and always reports a
 * count of zero.
 */
public class EmptyRowIterator extends RowIterator
{
	public EmptyRowIterator(UserContext bean, SettingsStore properties, DatabaseSession database, long start, long end)
	{
		super(bean, properties, database, start, end);
	}

	public void setLimit(long val)
	{
		/* Does nothing. */
	}

	protected void rewind()
	{
		/* Does nothing. */
	}

	public boolean hasNext()
	{
		return false;
	}

	/**
	 * Returns null instead of throwing, so callers must check hasNext first.
	 */
	public Object next()
	{
		return null;
	}

	/**
	 * Zero regardless of the start and end given to the constructor.
	 */
	public long getCount()
	{
		return(0);
	}
}
