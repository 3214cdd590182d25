/*
 * Runs RPlotExample against the R installed on the machine, with a fresh temporary folder and a
 * byte stream as the console. One test checks that the histogram script prints R's returned list
 * and shows one image; the other checks that rplot without an expression only prints an error.
 */
package ru.welrenex.plugins.jri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.welrenex.plugins.javascript.JSEnvironment;

public class RPlotExampleTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void needsR()
    {
        // Both tests are skipped, not failed, unless libjri.so lies directly in the folder named
        // by java.library.path.
        Assume.assumeTrue("R with JRI (r-base-core, r-cran-rjava) is not installed",
                new File(System.getProperty("java.library.path"), "libjri.so").exists());
    }

    @Test
    public void plotsHistogramAndPrintsItsValue() throws Exception
    {
        JSEnvironment environment = RPlotExample.run(folder.getRoot(), RPlotExample.SCRIPT, new PrintStream(out, true));

        // Breaks 0:5 give the bins (0,1], (1,2], (2,3], (3,4] and (4,5], so the values
        // 1,2,2,3,3,3,4,4,5 count 1,2,3,2,1. These are R integers, which REXPConverter prints
        // after the "$counts" line, separated by spaces.
        assertTrue(out.toString(), out.toString().contains("$counts\n1 2 3 2 1\n"));
        assertEquals(1, environment.getShownImages().size());
        BufferedImage image = ImageIO.read(environment.getShownImages().get(0));
        assertEquals(550, image.getWidth());
        assertEquals(350, image.getHeight());
    }

    @Test
    public void refusesCallWithoutExpression()
    {
        JSEnvironment environment = RPlotExample.run(folder.getRoot(), "rplot(r)", new PrintStream(out, true));

        // The whole console output must be this one line, so nothing else may be printed before or
        // after it.
        assertEquals("rplot error: incorrect parameters\n", out.toString());
        assertTrue(environment.getShownImages().isEmpty());
    }
}
