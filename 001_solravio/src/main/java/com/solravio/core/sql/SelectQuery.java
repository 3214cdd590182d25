package com.solravio.core.sql;

import com.solravio.core.SqlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse incoming sql.
 * 
 * <p>first pass parts into clauses
 * 
 */
public class SelectQuery extends SqlTokenizer {

    // elements members:
    // holds query clause keywords and their values
    private Hashtable clauses = new Hashtable();
    private String windowModifier = null;
    private String selectListModifiers = null;
    private ArrayList selectList = new ArrayList();
    private String whereClause = null;
    private ArrayList groupByItems = new ArrayList();
    private ArrayList fromItems = new ArrayList();


    // getters
    public String getClause(final String type) {
      return (String)clauses.get(type);
    }


    /** Return Window modifire as a string which cane be one of the followings:
     *  "TOP n", "LIMIT n", "FETCH FIST x ROWS ONLY"
     */
    public String getWindowModifier() {
      return windowModifier;
    }

    
    /** Return select list modifier as a string which cane be one of the followings:
     *  "ALL", "DISTINCT"
     */
    public String getSelectListModifiers() {
      return selectListModifiers;
    }

    /**
     * Returns select list items as collection of SelectColumn items.
     */
    public ArrayList getSelectList() {
      return selectList;
    }

    /**
     * Returns where clause as expression string.
     */
    public String getWhereClause() {
      return whereClause;
    }

    /**
     * Returns group by items as collection of GroupByItem items.
     */
    public ArrayList getGroupByItems() {
      return groupByItems;
    }

    /**
     * Returns from clouse items as collection of JoinClause items.
     */
    public ArrayList getFromItems() {
      return fromItems;
    }

	/**
	 * Return a set of table names that are referns in the query object. 
	 * Should not contain using result of cartizian products for example: if t1, t2, t3 used 
	 * in FROM and JOINs results should not contain the t1Xt2Xt3, but only t1, t2, t3. the same
	 * should apply on subqueries resoulution.
	 * @return table names set as a collection of Strings
	 */
	public ArrayList getTableNames() {
		ArrayList rv = new ArrayList();
		Iterator from_items_iter = fromItems.iterator();
		while (from_items_iter.hasNext()) {
			JoinClause from_item = (JoinClause)from_items_iter.next();
			if (from_item.hasSubQuery()) { // from item is subquery
				Iterator sub_query_iter = from_item.getSubQuery().getQueries().iterator();
				// retrieve table names in sub queries involved in current query
				while (sub_query_iter.hasNext()) {
					SelectQuery sub_query = (SelectQuery)sub_query_iter.next();
					// Subqueries contribute the table names of all their queries, and duplicates
					// are kept.
					rv.addAll(sub_query.getTableNames());
				}
			} else {
				rv.add(from_item.getTable());
			}
		} // while
    	Iterator l = selectList.iterator();
    	while (l.hasNext()) {
    		//TODO append base query select list columns to the list
    		l.next();
    	}
		
		return rv;
	}


    /**
     *  look for selectList, other and fromList
     *  each of them describe scope of further analyse
     *
     * @param rawSql string to parse
     */
    
    public SelectQuery(final String rawSql) throws SqlValidationException, SqlSyntaxException {
        super(rawSql);
        parse();
    }


    private void parse() throws SqlValidationException, SqlSyntaxException {

        // 1 first scan threw and populate keywordPositions
        ArrayList kwPositions = new ArrayList();

        // 2 scan over clause keywords
        // collect their positions and content

        for (int i = 0; i < CLAUSE_KEYWORDS.length; i++) {
            // Only the first top-level occurrence of each clause keyword is used.
            KeywordMatch keywordMatch = findTopLevelKeyword(CLAUSE_KEYWORDS[i]);
            if (keywordMatch != null) {
                kwPositions.add(keywordMatch);
            } // if
        } // for

        // Sorting puts the last keyword first, so consumeClause cuts clauses from the end: each
        // takes the text after its keyword and passes on the text before it. "SELECT a FROM t
        // WHERE x" gives WHERE "x", FROM "t", SELECT "a".
        Collections.sort(kwPositions);

        String temp_str = rawSql;
        for (int i = 0; i < kwPositions.size(); i++) {
            KeywordMatch keywordMatch = (KeywordMatch)kwPositions.get(i);
            temp_str = consumeClause(temp_str, keywordMatch);
        } // for

        // throw if SELECT is not one of the kewords
        if (clauses.get(SELECT) == null) {
            throw new SqlSyntaxException("No select clause detected");
        } // if

        // Modifiers are stripped before TOP is sought, so TOP is matched at the start of what
        // follows them.
        stripSelectModifiers();
        parseWindowClauses();
        parseSelectList();
        whereClause = (String)clauses.get(WHERE);

        // init groupByItems
        parseGroupBy();

        parseFrom();
    }


    private void parseWindowClauses() {
        extractTop();
        // When several apply, the last one extracted overwrites windowModifier.
        extractLimit();
        extractFetchFirst();
    }


    private void extractTop() {
        String selectClause = (String)clauses.get(SELECT);
        String regex = "(^TOP[\\s]+\\d+).*";
        Pattern tPattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.MULTILINE);

        Matcher patMatcher = tPattern.matcher(selectClause.toUpperCase());
        if (patMatcher.find()) {
            // The trailing .* consumes the rest, so the replacement leaves only the modifier, e.g.
            // "TOP 5" from "top 5 a, b". Its length then cuts the original-case clause to " a, b".
            windowModifier = patMatcher.replaceAll("$1");
            clauses.put(SELECT, selectClause.substring(windowModifier.length()));
        } // if
    }


    private void extractLimit() {
        if (clauses.get(LIMIT) != null) {
            windowModifier = "LIMIT " + clauses.get(LIMIT);
            clauses.remove(LIMIT);
        } // if
    }


    private void extractFetchFirst() {
    	if (clauses.get(FETCH_FIRST) != null) {
    		windowModifier = "FETCH FIRST " + clauses.get(FETCH_FIRST);
    		clauses.remove(FETCH_FIRST);
    	}
    }


    private String consumeClause(final String temp_str, final KeywordMatch keyword)  {
        clauses.put(keyword.keyword, temp_str.substring(
                                       keyword.position + keyword.matchedText.length()).trim());
        // Positions refer to rawSql and stay valid only because every remaining string is a prefix
        // of it.
        return temp_str.substring(0, keyword.position);
    }


  private void stripSelectModifiers() throws SqlValidationException {
      clauses.put(SELECT, extractSelectModifiers(((String)clauses.get(SELECT))).trim());
  }


    /** figure out the leading select modifiers such as ALL, DISTINCT,
     *  collect them into selectListModifiers and eleminate them from the select list
     *
     * @return the rest of select list tokens
     */
    private String extractSelectModifiers(final String selectListStr) throws SqlValidationException {
        SqlTokenizer tok = new SqlTokenizer(selectListStr);
        String head = tok.nextWord(0);

        // Null comes back when the clause is a single word with no separator after it.
        if (head == null) {
            return selectListStr;
        } // if

        for (int i = 0; i < QUANTIFIERS.length; i++) {
            String keyword = QUANTIFIERS[i];
            if (head.equalsIgnoreCase(keyword)) {
                if (selectListModifiers == null) {
                    selectListModifiers = "";
                } // if
                selectListModifiers += head + ' ';
                // Each recognised word is appended with a trailing space and the search repeats on
                // the rest, so "DISTINCT a" leaves the modifiers as "DISTINCT ".
                return extractSelectModifiers(selectListStr.substring(head.length()));
            } // if
        } // for

        return selectListStr;
    }

    /**
     * split the select clause on top level commas and parse select list elements
     * to SelectColumn objects.
     */
    private void parseSelectList() throws SqlValidationException, SqlSyntaxException {

        String selectClause = (String)clauses.get(SELECT);
        SqlTokenizer tokenizer = new SqlTokenizer(selectClause);
        int currentPosition = 0;
        KeywordMatch keywordMatch = null;

        // Only commas at depth 0 and outside quotes split, so "f(a, b)" and "','" stay whole.
        while ((keywordMatch = tokenizer.findTokenFrom(new String(new char[]{','}),
                                                       currentPosition, true)) != null) {

            String str = selectClause.substring(currentPosition, keywordMatch.position).trim();
            selectList.add(new SelectColumn(str));

            currentPosition = keywordMatch.position + 1; // inclusive comma
        } // while

        // The text after the last comma is always added, so an empty clause still yields one item.
        selectList.add(new SelectColumn(selectClause.substring(currentPosition,
                                                               selectClause.length()).trim())); // on more
    }

    /** parse  group by items
     */
    private void parseGroupBy() throws SqlValidationException, SqlSyntaxException {

        String groupByClause = (String)clauses.get(GROUP_BY);
        if (groupByClause == null) {
            return; //empty
        } // if

        SqlTokenizer tokenizer = new SqlTokenizer(groupByClause);
        int currentPosition = 0;
        KeywordMatch keywordMatch = null;

        while ((keywordMatch = tokenizer.findTokenFrom(new String(new char[]{','}),
                                                       currentPosition, true)) != null) {

            String str = groupByClause.substring(currentPosition, keywordMatch.position).trim();
            groupByItems.add(new GroupByItem(str));

            currentPosition = keywordMatch.position + 1; // inclusive comma
        } // while

        // and one more
        groupByItems.add(new GroupByItem(groupByClause.substring(currentPosition,
                                                                 groupByClause.length()).trim()));
    }


    public static SelectColumn findSelectItem(final ArrayList selectedList, final String item)
                throws SqlSyntaxException, SqlValidationException {
        // Digits are a 1-based ordinal, so "2" picks the second item. An ordinal past the list
        // throws.
        if (item.matches("\\d*")) { //remember the list count starts from 1 and not 0
            SelectColumn s = (SelectColumn)selectedList.get(Integer.parseInt(item) - 1);
            return s;
        } // if

        Iterator sItr = selectedList.iterator();
        while (sItr.hasNext()) {
            SelectColumn s = (SelectColumn)sItr.next();
            // Alias is tried before column text, and both compare ignoring case.
            if  ((s != null) && (s.getAlias() != null) && s.getAlias().equalsIgnoreCase(item)) {
               return s;
            }

            if  ((s != null) && (s.getColumn() != null) && s.getColumn().equalsIgnoreCase(item)) {
               return s;
            }
        } // while
        // An unmatched name yields a new SelectColumn built from it rather than null.
        return new SelectColumn(item);
    }

    /**
     * Parse FROM clause.
     */
    private void parseFrom() throws SqlValidationException, SqlSyntaxException {
        String fromClause = (String)clauses.get(FROM);

        // Without a FROM clause fromItems stays empty.
        if (SqlUtil.isEmpty(fromClause)) {
            return; // emty
        } // if

        SqlTokenizer tokenizer = new SqlTokenizer(fromClause);
        ArrayList joins = new ArrayList();

        for (int i = 0; i < JOIN_KEYWORDS.length; i++) {
            KeywordMatch keywordMatch = tokenizer.findTokenFrom(JOIN_KEYWORDS[i], 0, true);
            while (keywordMatch != null) {
                joins.add(keywordMatch);
                keywordMatch = tokenizer.findTokenFrom(JOIN_KEYWORDS[i],
                                                       keywordMatch.position +
                                                       1, true);
            } // while
        } // for

        int endPositionHint = fromClause.length();

        if (!joins.isEmpty()) {

            Collections.sort(joins);
            // Joins are sorted last first. The loop below slices from the end, with each join's
            // text running up to the start of the following join.
            removeRedundantJoins(joins);
            for (int i = 0; i < joins.size(); i++) {
                KeywordMatch keywordMatch = (KeywordMatch)joins.get(i);
                String tableStr = fromClause.substring(keywordMatch.position +
                                                       keywordMatch.matchedText.length(),
                                                       endPositionHint).trim();

                fromItems.add(new JoinClause(tableStr, keywordMatch.keyword));

                endPositionHint = keywordMatch.position;

            } // for
        } // if

        String tableStr = fromClause.substring(0, endPositionHint).trim();
        fromItems.add(new JoinClause(tableStr));

        if (!fromItems.isEmpty()) {
            // Reversal restores source order, base table first. "a JOIN b ON x LEFT JOIN c" gives
            // a, then b ON x with JOIN, then c with LEFT JOIN.
            Collections.reverse(fromItems);
        } // if
    }

    /**
     * remove 'JOIN' that came with 'INNER JOIN', 'LEFT OUTER JOIN' etc.
     */
    private void removeRedundantJoins(final ArrayList joins) {
        if (joins.size() < 2) { // no need to remove redundant
            return;
        } // if

        // Starting one before the end gives every candidate a neighbour. The last entry is the
        // earliest match and cannot lie inside an earlier one.
        for (int i = joins.size() - 2; i >= 0; i--) {
            KeywordMatch current = (KeywordMatch)joins.get(i);

            if (!current.keyword.equalsIgnoreCase("JOIN")) { //I need the JOIN itself only
                continue;
            } // if
            KeywordMatch next = (KeywordMatch)joins.get(i + 1);
            // The list is in descending position, so next is the earlier match. A JOIN starting
            // inside it belongs to that keyword and is dropped: for LEFT JOIN at 5 with length 9,
            // the JOIN at 10 is removed.
            if (next.keyword.endsWith("JOIN")
                    && (current.position < (next.position + next.matchedText.length()))) {
                joins.remove(i);
            } // if
        } // each
    }

    // describer for UI purposes
    private String describeSelectList() {
        String r = "\n\n===== select list :\n\n";
        Iterator selectColumns = selectList.iterator();
        while (selectColumns.hasNext()) {
            SelectColumn c = (SelectColumn)selectColumns.next();
            r += c.toDebugString() + "\n";
        }
        return r;
    }


    public String describe() {

        String r = "";
        r = "raw: " + rawSql;
        r += "\nselectList: " + clauses.get(SELECT);
        r += "\nfromClause: " + clauses.get(FROM);
        r += "\nwhereClause: " + clauses.get(WHERE);
        r += "\ngroupByClause: " + clauses.get(GROUP_BY);
        r += "\nhavingClause: " + clauses.get(HAVING);
        r += "\nselectListModifiers: " + selectListModifiers;
        r += "\nwindowModifier: " + windowModifier;
        r += describeSelectList();

        return r;
    }
}
