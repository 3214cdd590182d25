package com.solravio.core.sql;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Extract a list of table/columns used in given query, if the query is complex, i.e,
 * pick up column that does not appear in any join, and/or column of a table that have different
 * table prefix, column that is used in sub queries or any other statement thet able to utilize columns
 * for example ast subquery or expressions the query may steel fail and return false result.
 * this should be improved.
 * 
 */
public class ColumnExtractor {
	
	/**
	 * Holds static helpers only.
	 */
	private ColumnExtractor(){}
	
	/**
	 * Extract and return list of tables and their columns used in given query.
	 * 
	 * @param query - query to analyze
	 * @return ArrayList of TableField elements 
	 * @throws Exception if quotes are not closed or a column expression has no dot
	 */
	public static ArrayList extractColumns(SelectQuery query) throws Exception {
		ArrayList columns = new ArrayList();
		
		//first pass on selectList
		ArrayList selectList = query.getSelectList();
		for (int i = 0; i < selectList.size(); i++) {
			SelectColumn selectColumn = (SelectColumn)selectList.get(i);
			//TODO handle select column as subquery
			if (selectColumn.getSubQuery() != null) {
				continue;
			}

			String column = selectColumn.getColumn();
			
			//TODO improve it, remove true NULL only, using conext
			//TODO improve it - support strings with quotes
			//remove string literals
			column = column.replaceAll("\\'.*?\\'", "");			
			//remove NULL word
			column = Pattern.compile("([\\(|\\)|\\[|\\]|\\,|\\ ]|^)NULL([\\(|\\)|\\[|\\]|\\,|\\ ]|$)", Pattern.CASE_INSENSITIVE)
							.matcher(column).replaceAll("")
							//remove numbers as they also are indistingoushable with single dot
							.replaceAll("([\\(|\\)|\\[|\\]|\\,|\\ ]|^)\\d+([\\(|\\)|\\[|\\]|\\,|\\ ]|$)", "");
			if (column.length() == 0) {
				continue;	
			}
			String[] tokens = column.split("\\.");				
			ArrayList tableColumn = new ArrayList();
			
			//reconstruct dotless tokens
			String previousToken = "";
			for (int j = 0; j < tokens.length; j++) {
				// Pieces are rejoined while quotes stay unbalanced, so a dot inside a quoted name
				// does not split it.
				String token = previousToken + tokens[j];
				//do at the opened quotes in order to decide should next token needed
				int nQuotes = 0;
				int nDQuotes = 0;		
				for (int k = 0; k < token.length(); k++) {
					switch (token.charAt(k)) {
					case '\'': nQuotes++; break;
					case '"': nDQuotes++; break;
					}	
				}
				if (nQuotes % 2 == 0 && nDQuotes % 2 == 0) {
					tableColumn.add(token.trim());
					previousToken = "";
				} else {
					previousToken = token + ".";
				}
			}
			if (previousToken.length() > 0) {
				throw new Exception("Some of the column expressions quotes are not closed: " + column);
			}
			// Every remaining select item must hold a dot; an item such as COUNT(*) throws.
			if (tableColumn.size() < 2) {
				throw new Exception("No dote in given expression: " + column);	
			}
			//try resolve columns
			String table = lastToken((String)tableColumn.get(0));
			for (int j = 1; j < tableColumn.size(); j++) {
				String tokenColumn = (String)tableColumn.get(j);
				String cName = firstToken(tokenColumn);
				table = resolveTableName(query, table);
				if (table != null) {
					TableField tc = new TableField(table, cName);
					//check for duplication
					if (!columns.contains(tc)) {
						columns.add(tc);
					}
				}									
				table = lastToken(tokenColumn);
			}
		}		
		
		return columns;
	}
	
	private static String resolveTableName(SelectQuery query, String tableName) throws Exception {
		//TODO implement as hashtable lookup in query attribute
		ArrayList fromItems = query.getFromItems();
		for (int i = 0; i < fromItems.size(); i++) {
			JoinClause join = (JoinClause)fromItems.get(i);
			// Aliases compare case-sensitively. An unknown alias yields null and the column is
			// skipped.
			if (join.getAlias().equals(tableName)) {
				return join.getTable();
			}
		}        
		return null;
	}
	
	public static class TableField {
		private String table;
		private String field;		
		public String getTable() {
			return table;
		}
		public String getField() {
			return field;
		}
		public TableField(String table, String field) {
			this.table = table;
			this.field = field;
		}
		public String toString() {
			return "Table: " + table + "; Field: " + field;
		}
		
		/**
		 * The duplicate check in extractColumns relies on this table-and-field equality.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof TableField)) {
				return false;
			}
			TableField other = (TableField)o;
			return other.table.equals(table) && other.field.equals(field);
		}
	}
	
	
	public static String lastToken(String s) {
		return s.replaceAll("^.*(\\ |\\(|\\+|\\,|\\*)+(.*)", "$2").trim();		
	}
	
	public static String firstToken(String s) {
		return s.replaceAll("^(.+?)(\\ |\\)|\\+|\\,|\\*)+.*", "$1").trim();		
	}
	
}
