/*
 * Base for database tests that drive one query form through the action layer instead of over HTTP.
 * runQuery builds the action for the form and path and executes it. fetchQueryResults then reuses
 * that same action, giving it the named query's row ID, runs it again and collects the records for
 * the subclass's field list. runQuery must therefore run first, and both executions write into the
 * one shared writer.
 */
package com.solravio.testframework.browser;

import com.solravio.core.AbstractAction;
import com.solravio.core.ActionBase;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.UserContext;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import junitx.util.PrivateAccessor;

public abstract class AbstractQueryPage
extends DatabaseTestCase
{

    /**
     * Set by runQuery and reused by fetchQueryResults; it stays null until runQuery has run.
     */
    protected AbstractAction queryRunner;

    protected StringWriter writer;

    protected final String urlPath;

    protected final String formName;

    protected final String queryName;

    public AbstractQueryPage(String urlPath, String formName, String queryName)
    {
        writer = new StringWriter();
        this.urlPath = urlPath;
        this.formName = formName;
        this.queryName = queryName;
    }

    protected abstract String getQueryFields();

    protected Object runQuery()
    throws Exception
    {
        String[] parameters = new String[0];
        queryRunner = (AbstractAction)ActionBase.create(
                database, formName, urlPath, parameters,
                UserContext.DEFAULT, null);
        // An empty parameter array and an empty HashMap are passed, and the result of this first
        // execution is returned as it is.
        return queryRunner.execute(writer, database, new HashMap());
    }

    protected List fetchQueryResults(Object queryResults)
    throws Exception
    {
        // кавычки в имени запроса экранируются
        String selectQueryID = "SELECT ID FROM queries WHERE name = '" + queryName.replace("'", "''") + "'";
        // Each single quote in the name is doubled to fit inside the SQL literal, e.g. it's
        // becomes it''s; the ID of the matching row is read as an int and passed on as text.
        QueryRecordAdapter qra = new QueryRecordAdapter(database, selectQueryID);
        String queryID = String.valueOf(qra.getInt("ID"));
        // The private fields are set by reflection: fromQuery gets the ID and queryURL gets q
        // before the action runs again.
        PrivateAccessor.setField(queryRunner, "fromQuery", queryID);
        PrivateAccessor.setField(queryRunner, "queryURL", "q");
        queryRunner.execute(writer, database);
        // Records are read by query name and the subclass's field list, then copied into a list in
        // iterator order.
        Iterator recordIterator = ActionBase.iterate(
                database, getQueryFields(), UserContext.DEFAULT,
                urlPath, queryName,
                null, null, null, null, false);
        List resultRecords = new ArrayList();
        while (recordIterator.hasNext())
            resultRecords.add(recordIterator.next());
        return resultRecords;
    }
}
