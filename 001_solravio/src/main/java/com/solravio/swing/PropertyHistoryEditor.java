/*
 * A JTable cell editor that edits a Property's value as text and remembers, for each Property, the
 * distinct values committed through it, offering them back in a popup menu.
 * getTableCellEditorComponent builds one shared text field on first use, records which Property is
 * being edited and calls setValue, which creates that Property's history entry the first time it
 * is seen. getCellEditorValue then stores the current text through addToHistory, which depends on
 * that entry already existing. History is held in a WeakHashMap, so a Property's entry can be
 * dropped once the Property is no longer reachable elsewhere.
 */
package com.solravio.swing;

import com.solravio.model.Property;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Text editor of a property sheet's value cell (the cell's value is the Property); its popup menu
 * offers the property's earlier values.
 */
public class PropertyHistoryEditor extends AbstractCellEditor implements TableCellEditor
{

    protected boolean historyEnabled = false;
    private static final int maxHistorySize = 10;
    // Each entry maps a property to { sorted Vector of values, LinkedList of values in insertion order }
    private WeakHashMap history = new WeakHashMap(1024);
    private JTextField textField;
    private Property property;

    private void createTextField()
    {
        textField = new JTextField();
        textField.addMouseListener(new MouseAdapter(){

            // Both press and release are checked because platforms differ on which one reports
            // isPopupTrigger.
            public void mousePressed(MouseEvent mouseevent)
            {
                showPopup(mouseevent);
            }

            public void mouseReleased(MouseEvent mouseevent)
            {
                showPopup(mouseevent);
            }

            public void mouseClicked(MouseEvent mouseevent)
            {
            }

            private void showPopup(MouseEvent mouseevent)
            {
                if(mouseevent.isPopupTrigger())
                {
                    // Slot 0 is the sorted list, so old values appear alphabetically rather than
                    // by age.
                    Vector vector = (Vector)((Object[])history.get(property))[0];
                    JPopupMenu jpopupmenu = new HistoryMenu("  Old values:", vector, (JTextField)mouseevent.getComponent());
                    jpopupmenu.pack();
                    jpopupmenu.show(mouseevent.getComponent(), mouseevent.getX(), mouseevent.getY());
                }
            }

        }
);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        if(textField == null)
        {
            createTextField();
            // Enter in the field ends editing, after which the table reads the value through
            // getCellEditorValue.
            textField.addActionListener(e -> stopCellEditing());
        }
        property = (Property)value;
        // A null value is shown as an empty string, and setValue does not record empty text as
        // history.
        setValue(property, property.getValue() == null ? "" : property.getValue().toString());
        return textField;
    }

    public Object getCellEditorValue()
    {
        // Every read records the text; addToHistory drops duplicates, so reading twice adds
        // nothing.
        addToHistory(property, textField.getText());
        return textField.getText();
    }

    private void addToHistory(Property prop, String s)
    {
        if(s == null)
            return;
        // This needs setValue to have created the entry for prop first; otherwise entry is
        // null.
        Object entry[] = (Object[])history.get(prop);
        Vector vector = (Vector)entry[0];
        LinkedList insertionOrder = (LinkedList)entry[1];
        if(vector.contains(s))
            return;
        // The check is strictly greater, so ten values still take the else branch and grow to
        // eleven; the twelfth distinct value replaces the oldest, keeping at most eleven.
        if(vector.size() > maxHistorySize)
        {
            // replace the oldest value
            vector.setElementAt(s, vector.indexOf(insertionOrder.get(0)));
            insertionOrder.remove(0);
            insertionOrder.addLast(s);
        } else
        {
            vector.add(s);
            insertionOrder.addLast(s);
        }
        // All entries are Strings, so sorting uses their natural alphabetical order.
        Collections.sort(vector);
    }

    private void setValue(Property prop, String s)
    {
        if(history.get(prop) == null)
        {
            Object entry[] = new Object[2];
            Vector vector = new Vector(10);
            LinkedList insertionOrder = new LinkedList();
            if(s != null && s.length() > 0)
            {
                vector.add(s);
                insertionOrder.addFirst(s);
            }
            entry[0] = vector;
            entry[1] = insertionOrder;
            history.put(prop, entry);
        }
        textField.setText(s);
        textField.updateUI();
    }

    private class HistoryMenu extends JPopupMenu
        implements ActionListener
    {

        private JTextField target;

        public void actionPerformed(ActionEvent actionevent)
        {
            String s = ((JMenuItem)actionevent.getSource()).getText();
            target.setText(s);
        }

        HistoryMenu(String s, Vector vector, JTextField jtextfield)
        {
            target = jtextfield;
            add(new JLabel(s));
            addSeparator();
            for(int i = 0; i < vector.size(); i++)
                add((String)vector.elementAt(i)).addActionListener(this);

            if(vector.size() == 0)
                add("None").setEnabled(false);
        }
    }


}
