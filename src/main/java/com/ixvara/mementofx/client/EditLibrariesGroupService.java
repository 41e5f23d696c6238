/*
 * Sends a library group's title and optional id to the server on a background thread and yields
 * the group it returns.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibrariesGroupModel3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Creates a group of libraries (no id) or renames one; the value is the group as saved.
 */
public class EditLibrariesGroupService extends Service<LibrariesGroupModel3> {
    private final String title;
    /**
     * Nullable, and passed to the server call unchanged.
     */
    private final Long groupId;

    public EditLibrariesGroupService(String title, Long groupId) {
        this.title = title;
        this.groupId = groupId;
    }

    @Override
    protected Task<LibrariesGroupModel3> createTask() {
        return new Task<LibrariesGroupModel3>() {
            @Override
            protected LibrariesGroupModel3 call() throws Exception {
                return MementoAPI.GET.editLibrariesGroup(title, groupId);
            }
        };
    }
}
