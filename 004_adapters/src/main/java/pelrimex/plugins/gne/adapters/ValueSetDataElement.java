/*
 * Shows the "TAGS" descriptor value of a DynamicProperty, a String array of allowed values, as a
 * collection of plain elements named after the tags. put appends a tag and remove drops one; each
 * stores a new array in the descriptor and fires an event. get builds a new DataElementSupport for
 * any name. With no property, or when TAGS isn't a String array, the collection reads as empty.
 */
package pelrimex.plugins.gne.adapters;

import com.solravio.beans.DynamicProperty;

import java.util.ArrayList;
import java.util.List;

import ru.welrenex.access.DataCollection;
import ru.welrenex.access.DataElement;
import ru.welrenex.access.DataElementSupport;

public class ValueSetDataElement extends DataCollectionAdapter
{
	private DynamicProperty dp;
	
	public ValueSetDataElement(DataCollection origin, String name)
	{
		super(origin, name);
		dp = null;
	}

	public ValueSetDataElement(DynamicProperty dp, DataCollection origin)
	{
		super(origin, dp.getName(),null);
		this.dp = dp;
	}

	public boolean contains(String name)
	{
		// Reports false even for names that are present among the tags.
		return false;
	}

	public DataElement get(String name) throws Exception
	{
		return new DataElementSupport(name, this);
	}
	
	public Class getDataElementType()
	{
		return DataElement.class;
	}
	
	public List getNameList()
	{
		Object values = getTags();
		if( values != null && values instanceof String[] )
		{
			List<String> result = new ArrayList<>();
			for( String name : (String[])values )
			{
				result.add(name);
			}
			return result;
		}
		// null rather than an empty list when there are no String tags.
		return null;
	}
	
	public int getSize()
	{
		int size = 0;
		Object values = getTags();
		if( values != null && values instanceof String[] )
		{
			size = ((String[])values).length;
		}
		return size;
	}
	
	public DataElement put(DataElement obj) throws Exception
	{
		Object values = getTags();
		if( values != null && values instanceof String[] )
		{
			String[] oldTags = (String[])values;
			// A tag that is already present returns null and fires no event.
			for(int i=0; i<oldTags.length; i++)
			{
				if( oldTags[i].equals(obj.getName()) )
					return null;
			}
			// Appends at the end, e.g. ["a","b"] plus "c" gives ["a","b","c"].
			String[] newTags = new String[oldTags.length+1];
			System.arraycopy(oldTags, 0, newTags, 0, oldTags.length);
			newTags[oldTags.length] = obj.getName();
			dp.getDescriptor().setValue("TAGS", newTags);
			fireElementAdded(this, obj.getName());
			return get(obj.getName());
		}
		return null;
	}
	
	public void remove(String name) throws Exception
	{
		Object values = getTags();
		if( values != null && values instanceof String[] )
		{
			String[] oldTags = (String[])values;
			for(int i=0; i<oldTags.length; i++)
			{
				if( oldTags[i].equals(name) )
				{
					String[] newTags = new String[oldTags.length-1];
					System.arraycopy(oldTags, 0, newTags, 0, i);
					// Removing "b" from ["a","b","c"] copies "a" to index 0 and "c" to index 1,
					// giving ["a","c"]; only the first match is removed.
					System.arraycopy(oldTags, i+1, newTags, i, oldTags.length-i-1);
					dp.getDescriptor().setValue("TAGS", newTags);
					fireElementRemoved(this, name);
					break;
				}
			}
		}
	}
	
	public String getName()
	{
		return super.getName();
	}
	
	public DynamicProperty getDynamicProperty()
	{
		return dp;
	}

	/**
	 * The "TAGS" descriptor value, or null when there is no property (made from origin and name).
	 */
	private Object getTags()
	{
		return dp == null ? null : dp.getDescriptor().getValue("TAGS");
	}
}
