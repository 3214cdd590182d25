/*
 * Collects the keyword strings, regex fragments and character sets that the SQL parsing classes
 * use, plus the two checked exceptions they throw for syntax and validation failures. Classes that
 * implement it, such as CountQueryBuilder, read the constants unqualified.
 */
package com.solravio.core.sql;

/**
 * Constants defining the ANSI::SQL keywords
 *
 */
public interface SqlKeywords {

    /**
     * A non-capturing group matching whitespace, a parenthesis or the start of input; inside the
     * brackets '|' is literal, so it matches that character too.
     */
    String WORD_START = "(?:[\\s|\\(|\\)]|^)";

    /**
     * The same character class without the start anchor; SelectColumn and JoinClause split the
     * alias at its last match.
     */
    String SEPARATOR_CHARS = "[\\s|\\(|\\)]";

    String SELECT = "SELECT";

    String FROM = "FROM";

    String WHERE = "WHERE";

    String HAVING = "HAVING";

    String GROUP_BY = "GROUP BY";

    String LIMIT = "LIMIT";

    String FETCH_FIRST = "FETCH FIRST";

    String WITH = "WITH";

    char COMMA_CHAR = ',';

    String AS = "AS";

    /**
     * Group 1 captures TOP at the start of the text together with any whitespace and digits after
     * it, so "TOP 10 a, b" gives "TOP 10".
     */
    String TOP_PATTERN = "(^TOP[\\s]*\\d*).*";

    /**
     * When one of these characters ends the text before a separator, SelectColumn does not split
     * off an alias.
     */
    char[] OPERATOR_CHARS = new char[]{'+', '-', '*', '/', '%', '&', '|', '^', '=', '~'};

    /** Top level clause keywords */
    String[] CLAUSE_KEYWORDS = {
            SELECT, FROM, WHERE, HAVING, GROUP_BY, LIMIT, FETCH_FIRST, WITH
    };

    String ALL = "ALL";

    String DISTINCT = "DISTINCT";

    String DISTINCTROW = "DISTINCTROW";

    String UNIQUE = "UNIQUE";

    String[] QUANTIFIERS = {ALL, DISTINCT, DISTINCTROW, UNIQUE};

    String ORDER_BY = "ORDER BY";

    String JOIN = "JOIN";

    String INNER_JOIN = "INNER JOIN";

    String CROSS_JOIN = "CROSS JOIN";

    String LEFT_JOIN = "LEFT JOIN";

    String RIGHT_JOIN = "RIGHT JOIN";

    String FULL_JOIN = "FULL JOIN";

    String LEFT_OUTER_JOIN = "LEFT OUTER JOIN";

    String RIGHT_OUTER_JOIN = "RIGHT OUTER JOIN";

    String FULL_OUTER_JOIN = "FULL OUTER JOIN";

    String COMMA = ",";

    String ON_KEYWORD = "ON";

    /** Join keywords, including the comma separator */
    String[] JOIN_KEYWORDS = new String[]{
            INNER_JOIN, JOIN, LEFT_JOIN, RIGHT_JOIN, FULL_JOIN, LEFT_OUTER_JOIN, RIGHT_OUTER_JOIN, FULL_OUTER_JOIN, CROSS_JOIN, COMMA
    };

    String UNION_DISTINCT = "UNION DISTINCT";

    String UNION_ALL = "UNION ALL";

    String UNION = "UNION";

    String INTERSECT = "INTERSECT";

    String INTERSECT_ALL = "INTERSECT ALL";

    String EXCEPT = "EXCEPT";

    String EXCEPT_ALL = "EXCEPT ALL";

    String MINUS = "MINUS";

    String[] SET_OPERATORS =  {UNION_DISTINCT, UNION_ALL, UNION, INTERSECT, INTERSECT_ALL, EXCEPT, EXCEPT_ALL, MINUS};

    class SqlSyntaxException extends Exception {
        public SqlSyntaxException(String s) {
            super(s);
        }
    }

    class SqlValidationException extends Exception {
        public SqlValidationException(String s) {
            super(s);
        }
    }
}
