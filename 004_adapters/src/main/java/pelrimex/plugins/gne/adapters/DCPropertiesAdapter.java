/*
 * Shows the notation's property list as a collection of PropertyDataElements, reading and writing
 * the list through the XmlDiagramType on every call instead of holding its own list. A lookup
 * wraps the stored DynamicProperty in a new element each time; adding or removing edits the list
 * first and then tells the base class's listeners.
 */
package pelrimex.plugins.gne.adapters;

import pelrimex.model.xml.XmlDiagramType;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.welrenex.access.DataCollection;
import ru.welrenex.access.DataElement;

/**
 * The notation's property list (XmlDiagramType.getProperties()) as a collection of
 * PropertyDataElements. The editor keeps it under COLLECTION_NAME beside the collection of node
 * type wrappers, which take their elements from it.
 */
public class DCPropertiesAdapter extends DataCollectionAdapter
{
	public static final String COLLECTION_NAME = "properties";

	public DCPropertiesAdapter(DataCollection origin, XmlDiagramType xmlDiagramType)
	{
		super(origin, COLLECTION_NAME, xmlDiagramType);
	}

	public boolean contains(String name)
	{
		return getProperties().getProperty(name) != null;
	}

	public DataElement get(String name) throws Exception
	{
		DynamicProperty dp = getProperties().getProperty(name);
		// A new wrapper is made per call, so two gets of the same name give different objects; an
		// unknown name gives null.
		return dp == null ? null : new PropertyDataElement(dp, this);
	}

	public DataElement put(DataElement obj) throws Exception
	{
		// Only PropertyDataElements can be added; any other element fails this cast before the
		// list changes or an event fires.
		getProperties().add(((PropertyDataElement)obj).getDynamicProperty());
		fireElementAdded(this, obj.getName());
		// Returns a wrapper read back from the list, not the argument passed in.
		return get(obj.getName());
	}

	public void remove(String name) throws Exception
	{
		getProperties().remove(name);
		fireElementRemoved(this, name);
	}

	public int getSize()
	{
		return getProperties().size();
	}

	public List getNameList()
	{
		List<String> names = new ArrayList<>();
		for(Iterator iter = getProperties().nameIterator(); iter.hasNext();)
			names.add((String)iter.next());
		return names;
	}

	public Class getDataElementType()
	{
		return PropertyDataElement.class;
	}

	private DynamicPropertySet getProperties()
	{
		return xmlDiagramType.getProperties();
	}
}
