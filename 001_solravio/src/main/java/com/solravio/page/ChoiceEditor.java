/*
 * A combo-box property editor whose choices come from the descriptor's "tag-list-attr" string
 * array. An entry of the form "caption\0value" shows the caption and stores the value; otherwise
 * both are the entry itself. The values list stays parallel to the combo items, so getValue maps
 * the selected index back to a stored value.
 */
package com.solravio.page;

import com.solravio.beans.DynamicPropertySet;
import com.solravio.editors.CustomEditorSupport;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JComboBox;

public class ChoiceEditor extends CustomEditorSupport {

  private JComboBox combo;
  ArrayList values;

  public ChoiceEditor() {
    combo = new JComboBox();
    combo.addActionListener(this);
  }

  public Component getCustomRenderer(Component component, boolean bSelected, boolean bFocus) {
    return getCustomEditor();
  }

  public Component getCustomEditor() {
    return combo;
  }

  public Object getValue() {
    return values.get(combo.getSelectedIndex());
  }

  /**
   * The selection comes from the bean's current property value, not from o; with no tag list the
   * combo is left empty.
   */
  public void setValue(Object o) {
    combo.removeAllItems();
    String[] list = (String[]) descriptor.getValue("tag-list-attr");
    if (list == null)
      return;
    Object value = ((DynamicPropertySet) bean).getValue(descriptor.getName());
    values = new ArrayList(list.length);
    for (int i = 0; i < list.length; i++) {
      String item = list[i];
      String val = list[i];           
      String[] pair = list[i].split("\0");
      if (pair.length > 1) {
        item = pair[0];
        val = pair[1];
      }
      combo.addItem(item);
      values.add(val);          
      if (val.equals(value)) combo.setSelectedIndex(i);
    }
  }
}
