/*
 * Splits one select-list entry into a column expression and an alias, then parses the column as a
 * subquery when it contains SELECT and keeps the result only if parsing succeeds. The excluded
 * flag is set from outside through markExcluded; CountQueryBuilder sets it for variable columns
 * and then leaves them out of COUNT(DISTINCT ...).
 */
package com.solravio.core.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One of the comma separated values in the SELECT clause of an SQL command. Each SelectColumn may have an alias or
 * subquery.
 */
public class SelectColumn extends SqlTokenizer {

    private String column = null;

    private String alias = null;

    private CompoundQuery subQuery = null;

    /**
     * Set only by markExcluded and never cleared.
     */
    private boolean excluded = false;

    /**
     * Column or expression
     */
    public String getColumn() {
        return column;
    }

    /**
     * Column alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Sub select or null
     */
    public CompoundQuery getSubQuery() {
        return subQuery;
    }

    public void markExcluded() throws SqlKeywords.SqlSyntaxException, SqlKeywords.SqlValidationException {
        excluded = true;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public SelectColumn(String s) throws SqlKeywords.SqlValidationException, SqlKeywords.SqlSyntaxException {
        super(s);
        splitAlias();
        parseSubQuery();
    }

    private void parseSubQuery() throws SqlKeywords.SqlValidationException, SqlKeywords.SqlSyntaxException {
        if (column.length() < SqlKeywords.SELECT.length())
            return;
        if (column.toUpperCase().indexOf(SqlKeywords.SELECT) < 0)
            return;
        // A syntax error is swallowed and leaves subQuery null, so the column is treated as a
        // plain expression.
        try {
            subQuery = new CompoundQuery(column);
        } catch (SqlKeywords.SqlSyntaxException e) {
        }
    }

    private void splitAlias() throws SqlKeywords.SqlValidationException {
        // Explicit AS alias
        KeywordMatch m = findTopLevelKeyword(SqlKeywords.AS);
        if (m != null) {
            column = rawSql.substring(0, m.position).trim();
            alias = rawSql.substring(m.position + m.matchedText.length()).trim();
            return;
        }
        // Alias separated by whitespace or parenthesis
        int splitPos = findSplitIndex(rawSql.length());
        if (splitPos >= 0) {
            // Unlike the AS branch, the column is not trimmed here, so "price  total" with two
            // spaces gives the column "price " with a trailing space.
            column = rawSql.substring(0, splitPos);
            alias = rawSql.substring(splitPos).trim();
            return;
        }
        column = rawSql;
    }

    /**
     * Finds the last separator before lastPos. It cannot split when that separator follows an
     * operator or empty text, or lies inside parentheses; "a + b" stays one column because the
     * text before its last space ends in '+'. A quoted separator makes it retry further left.
     */
    private int findSplitIndex(int lastPos) throws SqlKeywords.SqlValidationException {
        Pattern p = Pattern.compile("(" + SqlKeywords.SEPARATOR_CHARS + ")");
        Matcher m = p.matcher(rawSql.substring(0, lastPos));
        int splitPos = -1;
        while (m.find()) {
            splitPos = m.start(1);
        }
        if (splitPos == -1)
            return splitPos;
        if (isOperatorBefore(splitPos) || getScopeAt(splitPos).level != 0)
            return -1;
        if (isInQuotes(splitPos))
            splitPos = findSplitIndex(splitPos - 1);
        return splitPos;
    }

    /**
     * Empty text before the position counts as an operator, so a separator at the very start never
     * splits.
     */
    private boolean isOperatorBefore(int position) {
        String previous = rawSql.substring(0, position).trim();
        if (previous.isEmpty())
            return true;
        char lastChar = previous.charAt(previous.length() - 1);
        for (int i = 0; i < SqlKeywords.OPERATOR_CHARS.length; i++) {
            if (lastChar == SqlKeywords.OPERATOR_CHARS[i])
                return true;
        }

        return false;
    }

    /**
     * Reports the column, the alias and whether a subquery was parsed, on one line.
     */
    public String toDebugString() {

        String s = "";
        s += "column : ";
        s += column;
        s += ", alias : ";
        s += alias;
        s += ", isSubQuery : ";
        s += (subQuery != null);
        return s;
    }

}
