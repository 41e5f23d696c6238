/*
 * Fetches the rights given on a library from the server on a background thread, taken from the
 * response's rights list.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Loads the rights given on a library to its users and groups.
 */
public class GetLibraryPermissionsService extends Service<List<LibraryRightModel3>> {
    private final String libUUID;

    public GetLibraryPermissionsService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<List<LibraryRightModel3>> createTask() {
        return new Task<List<LibraryRightModel3>>() {
            @Override
            protected List<LibraryRightModel3> call() throws Exception {
                return MementoAPI.GET.getRights(libUUID).getRights();
            }
        };
    }
}
