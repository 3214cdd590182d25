package com.solravio.database;

import static org.junit.Assert.*;

import com.solravio.core.SqlDialect;

import org.junit.Test;

/**
 * SQL building of the dialects that have no server here.
 */
public class DialectSqlTest {
    private static String limited(SqlDialect dialect, String sql) {
        StringBuffer sb = new StringBuffer(sql);
        dialect.applyLimit(sb, 0, 1);
        return sb.toString();
    }

    @Test
    public void db2FetchesFirstRowsButNotForUnions() {
        Db2DatabaseAnalyzer db2 = new Db2DatabaseAnalyzer(null);
        assertEquals("SELECT a FROM t FETCH FIRST 1 ROW ONLY", limited(db2, "SELECT a FROM t"));
        assertEquals("SELECT a FROM t UNION SELECT a FROM u", limited(db2, "SELECT a FROM t UNION SELECT a FROM u"));
    }

    @Test
    public void sqlServerAndJetUseTopAndBrackets() {
        SQLServerDatabaseAnalyzer sqlServer = new SQLServerDatabaseAnalyzer(null);
        assertEquals("SELECT  TOP 1 a FROM t", limited(sqlServer, "SELECT a FROM t"));
        assertEquals("[name]", sqlServer.quoteIdentifier("name"));
        MSJetDatabaseAnalyzer jet = new MSJetDatabaseAnalyzer(null);
        assertEquals("SELECT  TOP 1 a FROM t", limited(jet, "SELECT a FROM t"));
        assertEquals("SELECT DISTINCT a FROM t", limited(jet, "SELECT DISTINCT a FROM t"));
    }

    @Test
    public void oracleUsesSysdateSequenceAndNvl() {
        OracleQueryBuilder oracle = new OracleQueryBuilder(null);
        assertEquals("SYSDATE", oracle.currentTimestamp());
        assertEquals("INSERT INTO t( ID, ", oracle.insertInto("t", "ID"));
        assertEquals(" VALUES( beIDGenerator.NEXTVAL, ", oracle.valuesClause());
        assertEquals("NVL( a, NVL( b, c ) )", oracle.nvlChain(new String[] {"a", "b", "c"}));
    }
}
