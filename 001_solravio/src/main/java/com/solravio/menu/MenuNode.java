/*
 * Holds one node of the menu tree: id, parent id and parent reference, type, label, string
 * properties, children and tags. addChild keeps a child's parent and parentId in step with the
 * node it is added to.
 */
package com.solravio.menu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The MenuNode is a holder for tree menu structure. It is only used to pass
 * data from MenuLoader to MenuFormatters.
 */
public class MenuNode {

    public String menuId;

    public String parentId;

    public MenuNode parent;

    public String nodeType;

    public String label;

    public Properties properties = new Properties();

    public List children = new ArrayList();

    public Set tags = new HashSet();

    public MenuNode(String menuId, String parentId, String nodeType, String label) {
        this.menuId = menuId;
        this.parentId = parentId;
        this.nodeType = nodeType;
        this.label = label;
    }

    public MenuNode(String menuId, String parentId, String nodeType, String label, Properties properties) {
        this.menuId = menuId;
        this.parentId = parentId;
        this.nodeType = nodeType;
        this.label = label;
        // The caller's Properties instance is stored as the node's own.
        this.properties = properties;
    }

    public void setProperty(String key, String value) {
        // Properties rejects null keys and values, so a null of either is ignored.
        if (key != null && value != null) properties.put(key, value);
    }

    public void addTag(String tag) {
        if (tag != null) tags.add(tag);
    }

    /**
     * Overwrites any earlier parent and parentId of the child; adding the same child twice lists
     * it twice.
     */
    public void addChild(MenuNode child) {
        children.add(child);
        child.parent = this;
        child.parentId = this.menuId;
    }

    public String toString() {
        return nodeType + ":" + menuId + "," + label;
    }

}
