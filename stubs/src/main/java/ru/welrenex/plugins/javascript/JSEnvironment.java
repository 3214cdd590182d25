package ru.welrenex.plugins.javascript;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the workbench's script console window: prints text to a stream and writes each
 * shown image as a PNG file into a folder.
 */
public class JSEnvironment
{
    private final PrintStream out;
    private final File imageFolder;
    private final List<File> shownImages = new ArrayList<>();

    public JSEnvironment(PrintStream out, File imageFolder)
    {
        this.out = out;
        this.imageFolder = imageFolder;
    }

    public void print(String text)
    {
        out.println(text);
    }

    public void showGraphics(BufferedImage image)
    {
        File file = new File(imageFolder, "shown" + shownImages.size() + ".png");
        try
        {
            ImageIO.write(image, "png", file);
            shownImages.add(file);
            out.println("image " + image.getWidth() + "x" + image.getHeight() + " shown in " + file);
        }
        catch( IOException e )
        {
            out.println("can not show image: " + e);
        }
    }

    public List<File> getShownImages()
    {
        return shownImages;
    }
}
