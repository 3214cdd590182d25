package ru.welrenex.access;

import java.util.Properties;

/**
 * Stand-in for the workbench kernel's DataCollectionInfo: the description of a collection.
 */
public class DataCollectionInfo
{
    protected DataCollection dataCollection;
    protected Properties properties;
    protected String description;

    public DataCollectionInfo(DataCollection dataCollection, Properties properties, String description)
    {
        this.dataCollection = dataCollection;
        this.properties = properties;
        this.description = description;
    }
}
