package ru.welrenex.access;

/**
 * Stand-in for the workbench kernel's DataElement: a named element that knows its parent
 * collection.
 */
public interface DataElement
{
    String getName();

    DataCollection getOrigin();
}
