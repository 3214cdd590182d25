package com.solravio.editors;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.FeatureDescriptor;
import java.beans.PropertyEditorSupport;

/**
 * Base of property editors with their own Swing component. The property sheet hands over the
 * bean and the descriptor of the property edited; an action of the component (e.g. a choice in a
 * combo box) tells the sheet that the value changed.
 */
public abstract class CustomEditorSupport extends PropertyEditorSupport implements ActionListener {

    protected Object bean;
    protected FeatureDescriptor descriptor;

    public void setBean(Object bean, FeatureDescriptor descriptor) {
        this.bean = bean;
        this.descriptor = descriptor;
    }

    public Object getBean() {
        return bean;
    }

    public boolean supportsCustomEditor() {
        return true;
    }

    /**
     * The component showing the value in a cell; by default the editor component.
     */
    public Component getCustomRenderer(Component parent, boolean isSelected, boolean hasFocus) {
        return getCustomEditor(parent, isSelected);
    }

    /**
     * The component editing the value in a cell of parent; by default getCustomEditor().
     */
    public Component getCustomEditor(Component parent, boolean isSelected) {
        return getCustomEditor();
    }

    public void actionPerformed(ActionEvent e) {
        firePropertyChange();
    }
}
