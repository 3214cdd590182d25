/*
 * Unit tests of the dynamic property classes: property sets that are built, read, changed and
 * iterated in insertion order, replacement and removal, flags kept in the property descriptor,
 * slash paths through nested Preferences groups, copying a set into a plain bean, and change
 * events passed from a child Option to its parent. Each test builds its own objects, so the tests
 * share no state.
 */
package com.solravio.beans;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DynamicPropertySetTest {

    @Test
    public void setIsBuiltReadChangedIteratedAndSeenAsMap() {
        DynamicPropertySet set = new DynamicPropertySetSupport();
        set.add(new DynamicProperty("a", String.class, "x"));
        set.add(new DynamicProperty("b", "Bee", "The b", Integer.class, 1));
        set.add(new DynamicProperty("c", Boolean.class));

        assertEquals(3, set.size());
        assertEquals("Bee", set.getProperty("b").getDisplayName());
        assertEquals(1, set.getValue("b"));
        assertNull(set.getValue("missing"));

        set.setValue("b", 2);
        // Setting an unknown name adds a property typed from the value: "new" gives String.
        set.setValue("d", "new");
        assertEquals(2, set.getProperty("b").getValue());
        assertEquals(String.class, set.getProperty("d").getType());

        List names = new ArrayList();
        for (Iterator i = set.nameIterator(); i.hasNext();) {
            names.add(i.next());
        }
        // Names come back in the order they were added, with the one added by setValue last.
        assertEquals(List.of("a", "b", "c", "d"), names);
        assertEquals("a", ((DynamicProperty) set.propertyIterator().next()).getName());

        Map map = set.asMap();
        assertEquals(List.of("a", "b", "c", "d"), new ArrayList(map.keySet()));
        assertEquals(2, map.get("b"));
        assertTrue(map.containsKey("c"));
    }

    @Test
    public void replaceWithKeepsThePlaceAndRemoveDrops() {
        DynamicPropertySet set = new DynamicPropertySetAsMap();
        set.add(new DynamicProperty("a", String.class, "1"));
        set.add(new DynamicProperty("b", String.class, "2"));
        set.add(new DynamicProperty("c", String.class, "3"));

        // replaceWith puts the new property in the old one's place under the new name, and returns
        // false for an unknown name without adding anything.
        assertTrue(set.replaceWith("b", new DynamicProperty("b2", String.class, "two")));
        assertFalse(set.replaceWith("zz", new DynamicProperty("zz", String.class, "")));
        assertEquals(List.of("a", "b2", "c"), new ArrayList(set.asMap().keySet()));

        // remove returns the property it dropped, so its value can still be read.
        assertEquals("1", set.remove("a").getValue());
        assertNull(set.getProperty("a"));
        assertEquals(2, set.size());
    }

    @Test
    public void attributesAndFlagsLiveInTheDescriptor() {
        DynamicProperty property = new DynamicProperty("p", String.class, "v");
        property.setReadOnly(true);
        property.setCanBeNull(true);
        property.setHidden(true);
        property.getDescriptor().setValue("TAGS", new String[] {"x"});

        // A property built on the same descriptor sees the flags and attributes set through the
        // first one, but not its value.
        DynamicProperty copy = new DynamicProperty(property.getDescriptor(), String.class);

        assertTrue(copy.isReadOnly() && copy.isCanBeNull() && copy.isHidden());
        assertArrayEquals(new String[] {"x"}, (String[]) copy.getAttribute("TAGS"));
        assertEquals(String.class, copy.getDescriptor().getPropertyType());
        assertNull(copy.getValue());
    }

    @Test
    public void preferencesResolveGroupPaths() {
        Preferences preferences = new Preferences();
        Preferences group = new Preferences();
        preferences.add(new DynamicProperty("Update", "Update", "Group", Preferences.class, group));
        group.add(new DynamicProperty("url", String.class, "http://localhost/"));

        // "Update/url" resolves through the group held by the Update property; a missing name at
        // either level gives null.
        assertEquals("http://localhost/", preferences.getValue("Update/url"));
        assertNull(preferences.getProperty("Update/none"));
        assertNull(preferences.getProperty("None/url"));
    }

    public static class Row {
        private String title;
        /**
         * -1 shows whether makeInstance touched count.
         */
        private int count = -1;
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
    }

    @Test
    public void elAdapterMakesABeanOfTheSet() throws Exception {
        DynamicPropertySet set = new DynamicPropertySetSupport();
        set.add(new DynamicProperty("title", String.class, "T"));
        set.add(new DynamicProperty("other", String.class, "ignored"));

        // Only title matches a Row property; "other" has no setter in Row and is ignored, and
        // count keeps -1 because the set has no count.
        Row row = (Row) ELAdapter.makeInstance(set, Row.class);

        assertEquals("T", row.getTitle());
        assertEquals(-1, row.getCount());
    }

    @Test
    public void optionPassesChangesToItsParent() {
        Option parent = new Option(null);
        Option child = new Option(parent);
        List events = new ArrayList();
        parent.addPropertyChangeListener(events::add);

        // The event fired on the child reaches the listener registered on the parent.
        child.firePropertyChange("size", 1, 2);

        assertEquals("size", ((PropertyChangeEvent) events.get(0)).getPropertyName());
    }
}
