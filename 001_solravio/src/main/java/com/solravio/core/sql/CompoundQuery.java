package com.solravio.core.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Parse incoming sql of one query or many concatenated quries.
 */
public class CompoundQuery extends SqlTokenizer {


    // list used for composition of a final data stream.
    private ArrayList queries = new ArrayList();
    private String combinationExpression = "";
    private String orderBy = null;


    public ArrayList getQueries() {
      return queries;
    }

    public String getCombinationExpression() {
      return combinationExpression;
    }

    public String getOrderBy() {
      return orderBy;
    }

    /**
     *  look for selectList, other and fromList
     *  each of them describe scope of further analyse
     *
     * @param rawSql string to parse
     */
    public CompoundQuery(final String rawSql) throws SqlValidationException, SqlSyntaxException {
        super(rawSql);
        parseQueries();
    }


    // search in sql for the word SELECT at any parenthis level
    // jump to the next select and sql
    // collect statement text
    private void parseQueries() throws SqlValidationException, SqlSyntaxException {

        KeywordMatch orderByMatch = null;
        // Finds the first SELECT at any depth; later ones are searched from the end of the
        // previous query.
        KeywordMatch selectKeyword = findKeywordAtLevel(SELECT, ScopeLevel.unboundedLevel(0), 0);
        int levelToClose = 0;
        while (selectKeyword != null) {

            ScopeLevel selectKeywordLevel = getScopeAt(selectKeyword.position);

            //order by is searched only once, before the first query is collected
            if ((orderBy == null) && queries.size() == 0) {
                // ORDER BY is taken at the first query's depth and its text runs to the end of
                // that scope. Its position then caps the text of every query collected below.
                orderByMatch = findKeywordAtLevel(ORDER_BY, selectKeywordLevel, selectKeyword.position);
                if (orderByMatch != null) {
                   orderBy = rawSql.substring(orderByMatch.position + orderByMatch.matchedText.length(),
                                              findScopeEnd(selectKeywordLevel, orderByMatch.position));
                } //if
            } // if

            // choose according to level (including)
            for (int i = 0; i < (selectKeywordLevel.level - levelToClose); i++) {
                combinationExpression += "( ";
            } // for
            levelToClose = selectKeywordLevel.level;
            combinationExpression += queries.size() + " ";

            // find first stop of the query at forward, it could be one of
            //  closed scope, ORDER BY, SET_OPERATORS
            int endLimit = findScopeEnd(selectKeywordLevel, selectKeyword.position);

            KeywordMatch stopAt = findNextKeyword(selectKeywordLevel, selectKeyword.position);
            // A set operator inside the current scope ends the query. Otherwise one further out is
            // found, and the parens closed in between are emitted first.
            if ((stopAt != null) && (stopAt.position < endLimit)) {
                endLimit = stopAt.position;
                combinationExpression += stopAt.keyword + " ";
            } // if
            else {
                stopAt = findNextKeyword(ScopeLevel.unboundedLevel(selectKeyword.position),
                                         selectKeyword.position);
                if (stopAt != null) {
                // unwind closed Parentheses of this inner scope
                int nLevelsToUp = countClosingParens(
                                              selectKeywordLevel.level, // current level
                                              selectKeyword.position,   // start
                                              stopAt.position);         // end
                //I add a space because other wise the scope close tokens will flow into a single token

                for (int i = 0; i < nLevelsToUp; i++) {
                    combinationExpression += ") ";
                    levelToClose--;
                } // for
                combinationExpression += stopAt.keyword + " ";
                } //if
            } // else

            if (orderByMatch != null) {
                endLimit = Math.min(endLimit, orderByMatch.position);
            } // if

            queries.add(new SelectQuery(rawSql.substring(selectKeyword.position, endLimit).trim()));

            // for the next iteration
            selectKeyword = findKeywordAtLevel(SELECT, ScopeLevel.unboundedLevel(selectKeyword.position),
                                                                                 endLimit);

        } // while

        // The text must contain at least one SELECT.
        if (queries.size() == 0) {
            throw new SqlSyntaxException("No sql select detected");
        } // if

        // Closes any levels still open so that the expression's parentheses balance.
        for (int i = 0; i < levelToClose; i++) {
            combinationExpression += ") ";
        } // for
    }


    /** Find out the amount or ")" should be put into given position
     *
     */
    private int countClosingParens(final int currentLevel,
                                   final int startFrom,
                                   final int endLimit) throws SqlValidationException {
        int ccParenPos = findScopeEnd(new ScopeLevel(currentLevel, startFrom), startFrom);

        // for the case of level change
        if (ccParenPos < endLimit) {
            // Each step finds the ")" of the current level. If it comes before endLimit, one scope
            // has closed and the search continues one level up. Level 0 ends at the sql end, so
            // recursion stops there.
            return 1 + countClosingParens(currentLevel - 1, ccParenPos, endLimit);
        } // if

        return 0;
    }


    /** find the next keyword of interest
     *
     */
    private KeywordMatch findNextKeyword(final ScopeLevel scopeLevel,
                                         final int startFrom) throws SqlValidationException {
        ArrayList kwPositions = new ArrayList();

        for (int i = 0; i < SET_OPERATORS.length; i++) {
            KeywordMatch keywordMatch = findKeywordAtLevel(SET_OPERATORS[i], scopeLevel, startFrom);
            if (keywordMatch != null) {
                kwPositions.add(keywordMatch);
            } // if
        } // for

        if (kwPositions.isEmpty()) {
            return null;
        } // if

        Collections.sort(kwPositions);

        // and return the first
        int nextPosition = Integer.MAX_VALUE;
        int nextKIndex = 0;

        // The earliest position is picked whatever the list order.
        for (int i = 0; i < kwPositions.size(); i++) {
            KeywordMatch keywordMatch = (KeywordMatch)kwPositions.get(i);
            if (keywordMatch.position < nextPosition) {
                nextKIndex = i;
                nextPosition  = keywordMatch.position;
            } // if
        } // for

        return (KeywordMatch)kwPositions.get(nextKIndex);
    }

    public String describe() {

        String r = "";
        r = describeTokens() + "\n\n-----------\n";
        r += "resultSetCombinationExpression : " + combinationExpression + "\n\n";
        Iterator queriesIter = queries.iterator();
        while (queriesIter.hasNext()) {
            SelectQuery q = ((SelectQuery)queriesIter.next());
            r += q.describe() + "\n\n";
        } // while
        r += "orderBy : " + orderBy;
        return r;
    }
}
