package ru.welrenex.access;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the workbench kernel's VectorDataCollection: a collection that holds its elements
 * in memory, in the order they were put.
 */
public class VectorDataCollection extends DataElementSupport implements DataCollection
{
    protected final Map<String, DataElement> elements = new LinkedHashMap<>();
    protected Properties properties;

    public VectorDataCollection(String name, DataCollection parent, Properties properties)
    {
        super(name, parent);
        this.properties = properties;
    }

    public boolean contains(String name)
    {
        return elements.containsKey(name);
    }

    public DataElement get(String name) throws Exception
    {
        return elements.get(name);
    }

    public DataElement put(DataElement element)
    {
        return elements.put(element.getName(), element);
    }

    public void remove(String name) throws Exception
    {
        elements.remove(name);
    }

    public int getSize()
    {
        return elements.size();
    }

    public List getNameList()
    {
        return new ArrayList<>(elements.keySet());
    }

    public Class getDataElementType()
    {
        return DataElement.class;
    }

    public void close() throws Exception
    {
        elements.clear();
    }
}
