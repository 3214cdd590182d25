package com.solravio.actions;

import com.solravio.core.BeanInterface;
import com.solravio.core.DatabaseSession;
import com.solravio.core.ParamDescriptor;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.Cookie;

public class UrlPage extends BasePage implements BeanInterface {
    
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
    public Object render(Writer out, DatabaseSession session, Map params)
            throws Exception {
        
        parameters = params;
        return super.render(out, session, params);
    }

    /**
     * Runs the page with its output discarded
     */
    public void execute(Writer out, DatabaseSession session)
            throws Exception {
        
        super.execute(new StringWriter(), session);
    }
    
    public void setPageName(String pageName) {
        this.pageName = pageName;
    }
    
    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }  
    
    public void setCategory(String category) {
        this.category = category;
    }
    
    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }
    
    public void setTemplate(String template) {
        this.template = template;
    }
    
    public void setTarget(String target) {
        this.target = target;
    }
    
    public String getHelpText() {
        return null;
    }
    
    public String getDescription() {
        return null;
    }
    
    public String getRedirect() {
        return null;
    }
    
    /**
     * Get URL of view
     */
    public String getUrl() {
        return buildUrl(baseName, pageName, parameters);
    }
    
    public ParamDescriptor[] getLinks() {
        return null;
    }
    
    public void setCookies(Cookie[] cookies) {
        this.cookies = cookies;
    }
    
    public Cookie[] getCookies() {
        return cookies;
    }
}
