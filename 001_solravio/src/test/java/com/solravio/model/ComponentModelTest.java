/*
 * Checks that ComponentFactory builds a property tree from a JavaBean described by its BeanInfo
 * and from a DynamicPropertySet. Names, display names, values, attributes and read-only state must
 * come through per show mode. The remaining tests check that a value set through the model reaches
 * the bean or set, and that a bean's change event is reflected in the model. Sample and Child are
 * the test beans and SampleBeanInfo declares Sample's properties. names and byName read one level
 * of the tree.
 */
package com.solravio.model;

import static org.junit.Assert.*;

import com.solravio.beans.BeanInfoEx;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;
import com.solravio.beans.PropertyDescriptorEx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ComponentModelTest {

    /**
     * Nested bean reached through Sample's child property; label starts as "inner".
     */
    public static class Child {
        private String label = "inner";
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
    }

    public static class Sample {
        /**
         * Only setName fires through this support; the other setters notify no listener.
         */
        private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
        private String name = "first";
        private String secret = "s";
        private boolean locked;
        private Child child = new Child();
        public String getName() { return name; }
        /**
         * The old value is captured before assignment so the event carries both old and new
         * values.
         */
        public void setName(String name) { String old = this.name; this.name = name; changes.firePropertyChange("name", old, name); }
        public int getId() { return 7; }
        public String getSecret() { return secret; }
        public void setSecret(String secret) { this.secret = secret; }
        public String getNote() { return "n"; }
        /**
         * The argument is discarded, so note always reads "n".
         */
        public void setNote(String note) { }
        public boolean isLocked() { return locked; }
        public Child getChild() { return child; }
        public void setChild(Child child) { this.child = child; }
        public void addPropertyChangeListener(java.beans.PropertyChangeListener l) { changes.addPropertyChangeListener(l); }
        public void removePropertyChangeListener(java.beans.PropertyChangeListener l) { changes.removePropertyChangeListener(l); }
    }

    /** Found by the Introspector by its name. */
    public static class SampleBeanInfo extends BeanInfoEx {
        /**
         * Describes Sample; beanClass, used in initProperties, refers to it.
         */
        public SampleBeanInfo() {
            super(Sample.class, null);
        }

        public void initProperties() throws Exception {
            add(new PropertyDescriptorEx("name", beanClass), "Name", "The name");
            // A getter name with a null setter makes id read-only.
            add(new PropertyDescriptorEx("id", beanClass, "getId", null), "Id", "No setter");
            PropertyDescriptorEx secret = new PropertyDescriptorEx("secret", beanClass);
            // A hidden property is listed only under SHOW_HIDDEN.
            secret.setHidden(true);
            add(secret, "Secret", "Hidden");
            PropertyDescriptorEx note = new PropertyDescriptorEx("note", beanClass);
            // Read-only state comes from calling isLocked on the bean at each query, so it follows
            // the bean's locked field.
            note.setReadOnly(Sample.class.getMethod("isLocked"));
            add(note, "Note", "Read-only while locked");
            add(new PropertyDescriptorEx("child", beanClass), "Child", "A nested bean");
        }
    }

    /**
     * Names of the direct children of parent visible in showMode; indices are counted per mode, so
     * index i differs between modes once hidden or expert properties exist.
     */
    private static List names(Property parent, int showMode) {
        List names = new ArrayList();
        for (int i = 0; i < parent.getPropertyCount(showMode); i++) {
            names.add(parent.getPropertyAt(i, showMode).getName());
        }
        return names;
    }

    private static Property byName(Property parent, String name) {
        // The lookup runs under SHOW_HIDDEN so hidden properties are found too; an absent name
        // yields index -1.
        return parent.getPropertyAt(names(parent, Property.SHOW_HIDDEN).indexOf(name), Property.SHOW_HIDDEN);
    }

    @Test
    public void javaBeanIsExploredAsItsBeanInfoSays() {
        Sample bean = new Sample();
        ComponentModel model = ComponentFactory.getModel(bean);

        // The bean's properties come out in alphabetical order, not in the order initProperties
        // adds them.
        assertEquals(List.of("child", "id", "name", "note"), names(model, Property.SHOW_USUAL));
        assertEquals(List.of("child", "id", "name", "note", "secret"), names(model, Property.SHOW_HIDDEN));
        Property name = byName(model, "name");
        assertEquals("Name", name.getDisplayName());
        assertEquals("first", name.getValue());
        assertTrue(name instanceof SimpleProperty);
        assertFalse(name.getBooleanAttribute("read-only"));
        assertTrue(byName(model, "id").getBooleanAttribute("read-only"));

        Property note = byName(model, "note");
        assertFalse(note.getBooleanAttribute("read-only"));
        // The test class encloses Sample, so it can set the private field directly without a
        // setter.
        bean.locked = true;
        assertTrue(note.getBooleanAttribute("read-only"));

        Property child = byName(model, "child");
        assertTrue(child instanceof BeanProperty);
        Property label = byName(child, "label");
        assertEquals("inner", label.getValue());
        // Complete names join the levels with a slash.
        assertEquals("child/label", label.getCompleteName());
    }

    @Test
    public void dynamicPropertySetIsExploredByItsDescriptors() {
        DynamicPropertySet set = new DynamicPropertySetSupport();
        DynamicProperty title = new DynamicProperty("title", "Title", "The title", String.class, "T");
        title.setAttribute("column-size-attr", "20");
        set.add(title);
        DynamicProperty key = new DynamicProperty("key", Integer.class, 1);
        key.setHidden(true);
        set.add(key);
        DynamicProperty owner = new DynamicProperty("owner", String.class, "me");
        owner.setReadOnly(true);
        owner.setExpert(true);
        set.add(owner);
        DynamicPropertySet nested = new DynamicPropertySetSupport();
        nested.add(new DynamicProperty("depth", Integer.class, 2));
        set.add(new DynamicProperty("nested", DynamicPropertySet.class, nested));

        ComponentModel model = ComponentFactory.getModel(set, true);

        // The set keeps insertion order; expert owner appears from SHOW_EXPERT on, and hidden key
        // only under SHOW_HIDDEN.
        assertEquals(List.of("title", "nested"), names(model, Property.SHOW_USUAL));
        assertEquals(List.of("title", "owner", "nested"), names(model, Property.SHOW_EXPERT));
        assertEquals(List.of("title", "key", "owner", "nested"), names(model, Property.SHOW_HIDDEN));
        Property first = model.getPropertyAt(0, Property.SHOW_USUAL);
        assertEquals("Title", first.getDisplayName());
        assertEquals("T", first.getValue());
        assertEquals(String.class, first.getPropertyType());
        assertEquals("20", first.getAttribute("column-size-attr"));
        // Under SHOW_EXPERT, index 1 is owner, which was marked read-only.
        assertTrue(model.getPropertyAt(1, Property.SHOW_EXPERT).getBooleanAttribute("read-only"));
        // Index 1 in SHOW_USUAL is nested, and its first child is depth.
        Property depth = model.getPropertyAt(1, Property.SHOW_USUAL).getPropertyAt(0, Property.SHOW_USUAL);
        assertEquals(2, depth.getValue());
        assertEquals("nested/depth", depth.getCompleteName());
    }

    @Test
    public void valueSetThroughTheModelReachesTheBeanAndFiresItsEvent() throws Exception {
        Sample bean = new Sample();
        List events = new ArrayList();
        bean.addPropertyChangeListener(events::add);
        ComponentModel model = ComponentFactory.getModel(bean, true);

        // The value goes through setName, which fires exactly one event.
        byName(model, "name").setValue("second");

        assertEquals("second", bean.getName());
        assertEquals(1, events.size());
        assertEquals("second", ((PropertyChangeEvent) events.get(0)).getNewValue());

        DynamicPropertySet set = new DynamicPropertySetSupport();
        set.add(new DynamicProperty("a", String.class, "x"));
        // For a property set, the new value is written back into the set itself.
        ComponentFactory.getModel(set).getPropertyAt(0, Property.SHOW_USUAL).setValue("y");
        assertEquals("y", set.getValue("a"));
    }

    @Test
    public void changeEventOfTheBeanRefreshesTheModel() {
        Sample bean = new Sample();
        ComponentModel model = ComponentFactory.getModel(bean, true);
        // The model is registered as the bean's listener, so the event from setName below reaches
        // it.
        bean.addPropertyChangeListener(model);

        bean.setName("changed");

        assertEquals("changed", byName(model, "name").getValue());
    }
}
