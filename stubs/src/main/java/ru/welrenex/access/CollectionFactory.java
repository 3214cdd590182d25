package ru.welrenex.access;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the workbench kernel's CollectionFactory: loads classes, opens a repository folder
 * and keeps the registered root collections.
 */
public class CollectionFactory
{
    private static final Map<String, DataCollection> roots = new LinkedHashMap<>();

    /** The plug-in argument is ignored: all classes are on one class path here. */
    public static Class loadClass(String className, Object plugin) throws ClassNotFoundException
    {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }

    /** Opens the folder at path as a FileCollection configured by its default.config. */
    public static DataCollection createRepository(String path) throws Exception
    {
        File root = new File(path);
        if( !root.isDirectory() )
            throw new Exception("No repository at " + path);
        return FileCollection.open(root.getName(), root);
    }

    public static void registerRoot(DataCollection root)
    {
        roots.put(root.getName(), root);
    }

    public static DataCollection getRoot(String name)
    {
        return roots.get(name);
    }
}
