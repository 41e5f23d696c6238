/*
 * Runs one server call that sets the group of the library identified by its model's UUID. A null
 * group is sent as a null group id; nothing is stored locally and the task's value is always null.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Moves a library into a group, or out of its group when the group is null.
 */
public class SetLibraryGroupService extends Service<Void> {
    private final LibraryDescriptor3 library;
    private final LibrariesGroupModel3 group;

    public SetLibraryGroupService(LibraryDescriptor3 library, LibrariesGroupModel3 group) {
        this.library = library;
        this.group = group;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                MementoAPI.GET.setLibraryGroup(library.mModel.mUUID, group != null ? group.getId() : null);
                return null;
            }
        };
    }
}
