/*
 * Marks a team member deleted or active again on the server through one call keyed by the member's
 * login. It gives back the same user object, so the caller knows which member the change applied
 * to.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Deletes a team member (frees the license) or makes the member active again; the value is the user.
 */
public class SetSlaveUserStatusService extends Service<MementoGetSlaveUsersCommand.SlaveUser> {
    private MementoGetSlaveUsersCommand.SlaveUser user;
    private boolean deleted;

    public void restart(MementoGetSlaveUsersCommand.SlaveUser user, boolean deleted) {
        this.user = user;
        this.deleted = deleted;
        restart();
    }

    @Override
    protected Task<MementoGetSlaveUsersCommand.SlaveUser> createTask() {
        // Copied into locals when the task is created, so a later restart with other arguments
        // cannot change a task already running.
        final MementoGetSlaveUsersCommand.SlaveUser slaveUser = user;
        final boolean delete = deleted;
        return new Task<MementoGetSlaveUsersCommand.SlaveUser>() {
            @Override
            protected MementoGetSlaveUsersCommand.SlaveUser call() throws Exception {
                MementoAPI.GET.setSlaveUserStatus(slaveUser.getLogin(), delete);
                return slaveUser;
            }
        };
    }
}
