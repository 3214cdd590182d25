package ru.welrenex.plugins.jri;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REngine;

/**
 * The R session that scripts reach (for example as the argument of rplot): evaluates R
 * expressions in the one in-process R of the JVM, started through JRI on first use. Needs JRI
 * (JRI.jar, JRIEngine.jar) on the class path, libjri on java.library.path and R_HOME set.
 */
public class RObject
{
    private static REngine engine;

    protected static synchronized REngine getEngine()
    {
        if( engine == null )
        {
            JRIDllLoader.loadLibrary();
            try
            {
                engine = REngine.engineForClass("org.rosuda.REngine.JRI.JRIEngine", new String[] {"--vanilla", "--quiet"}, null, false);
            }
            catch( Exception e )
            {
                throw new IllegalStateException("Can not start R: " + e, e);
            }
        }
        return engine;
    }

    /** Evaluates the expression and returns its value; an R error is thrown as IllegalStateException. */
    public REXP eval(String expression)
    {
        try
        {
            return getEngine().parseAndEval(expression);
        }
        catch( IllegalStateException e )
        {
            throw e;
        }
        catch( Exception e )
        {
            throw new IllegalStateException("R error in: " + expression, e);
        }
    }

    /** Evaluates the expression for its effect only. */
    public void voidEval(String expression)
    {
        eval(expression);
    }
}
