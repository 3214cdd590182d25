/*
 * Records one property change as an undoable edit: undo writes the old value back through the
 * Property and redo writes the new value, with any exception from setValue reported as
 * CannotUndoException or CannotRedoException.
 */
package com.solravio.model;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * UndoableEdit for reverting or re-applying a property change.
 *
 */
public class PropertyChangeEdit extends AbstractUndoableEdit {

    private Property property;
    private Object oldValue;
    private Object newValue;
    
    public PropertyChangeEdit(Property property, Object oldValue, Object newValue) {
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
    
    public void undo() throws CannotUndoException {
        try {
            property.setValue(oldValue);
        } catch (Exception e) {
            // Exceptions of any type from setValue end up here, so callers only see the standard
            // undo failure.
            throw new CannotUndoException();
        }
    }
    
    public void redo() throws CannotRedoException {
        try {
            property.setValue(newValue);
        } catch (Exception e) {
            throw new CannotRedoException();
        }
    }

    @Override
    public String getPresentationName() {
        // A property named "width" yields "Property change: width".
        return "Property change: " + property.getName();
    }

}
