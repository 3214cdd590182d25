/*
 * Wraps the DeleteRecords action as a bean. The three-argument execute keeps the action
 * parameters. The two-argument execute runs the inherited deletion with its output sent to a
 * throwaway StringWriter. getRedirectUrl builds the follow-up view from the stored parameters and
 * two of the export settings.
 */
package com.solravio.actions;

import com.solravio.core.BeanInterface;
import com.solravio.core.ParamDescriptor;
import com.solravio.core.DatabaseSession;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.Cookie;

public class RequestParamsBean extends DeleteRecords implements BeanInterface {
    private Map params;
    protected String key;
    protected String value;
    protected String type;
    protected String name;
    protected String label;
    protected String description;
    protected Cookie[] cookies;

    public Object execute(Writer out,
                              DatabaseSession session,
                              Map actionParams) throws Exception {
        params = actionParams;
        return super.execute(out, session, actionParams);
    }

    public void execute(Writer out, DatabaseSession session) throws Exception {
        super.execute(new StringWriter(), session);
    }


    /**
     * The setters store into fields named differently from themselves: export URL into key, page
     * into value, frame into type, file name into name, and target into label.
     */
    public void setExportUrl(String key) {
        this.key = key;
    }

    public void setExportPage(String value) {
        this.value = value;
    }

    public void setExportFrame(String type) {
        this.type = type;
    }

    public void setExportFileName(String name) {
        this.name = name;
    }

    public void setExportTarget(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public String getCustomAction() {
        return null;
    }

    public String getCustomEnctype() {
        return null;
    }

    public String getCustomMethod() {
        return null;
    }

    public String getRedirectUrl() {
        // Passes the export file name and export URL from the setters; params is null unless the
        // three-argument execute ran first.
        return renderView(name, key, params);
    }


    public ParamDescriptor[] getAddButtons() {
        return null;
    }

    public void setCookies(Cookie[] cookies) {
        this.cookies = cookies;
    }

    public Cookie[] getCookies() {
        return cookies;
    }
}
