/*
 * Parses one join item of a FROM clause into table text, an optional alias, an optional ON
 * condition and, when the table text contains SELECT, a parsed subquery. The constructor must call
 * splitOnClause before parseSubQuery, because parseSubQuery reads the table that splitOnClause
 * sets.
 */
package com.solravio.core.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One of the JOIN clauses in the FROM part of an SQL command. Each join clause may have an alias or subquery and an
 * optional ON condition.
 */
public class JoinClause extends SqlTokenizer {

    private String table = null;

    private String alias = null;

    private CompoundQuery subQuery = null;

    /**
     * The keyword the item was introduced with, or null; it decides whether a missing ON is an
     * error.
     */
    private String joinType = null;

    private String onCondition = null;

    public String getTable() {
        return table;
    }

    public String getAlias() {
        return alias;
    }

    public CompoundQuery getSubQuery() {
        return subQuery;
    }

    public boolean hasSubQuery() {
        return subQuery != null;
    }

    public String getJoinType() {
        return joinType;
    }

    public String getOnCondition() {
        return onCondition;
    }

    public JoinClause(String s) throws SqlKeywords.SqlValidationException, SqlKeywords.SqlSyntaxException {
        this(s, null);
    }

    public JoinClause(String s, String joinType) throws SqlKeywords.SqlValidationException, SqlKeywords.SqlSyntaxException {
        super(s);
        this.joinType = joinType;
        splitOnClause();
        parseSubQuery();
    }

    private void splitOnClause() throws SqlKeywords.SqlValidationException, SqlKeywords.SqlSyntaxException {
        // ON
        String tableAlias = null;
        KeywordMatch onMatch = findTopLevelKeyword(SqlKeywords.ON_KEYWORD);
        if (onMatch != null) {
            // The text before the top-level ON holds the table plus alias, and the trimmed rest is
            // the condition.
            tableAlias = rawSql.substring(0, onMatch.position).trim();
            onCondition = rawSql.substring(onMatch.position + onMatch.matchedText.length()).trim();
        } else {
            tableAlias = rawSql;
            // Without ON, only a join type ending in JOIN other than CROSS JOIN fails, so null and
            // the comma form pass.
            if (joinType != null && joinType.endsWith(SqlKeywords.JOIN) && !joinType.equalsIgnoreCase(SqlKeywords.CROSS_JOIN)) {
                throw new SqlKeywords.SqlSyntaxException("No ON expression defined for JOIN");
            }
        }
        // The last separator splits the table from the alias: "orders o" gives table "orders" and
        // alias "o", and with no usable separator the whole text is the table.
        int splitPos = findTableEnd(tableAlias.length());
        if (splitPos >= 0) {
            table = tableAlias.substring(0, splitPos).trim();
            alias = tableAlias.substring(splitPos).trim();
        } else
            table = tableAlias.trim();
    }

    private void parseSubQuery() throws SqlKeywords.SqlValidationException, SqlKeywords.SqlSyntaxException {
        if (table.length() < SqlKeywords.SELECT.length())
            return;
        if (table.toUpperCase().indexOf(SqlKeywords.SELECT) < 0)
            return;
        // A syntax error leaves subQuery null, so the table stays plain text and hasSubQuery
        // reports false; a validation error still propagates.
        try {
            subQuery = new CompoundQuery(table);
        } catch (SqlKeywords.SqlSyntaxException e) {
        }
    }

    /**
     * Returns the position of the last separator before lastPos. It returns -1 when there is none
     * or when that separator lies inside parentheses, and searches further left when it is quoted.
     */
    private int findTableEnd(int lastPos) throws SqlKeywords.SqlValidationException {
        Pattern p = Pattern.compile("(" + SqlKeywords.SEPARATOR_CHARS + ")");
        Matcher m = p.matcher(rawSql.substring(0, lastPos));
        int splitPos = -1;
        while (m.find()) {
            splitPos = m.start(1);
        }
        if (splitPos == -1)
            return splitPos;
        if (getScopeAt(splitPos).level != 0)
            return -1;
        if (isInQuotes(splitPos))
            splitPos = findTableEnd(splitPos - 1);
        return splitPos;
    }
}
