/*
 * Base for searches run as a JavaFX Service, keeping the latest query and a canceled flag that
 * subclasses and handlers read.
 */
package com.ixvara.mementofx.search;

import javafx.concurrent.Service;

/**
 * Background search. A search() while a run is going marks that run canceled: its result is stale,
 * and the succeeded handler starts again (reset and start) for the latest query.
 */
public abstract class SearchServiceBase<T> extends Service<T> {

    protected volatile String query;
    private volatile boolean canceled;

    public void search(String query) {
        this.query = query;
        if (isRunning()) {
            canceled = true;
        } else {
            reset();
            start();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void start() {
        // Every new run begins not canceled, so only a search() during that run marks it stale.
        canceled = false;
        super.start();
    }
}
