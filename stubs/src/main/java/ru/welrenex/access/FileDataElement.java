package ru.welrenex.access;

import java.io.File;

/**
 * Stand-in for the workbench kernel's FileDataElement: an element backed by the file of its name
 * in the folder of its FileCollection.
 */
public class FileDataElement extends DataElementSupport
{
    public FileDataElement(String name, FileCollection origin)
    {
        super(name, origin);
    }

    public File getFile()
    {
        return new File(((FileCollection)getOrigin()).getRoot(), getName());
    }
}
