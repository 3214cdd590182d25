package com.solravio.beans;

import java.util.EventObject;

/**
 * One call on a bean's listener: the event set, the property of the bean, the listener method
 * and its arguments.
 */
public class BeanEventObject extends EventObject {

    private final String eventName;
    private final String propertyName;
    private final String methodName;
    private final Object[] args;

    public BeanEventObject(Object source, String eventName, String propertyName, String methodName, Object[] args) {
        super(source);
        this.eventName = eventName;
        this.propertyName = propertyName;
        this.methodName = methodName;
        this.args = args;
    }

    public String getEventName() {
        return eventName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }
}
