/*
 * Pushes the library's pending workplace nodes in one request, together with its model, data and
 * workplace versions. The background task snapshots the pending map and sends it. Afterwards it
 * drops each sent node only if its stored value is still the one sent; an empty map ends the task
 * with null and makes no request.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.resources.CommonStrings;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Pushes the library's pending workplace nodes (views, widgets, ...; "ghost" for a deleted one).
 */
public class PushWorkplaceService extends Service<MementoPushCommand3.PushResult> {

    private final LocalLibrary library;

    public PushWorkplaceService(LocalLibrary library) {
        this.library = library;
    }

    @Override
    protected Task<MementoPushCommand3.PushResult> createTask() {
        return new Task<MementoPushCommand3.PushResult>() {
            @Override
            protected MementoPushCommand3.PushResult call() throws Exception {
                Map<String, String> commits = Database.DB.workplaceCloudCommits(library.getUuid());
                Map<String, String> sending = new LinkedHashMap<>(commits);
                if (sending.isEmpty()) return null;
                // A throw here leaves all nodes pending, since removal happens only after the
                // server accepts.
                MementoPushCommand3.PushResult result = MementoAPI.GET.push(new MementoPushCommand3.PushAttr(library.getUuid(),
                        library.getModelVersion(), library.getDataVersion()).setWorkplace(sending, library.getWorkplaceVersion()));
                // a node changed again while sending stays pending
                sending.forEach((k, v) -> commits.remove(k, v));
                Database.DB.commit();
                return result;
            }
        };
    }

    @Override
    protected void failed() {
        if (getException() instanceof MementoAPI.MementoRequestException mre) {
            // Only request errors post a sync error; its message key is "sync_error." plus the
            // server's error message.
            LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error." + mre.getErrorMessage()));
        }
    }
}
