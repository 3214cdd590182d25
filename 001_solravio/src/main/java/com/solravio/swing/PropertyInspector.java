/*
 * Shows a bean's properties in a two-column JTable whose rows come from the bean's property model,
 * flattened depth-first by explore and addRows into the shared rows list. The table model reads
 * that list, and the table asks createCellEditor for a new editor each time a row is edited. An
 * edited value flows through setValueAt into setPropertyValue, which converts text and writes it
 * to the property. Column 1 holds the Property object itself, so the renderer and the custom cell
 * editor can reach its value. Until explore runs, model is null and propertyChange does nothing.
 */
package com.solravio.swing;

import com.solravio.beans.PropertyDescriptorEx;
import com.solravio.editors.CustomEditorSupport;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;
import com.solravio.model.BeanProperty;
import com.solravio.model.ComponentFactory;
import com.solravio.model.ComponentModel;
import com.solravio.model.Property;
import com.solravio.model.SimpleProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

/**
 * Swing property sheet of a bean: one row per visible property (nested beans' properties below
 * theirs, indented), edited with the descriptor's property editor, a list of the editor's tags,
 * or a text field with history. Register it as the bean's PropertyChangeListener to keep it in
 * step with changes made elsewhere.
 */
public class PropertyInspector extends JPanel implements PropertyChangeListener {

    private static final LoggingHandle log = Logger.getHandle(PropertyInspector.class);

    /**
     * One text editor is shared by every row that has no custom editor and no tag list.
     */
    private final PropertyHistoryEditor textEditor = new PropertyHistoryEditor();
    /**
     * Rows in display order, each a Property, with a nested bean's properties placed after its own
     * row; both the table model and the table index into this list by row number.
     */
    private final ArrayList rows = new ArrayList();
    private ComponentModel model;

    private final AbstractTableModel tableModel = new AbstractTableModel() {
        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? "Property" : "Value";
        }

        public Object getValueAt(int row, int column) {
            Property property = (Property) rows.get(row);
            // The indent is four spaces per level of nesting, counted from the "/" separators of
            // the complete name: "address/city" splits into 2 parts, which gives one indent before
            // the display name.
            return column == 1 ? property
                    : "    ".repeat(property.getCompleteName().split("/").length - 1) + property.getDisplayName();
        }

        public boolean isCellEditable(int row, int column) {
            Property property = (Property) rows.get(row);
            // Nested bean rows and read-only properties stay fixed; only the value column of a
            // SimpleProperty can be edited.
            return column == 1 && property instanceof SimpleProperty && !property.getBooleanAttribute(PropertyDescriptorEx.READ_ONLY);
        }

        public void setValueAt(Object value, int row, int column) {
            setPropertyValue((Property) rows.get(row), value);
        }
    };

    final JTable table = new JTable(tableModel) {
        // Replaces the column-based editor lookup, so each edit gets an editor built for that
        // row's property.
        public TableCellEditor getCellEditor(int row, int column) {
            return createCellEditor((Property) rows.get(row));
        }
    };

    public PropertyInspector() {
        super(new BorderLayout());
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            protected void setValue(Object value) {
                // Column 1 cells hold the Property, so the renderer shows its value rather than
                // the object.
                super.setValue(value instanceof Property ? ((Property) value).getValue() : value);
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public void explore(Object bean) {
        // Cancelling instead of stopping drops the edit in progress, so its value is not written
        // back through setValueAt to a row index that the clear below makes point at another
        // property.
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        rows.clear();
        model = bean == null ? null : ComponentFactory.getModel(bean, true);
        if (model != null) {
            addRows(model);
        }
        tableModel.fireTableDataChanged();
    }

    private void addRows(Property parent) {
        for (int i = 0; i < parent.getPropertyCount(Property.SHOW_USUAL); i++) {
            Property property = parent.getPropertyAt(i, Property.SHOW_USUAL);
            // A property named "class" is left out, and nothing below it is added.
            if (!property.getName().equals("class")) {
                rows.add(property);
                if (property instanceof BeanProperty) {
                    // The recursion puts a bean property's children right after it, so nesting
                    // shows in row order.
                    addRows(property);
                }
            }
        }
    }

    /**
     * The bean changed: the values shown are read again.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (model != null) {
            // The model and then every row get the event, and the repaint makes the cells read
            // their values again.
            model.propertyChange(evt);
            for (int i = 0; i < rows.size(); i++) {
                ((Property) rows.get(i)).propertyChange(evt);
            }
            table.repaint();
        }
    }

    /**
     * Text is converted to the property's type by the type's PropertyEditor; a value that cannot
     * be converted or set is logged and the property keeps its value.
     */
    private void setPropertyValue(Property property, Object value) {
        try {
            Class type = property.getPropertyType();
            // Values that are not strings are set as they are, and so is text for String or Object
            // properties; only text bound for another type is converted.
            if (value instanceof String && type != null && type != String.class && type != Object.class) {
                Class editorClass = property.getDescriptor().getPropertyEditorClass();
                // An editor class named by the descriptor wins over the one registered for the
                // type.
                PropertyEditor editor = editorClass != null ? (PropertyEditor) editorClass.getDeclaredConstructor().newInstance()
                        : PropertyEditorManager.findEditor(type);
                editor.setAsText((String) value);
                value = editor.getValue();
            }
            property.setValue(value);
        } catch (Exception e) {
            Logger.error(log, "Cannot set " + property.getName() + " to " + value, e);
        }
        // The repaint runs even after a failure, so the cell shows the value the property kept.
        table.repaint();
    }

    private TableCellEditor createCellEditor(Property property) {
        PropertyEditor editor = null;
        try {
            Class editorClass = property.getDescriptor().getPropertyEditorClass();
            // If the editor cannot be created, the error is logged and editor stays null, which
            // leads to the shared text editor below.
            editor = editorClass != null ? (PropertyEditor) editorClass.getDeclaredConstructor().newInstance()
                    : PropertyEditorManager.findEditor(property.getPropertyType());
        } catch (Exception e) {
            Logger.error(log, "No editor for " + property.getName(), e);
        }
        // Editors are chosen in this order: a CustomEditorSupport supplies its own component, an
        // editor with tags gets a combo box, and anything else falls back to the shared text
        // editor.
        if (editor instanceof CustomEditorSupport) {
            ((CustomEditorSupport) editor).setBean(property.getParentBean(), property.getDescriptor());
            return new CustomCellEditor((CustomEditorSupport) editor);
        }
        if (editor != null && editor.getTags() != null) {
            JComboBox combo = new JComboBox(editor.getTags());
            // Setting the current value first lets getAsText pick the tag to preselect; a value
            // whose text is "Red" selects the "Red" entry.
            editor.setValue(property.getValue());
            combo.setSelectedItem(editor.getAsText());
            return new DefaultCellEditor(combo);
        }
        return textEditor;
    }

    /**
     * Cell editor over a CustomEditorSupport's component; editing ends when the editor reports a
     * change.
     */
    private static class CustomCellEditor extends AbstractCellEditor implements TableCellEditor, PropertyChangeListener {
        private final CustomEditorSupport editor;

        CustomCellEditor(CustomEditorSupport editor) {
            this.editor = editor;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // value is the Property from column 1, not its value, the same thing the renderer
            // relies on.
            editor.setValue(((Property) value).getValue());
            editor.addPropertyChangeListener(this);
            return editor.getCustomEditor(table, isSelected);
        }

        public Object getCellEditorValue() {
            return editor.getValue();
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // Stopping here makes JTable read getCellEditorValue and pass it to setValueAt, so a
            // change reported by the custom editor is applied at once.
            stopCellEditing();
        }
    }
}
