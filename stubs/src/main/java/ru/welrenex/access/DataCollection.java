package ru.welrenex.access;

import java.util.List;

/**
 * Stand-in for the workbench kernel's DataCollection: a named container of elements, itself an
 * element of its parent collection.
 */
public interface DataCollection extends DataElement
{
    boolean contains(String name);

    DataElement get(String name) throws Exception;

    DataElement put(DataElement element) throws Exception;

    void remove(String name) throws Exception;

    int getSize();

    List getNameList();

    Class getDataElementType();

    default DataCollectionInfo getInfo()
    {
        return new DataCollectionInfo(this, null, null);
    }

    default void close() throws Exception
    {
    }
}
