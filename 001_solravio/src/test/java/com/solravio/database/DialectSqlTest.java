/*
 * Checks the SQL text that the DB2, SQL Server, Jet and Oracle dialects build without any
 * database: limits, identifier quoting, Oracle's timestamp, insert and NVL fragments, and the
 * query behind each dialect's operations list. The limit cases go through limited, which asks for
 * a one-row limit on a buffer holding the statement. The operations case goes through
 * operationsSql. It builds each dialect on a proxied session that records every executeQuery
 * string and answers with an always-empty result set, then returns the last query text for a
 * pattern match.
 */
package com.solravio.database;

import static org.junit.Assert.*;

import com.solravio.core.DatabaseAnalyzer;
import com.solravio.core.DatabaseSession;
import com.solravio.core.OperationRecordReader;
import com.solravio.core.SqlDialect;
import com.solravio.core.UserContext;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * SQL building of the dialects that have no server here.
 */
public class DialectSqlTest {
    /**
     * Asks for offset 0 and count 1 on a buffer holding sql and returns the rewritten text, so
     * each assertion compares a whole statement.
     */
    private static String limited(SqlDialect dialect, String sql) {
        StringBuffer sb = new StringBuffer(sql);
        dialect.applyLimit(sb, 0, 1);
        return sb.toString();
    }

    @Test
    public void db2FetchesFirstRowsButNotForUnions() {
        // A null session is enough here, since building limit text reaches no database in these
        // cases.
        Db2DatabaseAnalyzer db2 = new Db2DatabaseAnalyzer(null);
        assertEquals("SELECT a FROM t FETCH FIRST 1 ROW ONLY", limited(db2, "SELECT a FROM t"));
        // A statement containing UNION comes back unchanged, with no FETCH FIRST added.
        assertEquals("SELECT a FROM t UNION SELECT a FROM u", limited(db2, "SELECT a FROM t UNION SELECT a FROM u"));
    }

    @Test
    public void sqlServerAndJetUseTopAndBrackets() {
        SQLServerDatabaseAnalyzer sqlServer = new SQLServerDatabaseAnalyzer(null);
        // The double space after SELECT is part of the expected text: TOP arrives with its own
        // leading space after the keyword.
        assertEquals("SELECT  TOP 1 a FROM t", limited(sqlServer, "SELECT a FROM t"));
        assertEquals("[name]", sqlServer.quoteIdentifier("name"));
        MSJetDatabaseAnalyzer jet = new MSJetDatabaseAnalyzer(null);
        assertEquals("SELECT  TOP 1 a FROM t", limited(jet, "SELECT a FROM t"));
        // For Jet, a SELECT DISTINCT gets no TOP, unlike the plain SELECT above it.
        assertEquals("SELECT DISTINCT a FROM t", limited(jet, "SELECT DISTINCT a FROM t"));
    }

    @Test
    public void oracleUsesSysdateSequenceAndNvl() {
        OracleQueryBuilder oracle = new OracleQueryBuilder(null);
        assertEquals("SYSDATE", oracle.currentTimestamp());
        // The insert opens with an ID column, and valuesClause supplies its value from the
        // sequence, so the two fragments are meant to be joined.
        assertEquals("INSERT INTO t( ID, ", oracle.insertInto("t", "ID"));
        assertEquals(" VALUES( beIDGenerator.NEXTVAL, ", oracle.valuesClause());
        // Three values nest from the right: a, else b, else c as the last fallback.
        assertEquals("NVL( a, NVL( b, c ) )", oracle.nvlChain(new String[] {"a", "b", "c"}));
    }

    /**
     * The last SQL that the operations list of the dialect runs for view 1 of users, caught by a
     * session that answers every query with no rows.
     */
    private static String operationsSql(Class<? extends DatabaseAnalyzer> type) throws Exception {
        // Every query text the dialect sends, in the order sent; only the last one is returned.
        List<String> sql = new ArrayList<>();
        // Any method returning boolean (next included) answers false, so every query reads as
        // having no rows; all other methods return null.
        ResultSet empty = (ResultSet) Proxy.newProxyInstance(DialectSqlTest.class.getClassLoader(),
                new Class[] {ResultSet.class}, (p, m, a) -> m.getReturnType() == boolean.class ? (Object) false : null);
        DatabaseSession session = (DatabaseSession) Proxy.newProxyInstance(DialectSqlTest.class.getClassLoader(),
                new Class[] {DatabaseSession.class}, (p, m, a) -> {
                    // Only executeQuery calls are recorded; every other session call answers false
                    // or null in the same way.
                    if (m.getName().equals("executeQuery")) {
                        sql.add((String) a[0]);
                        return empty;
                    }
                    return m.getReturnType() == boolean.class ? (Object) false : null;
                });
        // Each dialect class needs a public constructor taking a DatabaseSession for this
        // reflective construction to succeed.
        SqlDialect dialect = type.getConstructor(DatabaseSession.class).newInstance(session);
        OperationRecordReader operations = dialect.createOperationsList(
                new UserContext("admin", "('Administrator')", Locale.ENGLISH), "", "HTML", "users", "1");
        // The list's query runs here; next then sees the proxy's false and reports no rows.
        operations.tryOperation(null);
        assertFalse(operations.next());
        return sql.get(sql.size() - 1);
    }

    @Test
    public void operationsListsSelectTheTablesOperationsOfTheViewAndRoles() throws Exception {
        Class[] dialects = {OracleQueryBuilder.class, Db2DatabaseAnalyzer.class, SQLServerDatabaseAnalyzer.class,
                MSJetDatabaseAnalyzer.class};
        for (Class type : dialects) {
            String sql = operationsSql(type);
            // The (?s) flag lets .* cross line breaks, and '?1'? accepts the view ID quoted or
            // bare. The leading and trailing spaces are part of every dialect's text.
            assertTrue(type + ": " + sql, sql.matches("(?s) SELECT DISTINCT o\\.ID AS \"id\", o\\.type AS \"type\", o\\.code AS \"code\", .*"
                    + "o\\.table_name = 'users' .*o\\.categoryID IS NULL .*o\\.notSupported.*'HTML.*"
                    + "opq\\.queryID = '?1'? .*opr\\.role_name in \\('Administrator'\\) ORDER BY o\\.ID "));
        }
    }
}
