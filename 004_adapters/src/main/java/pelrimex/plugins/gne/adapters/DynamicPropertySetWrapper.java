/*
 * Presents one diagram type's dynamic property set as a data collection. Names, size, membership
 * and removal go straight to the property set taken from the XML diagram type. get() instead looks
 * up a shared properties collection in the origin's parent and returns a clone of its element
 * bound to this wrapper. put() copies a definition from the diagram type's full property list into
 * this set and fires an added event. Icon and kernel type are read once in the constructor, and
 * their setters write changes back to the diagram type.
 */
package pelrimex.plugins.gne.adapters;

import pelrimex.model.xml.XmlDiagramType;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

import org.apache.log4j.Logger;

import ru.welrenex.access.CollectionFactory;
import ru.welrenex.access.DataCollection;
import ru.welrenex.access.DataCollectionInfo;
import ru.welrenex.access.DataElement;

public class DynamicPropertySetWrapper extends DataCollectionAdapter
{
	protected static Logger log = Logger.getLogger(DynamicPropertySetWrapper.class);

	protected String name;
	protected Icon icon;
	protected String kernelType;
	protected DynamicPropertySet properties;
	protected DataCollection propertiesDC;

	public DynamicPropertySetWrapper(DataCollection origin, String name)
	{
		super(origin, name);
		this.name = name;
		properties = null;
	}
	public DynamicPropertySetWrapper(DataCollection origin, String name, XmlDiagramType xmlDiagramType)
	{
		super(origin, name, xmlDiagramType);
		this.name = name;
		icon = xmlDiagramType.getDiagramViewBuilder().getIcon(name);
		Object kType = xmlDiagramType.getKernelType(name);
		// kernelType stays null when the diagram type reports anything other than a Class for this
		// name.
		if( kType instanceof Class )
			kernelType = ((Class)kType).getName();
		properties = xmlDiagramType.getType(name);
	}
	
	public boolean contains(String name)
	{
		if( properties.getProperty(name) != null )
			return true;
		else
			return false;
	}

	public DataElement get(String name) throws Exception
	{
		findProperties();
		if( propertiesDC != null )
		{
			// The element comes from the shared collection and is cloned with this wrapper as its
			// origin, so callers get an element parented here rather than under the shared
			// collection.
			return ((PropertyDataElement)propertiesDC.get(name)).clone(name, this);
		}
		else
			return null;
	}
	
	public Class getDataElementType()
	{
		return DataElement.class;
	}
	
	public DataCollectionInfo getInfo()
	{
		return new DataCollectionInfo( this, null, null);
	}
	
	public List getNameList()
	{
		List<String> names = new ArrayList<>();
		for(Iterator iter = properties.nameIterator(); iter.hasNext();)
		{
			names.add((String)iter.next());
		}
		return names;
	}
	
	public int getSize()
	{
		int size = 0;
		// counts the property names
		for(Iterator iter = properties.nameIterator(); iter.hasNext(); size++, iter.next());
		return size;
	}

	public DataElement put(DataElement obj) throws Exception
	{
		// Only names already defined in the diagram type's full property list can be added; any
		// other name leaves the set unchanged and yields null.
		DynamicProperty dp = xmlDiagramType.getProperties().getProperty(obj.getName());
		if( dp != null )
		{
			properties.add(dp);
			fireElementAdded(this, obj.getName());
			// The result is the element as get() builds it, a clone from the shared collection,
			// not the obj passed in.
			return get(obj.getName());
		}
		else
			return null;
	}

	public void remove(String name) throws Exception
	{
		properties.remove(name);
		fireElementRemoved(this,name);
	}
	
	public String getName()
	{
		return name;
	}
	
	public DataCollection getOrigin()
	{
		return origin;
	}
	
	/**
	 * Set before the lookup runs, so a failed lookup is never retried and get() keeps returning
	 * null afterwards.
	 */
	private boolean propertiesLookedUp = false;
	
	// looks up the shared properties collection once, in the origin's parent
	private void findProperties()
	{
		if( !propertiesLookedUp )
		{
			propertiesLookedUp = true;
			if( origin.getOrigin() != null )
			{
				try
				{
					propertiesDC = (DataCollection)origin.getOrigin().get(DCPropertiesAdapter.COLLECTION_NAME);
				}
				catch (Exception e)
				{
					propertiesDC = null;
				}
			}
			else
			{
				propertiesDC = null;
			}
		}
	}
	
	public Icon getIcon()
	{
		return icon;
	}
	
	public void setIcon(Icon icon)
	{
		// The diagram view builder is updated first, so the icon is kept with the diagram type and
		// not only in this wrapper.
		xmlDiagramType.getDiagramViewBuilder().setIcon(name, icon);
		this.icon = icon;
	}
	
	public String getKernelType()
	{
		return kernelType;
	}
	
	public void setKernelType(String kernelType)
	{
		Class kType = null;
		try
		{
			kType = CollectionFactory.loadClass(kernelType, null);
		}
		catch (ClassNotFoundException e)
		{
			log.error("Can not load class.",e);
		}
		// If loading fails the error is only logged; neither the diagram type nor the cached name
		// changes, so getKernelType still returns the previous value.
		if( kType != null )
		{
			xmlDiagramType.putKernelType(name,kType);
			this.kernelType = kernelType;
		}
	}
}
