package ru.welrenex.access;

/**
 * Stand-in for the workbench kernel's AbstractTransformer: converts the elements of a primary
 * (file) collection into the elements of the transformed collection and back.
 */
public abstract class AbstractTransformer
{
    private DataCollection primaryCollection;
    private DataCollection transformedCollection;

    public void init(DataCollection primaryCollection, DataCollection transformedCollection)
    {
        this.primaryCollection = primaryCollection;
        this.transformedCollection = transformedCollection;
    }

    public DataCollection getPrimaryCollection()
    {
        return primaryCollection;
    }

    public DataCollection getTransformedCollection()
    {
        return transformedCollection;
    }

    public abstract Class getInputType();

    public abstract Class getOutputType();

    public abstract DataElement transformInput(DataElement input) throws Exception;

    public abstract DataElement transformOutput(DataElement output) throws Exception;
}
