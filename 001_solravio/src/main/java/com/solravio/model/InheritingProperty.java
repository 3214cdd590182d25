/*
 * Reports its value as inherited exactly when its parent does, and never for a root node.
 */
package com.solravio.model;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

public class InheritingProperty extends BeanProperty {
protected InheritingProperty(Property parent, Object value, PropertyDescriptor descriptor, BeanInfo beanInfo) {
		super(parent, value, descriptor, beanInfo);
}

public boolean isInheritedValue() {
	if (parent == null) return false;
	if (parent.isInheritedValue()) return true;
	return false;
}

}
