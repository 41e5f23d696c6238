/*
 * Deletes a library, given by its UUID, on a background thread.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.db.Database;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Deletes a library on the server, then its local copy.
 */
public class DeleteLibraryService extends Service<Void> {
    private final String libUUID;

    public DeleteLibraryService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                MementoAPI.GET.deleteLibrary(libUUID);
                // Runs only after the server call returns. If that call throws, the local copy is
                // kept and the service fails.
                Database.DB.deleteLibrary(libUUID);
                return null;
            }
        };
    }
}
