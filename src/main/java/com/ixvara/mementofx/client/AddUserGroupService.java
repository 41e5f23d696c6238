/*
 * A background service that sends a new user group's title to the server and yields the group it
 * returns.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.UserGroupModel3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Creates a user group of the corporate account.
 */
public class AddUserGroupService extends Service<UserGroupModel3> {
    private String title;

    /**
     * Sets the title that createTask reads. The task copies it, so a later call doesn't change a
     * task already made.
     */
    public void restart(String title) {
        this.title = title;
        restart();
    }

    @Override
    protected Task<UserGroupModel3> createTask() {
        final String groupTitle = title;
        return new Task<UserGroupModel3>() {
            @Override
            protected UserGroupModel3 call() throws Exception {
                return MementoAPI.GET.addUserGroup(groupTitle);
            }
        };
    }
}
