package com.solravio.core;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * An operation the form page configures for export and that may send the page elsewhere after
 * execution (getRedirectUrl). Phase 1 keeps the request parameters in params.
 */
public abstract class AbstractAction extends ActionBase implements BeanInterface {
    protected Map params = new HashMap();
    protected String queryId;
    /**
     * The export file name (e.g. "users.csv"), the start of the URL renderTemplate builds.
     */
    protected String template;
    protected Map presets = new HashMap();
    protected String exportUrl;
    protected String exportPage;
    protected String exportFrame;
    protected String exportTarget;
    protected String redirectUrl;
    protected Cookie[] cookies;

    public Object execute(Writer out, DatabaseSession session, Map params) throws Exception {
        this.params = new HashMap(params);
        if (queryId == null && params.get("_q_") instanceof String) {
            queryId = (String) params.get("_q_");
        }
        return null;
    }

    public Object getParameter(String name) {
        return params.get(name);
    }

    public void setPresets(Map presets) {
        this.presets = presets == null ? new HashMap() : presets;
    }

    /**
     * Removes the user's value of setting key before it is set anew.
     */
    protected void prepareSetting(String key) throws Exception {
        SqlUtil.deleteUserSetting(database, userContext.getUserName(), key);
    }

    /**
     * template followed by the query string of params, with the bean's query ID as _q_.
     */
    protected String renderTemplate(String template, Object bean, Map params) {
        if (template == null) {
            return null;
        }
        Map values = new HashMap(params);
        if (bean instanceof AbstractAction && ((AbstractAction) bean).queryId != null) {
            values.put("_q_", ((AbstractAction) bean).queryId);
        }
        return template + "?" + SqlUtil.toQueryString(values);
    }

    /**
     * After execution the page shows the view of table filtered by the values of filter.
     */
    protected void showTable(String table, Map filter) {
        Map values = new HashMap(filter);
        values.put("_t_", table);
        redirectUrl = "q?" + SqlUtil.toQueryString(values);
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setCookies(Cookie[] cookies) {
        this.cookies = cookies;
    }

    public Cookie[] getCookies() {
        return cookies;
    }

    public void setExportUrl(String url) {
        exportUrl = url;
    }

    public void setExportPage(String page) {
        exportPage = page;
    }

    public void setExportFrame(String frame) {
        exportFrame = frame;
    }

    public void setExportFileName(String fileName) {
        template = fileName;
    }

    public void setExportTarget(String target) {
        exportTarget = target;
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

    public ParamDescriptor[] getAddButtons() {
        return null;
    }
}
