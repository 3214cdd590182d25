package ru.welrenex.plugins.javascript;

import java.util.Map;
import java.util.WeakHashMap;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for the workbench's script global functions: binds a script console (JSEnvironment) to
 * a top-level scope and prints messages to it.
 */
public class Global
{
    private static final Map<Scriptable, JSEnvironment> environments = new WeakHashMap<>();

    public static void setEnvironment(Scriptable scope, JSEnvironment environment)
    {
        environments.put(ScriptableObject.getTopLevelScope(scope), environment);
    }

    /** The console bound to the scope's top-level scope, or null. */
    public static JSEnvironment getEnvironment(Scriptable scope)
    {
        return scope == null ? null : environments.get(ScriptableObject.getTopLevelScope(scope));
    }

    /** Prints to the scope's console, or to standard output when it has none. */
    public static void printMessage(String message, Scriptable scope)
    {
        JSEnvironment environment = getEnvironment(scope);
        if( environment != null )
            environment.print(message);
        else
            System.out.println(message);
    }
}
