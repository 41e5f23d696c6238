/*
 * Fetches the user's storage model on a background thread and, on success, posts an update event
 * that carries it.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.events.UpdateStorageEvent;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Reads the user's storage use and posts it to the views.
 */
public class GetStorageService extends Service<UserStorageModel3> {

    @Override
    protected Task<UserStorageModel3> createTask() {
        return new Task<UserStorageModel3>() {
            @Override
            protected UserStorageModel3 call() throws Exception {
                return MementoAPI.GET.getStorage();
            }

            // succeeded runs on the FX application thread, where getValue holds the result of
            // call. A failed call posts no event.
            @Override
            protected void succeeded() {
                // the views are updated on the FX thread
                MementoApp.postEvent(new UpdateStorageEvent(getValue()));
            }
        };
    }
}
