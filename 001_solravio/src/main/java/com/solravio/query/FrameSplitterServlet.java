/*
 * Answers GET and POST alike with an HTML frameset of two frames: a 45-pixel parameter frame on
 * top and a query frame filling the rest. Both frames reuse the request's query string after
 * paging, sorting and selector parameters and the current operation parameter are removed. The
 * parameter frame points at "o?" and adds a _parent target, the operation parameter with an empty
 * value, and single-line mode. The query frame points at "q?" with the stripped arguments only.
 * Both URLs pass through SqlUtil.encodeUrl with the user context before being written. Any failure
 * is rethrown as a ServletException.
 */
package com.solravio.query;

import com.solravio.core.ActionOutput;
import com.solravio.core.BaseServlet;
import com.solravio.core.DatabaseSession;
import com.solravio.core.RecordSet;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet writes a frameset that shows the parameter page
 * together with the resulting query page, both with the
 * parameters of the original request.
 */
public class FrameSplitterServlet extends BaseServlet
    implements ActionOutput, RecordSet {

	public String getServletInfo() {
        return "Frame Splitter for parameter operations";
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        doGet(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        try {
            DatabaseSession db = getDatabaseSession(req);
            UserContext bean = getUserContext(req);
            RequestParams props = getRequestParams(req);
            prepareResponse(req, resp, "text/html");
            StringBuffer buff = new StringBuffer();
            // The operation parameter name is "_op_" followed by the id SqlUtil derives from the
            // request, so an id of 7 gives "_op_7".
            String opName =
                "_op_"
                    + SqlUtil.getOperationId(
                        props.getRequest(),
                        db);
            // The operation name is excluded here and added back, empty, only to the parameter
            // frame, so it appears there exactly once and never in the query frame.
            String args =
                props.buildQueryExcluding(
                    new String[] {
                        "_off_",
                        "_asc_",
                        "_desc_",
                        "_r_",
                        "_n_",
                        "_ts_",
                        "selector",
                        opName });
            // The trailing '&' after args lets the fixed parameters follow directly; with empty
            // args the URL starts "o?&".
            buff.append("o?")
                .append(args)
                .append('&');
            buff.append("_optarget_")
                .append("=_parent&");
            buff.append(opName).append("=&");
            buff.append("_singleline_").append("=true");

            StringBuffer buff2 =
                new StringBuffer("q?").append(args);
            PrintWriter out = resp.getWriter();
            out.write("<html>\n");
            out.write(
                "<head><title>"
                    + localize(req, "Parameters")
                    + "</title></head>\n");
            out.write(
                "<frameset rows=\"45,*\" frameborder=\"0\" framespacing=\"0\">\n");
            out.write(
                "<frame name=\"paramFrame\" src=\""
                    + SqlUtil.encodeUrl(
                        buff.toString(),
                        bean)
                    + "\" scrolling=\"auto\">\n");
            out.write(
                "<frame name=\"queryFrame\" src=\""
                    + SqlUtil.encodeUrl(
                        buff2.toString(),
                        bean)
                    + "\">\n");
            out.write("</frameset>\n");
            out.write("</html>\n");
        } catch (Exception e) {
            throw new ServletException(
                "Splitter problem",
                e);
        }
    }

    /**
     * Returning -1 tells the servlet container the modification time is unknown, so conditional
     * GET requests always get a fresh frameset.
     */
    protected long getLastModified(HttpServletRequest req) {
        return -1L;
    }
}
