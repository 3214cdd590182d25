/*
 * Checks PropertyInspector as a two-way editor of a JavaBean. explore fills a table with one row
 * per property: the name in column 0 and a Property in column 1. Editing column 1 sets the bean.
 * With the inspector registered as the bean's PropertyChangeListener, a change made directly on
 * the bean shows up in the table. The test needs a display and is skipped when headless.
 */
package com.solravio.swing;

import static org.junit.Assert.*;

import com.solravio.model.Property;

import java.awt.GraphicsEnvironment;
import java.beans.PropertyChangeSupport;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class PropertyInspectorTest {

    /**
     * title and size have setters that fire change events. version has only a getter, so its row
     * must not be editable.
     */
    public static class Settings {
        private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
        private String title = "old";
        private int size = 3;
        public String getTitle() { return title; }
        /**
         * PropertyChangeSupport sends no event when the old and new values are equal, so setting
         * the same title again does not reach the inspector.
         */
        public void setTitle(String title) { String old = this.title; this.title = title; changes.firePropertyChange("title", old, title); }
        public int getSize() { return size; }
        public void setSize(int size) { int old = this.size; this.size = size; changes.firePropertyChange("size", old, size); }
        public int getVersion() { return 1; }
        public void addPropertyChangeListener(java.beans.PropertyChangeListener l) { changes.addPropertyChangeListener(l); }
        public void removePropertyChangeListener(java.beans.PropertyChangeListener l) { changes.removePropertyChangeListener(l); }
    }

    /**
     * Finds a row by scanning column 0 for the property name. An AssertionError makes an absent
     * property fail the test.
     */
    private static int row(PropertyInspector inspector, String name) {
        for (int i = 0; i < inspector.table.getRowCount(); i++) {
            if (name.equals(inspector.table.getValueAt(i, 0))) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void edit(PropertyInspector inspector, int row, String text) {
        // Opens the value editor. The assertion fails if the cell is not editable, and
        // stopCellEditing commits the typed text to the bean.
        assertTrue(inspector.table.editCellAt(row, 1));
        ((JTextField) inspector.table.getEditorComponent()).setText(text);
        inspector.table.getCellEditor().stopCellEditing();
    }

    @Test
    public void editInTheWindowChangesTheBean() throws Exception {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        Settings bean = new Settings();
        PropertyInspector inspector = new PropertyInspector();
        bean.addPropertyChangeListener(inspector);
        JFrame frame = new JFrame("Settings");
        // All Swing work runs on the event thread. invokeAndWait rethrows a failed assertion from
        // there wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            inspector.explore(bean);
            frame.getContentPane().add(inspector);
            frame.pack();
            frame.setVisible(true);

            assertEquals(3, inspector.table.getRowCount());
            assertFalse(inspector.table.isCellEditable(row(inspector, "version"), 1));
            edit(inspector, row(inspector, "title"), "new");
            edit(inspector, row(inspector, "size"), "12");
            // "not a number" cannot become an int. The later check that size is still 12 shows a
            // rejected entry leaves the bean unchanged.
            edit(inspector, row(inspector, "size"), "not a number");
        });
        try {
            assertEquals("new", bean.getTitle());
            assertEquals(12, bean.getSize());
            // The change is made on the bean itself, outside the table. The inspector, as its
            // listener, must refresh the title row.
            bean.setTitle("from elsewhere");
            assertEquals("from elsewhere", ((Property) inspector.table.getValueAt(row(inspector, "title"), 1)).getValue());
        } finally {
            frame.dispose();
        }
    }
}
