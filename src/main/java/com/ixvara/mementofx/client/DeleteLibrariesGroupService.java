/*
 * A background service that deletes a library group on the server by its id. The task returns
 * null, since a Void result has no value.
 */
package com.ixvara.mementofx.client;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Deletes a group of libraries; its libraries stay, outside any group.
 */
public class DeleteLibrariesGroupService extends Service<Void> {
    private final long groupId;

    public DeleteLibrariesGroupService(long groupId) {
        this.groupId = groupId;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                MementoAPI.GET.deleteLibrariesGroup(groupId);
                return null;
            }
        };
    }
}
