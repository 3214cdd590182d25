/*
 * Writes an HTML head element around the tag body. doStartTag opens head, adds an optional title,
 * a stylesheet link and a script block, then lets the body render, and doEndTag closes the
 * element. The script defines welcome_href and a window_onload function that loads that address
 * into the parent's frame of the configured name, if such a frame exists. Attribute values go into
 * the markup and script exactly as set.
 */
package com.solravio.tags;

import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *
 * Emit head block: title, stylesheet link and a window_onload script
 * that loads the welcome page into the named frame.
 */
public class HeadTag extends TagSupport {

    /**
     * Defaults apply when the page sets no attribute; extraScript stays empty unless set.
     */
    protected String cssHref = "index.css";
    protected String welcomeHref = "blank.html";
    protected String frameName = "detailsFrame";
    protected String extraScript = "";

    protected String title;

    public void setTitle(String title) { this.title = title; }
    public void setCssHref(String cssHref) { this.cssHref = cssHref; }
    public void setWelcomeHref(String href) { welcomeHref = href; }
    public void setFrameName(String frameName) { this.frameName = frameName; }
    public void setExtraScript(String script) { extraScript = script; }

    public int doStartTag() throws JspException {
        Writer w = pageContext.getOut();
        try {
            w.write("<head>\n");
            if (title != null) {
                w.write("<title>" + title + "</title>\n");
            }
            w.write("<link rel=\"stylesheet\" href=\"" + cssHref + "\" type=\"text/css\">\n");

            w.write("<script language=\"javascript\">\n");
            w.write("var welcome_href = \"" + welcomeHref + "\"\n");
            w.write("function window_onload() {\n");
            w.write("    if (parent.frames[\"" + frameName + "\"]) {\n");
            w.write("         parent.frames[\"" + frameName + "\"].location = welcome_href;\n");
            w.write("    }\n");
            // Extra script is written inside window_onload after the frame check, so it runs
            // whenever that function does.
            w.write(extraScript + "\n");
            w.write("}\n");
            w.write("</script>\n");

        } catch (Exception ex) {
            throw new JspException(ex.getMessage());
        }
        // The body is written straight into head, before doEndTag adds the closing tag.
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        try {
            pageContext.getOut().write("</head>\n");
        } catch (Exception ex) {
            throw new JspException(ex.getMessage());
        }
        return super.doEndTag();
    }
}
