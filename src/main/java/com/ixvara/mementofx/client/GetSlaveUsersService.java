/*
 * A background service with no input that fetches the account's slave-users result from the
 * server; each restart makes a new task and a new call.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Loads the team members and user groups of the corporate account.
 */
public class GetSlaveUsersService extends Service<MementoGetSlaveUsersCommand.SlaveUsersResult> {

    @Override
    protected Task<MementoGetSlaveUsersCommand.SlaveUsersResult> createTask() {
        return new Task<MementoGetSlaveUsersCommand.SlaveUsersResult>() {
            @Override
            protected MementoGetSlaveUsersCommand.SlaveUsersResult call() throws Exception {
                return MementoAPI.GET.getSlaveUsers();
            }
        };
    }
}
