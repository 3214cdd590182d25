package com.solravio.beans;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A bean that tells its listeners of property changes and passes each change on to its parent
 * option, so listeners of the top option hear the changes of all nested ones.
 */
public class Option {

    private final Option parent;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public Option(Option parent) {
        this.parent = parent;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        if (parent != null) {
            parent.firePropertyChange(propertyName, oldValue, newValue);
        }
    }
}
