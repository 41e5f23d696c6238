/*
 * Fetches the user's libraries, groups and storage in one server call. The service keeps no state,
 * so each restart simply loads a fresh result, which callers read from the service's value.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Reloads the user's libraries, groups and storage.
 */
public class UpdateLibraryListService extends Service<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> {

    @Override
    protected Task<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> createTask() {
        return new Task<MementoGetMyLibrariesCommand3.GetMyLibrariesResult>() {
            @Override
            protected MementoGetMyLibrariesCommand3.GetMyLibrariesResult call() throws Exception {
                return MementoAPI.GET.getMyLibraries();
            }
        };
    }
}
