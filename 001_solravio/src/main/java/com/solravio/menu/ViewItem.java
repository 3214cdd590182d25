/*
 * Holds one view's names, schema and table, icon blob id, link addresses and display flags, filled
 * through setters and read by the menu formatters. Fields are package-private, so code in this
 * package such as TreeMenuFormatter reads tableName directly, and categoryId, categoryName,
 * extraLink and extraUrl have no accessors. clone copies every field into a new instance.
 */
package com.solravio.menu;

public class ViewItem implements Cloneable {

	String viewName;
	String displayName;
	String blobId;
	String schemaName;
	String ownerName;
	String tableName;
	String url;
	boolean enabled;
    String caption;
    String description;
    String sortKey;
    String typeName;
    String cssClass;
    String tooltip;
    boolean leaf;
    boolean expanded;
    boolean selected;
    String viewUrl;
    String iconName;
    String link;
    String categoryId;
    String categoryName;
    String extraLink;
    String extraUrl;
    
    /**
     * Builds a new ViewItem and assigns each field instead of calling super.clone, so a subclass
     * instance comes back as a plain ViewItem; every field is a String or boolean, so the copy
     * shares no mutable state.
     */
    public Object clone() {
    	ViewItem res = new ViewItem();
        res.viewName=viewName;
        res.displayName=displayName;
        res.blobId=blobId;
        res.schemaName=schemaName;
        res.ownerName=ownerName;
        res.tableName=tableName;
        res.url=url;
        res.enabled=enabled;
    	res.caption=caption;
    	res.description=description;
    	res.sortKey=sortKey;
    	res.typeName=typeName;
    	res.cssClass=cssClass;
    	res.tooltip=tooltip;
    	res.leaf=leaf;
    	res.expanded=expanded;
    	res.selected=selected;
    	res.viewUrl=viewUrl;
    	res.iconName=iconName;
    	res.link=link;
    	res.categoryId=categoryId;
    	res.categoryName=categoryName;
    	res.extraLink=extraLink;
    	res.extraUrl=extraUrl;
    	return res;
    }
    
		public String getViewName() {
			return viewName;
		}
		public void setViewName(String viewName) {
			this.viewName = viewName;
		}

		/**
		 * The formatters compare this with the table name: on a lone view, equal names make a
		 * single view that links straight to it.
		 */
		public String getDisplayName() {
			return displayName;
		}
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		/**
		 * A non-empty value makes the formatters point the icon at the viewBlob address with this
		 * id; null or empty means no icon.
		 */
		public String getBlobId() {
			return blobId;
		}
		public void setBlobId(String blobId) {
			this.blobId = blobId;
		}

		public String getSchemaName() {
			return schemaName;
		}
		public void setSchemaName(String schemaName) {
			this.schemaName = schemaName;
		}

		public String getOwnerName() {
			return ownerName;
		}
		public void setOwnerName(String ownerName) {
			this.ownerName = ownerName;
		}

		/**
		 * In the entity handlers a null table name on a lone view also counts as a single view.
		 */
		public String getTableName() {
			return tableName;
		}
		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}

		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		public String getCaption() {
			return caption;
		}
		public void setCaption(String caption) {
			this.caption = caption;
		}
		
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		
		public String getSortKey() {
			return sortKey;
		}
		public void setSortKey(String sortKey) {
			this.sortKey = sortKey;
		}
		
		public String getTypeName() {
			return typeName;
		}
		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}
		
		public String getCssClass() {
			return cssClass;
		}
		public void setCssClass(String cssClass) {
			this.cssClass = cssClass;
		}
		
		public String getTooltip() {
			return tooltip;
		}
		public void setTooltip(String tooltip) {
			this.tooltip = tooltip;
		}
		
		public boolean isLeaf() {
			return leaf;
		}
		public void setLeaf(boolean leaf) {
			this.leaf = leaf;
		}
		
		public boolean isExpanded() {
			return expanded;
		}
		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}
		
		public boolean isSelected() {
			return selected;
		}
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		public String getViewUrl() {
			return viewUrl;
		}
		public void setViewUrl(String viewUrl) {
			this.viewUrl = viewUrl;
		}
		
		public String getIconName() {
			return iconName;
		}
		public void setIconName(String iconName) {
			this.iconName = iconName;
		}
		
		/**
		 * Used as the address of a single-view entity in the tree formatter.
		 */
		public String getLink() {
			return link;
		}
		public void setLink(String link) {
			this.link = link;
		}
		
		/**
		 * Example: display name Orders and table ORDERS give View: Orders.ORDERS.
		 */
		public String toString() {
			return "View: "+displayName+"."+tableName;
		}
	}
