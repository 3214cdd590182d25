/*
 * Serves the ER diagram as a PNG. doGet reads the parameters named by the constants, has
 * ERDiagramBuilder draw the image and encodes it directly into the response stream.
 */
package com.solravio.erdiagram;

import com.solravio.core.BaseServlet;
import com.solravio.core.DatabaseSession;
import com.solravio.core.RequestParams;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple servlet for drawing ER diagrams for the BE application
 *
 */
public class ERDiagramServlet extends BaseServlet
{
    //parameters
    /**
     * Name of origin parameter
     */
    public static final String ORIGIN_PARAM = "origin";
    /**
     * Name of entities parameter
     */
    public static final String ENT_PARAM = "ent";
    /**
     * Name of doenums parameter
     */
    public static final String DOENUMS_PARAM = "doenums";
    /**
     * Name of depth parameter
     */
    public static final String DEPTH_PARAM = "depth";

    public String getServletInfo()
    {
        return "ER Diagram of BE application DB structure";
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        DatabaseSession ds = getDatabaseSession(request);
        RequestParams reqParams = getRequestParams(request);
        // The content type is set before the output stream is taken and written.
        response.setContentType("image/png");
        OutputStream os = response.getOutputStream();

        ERDiagramBuilder builder = new ERDiagramBuilder(ds);
        ImageIO.write(
        builder.generateImage(
                reqParams.getValues(ORIGIN_PARAM),
                reqParams.getValues(ENT_PARAM),
                Boolean.valueOf(reqParams.get(DOENUMS_PARAM)).booleanValue(),
                     // attach enum values?
                Integer.parseInt(reqParams.get(DEPTH_PARAM))
             // recursive depth
        ),
                      "png", os);
        // The stream is flushed and closed only after ImageIO has written the whole PNG.
        os.flush();
        os.close();
    }
}
