package com.solravio.core.sql;

/**
 * like SelectColumn but for GROUP BY clouse parsing needs.
 * 
 */
public class GroupByItem extends SqlTokenizer {

		public String getExpression() {
			return this.rawSql;
		}
		
		/**
		 * Construction validates the quotes and parentheses of one GROUP BY expression.
		 */
		public GroupByItem(String expression) throws SqlValidationException {
			super(expression);
		}
	
}
