/*
 * Sends one right for a library whose UUID is fixed at construction; restart(right) supplies the
 * right and reruns the service. The command is built in createTask, so it reflects the right's
 * values at the moment of the (re)start, and right must be set before any start because createTask
 * reads it.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoSetLibraryRightCommand3;
import com.ixvara.memento.client3.model.LibraryRightModel3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Sends one user's (or group's) rights on the library; the value is the right as saved.
 */
public class SetLibraryRightService extends Service<LibraryRightModel3> {
    private final String libUUID;
    private LibraryRightModel3 right;

    public SetLibraryRightService(String libUUID) {
        this.libUUID = libUUID;
    }

    public void restart(LibraryRightModel3 right) {
        this.right = right;
        restart();
    }

    @Override
    protected Task<LibraryRightModel3> createTask() {
        final MementoSetLibraryRightCommand3.SetRightAttr attr = new MementoSetLibraryRightCommand3.SetRightAttr(libUUID,
                right.mUserLogin, right.mRead, right.mWrite, right.mCreate, right.mDelete).setWorkplace(right.mWorkplace);
        // Field rights are optional and skipped when null; each condition is added as its right
        // and condition pair.
        if (right.getFields() != null) right.getFields().forEach(attr::addFieldRight);
        right.getConditions().forEach(c -> attr.addCondition(c.getRight(), c.getCondition()));
        return new Task<LibraryRightModel3>() {
            @Override
            protected LibraryRightModel3 call() throws Exception {
                return MementoAPI.GET.setRight(attr);
            }
        };
    }
}
