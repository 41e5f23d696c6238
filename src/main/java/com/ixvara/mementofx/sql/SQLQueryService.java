/*
 * Runs a SQL string against ShadowDatabase on a JavaFX background Task and records how long the
 * query took.
 */
package com.ixvara.mementofx.sql;

import com.ixvara.mementofx.db.models.SQLEntry;
import com.ixvara.mementofx.search.SearchServiceBase;

import java.util.List;

import javafx.concurrent.Task;

public class SQLQueryService extends SearchServiceBase<List<SQLEntry>> {

    /**
     * Holds the start timestamp while a query runs and the elapsed milliseconds once it returns,
     * so getQueryTime is meaningful only after a successful run.
     */
    private long queryTime;

    @Override
    protected Task<List<SQLEntry>> createTask() {
        return new Task<>() {
            @Override
            protected List<SQLEntry> call() throws Exception {
                queryTime = System.currentTimeMillis();
                // Reads the inherited query field once, so the string that is timed is the one
                // executed.
                final String currentQuery = query;
                final List<SQLEntry> result = doQuery(currentQuery);
                queryTime = System.currentTimeMillis() - queryTime;
                return result;
            }
        };
    }

    public long getQueryTime() {
        return queryTime;
    }

    private List<SQLEntry> doQuery(String currentQuery) throws Exception {
        return ShadowDatabase.get().querySQLEntries(currentQuery);
    }
}
