/*
 * Loads the native jri.dll at most once, tracked by a static flag. It first asks the Eclipse
 * plugin registry for the copy bundled with the plugin and converts its URL to a local file. If
 * that throws, it tries three directories relative to the working directory.
 */
package ru.welrenex.plugins.jri;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class JRIDllLoader
{
    /**
     * Set only after a successful load; while true, both attempts are skipped.
     */
    protected static boolean loaded = false;

    public static void loadLibrary()
    {
        // load the library
        if(!loaded)
        {
            try
            {
                // A missing plugin or file throws here or below; the Throwable catch lets the
                // fallback paths run.
                IPluginDescriptor pluginDescriptor = Platform.getPluginRegistry().getPluginDescriptor("ru.welrenex.plugins.jri");
                URL url = pluginDescriptor.find(new Path("jri.dll"));
                url = Platform.asLocalURL(url);
                Runtime.getRuntime().load(url.getFile());
                loaded = true;
            }
            catch (Throwable t)
            {
                // fall back to the search paths below
            }
        }

        if(!loaded)
        {
            try
            {
                // Checked in order; the first existing jri.dll is loaded and the method returns.
                String[] possiblePath = new String[]{"../","../plugins/"+"ru.welrenex.plugins.jri_0.8.6","plugins/"+"ru.welrenex.plugins.jri_0.8.6"};
                for(int i=0; i<possiblePath.length; i++)
                {
                    File f = new File(possiblePath[i]+"/"+"jri.dll");
                    if(f.exists())
                    {
                        Runtime.getRuntime().load(f.getAbsolutePath());
                        loaded=true;
                        System.out.println("Java/R interface loaded, file="+f.getAbsolutePath());
                        return;
                    }
                }
            }
            catch(UnsatisfiedLinkError e)
            {
                // A link failure here abandons the remaining paths and leaves loaded false.
                e.printStackTrace();
            }
        }
    }
}
