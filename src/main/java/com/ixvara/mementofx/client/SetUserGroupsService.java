/*
 * Replaces a team member's group ids on the server in one call keyed by login. The value is the
 * same user object that was passed in.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Sets the user groups a team member belongs to; the value is the user.
 */
public class SetUserGroupsService extends Service<MementoGetSlaveUsersCommand.SlaveUser> {
    private MementoGetSlaveUsersCommand.SlaveUser user;
    private List<Long> groups;

    public void restart(MementoGetSlaveUsersCommand.SlaveUser user, Collection<Long> groups) {
        this.user = user;
        // A copy, so later changes to the caller's collection do not reach the request; a null
        // collection throws here.
        this.groups = new ArrayList<>(groups);
        restart();
    }

    @Override
    protected Task<MementoGetSlaveUsersCommand.SlaveUser> createTask() {
        // Captured per task, so a restart with other arguments leaves a running task untouched.
        final MementoGetSlaveUsersCommand.SlaveUser slaveUser = user;
        final List<Long> userGroups = groups;
        return new Task<MementoGetSlaveUsersCommand.SlaveUser>() {
            @Override
            protected MementoGetSlaveUsersCommand.SlaveUser call() throws Exception {
                MementoAPI.GET.setUserGroups(slaveUser.getLogin(), userGroups);
                return slaveUser;
            }
        };
    }
}
