package ru.welrenex.access;

/**
 * Stand-in for the workbench kernel's DataElementSupport: the plain base of named elements.
 */
public class DataElementSupport implements DataElement
{
    private final String name;
    private final DataCollection origin;

    public DataElementSupport(String name, DataCollection origin)
    {
        this.name = name;
        this.origin = origin;
    }

    public String getName()
    {
        return name;
    }

    public DataCollection getOrigin()
    {
        return origin;
    }
}
