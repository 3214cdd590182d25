/*
 * Action whose redirect URL is rendered from the parameters of its last render call. The render
 * execute keeps the params map before delegating, and getRedirectUrl passes it with baseName and
 * pageName to renderView, so execute should run first. All four custom form methods return null.
 */
package com.solravio.actions;

import com.solravio.core.AbstractAction;
import com.solravio.core.BeanInterface;
import com.solravio.core.DatabaseSession;
import com.solravio.core.ParamDescriptor;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.Cookie;

public class UrlPage extends AbstractAction implements BeanInterface {
    
    /**
     * Parameters of the last render call
     */
    private Map parameters;
    
    protected String pageName;

    protected String sectionName;
    
    protected String category;
    
    protected String baseName;
    protected String template;
    protected String target;
    protected Cookie[] cookies;

    
    /**
     * Prepares view and its beans to rendering
     */
    public Object execute(Writer out, DatabaseSession session, Map params)
            throws Exception {
        
        // Kept by reference for getRedirectUrl.
        parameters = params;
        return super.execute(out, session, params);
    }

    /**
     * Runs the page with its output discarded
     */
    public void execute(Writer out, DatabaseSession session)
            throws Exception {
        
        // The given writer is ignored; output goes to a StringWriter and is discarded.
        super.execute(new StringWriter(), session);
    }
    
    /**
     * The export setters store into fields with other names: setExportUrl sets pageName,
     * setExportPage sets sectionName, setExportFrame sets category, setExportFileName sets
     * baseName and setExportTarget sets template.
     */
    public void setExportUrl(String pageName) {
        this.pageName = pageName;
    }
    
    public void setExportPage(String sectionName) {
        this.sectionName = sectionName;
    }  
    
    public void setExportFrame(String category) {
        this.category = category;
    }
    
    public void setExportFileName(String baseName) {
        this.baseName = baseName;
    }
    
    public void setExportTarget(String template) {
        this.template = template;
    }
    
    public void setTarget(String target) {
        this.target = target;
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
    
    /**
     * Get URL of view
     */
    public String getRedirectUrl() {
        return renderView(baseName, pageName, parameters);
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
