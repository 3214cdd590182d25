/*
 * Base for reading a category together with its chain of parent categories. A subclass implements
 * load(), and the shown readers work on whatever result it leaves in currentResultSet. Callers
 * step rows with next(), read each level's ID and name by depth, and release the result through
 * close(), which hands it back to the session.
 */
package com.solravio.core;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class CategoryHierarchy {
	protected DatabaseSession session;
	protected UserContext userContext;
	protected ResultSet currentResultSet;	
	protected String entity;
	protected String categoryName;
	protected String parentId;
	protected String categoryId;

	/**
	 * Only read here, through isLoaded(); nothing in this class sets it, so subclasses own it.
	 */
	protected boolean loaded = false;
	
	protected CategoryHierarchy(DatabaseSession aSession, UserContext aUserContext, String anEntity, String aCategoryId) {
		session = aSession;
		userContext = aUserContext;
		entity = anEntity;
		categoryId = aCategoryId;
		}
	
	public abstract void load() throws SQLException;
	
	public boolean isLoaded() {
		return loaded;
		}
	
	public String getCategoryName() {
		return categoryName;
		}
	
	public void setCategoryName(String aCategoryName) {
		categoryName = aCategoryName;
		}
	
	public String getParentId() {
		return parentId;
		}
	
	public void setParentId(String aParentId) {
		parentId = aParentId;
		}

	/**
	 * Builds only the column list and FROM clause. Level 0 comes from alias c1 and parent levels 1
	 * to 7 from c2 to c8, so the caller must append joins defining c2 to c8.
	 */
	protected StringBuffer buildSelectQuery() {
		StringBuffer sb = new StringBuffer("SELECT ");
		sb.append("   c1.name AS \"Category\",");
		sb.append("   c1.id AS \"CatID\",");
		sb.append("   c2.name AS \"prev_1_name\",");
		sb.append("   c2.ID AS \"prev_1_ID\",");
		sb.append("   c3.name AS \"prev_2_name\",");
		sb.append("   c3.ID AS \"prev_2_ID\",");
		sb.append("   c4.name AS \"prev_3_name\",");
		sb.append("   c4.ID AS \"prev_3_ID\",");
		sb.append("   c5.name AS \"prev_4_name\",");
		sb.append("   c5.ID AS \"prev_4_ID\",");
		sb.append("   c6.name AS \"prev_5_name\",");
		sb.append("   c6.ID AS \"prev_5_ID\",");
		sb.append("   c7.name AS \"prev_6_name\",");
		sb.append("   c7.ID AS \"prev_6_ID\",");
		sb.append("   c8.name AS \"prev_7_name\",");
		sb.append("   c8.ID AS \"prev_7_ID\" ");
		sb.append("FROM ");
		// categoryName serves as the table name here; if it was never set, StringBuffer appends
		// the text null.
		sb.append(categoryName);
		sb.append(" c1 ");
		return sb;
		}
	
	public void close() throws SQLException {
		session.closeResultSet(currentResultSet);
		// Clearing the field makes next() return false afterwards.
		currentResultSet = null;
		}
	
	public boolean next() throws SQLException {
		return currentResultSet != null && currentResultSet.next();
		}
	
	public String getCategoryId(int level) throws SQLException {
    if (level == 0) {
      return currentResultSet.getString("CatID");
      }
    else {
      // Level n above 0 reads prev_n_ID, e.g. level 3 gives prev_3_ID from alias c4; only 0 to 7
      // name a selected column.
      return currentResultSet.getString("prev_" + level + "_ID");
      }
		}
	
	public String getCategoryLabel(int level) throws SQLException {
    if (level == 0) {
      return currentResultSet.getString("Category");
	    }
	  else {
	    return currentResultSet.getString("prev_" + level + "_name");
	    }
		}
	}
