/*
 * Wraps a bean and its BeanInfo as a non-leaf tree node whose child properties, event sets and
 * method actions are built only on first use. Each public accessor checks a loaded flag and calls
 * the matching loader, which fills its Vector through ComponentFactory and sets the flag, so later
 * calls reuse the same objects. Listener registration goes through the cached EventSetProxy
 * objects, picked by event set name.
 */
package com.solravio.model;

import com.solravio.beans.BeanEventListener;
import com.solravio.beans.DefaultValue;

import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

public class BeanProperty extends Property {
	protected Object bean;
	protected BeanInfo beanInfo;
	
	protected Vector properties;
	protected Vector events;
	protected Vector methods;
	
	protected boolean propertiesLoaded = false;
	protected boolean eventsLoaded = false;
	protected boolean methodsLoaded = false;
	
	/**
	 * The value is stored both as the Property value and as bean, and the node is marked non-leaf
	 * so it is expanded for children.
	 */
	protected BeanProperty(Property parent, Object value, PropertyDescriptor descriptor, BeanInfo beanInfo) {
		super(parent, value, descriptor);

		this.bean = value;	
		this.beanInfo = beanInfo;
		setLeaf(false);
        propertiesLoaded = false;
        eventsLoaded =     false;
        methodsLoaded =    false;
	}
	
	protected void loadProperties() {
		if (propertiesLoaded) return;
		
		properties = new Vector();
		
		try {
			// A nested node reads from its current value. When that value is null, it uses the
			// descriptor's "defaultValue" attribute instead: a DefaultValue is cloned, a Method is
			// invoked on the parent bean with no arguments, and anything else is used as is. The
			// declared property type is passed rather than the object's class.
			if (parent != null) {
			    	Object defaultBean = getValue();
			    	        if (defaultBean==null) {
			    	                  Object defaultValue = descriptor.getValue("defaultValue");
			    		    	  if (defaultValue != null) {
			    		    		  if (defaultValue instanceof DefaultValue) {
			    		    			defaultBean = ((DefaultValue)defaultValue).clone();  
			    		    		  } else if (defaultValue instanceof Method) {
			    		    			  defaultBean = ((Method) defaultValue).invoke(getParentBean(), null);
			    		    		  } else {
			    		    			  defaultBean = defaultValue;
			    		    		  }
			    		    	  }
			    	         }
			    		ComponentFactory.collectProperties(defaultBean, getPropertyType(), beanInfo, this, properties);
			} else {
			    // A root node has no descriptor-declared type, so the bean's runtime class is
			    // used.
			    ComponentFactory.collectProperties(bean, bean.getClass(), beanInfo, this, properties);			
			}
		} catch (Exception e) {
		}
		
		// The flag is set even when collection threw, so whatever was added before the exception
		// is kept and loading is not attempted again.
		propertiesLoaded = true;
	}
	
	protected void loadEvents() {
		if (eventsLoaded) return;
		
		events = new Vector();
		EventSetProxy eventSetProxy;
		
		EventSetDescriptor[] eventsDesc = beanInfo.getEventSetDescriptors();
		for (int i=0; i<eventsDesc.length; i++) {
			eventSetProxy = ComponentFactory.createEventSetProxy(this, eventsDesc[i]);
			// The factory may return null for a descriptor, so the event count can be smaller than
			// the number of event set descriptors.
			if (eventSetProxy != null) events.add(eventSetProxy);
		}
		
		eventsLoaded = true;
		
	}
	
	protected void loadMethods() {
		if (methodsLoaded) return;
		
		methods = new Vector();
		MethodAction methodAction;
		
		MethodDescriptor[] methodsDesc = beanInfo.getMethodDescriptors();
		// The value is read once, so every action is bound to the object that was current at load
		// time.
		Object target = getValue();
		for (int i=0; i<methodsDesc.length; i++) {
			methodAction = ComponentFactory.createMethodAction(target, methodsDesc[i]);
			
			if (methodAction != null) methods.add(methodAction);
		}
		
		methodsLoaded = true;
	}
	
public int getPropertyCount(int showMode) {
    if (!propertiesLoaded) loadProperties();
    int count = 0;
    for (int i = 0; i < properties.size(); i++)
        if (((Property)properties.elementAt(i)).isVisible(showMode)) count++;
    return count;
}

/**
 * Counts only the properties visible in showMode; an index outside
 * 0..getPropertyCount(showMode)-1 throws ArrayIndexOutOfBoundsException.
 */
public Property getPropertyAt(int i, int showMode) {
    if (!propertiesLoaded) loadProperties();
    // n counts down only over visible entries, since the short-circuit skips the decrement for
    // hidden ones. With visibility [yes, no, yes] and i=1, n drops to 0 at j=0, j=1 is skipped,
    // and j=2 is returned.
    for (int j = 0, n = i; j < properties.size(); j++)
        if (((Property)properties.elementAt(j)).isVisible(showMode) && n-- == 0) return (Property)properties.elementAt(j);
    throw new ArrayIndexOutOfBoundsException(i);
}

public int getEventCount() {
    if (!eventsLoaded) loadEvents();
    return events.size();
}

public EventSetProxy getEventAt(int i) {
    if (!eventsLoaded) loadEvents();
    // Indexes run over all loaded proxies, and elementAt throws for an index outside
    // 0..getEventCount()-1.
    return (EventSetProxy)events.elementAt(i);
}

public int getMethodCount() {
    if (!methodsLoaded) loadMethods();
    return methods.size();
}

public MethodAction getMethodAt(int i) {
    if (!methodsLoaded) loadMethods();
    return (MethodAction)methods.elementAt(i);
}

public Object getBean() {
    return bean;
}

public BeanInfo getBeanInfo() {
    return beanInfo;
}

public String toString () {
	return getDisplayName();
}

/**
 * Only the first set whose name matches is changed, and an unknown name is ignored silently.
 */
public void addListener(String eventName, BeanEventListener listener) {
     if (!eventsLoaded) loadEvents();
     Iterator i = events.iterator();
     
     while (i.hasNext()) {
     	EventSetProxy set = (EventSetProxy)i.next();
     	if (set.getEventName().equals(eventName)) {
     		set.addListener(listener); break;
     	}
     }
     
     return;
}

public void removeListener(String eventName, BeanEventListener listener) {
     if (!eventsLoaded) loadEvents();
     Iterator i = events.iterator();
     
     while (i.hasNext()) {
     	EventSetProxy set = (EventSetProxy)i.next();
     	if (set.getEventName().equals(eventName)) {
     		set.removeListener(listener); break;
     	}
     }
     
     return;
}
/**
 * Registers the same listener on every event set, so one listener receives events of all kinds.
 */
public void addListenerToAll(BeanEventListener listener) {
     if (!eventsLoaded) loadEvents();
     Iterator i = events.iterator();
     
     while (i.hasNext()) {
     	EventSetProxy set = (EventSetProxy)i.next();
     	set.addListener(listener);
     }
     
     return;
}

public void removeListenerFromAll(BeanEventListener listener) {
     if (!eventsLoaded) loadEvents();
     Iterator i = events.iterator();
     
     while (i.hasNext()) {
     	EventSetProxy set = (EventSetProxy)i.next();
     	set.removeListener(listener);
     }
     
     return;
}
}
