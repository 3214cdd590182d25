/*
 * Builds the PostgreSQL forms of the analyzer's SQL: functions for date and time, sequence
 * lookups, string joining, LIMIT/OFFSET paging, full-text matching and identifier quoting. It also
 * rewrites a SELECT so that it joins a classification table for one category. Four nested readers
 * build large metadata queries over views, operations, query settings and category trees, and each
 * leaves its result in a result-set field it inherits. Every user-supplied string these methods
 * quote is passed through SqlUtil.escapeString with the current session or connection first. The
 * constructor records the nested classes in inherited fields.
 */
package com.solravio.database;

import com.solravio.core.BaseQueryView;
import com.solravio.core.DatabaseAnalyzer;
import com.solravio.core.UserContext;
import com.solravio.core.SqlUtil;
import com.solravio.core.OperationRecordReader;
import com.solravio.core.ActionOutput;
import com.solravio.core.BaseViewList;
import com.solravio.core.DatabaseSession;
import com.solravio.core.CategoryHierarchy;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Most methods only build SQL text and return it. The database is used by getLastInsertId, explain
 * and lookupReferences, and by categoryLink when it checks for a column.
 */
public class PostgreSQLDatabaseAnalyzer extends DatabaseAnalyzer {
	/**
	 * Used only by categoryLink, to report a failed check for the entity column.
	 */
	private static LoggingHandle logger = Logger
			.getHandle("com.solravio.enterprise.analyzers.PostgreSQLDatabaseAnalyzer");


	/**
	 * After super(db) stores the session, the four class objects of the nested readers are put
	 * into inherited fields, which is how this dialect's readers become known to the rest of the
	 * analyzer.
	 */
	public PostgreSQLDatabaseAnalyzer(DatabaseSession db) {
		super(db);
		viewsListClass = PostgreSQLAccessibleViewsList.class;
		operationsListClass = PostgreSQLAccessibleOperationsList.class;
		queryInfoClass = PostgreSQLQueryInfo.class;
		categoryListClass = PostgreSQLCategoryNavigationList.class;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solravio.core.DatabaseAnalyzer#currentTimestamp()
	 */
	public String currentTimestamp() {
		// The result is SQL text placed into statements, so the server fills in the time when the
		// statement runs, not Java.
		return "NOW()";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solravio.core.DatabaseAnalyzer#currentDate()
	 */
	public String currentDate() {
		// In PostgreSQL CURRENT_DATE is a keyword and takes no parentheses.
		return "CURRENT_DATE";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.solravio.core.DatabaseAnalyzer#getLastInsertId(java.sql.Connection
	 * , java.lang.String, java.lang.String)
	 */
	public String getLastInsertId(Connection conn, String table, String column)
			throws SQLException {
		// A null or empty table or column gives null without any round trip to the database.
		if (SqlUtil.isEmpty(table) || SqlUtil.isEmpty(column)) {
			return null;
		}
		// The sequence name follows PostgreSQL's naming for serial columns: table "orders" and
		// column "id" give SELECT CURRVAL ('orders_id_seq') AS "lid". CURRVAL depends on the
		// session, and it raises an error unless NEXTVAL ran on that sequence earlier in the same
		// session.
		return queryForString(conn, new StringBuffer().append("SELECT CURRVAL ('")
				.append(table).append("_").append(column)
				.append("_seq') AS \"lid\"").toString());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.solravio.core.DatabaseAnalyzer#getLastInsertId(java.sql.Connection
	 * )
	 */
	public String getLastInsertId(Connection conn) throws SQLException {
		// Without a table and a column no sequence name can be built, so this overload always
		// throws.
		throw new SQLException(
				"getLastInsertId(Connection) is not supported, use getLastInsertId(Connection conn, String table, String field) instead");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solravio.core.DatabaseAnalyzer#getLastInsertId()
	 */
	public String getLastInsertId() throws SQLException {
		// Always throws, for the same reason as the overload that takes only a connection.
		throw new SQLException(
				"getLastInsertId() is not supported, use getLastInsertId(Connection conn, String table, String field) instead");
	}

	/**
	 * A null value becomes the bare keyword NULL with no quotes. Any other value is escaped for
	 * the given session and wrapped in single quotes, so "12" becomes '12'. The method is static
	 * so that the nested readers can call it with their own session.
	 */
	private static String quoteValue(DatabaseSession db, String value) {
		if (value == null) {
			return "NULL";
		}
		return new StringBuffer().append("'")
				.append(SqlUtil.escapeString(db, value)).append("'").toString();
	}

	/**
	 * Runs a query and returns column 1 of the first row as a string. The statement is local and
	 * is closed here in all cases.
	 */
	private String queryForString(Connection conn, String query)
			throws SQLException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			// The cursor starts before the first row, so it must be advanced once before getString
			// can read a value.
			rs.next();
			return rs.getString(1);
		} catch (SQLException exc) {
			throw exc;
		} finally {
			// The result set is closed before the statement that produced it. Each close is
			// skipped when the step that opened it never ran.
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.solravio.core.DatabaseAnalyzer#joinWithOr(java.lang.String[])
	 */
	public String concatExpressions(String[] queries) {
		// In PostgreSQL, || joins strings; it is not a logical OR. {"a","b","c"} gives "( a || b
		// || c )", one element gives "( a )", and an empty array gives "(  )".
		StringBuffer result = new StringBuffer();
		result.append("( ");
		for (int i = 0; i < queries.length; i++) {
			if (i > 0) {
				result.append(" || ");
			}
			result.append(queries[i]);
		}
		result.append(" )");
		return result.toString();
	}

	/**
	 * The cast lets columns that are not text take part in || joins. COALESCE turns NULL into an
	 * empty string, because one NULL operand would make the whole joined result NULL. "price"
	 * gives COALESCE( CAST( price AS VARCHAR ), '' ).
	 */
	public String coalesceToText(String expr) {
		return new StringBuffer().append("COALESCE( CAST( ").append(expr)
				.append(" AS VARCHAR ), '' )").toString();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.solravio.core.DatabaseAnalyzer#encrypt(java.lang
	 * .String, java.lang.String)
	 */
	public String encrypt(String table, String column) {
		return null;
	}

	public String decrypt(String table, String column) {
		return null;
	}

	/**
	 * The result ends in ", " with the parenthesis still open, so the caller must append the
	 * remaining column names and the closing ")". valuesClause and getIdSelectClause put the
	 * generated ID first among the values, so the column order must match that.
	 */
	public String insertInto(String table, String columnList) {
		return new StringBuffer().append("INSERT INTO ").append(table)
				.append("( ").append(columnList).append(", ").toString();
	}

	/**
	 * The first value is always the next number from the sequence beIDGenerator. The clause ends
	 * in ", " so that the caller can append the remaining values and ")".
	 */
	public String valuesClause() {
		return " VALUES( NEXTVAL('beIDGenerator'), ";
	}

	/**
	 * This is the INSERT ... SELECT form of valuesClause. It also starts with
	 * NEXTVAL('beIDGenerator') and is left open for more select items.
	 */
	public String getIdSelectClause() {
		return " SELECT NEXTVAL('beIDGenerator'), ";
	}

	/**
	 * Method explainPlan.
	 *
	 * @param query
	 *            String
	 * @return ResultSet
	 * @throws SQLException
	 */
	public ResultSet explain(String query) throws SQLException {
		// A plain EXPLAIN without ANALYZE returns the planner's rows and does not run the
		// statement itself.
		return session.executeQuery(new StringBuffer().append("EXPLAIN ")
				.append(query).toString());
	}

	/**
	 * Method lookupReferences.
	 *
	 * @param requestKey
	 *            String
	 * @param user
	 *            UserContext
	 * @param tableName
	 *            String
	 * @param columnNameListWR
	 *            String
	 * @return Map
	 * @throws SQLException
	 */
	public Map lookupReferences(String requestKey, UserContext user,
			String tableName, String columnNameListWR) throws SQLException {
		// Both sides of the column match are lowercased, so column names are compared without
		// regard to case. columnNameListWR is appended as given, so it must already be a
		// parenthesized SQL list such as ('customerid','ownerid'). The LEFT JOIN keeps references
		// that have no selection view, and their q columns come back null. Rows with a null
		// tableTo are left out. The inherited queryReferences runs the SQL and builds the map.
		StringBuffer sqlBuffer = new StringBuffer("SELECT ");
		sqlBuffer
				.append("LOWER(t.columnsFrom) AS \"columnsFrom\", t.tableTo AS \"tableTo\", t.columnsTo AS \"columnsTo\", ");
		sqlBuffer.append("q.query AS \"query\", q.ID AS \"ID\", q.name AS \"qname\" ");
		sqlBuffer.append(" FROM table_refs t ");
		sqlBuffer
				.append(" LEFT JOIN queries q ON t.selectionViewID = q.ID ");
		sqlBuffer.append("WHERE t.tableFrom = '").append(SqlUtil.escapeString(session, tableName))
				.append("' ");
		sqlBuffer.append("     AND LOWER(t.columnsFrom) IN ").append(
				columnNameListWR);
		sqlBuffer.append(" AND t.tableTo IS NOT NULL ");
		return queryReferences(requestKey, user, sqlBuffer.toString());
	}

	/**
	 * Method categoryLink.
	 *
	 * @param oldQuery
	 *            String
	 * @param entity
	 *            String
	 * @param primaryKey
	 *            String
	 * @param categoryID
	 *            String
	 * @param isOpposite
	 *            boolean
	 * @param classificationTable
	 *            String
	 * @return String
	 */
	public String categoryLink(String oldQuery, String entity,
			String primaryKey, String categoryID, boolean isOpposite,
			String classificationTable) {
		// A null query stays null. Any query whose first word is not SELECT is returned unchanged
		// at the end of the method.
		if (oldQuery == null) {
			return null;
		}
		String entityName = entity;
		// The delimiter set passed to StringTokenizer.nextToken stays in force for the calls after
		// it. That is why every call here names its delimiters explicitly.
		StringTokenizer tokenizer = new StringTokenizer(oldQuery.trim());
		if (tokenizer.hasMoreTokens()
				&& tokenizer.nextToken(" \r\n\t\f").equalsIgnoreCase("select")) {
			// Adding '.' to the delimiters makes the first select item yield the qualifier before
			// the dot. "SELECT orders.id FROM orders" gives "orders", which is then used as the
			// table name in the join condition.
			String tableName = tokenizer.nextToken(" \r\n\t\f.");
			// With ALL or DISTINCT the real first item is one token later. "SELECT DISTINCT t.a
			// FROM t" gives "t".
			if (tableName.equalsIgnoreCase("ALL")
					|| tableName.equalsIgnoreCase("DISTINCT")) {
				tableName = tokenizer.nextToken(" \r\n\t\f.");
			}
			String joinWithCategories = null;
			boolean isEntityColumnInCategories = false;
			// If the check fails, the error is logged and the flag stays false, so the
			// composite-key join form is used.
			try {
				isEntityColumnInCategories = SqlUtil.columnExists(
						session, classificationTable,
						"entity");
			} catch (SQLException exc) {
				Logger.error(logger,
						"When checking for entity column in classifications",
						exc);
			}
			// With an entity column, the classification row must match both the entity literal and
			// recordID = table.primaryKey. Without one, recordID must hold the entity and the key
			// joined by a dot: entity "orders" and key 17 must match recordID 'orders.17'.
			if (isEntityColumnInCategories) {
				joinWithCategories = new StringBuffer().append("'")
						.append(SqlUtil.escapeString(session, entity)).append("' = ")
						.append(classificationTable).append(".entity AND ")
						.append(tableName).append(".").append(primaryKey)
						.append(" = ").append(classificationTable).append(
								".recordID ").toString();
			} else {
				joinWithCategories = new StringBuffer().append("('")
						.append(SqlUtil.escapeString(session, entity)).append(".' || ").append(tableName)
						.append(".").append(primaryKey).append(" ) = ")
						.append(classificationTable).append(".recordID ")
						.toString();
			}
			String joinClause;
			// In the opposite case there is a LEFT JOIN with no category condition, and rows are
			// kept only where no classification row matched. So the rows kept are those with no
			// classification at all, not only those outside categoryID. Otherwise an INNER JOIN
			// limited to the given categoryID keeps only the matching records.
			if (isOpposite) {
				joinClause = new StringBuffer().append(" LEFT JOIN ")
						.append(classificationTable).append(" ON ").append(
								joinWithCategories).append(" WHERE ").append(
								classificationTable).append(".ID IS NULL ")
						.toString();
			} else {
				joinClause = new StringBuffer().append(" INNER JOIN ")
						.append(classificationTable).append(" ON ").append(
								classificationTable).append(".categoryID = '")
						.append(SqlUtil.escapeString(session, categoryID)).append("' AND ").append(
								joinWithCategories).append(" ").toString();
			}
			String whereClause;
			// whereClause is spliced in front of an existing WHERE. The opposite join text already
			// holds its own WHERE, so it ends in AND to chain the original conditions. The normal
			// join ends in WHERE so that they can follow.
			if (isOpposite) {
				whereClause = new StringBuffer().append(joinClause).append(
						"AND ").toString();
			} else {
				whereClause = new StringBuffer().append(joinClause).append(
						"WHERE ").toString();
			}
			// Tokens inside parentheses, such as subqueries, are skipped through
			// SqlUtil.skipParenthesized. Everything before the first top-level FROM is ignored.
			// After that, the first ORDER, GROUP or WHERE decides where the join goes.
			boolean fromFound = false;
			while (tokenizer.hasMoreTokens()) {
				// Only whitespace delimiters again, so dots no longer split tokens the way they
				// did at the select-list step.
				String token = tokenizer.nextToken(" \r\n\t\f");
				if (SqlUtil.skipParenthesized(token, tokenizer)) {
					continue;
				}
				if (!fromFound) {
					if (token.equalsIgnoreCase("FROM")) {
						fromFound = true;
					}
					continue;
				}
				if (token.equalsIgnoreCase("ORDER")
						|| token.equalsIgnoreCase("GROUP")) {
					// The join text is inserted before the last place where the token's exact
					// spelling appears in the original string. "SELECT t.a FROM t ORDER BY a"
					// gives "SELECT t.a FROM t  INNER JOIN … ORDER BY a".
					int ind1 = oldQuery.lastIndexOf(token);
					return new StringBuffer().append(oldQuery.substring(0, ind1)).append(
							joinClause).append(oldQuery.substring(ind1)).toString();
				}
				if (token.equalsIgnoreCase("WHERE")) {
					// SqlUtil.spliceWhere gets whereClause, which ends in "WHERE " or "AND ", so
					// the query's own conditions can come after the new join.
					return SqlUtil.spliceWhere(oldQuery, whereClause);
				}
			}
			// With no WHERE, ORDER or GROUP after FROM, the join is added at the end of the query.
			return new StringBuffer().append(oldQuery).append(joinClause).toString();
		}
		return oldQuery;
	}

	/**
	 * Method quoteIdentifier.
	 *
	 * @param identifier
	 *            String
	 * @return String
	 */
	public String quoteIdentifier(String identifier) {
		// Names that fail isSimpleIdentifier are wrapped in double quotes. "_tmp" becomes
		// "\"_tmp\"", while "orders" comes back unchanged.
		if (!isSimpleIdentifier(identifier)) {
			return new StringBuffer().append("\"").append(identifier)
					.append("\"").toString();
		}
		return identifier;
	}

	/**
	 * Method applyLimit.
	 *
	 * @param query
	 *            StringBuffer
	 * @param offset
	 *            long
	 * @param limit
	 *            long
	 * @return int
	 */
	public int applyLimit(StringBuffer query, long offset, long limit) {
		// Returns 0 and leaves the buffer as it was for: null, a limit of at least
		// Integer.MAX_VALUE, a top-level UNION, an empty query, a query not starting with SELECT,
		// no FROM token, or any LIMIT token. It returns 3 only after appending the clause. "SELECT
		// a FROM t" with offset 20 and limit 10 becomes "SELECT a FROM t LIMIT 10 OFFSET 20".
		if (query == null) {
			return 0;
		}
		// A limit this large adds no clause at all.
		if (limit >= Integer.MAX_VALUE) {
			return 0;
		}
		String queryToStr = query.toString().trim();
		// A LIMIT appended after a UNION would apply to the whole union, so such queries are left
		// alone.
		if (SqlUtil.hasTopLevelUnion(queryToStr)) {
			return 0;
		}
		StringTokenizer queryTokens = new StringTokenizer(queryToStr);
		String token = null;
		if (queryTokens.hasMoreTokens()) {
			token = queryTokens.nextToken(" \r\n\t\f");
		} else {
			return 0;
		}
		if (token.equalsIgnoreCase("SELECT")) {
			// search for FROM
			boolean isFROMFound = false;
			// This scan does not skip parentheses, so a FROM or LIMIT inside a subquery also
			// counts. Both words must stand apart as separate tokens between whitespace.
			while (queryTokens.hasMoreTokens()) {
				token = queryTokens.nextToken(" \r\n\t\f");
				if (token.equalsIgnoreCase("FROM")) {
					isFROMFound = true;
				} else if (token.equalsIgnoreCase("LIMIT")) { // query already
					// has a LIMIT
					return 0;
				}
			}
			if (!isFROMFound) {
				return 0;
			}
			query.append(" LIMIT ").append(limit).append(" OFFSET ").append(
					offset);
			// 3 is returned only on this path; every other exit returns 0.
			return 3;
		}
		return 0;
	}

	private static String buildExcludeCategoryClause(String categoriesColumn,
			String categoryID) {
		StringBuffer categoryClause = new StringBuffer();
		categoryClause.append(new StringBuffer().append(" ( ").append(
				categoriesColumn).append(" IS NULL OR NOT ( ").toString());
		categoryClause.append(categoriesColumn).append(" = '").append(
				categoryID).append("' OR ");
		categoryClause.append(categoriesColumn).append(" LIKE '").append(
				categoryID).append(",%' OR ");
		categoryClause.append(categoriesColumn).append(" LIKE '%,").append(
				categoryID).append("' OR ");
		categoryClause.append(categoriesColumn).append(" LIKE '%,").append(
				categoryID).append(",%' ");
		categoryClause.append(" ) ) ");
		return categoryClause.toString();
	}

	/**
	 * Method fullTextMatch.
	 *
	 * @param columnName
	 *            String
	 * @param stringValue
	 *            String
	 * @return String
	 */
	public String fullTextMatch(String columnName, String stringValue) {
		// The value is escaped and quoted as a text-search query, while columnName goes in as a
		// raw expression. ("body", "cat & dog") gives to_tsquery('cat & dog') @@
		// to_tsvector(body). No text-search configuration is named, so the server's default one
		// applies.
		return new StringBuffer().append("to_tsquery('").append(SqlUtil.escapeString(session, stringValue))
				.append("') @@ to_tsvector(").append(columnName).append(")")
				.toString();
	}

	/**
	 * Method isLimitSupported.
	 *
	 * @return boolean
	 */
	public boolean isLimitSupported() {
		// applyLimit above is the method that adds the LIMIT/OFFSET clause.
		return true;
	}

	public boolean isSimpleIdentifier(String name) {
		// Adds one rule to the base check: a name starting with an underscore is not simple, so
		// quoteIdentifier quotes it. Because && short-circuits, startsWith runs only when the base
		// check has passed.
		return super.isSimpleIdentifier(name) && !name.startsWith("_");
	}

	/**
	 * Builds one of several menu queries for a user and keeps the scrollable result in the
	 * inherited resultSet field.
	 */
	public static class PostgreSQLAccessibleViewsList extends BaseViewList
			implements ActionOutput {

		/**
		 * Constructor for PostgreSQLAccessibleViewsList.
		 *
		 * @param session
		 *            DatabaseSession
		 * @param user
		 *            UserContext
		 * @param context
		 *            String
		 * @param platform
		 *            String
		 */
		public PostgreSQLAccessibleViewsList(DatabaseSession session,
				UserContext user, String context, String platform) {
			super(session, user, context, platform);
		}

		/**
		 * The type string picks the query shape: "table", "dictionary" or "metadata", "default",
		 * and any other value, which is taken as a category ID. Each shape lists only views that
		 * are not invisible, whose context is unset or equals context, whose notSupported list
		 * leaves out platform, and that are granted to one of the user's roles or to the user.
		 */
		public void selectCategory(String type) throws SQLException {
			String userName = user.getUserName();
			String lang = user.getLocale().getLanguage();
			String userClause;
			// With no user name, " 1<>1 " is never true. The per-user grant join then matches
			// nothing, and only role grants can make a view visible.
			if (userName != null) {
				userClause = new StringBuffer().append(" qpu.user_name = '")
						.append(SqlUtil.escapeString(session, user.getUserName())).append(
								"' ").toString();
			} else {
				userClause = " 1<>1 ";
			}

			StringBuffer sqlBuf;
			if ("table".equals(type)) {
				// table entities
				sqlBuf = new StringBuffer();
				// DISTINCT is needed because a view granted to several roles, or to a role and the
				// user, would otherwise show up once per matching grant row.
				sqlBuf.append("SELECT DISTINCT ");
				sqlBuf.append("   q.ID AS \"Id\", ");
				sqlBuf
						.append("   COALESCE( lme.message, e.displayName, e.name ) AS \"Entity\", ");
				sqlBuf.append("   eicon.ID AS \"entityIconID\", ");
				sqlBuf.append("   e.name AS \"Table\", ");
				sqlBuf.append("   q.name AS \"View\", ");
				sqlBuf.append("   q.newDataCheckQuery AS \"newDataCheckQuery\", ");
				sqlBuf
						.append("   COALESCE( lmq_m.message, q.menuName, lmq.message, q.name ) AS \"viewName\", ");
				sqlBuf.append("   vicon.ID AS \"viewIconID\", ");
				sqlBuf.append("   q.isSecure AS \"isSecure\", ");
				sqlBuf.append("   q.isSlow AS \"isSlow\", ");
				sqlBuf.append("   q.isCacheable AS \"isCacheable\", ");
				sqlBuf.append("   q.isReplicated AS \"isReplicated\", ");
				// The user's isCategorizedOnly setting wins over the role's through COALESCE. Only
				// a final 'yes' exposes the root category's ID.
				sqlBuf
						.append("   CASE WHEN ( COALESCE(qpu.isCategorizedOnly,qpr.isCategorizedOnly) = 'yes' ) THEN cat.ID ELSE NULL END AS \"startCategory\", ");
				sqlBuf
						.append("   CASE WHEN ( q.type = 'static' ) THEN q.query ELSE NULL END AS \"staticLink\", ");
				sqlBuf
						.append("   COALESCE( lmsd.message, q.shortDescription, lmq.message, q.name ) AS \"shortDescription\", ");
				// The Insert operation's ID and localized name come back only when that operation
				// is granted through a role or to the user; otherwise they are NULL.
				sqlBuf
						.append("   CASE WHEN ( opr.operID IS NOT NULL OR opu.operID IS NOT NULL ) THEN o.ID ELSE NULL END AS \"insertOpId\", ");
				sqlBuf
						.append("   CASE WHEN ( opr.operID IS NOT NULL OR opu.operID IS NOT NULL ) THEN COALESCE( lmo.message, o.name ) ELSE NULL END AS \"insertOpName\", ");
				// A search operation ID is given only when the view has no parameter operation,
				// the Filter operation is linked to this view, and it is granted to a role or to
				// the user.
				sqlBuf
						.append("   CASE WHEN ( par.ID IS NULL AND fopq.operID IS NOT NULL AND ( fopr.operID IS NOT NULL OR fopu.operID IS NOT NULL ) ) THEN fo.ID ELSE NULL END AS \"searchOpId\", ");
				sqlBuf.append("   par.ID AS \"paramOpId\", ");
				sqlBuf.append("   par.code AS \"paramOpCode\" ");
				sqlBuf.append(" FROM entities e ");
				sqlBuf
						.append("     LEFT JOIN icons eicon ON eicon.ownerID = 'entities.' || e.name ");
				// Only root categories, with parentID 0 or NULL, are joined, so startCategory
				// points at the top of the entity's tree.
				sqlBuf
						.append("     LEFT JOIN categories cat ON e.name = cat.entity AND ( cat.parentID = 0 OR cat.parentID IS NULL ) ");
				sqlBuf
						.append("     LEFT JOIN operations o ON e.name = o.table_name AND o.name = 'Insert' ");
				sqlBuf
						.append("     LEFT JOIN localizedMessages lmo ON lmo.langCode = '")
						.append(lang).append(
								"' AND o.table_name = lmo.entity AND lmo.topic = '")
						.append("operationName").append(
								"' AND lmo.messageKey = o.name ");
				sqlBuf
						.append("     LEFT JOIN operations_per_role opr ON o.ID = opr.operID AND opr.role_name IN ")
						.append(user.getRoleList());
				sqlBuf
						.append("     LEFT JOIN operations_per_user opu ON o.ID = opu.operID AND opu.user_name = '")
						.append(SqlUtil.escapeString(session, user.getUserName()))
						.append("' ");
				sqlBuf
						.append("     LEFT JOIN localizedMessages lme ON lme.langCode = '")
						.append(lang).append(
								"' AND e.name = lme.entity AND lme.topic = '")
						.append("displayName").append(
								"' AND lme.messageKey = e.displayName ");
				// In PostgreSQL the comma binds more loosely than explicit JOINs. The LEFT JOINs
				// above attach to entities e, the ones below attach to queries q, and the WHERE
				// condition e.name = q.table_name links the two groups.
				sqlBuf.append(", queries q ");
				sqlBuf
						.append("     LEFT JOIN icons vicon ON vicon.ownerID = 'queries.' || q.ID ");
				sqlBuf
						.append("     LEFT JOIN contexts ctx ON q.contextID = ctx.ID ");
				sqlBuf
						.append("     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID ");
				sqlBuf
						.append("     LEFT JOIN localizedMessages lmq ON lmq.langCode = '")
						.append(lang).append(
								"' AND q.table_name = lmq.entity AND lmq.topic = '")
						.append("viewName").append(
								"' AND lmq.messageKey = q.name ");
				sqlBuf
						.append("     LEFT JOIN localizedMessages lmq_m ON lmq_m.langCode = '")
						.append(lang).append(
								"' AND q.table_name = lmq_m.entity AND lmq_m.topic = '")
						.append("viewMenuName").append(
								"' AND lmq_m.messageKey = q.menuName ");
				sqlBuf
						.append("     LEFT JOIN localizedMessages lmsd ON lmsd.langCode = '")
						.append(lang).append(
								"' AND q.table_name = lmsd.entity AND lmsd.topic = '")
						.append("viewShortDescription")
						.append(
								"' AND lmsd.messageKey = q.shortDescription ");
				sqlBuf
						.append("     LEFT JOIN operations fo ON q.table_name = fo.table_name AND fo.name = 'Filter' ");
				sqlBuf
						.append("     LEFT JOIN operations_per_query fopq ON fo.ID = fopq.operID AND q.ID = fopq.queryID ");
				sqlBuf
						.append("     LEFT JOIN operations_per_role fopr ON fo.ID = fopr.operID AND fopr.role_name IN ")
						.append(user.getRoleList());
				sqlBuf
						.append("     LEFT JOIN operations_per_user fopu ON fo.ID = fopu.operID AND fopu.user_name = '")
						.append(SqlUtil.escapeString(session, user.getUserName()))
						.append("' ");
				sqlBuf
						.append(" LEFT JOIN queries_per_role qpr ON qpr.queryID = q.ID AND qpr.role_name in ")
						.append(user.getRoleList()).append("  ");
				sqlBuf
						.append(" LEFT JOIN queries_per_user qpu ON qpu.queryID = q.ID AND ")
						.append(userClause);
				sqlBuf
						.append(" WHERE e.name = q.table_name AND e.type IN ( ");
				sqlBuf.append("'").append("table").append("' ) ");
				sqlBuf.append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ");
				// Only views that are not in any category appear here. Views in a category are
				// listed by the final branch.
				sqlBuf.append("    AND q.categoryID IS NULL ");
				sqlBuf
						.append("    AND ( ctx.ID IS NULL OR ctx.name = '")
						.append(context).append("' ) ");
				// REGEXP_SPLIT_TO_TABLE turns 'web,mobile' into the rows web and mobile, so
				// platform 'web' hides the view. A NULL notSupported gives no rows, NOT IN over an
				// empty set is true, and the view stays.
				sqlBuf
						.append("    AND NOT ('").append(platform)
						.append(
								"' IN (SELECT REGEXP_SPLIT_TO_TABLE(q.notSupported, ','))) ");
				sqlBuf.append("    AND (  qpr.queryID IS NOT NULL OR qpu.queryID IS NOT NULL ) ");
				// The aliases are double-quoted because PostgreSQL folds unquoted names to
				// lowercase, and these aliases contain capitals.
				sqlBuf.append(" ORDER BY \"Entity\", \"Id\"");

			} else if ("dictionary".equals(type) || "metadata".equals(type)) {
				// dictionaries and metadata
				sqlBuf = new StringBuffer();
				// type can only be "dictionary" or "metadata" here, and it is used directly as the
				// e.type value. Only each entity's "All records" view is listed.
				sqlBuf.append("SELECT DISTINCT ");
				sqlBuf.append("q.ID AS \"Id\", ");
				sqlBuf
						.append("COALESCE( lme.message, e.displayName ) AS \"Entity\", ");
				sqlBuf.append("eicon.ID AS \"entityIconID\", ");
				sqlBuf.append("   e.name AS \"Table\", ");
				sqlBuf
						.append("   CASE WHEN ( fopq.operID IS NOT NULL AND ( fopr.operID IS NOT NULL OR fopu.operID IS NOT NULL )) THEN fo.ID ELSE NULL END AS \"searchOpId\", ");
				sqlBuf.append(" q.isSecure AS \"isSecure\", ");
				sqlBuf.append("   q.isSlow AS \"isSlow\", ");
				sqlBuf.append("   q.isCacheable AS \"isCacheable\", ");
				sqlBuf.append("   q.isReplicated AS \"isReplicated\" ");
				sqlBuf.append("FROM entities e ");
				sqlBuf
						.append("     LEFT JOIN icons eicon ON eicon.ownerID = 'entities.' || e.name ");
				sqlBuf
						.append("     LEFT JOIN localizedMessages lme ON lme.langCode = '")
						.append(lang)
						.append(
								"' AND e.name = lme.entity AND lme.topic = '")
						.append("displayName")
						.append("' AND lme.messageKey = e.displayName ");
				sqlBuf.append(", queries q ");
				sqlBuf
						.append("     LEFT JOIN contexts ctx ON q.contextID = ctx.ID ");
				sqlBuf
						.append("     LEFT JOIN queries_per_role qr ON qr.queryID = q.ID AND qr.role_name IN ")
						.append(user.getRoleList()).append(" ");
				sqlBuf
						.append("     LEFT JOIN queries_per_user qpu ON qpu.queryID = q.ID AND ")
						.append(userClause);
				sqlBuf
						.append("     LEFT JOIN operations fo ON q.table_name = fo.table_name AND fo.name = 'Filter' ");
				sqlBuf
						.append("     LEFT JOIN operations_per_query fopq ON fo.ID = fopq.operID AND q.ID = fopq.queryID ");
				sqlBuf
						.append("     LEFT JOIN operations_per_role fopr ON fo.ID = fopr.operID AND fopr.role_name IN ")
						.append(user.getRoleList());
				sqlBuf
						.append("     LEFT JOIN operations_per_user fopu ON fo.ID = fopu.operID AND fopu.user_name = '")
						.append(SqlUtil.escapeString(session, user.getUserName()))
						.append("' ");
				sqlBuf.append("WHERE e.type = '").append(type).append(
						"' AND q.table_name = e.name ");
				sqlBuf.append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ");
				sqlBuf
						.append("    AND ( ctx.ID IS NULL OR ctx.name = '")
						.append(context).append("' ) ");
				sqlBuf
						.append("    AND NOT ('").append(platform)
						.append(
								"' IN (SELECT REGEXP_SPLIT_TO_TABLE(q.notSupported, ','))) ");
				sqlBuf.append("    AND q.name = 'All records'");
				sqlBuf
						.append("    AND ( qr.queryID IS NOT NULL OR qpu.queryID IS NOT NULL ) ");
				if ("dictionary".equals(type)) {
					// ORDER BY 2, 1 means the second and first select items, which are "Entity"
					// and then "Id". This is the same order the metadata case asks for by name.
					sqlBuf.append(" ORDER BY 2, 1 ");
				} else {
					sqlBuf.append(" ORDER BY \"Entity\", \"Id\"");
				}
			} else if ("default".equals(type)) {
				// default queries
				sqlBuf = new StringBuffer();
				// Lists the views flagged isDefault for one of the user's roles or for the user.
				// There is no entities join here, so only the table name comes back.
				sqlBuf.append("SELECT DISTINCT ");
				sqlBuf.append("   q.ID AS \"Id\", ");
				sqlBuf.append("   q.table_name AS \"Table\", ");
				sqlBuf.append("   q.isSecure AS \"isSecure\", ");
				sqlBuf.append("   q.isSlow AS \"isSlow\", ");
				sqlBuf.append("   q.isCacheable AS \"isCacheable\", ");
				sqlBuf
						.append("   CASE WHEN ( q.type = 'static' ) THEN q.query ELSE NULL END AS \"staticLink\", ");
				sqlBuf.append("   par.ID AS \"paramOpId\", ");
				sqlBuf.append("   par.code AS \"paramOpCode\", ");
				// The user-level grant wins over the role through COALESCE. 'Administrator' is
				// replaced by '000', 'Guest' by 'zzz', and any other name is kept as it is, and
				// the rows are then sorted on this ___order value.
				sqlBuf
						.append("   CASE COALESCE(qpu.user_name,qpr.role_name) WHEN 'Administrator' THEN '000' WHEN 'Guest' THEN 'zzz' ELSE COALESCE(qpu.user_name,qpr.role_name) END AS \"___order\" ");
				sqlBuf.append("   FROM  queries q ");
				sqlBuf
						.append("     LEFT JOIN contexts ctx ON q.contextID = ctx.ID ");
				sqlBuf
						.append("     LEFT JOIN queries_per_role qpr ON qpr.isDefault = 'yes' AND qpr.queryID = q.ID AND qpr.role_name in ")
						.append(user.getRoleList()).append(" ");
				sqlBuf
						.append("     LEFT JOIN queries_per_user qpu ON qpu.isDefault = 'yes' AND qpu.queryID = q.ID AND ")
						.append(userClause);
				sqlBuf
						.append("     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID ");
				sqlBuf.append(" WHERE q.categoryID IS NULL  ");
				sqlBuf.append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ");
				sqlBuf
						.append("    AND ( ctx.ID IS NULL OR ctx.name = '")
						.append(context).append("' ) ");
				sqlBuf
						.append("    AND NOT ('").append(platform)
						.append(
								"' IN (SELECT REGEXP_SPLIT_TO_TABLE(q.notSupported, ','))) ");
				sqlBuf.append("    AND ( qpr.queryID IS NOT NULL OR qpu.queryID IS NOT NULL ) ");
				sqlBuf.append(" ORDER BY \"___order\"");
			} else {
				// entities in categories
				sqlBuf = new StringBuffer();
				// Here type holds a category ID, and only views in that category are listed.
				sqlBuf.append("SELECT DISTINCT ");
				sqlBuf.append("   q.ID AS \"Id\", ");
				sqlBuf
						.append("   COALESCE( lme.message, e.displayName, e.name ) AS \"Entity\", ");
				sqlBuf.append("   eicon.ID AS \"entityIconID\", ");
				sqlBuf.append("   e.name AS \"Table\", ");
				sqlBuf.append("   q.name AS \"View\", ");
				sqlBuf
						.append("   COALESCE( lmq_m.message, q.menuName, lmq.message, q.name ) AS \"viewName\", ");
				sqlBuf.append("   vicon.ID AS \"viewIconID\", ");
				sqlBuf.append("   q.isSecure AS \"isSecure\", ");
				sqlBuf.append("   q.isSlow AS \"isSlow\", ");
				sqlBuf.append("   q.isCacheable AS \"isCacheable\", ");
				sqlBuf.append("   q.isReplicated AS \"isReplicated\", ");
				sqlBuf
						.append("   COALESCE( lmsd.message, q.shortDescription, lmq.message, q.name ) AS \"shortDescription\", ");
				sqlBuf.append("   par.ID AS \"paramOpId\", ");
				sqlBuf.append("   par.code AS \"paramOpCode\" ");
				sqlBuf.append(" FROM entities e ");
				sqlBuf
						.append("     LEFT JOIN icons eicon ON eicon.ownerID = 'entities.' || e.name ");
				sqlBuf
						.append("     LEFT JOIN localizedMessages lme ON lme.langCode = '")
						.append(lang).append(
								"' AND e.name = lme.entity AND lme.topic = '")
						.append("displayName").append(
								"' AND lme.messageKey = e.displayName ");
				sqlBuf.append(", queries q ");
				sqlBuf
						.append("     LEFT JOIN contexts ctx ON q.contextID = ctx.ID ");
				sqlBuf
						.append("     LEFT JOIN icons vicon ON vicon.ownerID = 'queries.' || q.ID ");
				sqlBuf
						.append("     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID ");
				sqlBuf
						.append("     LEFT JOIN localizedMessages lmq ON lmq.langCode = '")
						.append(lang).append(
								"' AND q.table_name = lmq.entity AND lmq.topic = '")
						.append("viewName").append(
								"' AND lmq.messageKey = q.name ");
				sqlBuf
						.append("     LEFT JOIN localizedMessages lmq_m ON lmq_m.langCode = '")
						.append(lang).append(
								"' AND q.table_name = lmq_m.entity AND lmq_m.topic = '")
						.append("viewMenuName").append(
								"' AND lmq_m.messageKey = q.menuName ");
				sqlBuf
						.append("     LEFT JOIN localizedMessages lmsd ON lmsd.langCode = '")
						.append(lang).append(
								"' AND q.table_name = lmsd.entity AND lmsd.topic = '")
						.append("viewShortDescription")
						.append(
								"' AND lmsd.messageKey = q.shortDescription ");
				sqlBuf
						.append(" LEFT JOIN queries_per_role qpr ON qpr.queryID = q.ID AND qpr.role_name in ")
						.append(user.getRoleList()).append(" ");
				sqlBuf
						.append(" LEFT JOIN queries_per_user qpu ON qpu.queryID = q.ID AND ")
						.append(userClause);
				sqlBuf
						.append(" WHERE e.name = q.table_name AND e.type IN ( ");
				sqlBuf.append("'").append("table").append("' ) ");
				sqlBuf.append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ");
				// quoteValue escapes and quotes the ID, so type "12" gives q.categoryID = '12'.
				sqlBuf.append("    AND q.categoryID = ").append(quoteValue(session, type));
				sqlBuf
						.append("    AND ( ctx.ID IS NULL OR ctx.name = '")
						.append(context).append("' ) ");
				sqlBuf
						.append("    AND NOT ('").append(platform)
						.append(
								"' IN (SELECT REGEXP_SPLIT_TO_TABLE(q.notSupported, ','))) ");
				sqlBuf.append("    AND ( qpr.queryID IS NOT NULL OR qpu.queryID IS NOT NULL ) ");
				sqlBuf.append(" ORDER BY \"Entity\", \"Id\"");
			}
			// The scrollable result is stored in the inherited resultSet field, where the base
			// list reads it.
			resultSet = session.executeScrollQuery(
					sqlBuf.toString(), false);
		}
	}

	/**
	 * Lists the operations a user may run for one table. The SQL runs on the inherited connection,
	 * and the result goes into resultSet.
	 */
	public static class PostgreSQLAccessibleOperationsList extends
			OperationRecordReader implements ActionOutput {
		/**
		 * Used by both queries in tryOperation. reset builds its own ordering.
		 */
		private final static String orderByClause = " ORDER BY o.ID ";

		/**
		 * Constructor for PostgreSQLAccessibleOperationsList.
		 *
		 * @param session
		 *            DatabaseSession
		 * @param user
		 *            UserContext
		 * @param context
		 *            String
		 * @param platform
		 *            String
		 * @param table
		 *            String
		 * @param queryId
		 *            String
		 */
		public PostgreSQLAccessibleOperationsList(DatabaseSession session,
				UserContext user, String context, String platform,
				String table, String queryId) {
			super(session, user, context, platform, table, queryId);
		}

		/**
		 * Method operationsFor.
		 *
		 * @param categoryID
		 *            String
		 * @throws SQLException
		 */
		public void tryOperation(String categoryID) throws SQLException {
			// The two branches differ only in the category condition. An empty or null categoryID
			// gives only operations with no category. Any other value gives operations with no
			// category plus those in that category.
			String userClause;
			String userName = user.getUserName();
			// As in the views list, a missing user name becomes " 1<>1 ", so only role grants
			// count.
			if (userName != null) {
				userClause = new StringBuffer().append(" opu.user_name = '")
						.append(SqlUtil.escapeString(connection, user.getUserName()))
						.append("' ").toString();
			} else {
				userClause = " 1<>1 ";
			}
			if (SqlUtil.isEmpty(categoryID)) {
				// get operations without category
				resultSet = connection
						.executeQuery(new StringBuffer()
								.append(
										" SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS \"code\", COALESCE( lmo.message, o.name ) AS \"name\", oicon.ID AS \"iconId\", o.requiredRecordSetSize AS \"requiredRecordSetSize\", o.isSecure AS \"isSecure\", o.isConfirm AS \"isConfirm\"  FROM operations o    LEFT JOIN icons oicon ON oicon.ownerID = 'operations.' || o.ID    LEFT JOIN localizedMessages lmo ON lmo.langCode = '")
								.append(user.getLocale().getLanguage()).append(
										"' AND o.table_name = lmo.entity AND lmo.messageKey = o.name ")
								.append(
										"   LEFT JOIN contexts ctx ON o.contextID = ctx.ID ")
								.append(
										"   LEFT JOIN operations_per_role opr ON o.ID = opr.operID AND opr.role_name in ")
								.append(user.getRoleList()).append(
										"   LEFT JOIN operations_per_user opu ON o.ID = opu.operID AND ").append(
										userClause).append(
										anyQuery ? ""
												: ", operations_per_query opq")
								.append(" WHERE o.table_name = '").append(
										SqlUtil.escapeString(connection, table)).append("' ").append(
										"AND o.categoryID IS NULL ").append(
										"AND ( ctx.ID IS NULL OR ctx.name = '")
								.append(context).append("' ) ").append(
										"AND NOT ('").append(platform).append(
										"' IN (SELECT REGEXP_SPLIT_TO_TABLE(o.notSupported, ','))) ")
								.append(
										anyQuery ? ""
												: new StringBuffer()
														.append(
																"AND o.ID = opq.operID AND opq.queryID = ")
														.append(queryId)
														.append(" ").toString())
								.append(
										"AND ( opr.operID IS NOT NULL OR opu.operID IS NOT NULL) ")
								.append(orderByClause).toString());
			} else {
				// select operations assigned to user's roles within current
				// category
				resultSet = connection
						.executeQuery(new StringBuffer()
								.append(
										" SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS \"code\", COALESCE( lmo.message, o.name ) AS \"name\", oicon.ID AS \"iconId\", o.requiredRecordSetSize AS \"requiredRecordSetSize\", o.isSecure AS \"isSecure\", o.isConfirm AS \"isConfirm\"  FROM operations o    LEFT JOIN icons oicon ON oicon.ownerID = 'operations.' || o.ID    LEFT JOIN localizedMessages lmo ON lmo.langCode = '")
								.append(user.getLocale().getLanguage()).append(
										"' AND o.table_name = lmo.entity AND lmo.messageKey = o.name ")
								.append(
										"   LEFT JOIN contexts ctx ON o.contextID = ctx.ID ")
								.append(
										"   LEFT JOIN operations_per_role opr ON o.ID = opr.operID AND opr.role_name in ")
								.append(user.getRoleList()).append(
										"   LEFT JOIN operations_per_user opu ON o.ID = opu.operID AND ").append(
										userClause).append(
										anyQuery ? ""
												: ", operations_per_query opq")
								.append(" WHERE o.table_name = '").append(
										SqlUtil.escapeString(connection, table)).append("' ").append(
										"AND ( o.categoryID IS NULL OR o.categoryID = '")
								.append(SqlUtil.escapeString(connection, categoryID)).append("' ) ").append(
										"AND ( ctx.ID IS NULL OR ctx.name = '")
								.append(context).append("' ) ").append(
										"AND NOT ('").append(platform).append(
										"' IN (SELECT REGEXP_SPLIT_TO_TABLE(o.notSupported, ','))) ")
								.append(
										anyQuery ? ""
												: new StringBuffer()
														.append(
																"AND o.ID = opq.operID AND opq.queryID = ")
														.append(queryId)
														.append(" ").toString())
								.append(
										"AND ( opr.operID IS NOT NULL OR opu.operID IS NOT NULL ) ")
								.append(orderByClause).toString());
			}
		}

		/**
		 * Method searchOperationsFor.
		 *
		 * @param tableName
		 *            String
		 * @throws SQLException
		 */
		public void reset(String tableName) throws SQLException {
			// Lists operations defined on collection entities that refer to the current table.
			// These are operations that need no selected records and that would be offered from
			// the view queryId. Two queries run: the first finds which generic collections are
			// allowed, and the second uses that list.
			String userClause;
			String userName = user.getUserName();
			if (userName != null) {
				userClause = new StringBuffer().append(" opu.user_name = '")
						.append(SqlUtil.escapeString(connection, user.getUserName()))
						.append("' ").toString();
			} else {
				userClause = " 1<>1 ";
			}

			// generic collections that may refer to the current table
			StringBuffer sqlBuf = new StringBuffer();

			// The first query finds genericCollection entities that have an untyped reference
			// (tableTo IS NULL). Either the reference names the current table in
			// generic_ref_entities, or it has no generic_ref_entities row at all, which the LEFT
			// JOIN on gre2 shows as a NULL. In that second case gre is not limited, so DISTINCT
			// folds the repeated rows.
			sqlBuf
					.append(" SELECT DISTINCT tr.tableFrom ")
					.append(" FROM table_refs tr ");
			sqlBuf.append("    LEFT JOIN  generic_ref_entities gre2 ON ");
			sqlBuf
					.append(
							"       tr.tableFrom = gre2.tableFrom AND tr.columnsFrom = gre2.columnsFrom  ");
			sqlBuf.append(" , entities e, generic_ref_entities gre ");
			sqlBuf.append(
					" WHERE e.name = tr.tableFrom AND e.type = 'genericCollection' AND ")
					.append("      tr.tableTo IS NULL AND  ");
			sqlBuf
					.append(
							"    ( gre.tableTo = '")
					.append(SqlUtil.escapeString(connection, table))
					.append(
							"' AND tr.tableFrom = gre.tableFrom AND tr.columnsFrom = gre.columnsFrom  ");
			sqlBuf.append("     OR gre2.tableTo IS NULL )  ");
			String[] allowedGenericEntities = (String[]) SqlUtil.queryStrings(
					connection,
					sqlBuf.toString(), new String[0]);

			// With no role list, ('') keeps "IN" valid SQL and matches only an empty role name.
			String roleName = user.getRoleList();
			if (roleName == null) {
				roleName = "('')";
			}

			sqlBuf = new StringBuffer();
			// ___order is the position where the collection's name first appears in the view's
			// query text. It checks the forms ;name;, "name", 'name' and name.redir in that order,
			// and STRPOS is 1-based. If 'orders' appears first at character 40, the value is 40,
			// and operations are sorted by it and then by id.
			sqlBuf
					.append(
							" SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS \"code\",         COALESCE( lme.message, ec.displayName, ec.name ) || ':' || COALESCE( lmo.message, o.name ) AS \"name\",         oicon.ID AS \"iconId\", o.requiredRecordSetSize AS \"requiredRecordSetSize\", o.isSecure AS \"isSecure\",         CASE            WHEN STRPOS( q.query, ( ';' || tr.tableFrom || ';' ) ) > 0 THEN STRPOS( q.query, ( ';' || tr.tableFrom || ';' ) )            WHEN STRPOS( q.query, ( '\"' || tr.tableFrom || '\"' ) ) > 0 THEN STRPOS( q.query, ( '\"' || tr.tableFrom || '\"' ) )            WHEN STRPOS( q.query, ( '''' ||  tr.tableFrom || '''' ) ) > 0 THEN STRPOS( q.query, ( '''' ||  tr.tableFrom || '''' ) )            WHEN STRPOS( q.query, ( tr.tableFrom || '.redir' ) ) > 0 THEN STRPOS( q.query, ( tr.tableFrom || '.redir' ) )            ELSE NULL END         AS \"___order\" FROM entities e     INNER JOIN queries q ON q.ID = ")
					.append(queryId)
					.append(
							"   INNER JOIN table_refs tr ON ( tr.tableTo = e.name AND tr.columnsTo = e.primaryKeyColumn OR tr.tableTo IS NULL AND tr.columnsTo IS NULL ) ")
					.append(
							"          AND ( STRPOS( q.query, tr.tableFrom ) > 0 AND ( STRPOS( q.query, ( ';' || tr.tableFrom || ';' ) ) > 0 OR ")
					.append(
							"                STRPOS( q.query, ( '\"' || tr.tableFrom || '\"' ) ) > 0 OR ")
					.append(
							"                STRPOS( q.query, ('''' || tr.tableFrom || '''' ) ) > 0 OR ")
					.append(
							"                STRPOS( q.query, ( tr.tableFrom || '.redir' ) ) > 0 )")
					.append("             OR q.name = '").append(
							"All records").append(
							"' AND ( q.query = ' ' OR q.query = '' ) )")
					.append('\n')
					.append("   INNER JOIN entities ec ON ec.name = tr.tableFrom  ")
					.append(
							allowedGenericEntities.length > 0 ? new StringBuffer()
									.append(
											" AND ( ec.type = 'collection' OR ec.type = 'genericCollection'  AND ec.name IN ")
									.append(
											SqlUtil.toInList(allowedGenericEntities,
													false)).append(" )")
									.toString()
									: "AND ec.type IN ( 'collection' )")
					.append(
							"   INNER JOIN operations o ON tr.tableFrom = o.table_name AND o.table_name != e.name ")
					.append(
							"       AND o.requiredRecordSetSize = 0 AND o.name != 'Explain Plan' ")
					.append(
							"   LEFT JOIN newsletters nl ON nl.operationID = o.ID ")
					.append(
							"   LEFT JOIN icons oicon ON oicon.ownerID = ( 'operations.' || o.ID ) ")
					.append(
							"   LEFT JOIN localizedMessages lmo ON lmo.langCode = '")
					.append(user.getLocale().getLanguage())
					.append(
							"' AND o.table_name = lmo.entity AND lmo.messageKey = o.name ")
					.append(
							"   LEFT JOIN contexts ctx ON o.contextID = ctx.ID ")
					.append(
							"   LEFT JOIN operations_per_role opr ON o.ID = opr.operID AND opr.role_name in ")
					.append(roleName).append(
							"   LEFT JOIN operations_per_user opu ON o.ID = opu.operID AND ").append(
							userClause).append(
							"   LEFT JOIN localizedMessages lme ON lme.langCode = '")
					.append(user.getLocale().getLanguage()).append(
							"' AND ec.name = lme.entity AND lme.topic = '")
					.append("displayName").append(
							"' AND lme.messageKey = ec.displayName ")
					.append(" WHERE e.name = '").append(SqlUtil.escapeString(connection, table)).append("' ")
					.append("AND nl.ID IS NULL ").append(
							"AND ( ctx.ID IS NULL OR ctx.name = '").append(
							context).append("' ) ").append(
							"AND NOT ('").append(platform).append(
							"' IN (SELECT REGEXP_SPLIT_TO_TABLE(o.notSupported, ','))) ").append(
							"AND ( opr.operID IS NOT NULL OR opu.operID IS NOT NULL) ").append(
							" ORDER BY \"___order\", \"id\"");
			// The result replaces whatever the inherited resultSet held before.
			resultSet = connection.executeQuery(
					sqlBuf.toString());
		}
	}

	/**
	 * The constructor does all the work: it builds one query for a view's metadata and the user's
	 * settings, then fills the inherited fields through populateFromQuery.
	 */
	public static class PostgreSQLQueryInfo extends BaseQueryView implements
			ActionOutput {

		/**
		 * Constructor for PostgreSQLQueryInfo.
		 *
		 * @param session
		 *            DatabaseSession
		 * @param user
		 *            UserContext
		 * @param context
		 *            String
		 * @param platform
		 *            String
		 * @param queryId
		 *            String
		 * @param entity
		 *            String
		 * @param queryName
		 *            String
		 * @param params
		 *            Map
		 * @throws SQLException
		 */
		public PostgreSQLQueryInfo(DatabaseSession session, UserContext user,
				String context, String platform, String queryId,
				String entity, String queryName, Map params) throws SQLException {
			StringBuffer sqlBuf = new StringBuffer();
			// Each optional part starts as a single space, so it adds nothing when its table is
			// missing.
			String columnSettingsColumns = " ";
			String columnSettingsJoin = " ";
			String columnSettingsWhere = " ";
			String interfaceCommentsColumns = " ";
			String interfaceCommentsJoin = " ";
			String interfaceCommentsWhere = " ";
			// Each optional table adds three pieces that must stay together: a column, a comma
			// join to operations, and a WHERE condition that pins that alias to one named
			// operation. Without the condition, the comma join would repeat every row once per
			// operation.
			if (SqlUtil.tableExists(session,
					"columnSettings")) {
				columnSettingsColumns = ",  cso.ID AS \"columnSettingsOperationId\" ";
				columnSettingsJoin = ", operations cso ";
				columnSettingsWhere = "   AND cso.table_name = 'columnSettings' AND cso.name IN ('ColumnSettings') ";
			}
			if (SqlUtil.tableExists(session,
					"interfaceComments")) {
				interfaceCommentsColumns = ",  ico.ID AS \"interfaceCommentsOperationId\" ";
				interfaceCommentsJoin = ", operations ico ";
				interfaceCommentsWhere = "   AND ico.table_name = 'interfaceComments' AND ico.name IN ('Insert') ";
			}
			// Each display setting takes the user's own querySettings row over the role row
			// through COALESCE. Role rows count only when their user_name is NULL or equals the
			// current user. querySettingsRecId is non-null only when the user has a personal row.
			sqlBuf
					.append(
							"SELECT       q.ID AS \"fetchedQueryId\",       q.mergeToID AS \"mergeToID\",       LTRIM( q.query ) AS \"query\",       q.name AS \"viewName\",       COALESCE( lmq_t.message, q.titleName, lmq.message, q.name ) AS \"viewDisplayName\",       q.type AS \"viewType\",       q.isSecure AS \"isSecure\",       q.isSlow AS \"isSlow\",       q.isCacheable AS \"isCacheable\",       q.isReplicated AS \"isReplicated\",       q.table_name AS \"tableName\",       q.messageWhenEmpty AS \"messageWhenEmpty\",       e.primaryKeyColumn AS \"primaryKeyColumn\",       COALESCE( lme.message, e.displayName ) AS \"entityName\",       e.type AS \"entityType\",       COALESCE( qs_u.maxRecordsPerPage, qs_r.maxRecordsPerPage ) AS \"maxRecordsPerPage\",       COALESCE( qs_u.maxRecordsPerPrintPage, qs_r.maxRecordsPerPrintPage ) AS \"maxRecordsPerPrintPage\",       COALESCE( qs_u.maxRecordsInDynamicDropDown, qs_r.maxRecordsInDynamicDropDown ) AS \"maxRecordsInDynamicDropDown\",       COALESCE( qs_u.autoRefresh, qs_r.autoRefresh ) AS \"autoRefresh\",       COALESCE( qs_u.colorSchemeID, qs_r.colorSchemeID ) AS \"colorSchemeId\",       COALESCE( qs_u.beautifier, qs_r.beautifier ) AS \"beautifier\",       qs_u.ID AS \"querySettingsRecId\",       qso.ID AS \"querySettingsOperationId\",       qfo.ID AS \"hasQuickFilter\",       c.ID AS \"rootCategoryId\" ")
					.append(columnSettingsColumns).append(
							interfaceCommentsColumns).append(
							"FROM queries q ")
					.append(
							"   LEFT JOIN localizedMessages lmq ON lmq.langCode = '")
					.append(user.getLocale().getLanguage()).append(
							"' AND q.table_name = lmq.entity AND lmq.topic = '")
					.append("viewName").append(
							"' AND lmq.messageKey = q.name ")
					.append(
							"   LEFT JOIN localizedMessages lmq_t ON lmq_t.langCode = '")
					.append(user.getLocale().getLanguage()).append(
							"' AND q.table_name = lmq_t.entity AND lmq_t.topic = '")
					.append("viewTitleName").append(
							"' AND lmq_t.messageKey = q.titleName ")
					.append(
							"   LEFT JOIN querySettings qs_u ON qs_u.queryID = q.ID AND qs_u.user_name = '")
					.append(SqlUtil.escapeString(session, user.getUserName()))
					.append("' ")
					.append(
							"   LEFT JOIN querySettings qs_r ON qs_r.queryID = q.ID AND qs_r.role_name in ")
					.append(user.getRoleList())
					.append(
							" AND ( qs_r.user_name IS NULL OR qs_r.user_name = '")
					.append(SqlUtil.escapeString(session, user.getUserName())).append("' ) ")
					.append(
							"   LEFT JOIN quickFilterOptions qfo ON q.ID = qfo.queryID ")
					.append("   , entities e ")
					.append(
							"   LEFT JOIN localizedMessages lme ON lme.langCode = '")
					.append(user.getLocale().getLanguage()).append(
							"' AND e.name = lme.entity AND lme.topic = '")
					.append("displayName").append(
							"' AND lme.messageKey = e.displayName ")
					.append(
							"   LEFT JOIN categories c ON c.entity = e.name AND  ( c.parentID = 0 OR c.parentID IS NULL ) ")
					.append("   , operations qso").append(
							columnSettingsJoin).append(interfaceCommentsJoin)
					.append("WHERE e.name = q.table_name ");

			// Looking a view up by ID quotes the ID through quoteValue. The platform filter is
			// applied only when looking it up by name.
			if (queryId != null) {
				// select query by ID
				sqlBuf.append(" AND q.ID = ").append(quoteValue(session, queryId));
			} else {
				// select query by name
				if (queryName == null) {
					// With neither an ID nor a name, the view named "All records" is requested.
					queryName = "All records";
				}
				sqlBuf.append(" AND q.name = '").append(SqlUtil.escapeString(session, queryName)).append("'");
				sqlBuf
						.append(" AND NOT ('").append(platform).append(
								"' IN (SELECT REGEXP_SPLIT_TO_TABLE(q.notSupported, ','))) ");
			}
			// entity narrows the match to one table, which matters when several tables have a view
			// with the same name.
			if (entity != null) {
				sqlBuf.append(" AND e.name = '").append(SqlUtil.escapeString(session, entity)).append("'");
			}
			// qso is the querySettings Insert operation when the user has no personal settings
			// row, and the Edit operation when one exists. So each match yields exactly one qso
			// row.
			sqlBuf
					.append(
							"   AND qso.table_name = 'querySettings' AND qso.name IN ( ")
					.append("'").append("Insert").append("'").append(", ")
					.append("'").append("Edit").append("'").append(" )    AND ")
					.append(
							"( qs_u.ID IS NULL AND qso.name = 'Insert' OR qs_u.ID IS NOT NULL AND qso.name = 'Edit' ) ")
					.append(columnSettingsWhere)
					.append(interfaceCommentsWhere);
			// If the query returns no row, a lookup by ID fails with an SQLException. A lookup by
			// name falls back to the inherited buildSelectSql instead.
			try {
				populateFromQuery(session,
						sqlBuf.toString(), user, context, platform, params);
			} catch (QueryRecordAdapter.NoRecordException exc) {
				if (queryId != null) {
					throw new SQLException(
							new StringBuffer().append(
									"Cannot fetch query data: tableId = ")
									.append(entity).append(", queryId = ")
									.append(queryId).append(", queryName = ")
									.append(queryName).toString());
				} else {
					buildSelectSql(session, user,
							platform, entity, params);
				}
			}
		}
	}

	/**
	 * Loads the categories of one entity under categoryId, joining the chain of parents above each
	 * one.
	 */
	public static class PostgreSQLCategoryNavigationList extends
			CategoryHierarchy {
		public PostgreSQLCategoryNavigationList(DatabaseSession session,
				UserContext user, String entity, String categoryId) {
			super(session, user, entity, categoryId);
		}

		public void load() throws SQLException {
			// The joins below name alias c1, so the buffer from buildSelectQuery must already
			// select from categories as c1.
			StringBuffer sql = buildSelectQuery();
			// join the further category levels
			for (int i = 1; i <= 7; i++) {
				// Each pass joins the next level up: i = 1 gives c2 ON c1.parentID = c2.ID, and i
				// = 7 gives c8 ON c7.parentID = c8.ID. A row therefore carries up to eight levels,
				// with NULLs above the root.
				sql.append(" LEFT JOIN categories c").append(i + 1).append(" ON c").append(i).append(".parentID = c").append(
						i + 1).append(".ID ");
			}
			// The condition ends with a space, so each "AND ..." appended later joins onto it.
			sql.append(new StringBuffer().append("WHERE c1.entity = '").append(
					SqlUtil.escapeString(session, entity)).append("' ").toString());
			// Cleared before the probe; it becomes true only on the branch with no children.
			loaded = false;
			// The first query looks for direct children of categoryId, with the ID quoted through
			// quoteValue.
			currentResultSet = session.executeQuery(new StringBuffer()
					.append(sql.toString()).append("AND c1.parentID = ").append(
							quoteValue(session, categoryId)).toString());
			// Calling next() to test for rows uses up the first row. The probe is closed and the
			// same query runs again, so the result handed on starts before its first row.
			if (currentResultSet.next()) {
				session.closeResultSet(currentResultSet);
				currentResultSet = session.executeQuery(new StringBuffer().append(
						sql.toString()).append("AND c1.parentID = ").append(
						quoteValue(session, categoryId)).toString());
			} else {
				// With no child rows the probe is closed, loaded becomes true, and the category's
				// own row is selected by ID. For categoryId "5" that is ... AND c1.ID = '5'.
				session.closeResultSet(currentResultSet);
				// no subcategories, select the category itself
				loaded = true;
				currentResultSet = session.executeQuery(new StringBuffer().append(
						sql.toString()).append("AND c1.ID = ").append(
						quoteValue(session, categoryId)).toString());
			}
		}
	}

}
