package com.solravio.core;

import javax.servlet.http.Cookie;

/**
 * An operation the form page configures for export and asks where to go after execution.
 */
public interface BeanInterface {
    void setCookies(Cookie[] cookies);

    Cookie[] getCookies();

    void setExportUrl(String url);

    void setExportPage(String page);

    void setExportFrame(String frame);

    boolean usesSplitter();

    void setExportFileName(String fileName);

    void setExportTarget(String target);

    /**
     * Where the page goes after execution, or null to show the operation's output.
     */
    String getRedirectUrl();

    String getCustomAction();

    String getCustomEnctype();

    String getCustomMethod();

    ParamDescriptor[] getAddButtons();
}
