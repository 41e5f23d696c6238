/*
 * Runs a full reindex as a JavaFX Service: the index is first emptied, then each listed library
 * that exists locally and is not encrypted is indexed with all its entries.
 */
package com.ixvara.mementofx.search;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.List;
import java.util.Objects;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Rebuilds the full text index of the user's libraries in the background. Encrypted libraries are
 * never indexed.
 */
public class RebuildIndexService extends Service<Void> {
    private final List<LibraryDescriptor3> libraries;

    public RebuildIndexService(List<LibraryDescriptor3> libraries) {
        this.libraries = libraries;
    }

    public void reindex() {
        // A JavaFX Service can only start when it is READY, so one instance reindexes once unless
        // it is reset.
        start();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<>() {
            @Override
            protected Void call() {
                Search.GET.deleteAll();
                // Descriptors with no local library are dropped, and distinct makes a library
                // listed twice get indexed only once.
                libraries.stream().map(d -> Database.DB.libraries().get(d.mModel.mUUID)).filter(Objects::nonNull)
                        .filter(l -> !l.isEncrypted()).map(LocalLibrary::getUuid).distinct()
                        .forEach(uuid -> Search.GET.index(uuid, Database.DB.entries(uuid).values()));
                return null;
            }
        };
    }
}
