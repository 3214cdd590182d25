/*
 * Reads every row of a source RowIterator into an in-memory list as soon as it is constructed,
 * then serves rows from that list through the count and iterator fields it inherits from
 * LazyRowIterator. The source is fully drained before the constructor returns.
 */
package com.solravio.query;

import com.solravio.beans.DynamicPropertySet;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;

import java.util.HashMap;

/**
 * A row iterator that reads all rows of another iterator into memory
 * when it is created.
 */
public class CachedRecordSet extends LazyRowIterator  {

	protected RowIterator source;
	protected HashMap cache = new HashMap();
		
	public CachedRecordSet(RowIterator source, UserContext userContext, 
		SettingsStore settings, DatabaseSession connection, long start, long limit) {
		super(userContext, settings, connection, start, limit);
		this.source = source;
		load();
	}
		
	protected void load() {
		RowIterator.RangeList list = new RowIterator.RangeList(100);		
		while (source.hasNext()) {
			list.add((DynamicPropertySet)source.next());
		}
		
		// count is taken before trim, so it is the number of rows read, and zero when the source
		// is empty.
		count = list.size();
		list.trim();
		iterator = list.iterator();		
	}
	
	public void setLimit(long limit){
		this.end = limit;
	}
	
	
}
