/*
 * Sends a library's queued structure changes to the server as one merged model, then hands over to
 * the entries push. start(container) stores and commits the change first; the background task
 * reads every pending model commit, merges them in order and pushes them with the library's
 * current versions, and removes the sent ones only after the server accepts. On success the
 * returned model version goes to both the stored library and this instance, then
 * PushEntriesService runs or sync completion is posted. On a model conflict, a pull runs with a
 * fresh push chained after it.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.resources.CommonStrings;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Pushes the library's pending structure changes as one model, then its pending entries.
 */
public class PushModelService extends Service<MementoPushCommand3.PushResult> {

    private final LocalLibrary library;

    public PushModelService(LocalLibrary library) {
        this.library = library;
    }

    /** Queues the given change as a pending commit, then starts the push. */
    public void start(MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer) {
        // Committing before start() keeps the change pending even if the push fails or the app
        // exits; Service.start() throws if the service is not READY.
        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);
        Database.DB.commit();
        start();
    }

    @Override
    protected Task<MementoPushCommand3.PushResult> createTask() {
        return new Task<MementoPushCommand3.PushResult>() {
            @Override
            protected MementoPushCommand3.PushResult call() throws Exception {
                Map<String, String> commits = Database.DB.modelCloudCommits(library.getUuid());
                // A snapshot: only the keys in it are removed below, so commits queued under new
                // keys while the request is in flight stay pending.
                Map<String, String> sending = new LinkedHashMap<>(commits);
                if (sending.isEmpty()) return null;
                MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString("status_syncing_structure")));
                MementoPushCommand3.PushAttr.LibraryModelContainer model = null;
                // Merged in the map's order, e.g. pending A, B, C become A.merge(B).merge(C).
                for (String json : sending.values()) {
                    MementoPushCommand3.PushAttr.LibraryModelContainer c = ModelUtils.gson.fromJson(json, MementoPushCommand3.PushAttr.LibraryModelContainer.class);
                    model = model == null ? c : model.merge(c);
                }
                // If this throws, the removal below never runs, so every sent commit stays pending
                // for the next attempt.
                MementoPushCommand3.PushResult result = MementoAPI.GET.push(
                        new MementoPushCommand3.PushAttr(library.getUuid(), library.getModelVersion(), library.getDataVersion()).setModel(model));
                sending.keySet().forEach(commits::remove);
                Database.DB.commit();
                return result;
            }
        };
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        // A null value means nothing was pending, so the versions stay as they are.
        if (getValue() != null) {
            LocalLibrary stored = Database.DB.libraries().get(library.getUuid());
            // Prefers the library held by the database; this instance is updated too, so services
            // built from it next send the new model version.
            LocalLibrary target = stored != null ? stored : library;
            target.setModelVersion(getValue().getModelVersion());
            library.setModelVersion(getValue().getModelVersion());
            target.persist();
        }
        if (Database.DB.isHaveEntriesCloudCommits(library.getUuid())) {
            new PushEntriesService(library).start();
        } else {
            LibraryOperationEvent.postSyncComplete(library.getUuid());
        }
    }

    @Override
    protected void failed() {
        if (getException() instanceof MementoAPI.MementoRequestException mre) {
            if (mre.isModelNotEqual()) {
                // another change came first: take it, then push ours again
                new PullModelService(library, new PushModelService(library)).start();
            } else {
                LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error." + mre.getErrorMessage()));
            }
        } else {
            LibraryOperationEvent.postSyncError(library.getUuid(), String.valueOf(getException().getMessage()));
        }
    }
}
