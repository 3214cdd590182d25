/*
 * Renders an R plot requested from a script. The caller passes a wrapped RObject and an R
 * expression. A PNG device is opened on an unused file, the expression is evaluated and the device
 * is closed. Any textual result is printed to the script environment, the image is shown there,
 * and the file is deleted.
 */
package ru.welrenex.plugins.jri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.rosuda.REngine.REXP;

import ru.welrenex.plugins.javascript.Global;
import ru.welrenex.plugins.javascript.JSEnvironment;

public class GlobalFunctions
{
    /**
     * Follows Rhino's varargs function signature; args[0] must wrap an RObject and args[1] is
     * converted to the R expression string.
     */
    public static void rplot(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    {
        if(args.length<2)
        {
            Global.printMessage("rplot error: incorrect parameters", thisObj);
            return;
        }
        if(args[0] instanceof NativeJavaObject && ((NativeJavaObject)args[0]).unwrap() instanceof RObject )
        {
            RObject rObject = (RObject)((NativeJavaObject)args[0]).unwrap();
            String expression = Context.toString(args[1]);
            int idx = 0;
            File imgFile = null;
            // Probes img0.png, img1.png and so on in the working directory and stops at the first
            // name not taken, so an existing file is not overwritten.
            while(true)
            {
                imgFile = new File("img"+idx+".png");
                if(!imgFile.exists())
                    break;
                idx++;
            }
            JSEnvironment environment = Global.getEnvironment(thisObj);
            if(environment != null)
            {
                // Backslashes become forward slashes so a Windows path stays valid inside the R
                // string literal; the device must be open before evaluation so the plot goes to
                // this file.
                rObject.voidEval("png('"+imgFile.getAbsolutePath().replaceAll("\\\\","/")+"', width = 550, height = 350);");
                REXP result = rObject.eval(expression);
                // Closing the device writes the PNG; the file is only read after this.
                rObject.voidEval("dev.off();");
                if(result != null)
                {
                    String strOut = new REXPConverter().convert(result);
                    if(strOut!=null && strOut.length()>0)
                        environment.print(strOut);
                }
                // Files of 300 bytes or less are not displayed, only deleted below.
                if(imgFile.length() > 300)
                {
                    try
                    {
                        BufferedImage image = ImageIO.read(imgFile);
                        Global.printMessage("openning rplot...", thisObj);
                        environment.showGraphics(image);
                    }
                    catch(IOException e)
                    {
                        Global.printMessage("Can not create rplot", thisObj);
                        imgFile.delete();
                        return;
                    }
                }
                imgFile.delete();
            }
        }
        else
        {
            Global.printMessage("rplot error: incorrect parameters", thisObj);
            return;
        }
    }
}
