/*
 * Wraps one DynamicProperty as both a data element and a collection, mapping its Java type to and
 * from short type names such as "int" or "pen". For composite and array properties the property's
 * value holds the children, either a DynamicPropertySet or a one-element DynamicProperty array.
 * get, put, remove, size and the name list read or change that value and fire collection events.
 * Children returned by get are wrapped read-only with this element as their origin.
 */
package pelrimex.plugins.gne.adapters;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetAsMap;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.welrenex.access.DataCollection;
import ru.welrenex.access.DataElement;
import ru.welrenex.graphics.Brush;
import ru.welrenex.graphics.Pen;

public class PropertyDataElement extends DataCollectionAdapter
{
	public static String TYPE_STRING = "string";
	public static String TYPE_BOOLEAN = "boolean";
	public static String TYPE_INTEGER = "int";
	public static String TYPE_DOUBLE = "double";
	public static String TYPE_PEN = "pen";
	public static String TYPE_BRUSH = "brush";
	public static String TYPE_DIMENSION = "dimension";
	public static String TYPE_COMPOSITE = "composite";
	public static String TYPE_ARRAY = "array";

	/**
	 * A new array is built on each call; PropertyDataElementBeanInfo.TypeEditor offers the names
	 * in this order.
	 */
	public static String[] getAvailableTypes()
	{
		return new String[]{	TYPE_STRING, TYPE_BOOLEAN, TYPE_INTEGER, TYPE_DOUBLE, TYPE_PEN, TYPE_BRUSH, 
							TYPE_DIMENSION, TYPE_COMPOSITE, TYPE_ARRAY };
	}

	private DynamicProperty dp;
	
	public PropertyDataElement(DataCollection origin, String name)
	{
		super(origin, name);
		this.xmlDiagramType = null;
		try
		{
			// If construction throws, dp stays null; clone() then builds a fresh String property
			// instead of sharing one.
			this.dp = new DynamicProperty(name, String.class);
		} catch (Exception e)
		{
			this.dp = null;
		}
	}

	public PropertyDataElement(DynamicProperty dp, DataCollection origin)
	{
		super(origin, dp.getName(),null);
		this.dp = dp;
	}
	
	public String getShortDescription()
	{
		return dp.getShortDescription();
	}
	
	public void setShortDescription(String shortDescription)
	{
		dp.setShortDescription(shortDescription);
	}

	/**
	 * Matching is by class name; any class not listed and not an array falls back to "string",
	 * e.g. Long gives "string". DynamicPropertySet is tested before isArray, and DynamicProperty[]
	 * gives "array".
	 */
	public String getType()
	{
		String className = dp.getType().getName();
		if( className.equals(String.class.getName()) )
			return TYPE_STRING;
		else if( className.equals(Boolean.class.getName()) )
			return TYPE_BOOLEAN;
		else if( className.equals(Integer.class.getName()) )
			return TYPE_INTEGER;
		else if( className.equals(Double.class.getName()) )
			return TYPE_DOUBLE;
		else if( className.equals(Pen.class.getName()) )
			return TYPE_PEN;
		else if( className.equals(Brush.class.getName()) )
			return TYPE_BRUSH;
		else if( className.equals(Dimension.class.getName()) )
			return TYPE_DIMENSION;
		else if( className.equals(DynamicPropertySet.class.getName()) )
		{
			return TYPE_COMPOSITE;
		}
		else if( dp.getType().isArray() )
		{
			return TYPE_ARRAY;
		}
		else
			return TYPE_STRING;
	}
	
	/**
	 * Unknown names leave the type unchanged, and "array" always becomes DynamicProperty[]
	 * whatever array type the property had before.
	 */
	public void setType(String type)
	{
		if( type.equals(TYPE_STRING) )
			dp.setType(String.class);
		else if( type.equals(TYPE_BOOLEAN) )
			dp.setType(Boolean.class);
		else if( type.equals(TYPE_INTEGER) )
			dp.setType(Integer.class);
		else if( type.equals(TYPE_DOUBLE) )
			dp.setType(Double.class);
		else if( type.equals(TYPE_PEN) )
			dp.setType(Pen.class);
		else if( type.equals(TYPE_BRUSH) )
			dp.setType(Brush.class);
		else if( type.equals(TYPE_DIMENSION) )
			dp.setType(Dimension.class);
		else if( type.equals(TYPE_COMPOSITE) )
			dp.setType(DynamicPropertySet.class);
		else if( type.equals(TYPE_ARRAY) )
			dp.setType(DynamicProperty[].class);
	}
	
	/**
	 * When dp exists the clone wraps the same DynamicProperty object and ignores name, so setType
	 * and setShortDescription below write back to the shared property; only the origin differs.
	 * Any exception yields null.
	 */
	public PropertyDataElement clone(String name, DataCollection origin)
	{
		try
		{
			PropertyDataElement pde = null;
			if( dp == null )
			{
				pde = new PropertyDataElement(new DynamicProperty(name,String.class),origin);
			}
			else
			{
				pde = new PropertyDataElement(dp,origin);
			}
			pde.setType(getType());
			pde.setShortDescription(getShortDescription());
			return pde;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean contains(String name)
	{
		Object value = dp.getValue();
		if( value != null )
		{
			if( value instanceof DynamicPropertySet )
			{
				if( ((DynamicPropertySet)value).getProperty(name) != null )
					return true;
			}
			else if( value instanceof DynamicProperty[] )
			{
				// An array value holds one child, so only index 0 is compared.
				if( ((DynamicProperty[])value)[0].getName().equals(name) )
					return true;
			}
		}
		return false;
	}

	public DataElement get(String name) throws Exception
	{
		Object value = dp.getValue();
		if( value != null )
		{
			// Chooses the branch by type name rather than by the value's class, unlike contains.
			if( getType().equals(TYPE_COMPOSITE) )
			{
				DynamicProperty property = ((DynamicPropertySet)value).getProperty(name);
				if( property != null )
				{
					PropertyDataElement pde = new PropertyDataElement(property,this);
					pde.setReadOnly(true);
					return pde;
				}
			}
			else if( getType().equals(TYPE_ARRAY) )
			{
				DynamicProperty property = ((DynamicProperty[])value)[0];
				if( property != null )
				{
					PropertyDataElement pde = new PropertyDataElement(property,this);
					pde.setReadOnly(true);
					return pde;
				}
			}
		}
		// When the name isn't found or there is no value, a new unattached String property is
		// wrapped, so a missing name gives an element rather than null.
		return new PropertyDataElement(new DynamicProperty(name, String.class), this);
	}
	
	public Class getDataElementType()
	{
		return PropertyDataElement.class;
	}
	
	public List getNameList()
	{
		Object value = dp.getValue();
		if( value != null )
		{
			List<String> names = new ArrayList<>();
			if( value instanceof DynamicPropertySet )
			{
				for(Iterator iter = ((DynamicPropertySet)value).nameIterator(); iter.hasNext();)
				{
					names.add((String)iter.next());
				}
				return names;
			}
			else if( value instanceof DynamicProperty[] )
			{
				names.add(((DynamicProperty[])value)[0].getName());
				return names;
			}
		}
		// Returns null, not an empty list, when the value holds no children.
		return null;
	}
	
	public int getSize()
	{
		int size = 0;
		Object value = dp.getValue();
		if( value != null )
		{
			if( value instanceof DynamicPropertySet )
			{
				// counts the names of the composite value
				for(Iterator iter = ((DynamicPropertySet)value).nameIterator(); iter.hasNext(); size++, iter.next());
			}
			else if( value instanceof DynamicProperty[] )
			{
				// An array value always counts as one child.
				size = 1;
			}
		}
		return size;
	}
	
	/**
	 * obj must be a PropertyDataElement. A name already present returns null with no change. A
	 * composite creates a DynamicPropertySetAsMap on first use. An array accepts a child only
	 * while empty, so a second put returns null.
	 */
	public DataElement put(DataElement obj) throws Exception
	{
		PropertyDataElement pde = (PropertyDataElement)obj;
		if( !contains(pde.getName()) )
		{
			Object value = dp.getValue();
			if( getType().equals(TYPE_COMPOSITE) )
			{
				if( value == null )
				{
					value = new DynamicPropertySetAsMap();
					dp.setValue(value);
				}
				if( value instanceof DynamicPropertySet )
				{
					((DynamicPropertySet)value).add(pde.getDynamicProperty());
					fireElementAdded(this, pde.getName());
					return get(pde.getName());
				}
			}
			else if( getType().equals(TYPE_ARRAY) )
			{
				if( value == null )
				{
					DynamicProperty[] properties = new DynamicProperty[1];
					properties[0] = pde.getDynamicProperty();
					dp.setValue(properties);
					fireElementAdded(this, pde.getName());
					return get(pde.getName());
				}
			}
		}
		return null;
	}
	
	public void remove(String name) throws Exception
	{
		Object value = dp.getValue();
		if( value != null )
		{
			if( value instanceof DynamicPropertySet )
			{
				((DynamicPropertySet)value).remove(name);
				fireElementRemoved(this,name);
			}
			else if( value instanceof DynamicProperty[] )
			{
				// Removing from an array clears the whole value whatever name is given.
				dp.setValue(null);
				fireElementRemoved(this,name);
			}
		}
	}
	
	public String getName()
	{
		return dp.getName();
	}
	
	public DynamicProperty getDynamicProperty()
	{
		return dp;
	}

	
	/**
	 * Set on children handed out by get; the bean info uses isReadOnly to lock their type field.
	 */
	private boolean readOnly=false;
	public boolean isReadOnly()
	{
		return readOnly;
	}
	
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}
}
