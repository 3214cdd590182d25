package com.solravio.database;

import com.solravio.core.DatabaseAnalyzer;
import com.solravio.core.DatabaseSession;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQL of SQLite (jdbc:sqlite: URLs).
 */
public class SqliteDialect extends DatabaseAnalyzer {

    public SqliteDialect(DatabaseSession session) {
        super(session);
    }

    public String currentTimestamp() {
        return "datetime('now')";
    }

    public String currentDate() {
        return "date('now')";
    }

    public String getLastInsertId(Connection connection) throws SQLException {
        Statement st = connection.createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT last_insert_rowid()");
            return rs.next() ? rs.getString(1) : null;
        } finally {
            st.close();
        }
    }

    /**
     * Appends LIMIT count OFFSET first to a SELECT that has none.
     */
    public int applyLimit(StringBuffer sql, long first, long count) {
        String query = sql.toString().trim();
        if (!query.regionMatches(true, 0, "SELECT", 0, 6) || query.toUpperCase().indexOf(" LIMIT ") >= 0
                || count >= Integer.MAX_VALUE) {
            return 0;
        }
        sql.append(" LIMIT ").append(count).append(" OFFSET ").append(first);
        return 3;
    }
}
