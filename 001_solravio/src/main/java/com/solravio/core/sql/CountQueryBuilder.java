/*
 * Turns a select statement into one that counts its rows, choosing the shape from the session's
 * database flags. One path wraps the simplifyQuery output in an outer SELECT COUNT(*) over a
 * subselect. The other splits the text into SELECT blocks with CompoundQuery and rewrites one
 * block's select list into COUNT(*) or COUNT(DISTINCT ...) over its FROM and WHERE. All methods
 * are static, and implementing SqlKeywords lets the code use AS, FROM, WITH and ALL unqualified.
 */
package com.solravio.core.sql;

import com.solravio.core.SqlDialect;
import com.solravio.core.SqlUtil;
import com.solravio.core.DatabaseSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds SQL count queries from the original select query statements.
 */
public class CountQueryBuilder implements SqlKeywords {

    /**
     * The alias given to the count column; COUNT_ALIAS_CLAUSE renders it quoted after AS and ends
     * with a space, so the next keyword can be appended directly.
     */
    public static final String COUNT_ALIAS = "CNT";

    protected static final String COUNT_ALIAS_CLAUSE = AS + " \"" + COUNT_ALIAS + "\" ";

    private CountQueryBuilder() {
    }

    /**
     * The session state picks the path: a DB2 session with a WITH query, a session neither DB2
     * nor SQL Server (rewritten per SELECT block), or otherwise a plain wrap of the simplified query.
     */
    public static String buildCountQuery(final String s, final DatabaseSession session) throws SqlSyntaxException, SqlValidationException, CountQueryException {
        if (session.isDB2() && s.trim().toUpperCase().startsWith(WITH)) {
            // skip the parenthesized WITH block
            int lb = s.indexOf('(') + 1;
            // p is the parenthesis depth, starting at 1 for the first '(' in the text, and the
            // loop stops with lb just past its matching ')'. For "WITH t AS (SELECT (1) x) SELECT
            // * FROM t", the prefix "WITH t AS (SELECT (1) x)" is kept and only " SELECT * FROM t"
            // is simplified and wrapped.
            int p = 1;
            while (p > 0 && lb < s.length()) {
                if (s.charAt(lb) == '(')
                    p++;
                if (s.charAt(lb) == ')')
                    p--;
                lb++;
            }
            String t = s.substring(0, lb) + " ";
            String temp = s.substring(lb);
            // The line break keeps the closing parenthesis off the last line of the inner text, so
            // a trailing '--' comment there cannot hide it.
            return t + SELECT + " " + "COUNT(*) " + COUNT_ALIAS_CLAUSE + FROM + "(" + simplifyQuery(temp) + "\r\n" + ") subselect";
        } else if (!session.isDB2() && !session.isSQLServer()) {
            // Each SELECT block gets its own count statement, but requireSingleStatement throws
            // CountQueryException when there is more than one block, so set-operator queries fail
            // on this path.
            final CompoundQuery cq = new CompoundQuery(s);
            final ArrayList queries = cq.getQueries();
            final String[] sql = new String[queries.size()];
            for (int i = 0; i < queries.size(); i++) {
                sql[i] = buildBlockCountQuery((SelectQuery) queries.get(i), session);
            }
            return requireSingleStatement(cq.getCombinationExpression(), sql);
        } else {
            // This branch handles DB2 text that does not start with WITH, and SQL Server sessions
            // that are not DB2.
            return "SELECT COUNT(*) " + COUNT_ALIAS_CLAUSE + FROM + "(" + simplifyQuery(s) + "\r\n" + ") subselect";
        }
    }

    protected static String requireSingleStatement(final String combinationExpression, final String[] sql) throws CountQueryException {
        if (sql.length > 1)
            throw new CountQueryException("Impossible to construct count query for combined expressions");
        return sql[0];
    }

    /**
     * Counts over the block's FROM and WHERE text, and the select list decides what is counted.
     * With no modifier other than ALL and no GROUP BY, the result is a plain COUNT(*). Otherwise
     * it counts distinct combinations: of the select columns when there is no GROUP BY (as for
     * SELECT DISTINCT a, b), or of the select items matched to the GROUP BY items, so each group
     * counts once.
     */
    protected static String buildBlockCountQuery(final SelectQuery ss, final DatabaseSession session) throws SqlSyntaxException, SqlValidationException {
        // Copy FROM ... WHERE
        String temp = "";
        if (ss.getClause(SqlKeywords.FROM) != null)
            temp += "FROM " + ss.getClause(SqlKeywords.FROM) + " ";
        if (ss.getClause(SqlKeywords.WHERE) != null)
            temp += "WHERE " + ss.getClause(SqlKeywords.WHERE);
        final boolean hasGroupBy = ss.getClause(SqlKeywords.GROUP_BY) != null;
        boolean useDistinct = ss.getSelectListModifiers() != null && !ss.getSelectListModifiers().equals(ALL);
        useDistinct = !useDistinct & !hasGroupBy;
        if (useDistinct)
            return "SELECT COUNT(*) " + COUNT_ALIAS_CLAUSE + temp;
        final ArrayList ac = excludeVariableColumns(ss.getSelectList());
        if (!hasGroupBy)
            return "SELECT COUNT( DISTINCT " + joinColumnExpressions(ac, session) + ") " + COUNT_ALIAS_CLAUSE + temp;
        final ArrayList gb = ss.getGroupByItems();
        final ArrayList ag = new ArrayList();
        for (final Iterator it3 = gb.iterator(); it3.hasNext(); ) {
            GroupByItem element = (GroupByItem) it3.next();
            // Entries that come back null are dropped later by joinColumnExpressions.
            ag.add(SelectQuery.findSelectItem(ac, element.getExpression()));
        }
        return "SELECT COUNT( DISTINCT " + joinColumnExpressions(ag, session) + ") " + COUNT_ALIAS_CLAUSE + temp;
    }

    protected static ArrayList excludeVariableColumns(final ArrayList original) throws SqlSyntaxException, SqlValidationException {
        final ArrayList ac = new ArrayList();
        for (final Iterator it2 = original.iterator(); it2.hasNext(); ) {
            final SelectColumn element = (SelectColumn) it2.next();
            final boolean variableColumn = element.getSubQuery() == null && element.getColumn().indexOf("@") >= 0 && !element.getColumn().matches(".*\\@\\w*[ ]?:[ ]?=.*");
            if (variableColumn) {
                element.markExcluded();
                ac.add(element);
            } else {
                ac.add(element);
            }
        }
        return ac;
    }

    /**
     * Drops null entries, null columns and excluded columns, quotes the rest with the session
     * dialect and lets the dialect join them into one expression.
     */
    protected static String joinColumnExpressions(final ArrayList original, final DatabaseSession session) {
        final SqlDialect db = session.getDialect();
        final ArrayList ac = new ArrayList(original.size());
        for (final Iterator it2 = original.iterator(); it2.hasNext(); ) {
            final SelectColumn element = (SelectColumn) it2.next();
            if (element != null && element.getColumn() != null && !element.isExcluded()) {
                ac.add(db.quoteIdentifier(element.getColumn()));
            }
        }
        final String[] cc = new String[ac.size()];
        System.arraycopy(ac.toArray(), 0, cc, 0, ac.size());
        return db.concatExpressions(cc);
    }

    /**
     * Returns the joined single line unchanged unless ORDER, FETCH, WITH or TOP appears anywhere
     * in it, in any case, even inside a longer word. In that case each block is rebuilt by
     * buildSelectText and the blocks are spliced back into the set expression.
     */
    public static String simplifyQuery(final String s) throws SqlSyntaxException, SqlValidationException {
        // make a one-liner without empty and comment lines
        String temp = joinLines(s);
        if (temp.toUpperCase().indexOf("ORDER") < 0 && temp.toUpperCase().indexOf("FETCH") < 0 && temp.toUpperCase().indexOf("WITH") < 0 && temp.toUpperCase().indexOf("TOP") < 0)
            return temp;
        final CompoundQuery cq = new CompoundQuery(temp);
        final String combinationExpression = cq.getCombinationExpression();
        final ArrayList queries = cq.getQueries();
        final String[] sql = new String[queries.size()];
        for (int i = 0; i < queries.size(); i++) {
            sql[i] = buildSelectText((SelectQuery) queries.get(i));
        }
        return substitutePlaceholders(combinationExpression, sql);
    }

    /**
     * Each kept line gets a leading space so neighbouring lines never fuse. A line starting with
     * '--' after trimming is dropped, but a '--' later in a line stays.
     */
    private static String joinLines(final String s) {
        String temp = "";
        final String[] splitStatements = s.split("\\n");
        for (int xk = 0; xk < splitStatements.length; xk++) {
            if (!SqlUtil.isEmpty(splitStatements[xk]) && !splitStatements[xk].trim().startsWith("--"))
                temp += " " + splitStatements[xk];
        }
        return temp;
    }

    /**
     * Emits only SELECT, FROM, WHERE, GROUP BY and HAVING, in that order, and leaves out ALL
     * because it is the default quantifier.
     */
    protected static String buildSelectText(final SelectQuery ss) {
        String temp = SqlKeywords.SELECT + " ";
        if (ss.getSelectListModifiers() != null && !ss.getSelectListModifiers().equals(SqlKeywords.ALL))
            temp += ss.getSelectListModifiers() + " ";
        temp += ss.getClause(SqlKeywords.SELECT) + " ";
        if (ss.getClause(SqlKeywords.FROM) != null)
            temp += SqlKeywords.FROM + " " + ss.getClause(SqlKeywords.FROM) + " ";
        if (ss.getClause(SqlKeywords.WHERE) != null)
            temp += SqlKeywords.WHERE + " " + ss.getClause(SqlKeywords.WHERE) + " ";
        if (ss.getClause(SqlKeywords.GROUP_BY) != null) {
            temp += SqlKeywords.GROUP_BY + " " + ss.getClause(SqlKeywords.GROUP_BY) + " ";
        }
        if (ss.getClause(SqlKeywords.HAVING) != null) {
            temp += SqlKeywords.HAVING + " " + ss.getClause(SqlKeywords.HAVING) + " ";
        }
        return temp.trim();
    }

    /**
     * Each run of digits in combinationExpression is an index into sql and is replaced by that
     * statement, while the text between runs is kept. For example, "0 UNION 1" with {"SELECT a
     * FROM t", "SELECT a FROM u"} gives "SELECT a FROM t UNION SELECT a FROM u".
     */
    protected static String substitutePlaceholders(final String combinationExpression, final String[] sql) {
        final Pattern p = Pattern.compile("([\\d]+)");
        final Matcher m = p.matcher(combinationExpression);
        String result = "";
        int lb = 0;
        while (m.find()) {
            final String t = sql[Integer.parseInt(m.group(1))];
            result += combinationExpression.substring(lb, m.start(1));
            result += t;
            lb = m.end(1);
        }
        result += combinationExpression.substring(lb);
        return result;
    }

    public static class CountQueryException extends Exception {
        public CountQueryException(String s) {
            super(s);
        }
    }
}
