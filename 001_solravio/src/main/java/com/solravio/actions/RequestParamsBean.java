package com.solravio.actions;

import com.solravio.core.BeanInterface;
import com.solravio.core.ParamDescriptor;
import com.solravio.core.DatabaseSession;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.Cookie;

public class RequestParamsBean extends UserContext implements BeanInterface {
    private Map params;
    protected String key;
    protected String value;
    protected String type;
    protected String name;
    protected String label;
    protected String description;
    protected Cookie[] cookies;

    public Object buildProperties(Writer out,
                              DatabaseSession session,
                              Map actionParams) throws Exception {
        params = actionParams;
        return super.buildProperties(out, session, actionParams);
    }

    public void execute(Writer out, DatabaseSession session) throws Exception {
        super.execute(new StringWriter(), session);
    }


    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public String getTitle() {
        return null;
    }

    public String getHelpText() {
        return null;
    }

    public String getFooter() {
        return null;
    }

    public String getText() {
        return resolveText(name, key, params);
    }


    public ParamDescriptor[] getOptions() {
        return null;
    }

    public void setCookies(Cookie[] cookies) {
        this.cookies = cookies;
    }

    public Cookie[] getCookies() {
        return cookies;
    }
}
