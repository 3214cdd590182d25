package ru.welrenex.plugins.jri;

import java.io.File;
import java.io.PrintStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

import ru.welrenex.plugins.javascript.Global;
import ru.welrenex.plugins.javascript.JSEnvironment;

/**
 * Does the workbench's part for rplot: registers it in a Rhino scope with an R session "r" and a
 * console, then runs a script that plots a histogram of given values. The console prints the
 * value R returns and writes the shown plot into the folder given as the first argument
 * (default: target).
 */
public class RPlotExample
{
    public static final String SCRIPT = "rplot(r, 'hist(c(1, 2, 2, 3, 3, 3, 4, 4, 5), breaks = 0:5)')";

    public static JSEnvironment run(File folder, String script, PrintStream out)
    {
        folder.mkdirs();
        Context cx = Context.enter();
        try
        {
            ScriptableObject scope = cx.initStandardObjects();
            scope.defineFunctionProperties(new String[] {"rplot"}, GlobalFunctions.class, ScriptableObject.DONTENUM);
            JSEnvironment environment = new JSEnvironment(out, folder);
            Global.setEnvironment(scope, environment);
            ScriptableObject.putProperty(scope, "r", Context.javaToJS(new RObject(), scope));
            cx.evaluateString(scope, script, "example", 1, null);
            return environment;
        }
        finally
        {
            Context.exit();
        }
    }

    public static void main(String[] args)
    {
        run(new File(args.length > 0 ? args[0] : "target"), SCRIPT, System.out);
        // R's main loop thread would keep the JVM alive
        System.exit(0);
    }
}
