/*
 * Downloads the server's changes to one library in a JavaFX Service and applies them locally. The
 * worker task posts a syncing status and pulls entries, then brings comments, the team and the
 * workplace up to date, writing those straight to the database. The pulled entries, the new data
 * and workplace versions and the rights are applied later, in succeeded on the FX thread. A
 * model-version mismatch starts a PullModelService that restarts this service afterward, and with
 * no next service chained a successful pull ends with a push if local cloud commits are pending,
 * otherwise with a sync-complete event.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetLibraryTeamCommand3;
import com.ixvara.memento.client3.MementoGetLibraryWorkplaceCommand3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.events.PullEntriesEvent;
import com.ixvara.mementofx.workplace.WorkplaceHelper;
import com.ixvara.mementofx.workplace.WorkplaceLibraryNodeBase;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class PullEntriesService extends Service<MementoPullEntriesCommand3.PullEntriesResult> {

    private LocalLibrary library;

    /**
     * Optional service restarted after a successful pull; when it is set, this service starts no
     * push and posts no sync-complete itself.
     */
    private Service nextService;

    public PullEntriesService(LocalLibrary library) {
        this.library = library;
    }

    public PullEntriesService(LocalLibrary library, Service nextService) {
        this.library = library;
        this.nextService = nextService;
    }

    @Override
    protected Task<MementoPullEntriesCommand3.PullEntriesResult> createTask() {
        return new Task<MementoPullEntriesCommand3.PullEntriesResult>() {
            @Override
            protected MementoPullEntriesCommand3.PullEntriesResult call() throws Exception {
                MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString("status_syncing_entries")));
                // Sends the local model and data versions; the result carries the comment time,
                // team version and workplace version compared below, and a model mismatch surfaces
                // as a MementoRequestException handled in failed.
                MementoPullEntriesCommand3.PullEntriesResult result = MementoAPI.GET.pullEntries(library.getUuid(), library.getModelVersion(), library.getDataVersion(), 100);

                //load comments
                if (result.getLastCommentTime() > 0) {
                    updateLocalComments(result);
                }
                //update users team
                updateLibraryTeam(result);
                updateLibraryWorkplace(result);
                return result;
            }
        };
    }

    private void updateLocalComments(MementoPullEntriesCommand3.PullEntriesResult result) throws IOException, MementoAPI.MementoRequestException {
        // Only comments newer than the local timestamp are fetched; for example local 500 and
        // server 800 lists comments since 500, while equal times fetch nothing.
        long localCommentsTime = Database.DB.getLastLibraryCommentTime(library.getUuid());
        if (localCommentsTime < result.getLastCommentTime()) {
            List<EntryCommentModel3> comments = MementoAPI.GET.listComments(library.getUuid(), localCommentsTime);
            Map<Long, EntryCommentModel3> localComments = Database.DB.getLibraryComments(library.getUuid());
            // Comments are keyed by id, so a fetched comment replaces the stored one with the same
            // id; the commit comes before the cache refresh so the cache reads the new data.
            localComments.putAll(comments.stream().collect(Collectors.toMap(o -> o.id, o -> o)));
            Database.DB.commit();
            LibrariesCommentsCache.GET.refresh(library.getUuid());
        }
    }

    private void updateLibraryTeam(MementoPullEntriesCommand3.PullEntriesResult result) throws IOException, MementoAPI.MementoRequestException {
        Map<String, LibraryTeam> librariesUsers = Database.DB.librariesUsers();
        LibraryTeam team = librariesUsers.get(library.getUuid());
        // The team is refetched when none is stored or the stored version is older than the
        // server's; it keeps only usernames plus the server's team version, while full profiles go
        // to the shared userProfiles map, overwriting by username.
        if (team == null || team.getVersion() < result.getTeamVersion()) {
            MementoGetLibraryTeamCommand3.GetLibraryTeamResult users = MementoAPI.GET.listLibraryUsers(library.getUuid());
            team = new LibraryTeam(users.getTeamUsers().stream().map(UserProfileModel3::getUsername).collect(Collectors.toSet()), users.getTeamVersion());
            librariesUsers.put(library.getUuid(), team);

            Map<String, UserProfileModel3> userProfiles = Database.DB.userProfiles();
            users.getTeamUsers().forEach(u -> userProfiles.put(u.getUsername(), u));

            Database.DB.commit();
        }
    }

    private void updateLibraryWorkplace(MementoPullEntriesCommand3.PullEntriesResult result) throws IOException, MementoAPI.MementoRequestException {
        // The local workplace version is not raised here; succeeded does that after the task
        // returns, so a failed task leaves it unchanged.
        if (library.getWorkplaceVersion() < result.getWorkplaceVersion()) {
            MementoGetLibraryWorkplaceCommand3.GetWorkplaceResult workplace = MementoAPI.GET.pullWorkplace(library.getUuid(), library.getModelVersion(), library.getWorkplaceVersion());
            // Personal nodes are applied before shared ones, so when both carry the same key the
            // shared one is applied last.
            updateLibraryWorkplace(workplace.getNodes(), false);
            updateLibraryWorkplace(workplace.getSharedNodes(), true);
        }
    }

    protected void updateLibraryWorkplace(Map<String, String> nodes, boolean shared) {
        for (Map.Entry<String, String> me : nodes.entrySet()) {
            try {
                // Keys are split on literal dots: the first segment picks the node class and the
                // optional second is passed on, so "a.b" gives class key "a" with "b", "a" alone
                // gives null, and further segments are ignored.
                String[] keys = me.getKey().split("\\.");
                Class<? extends WorkplaceLibraryNodeBase> workplaceNodeClass = WorkplaceHelper.nodes.get(keys[0]);
                if (workplaceNodeClass != null) {
                    // Needs an accessible no-argument constructor; any exception for one node,
                    // this one included, is swallowed and the loop goes on with the next key.
                    WorkplaceLibraryNodeBase workplaceNode = workplaceNodeClass.newInstance();
                    String secondKey = keys.length > 1 ? keys[1] : null;
                    // The value "ghost" marks a node for deletion; any other value is parsed with
                    // the shared flag and then saved.
                    if ("ghost".equals(me.getValue())) {
                        workplaceNode.delete(secondKey, library.getUuid());
                    } else {
                        workplaceNode.parse(me.getValue(), secondKey, library.getUuid(), shared);
                        workplaceNode.save(library.getUuid());
                    }
                }
            }
            catch (Exception e) {}
        }

    }

    @Override
    protected void failed() {
        // Failures of any other type post nothing here.
        if (getException() instanceof MementoAPI.MementoRequestException) {
            MementoAPI.MementoRequestException mre = (MementoAPI.MementoRequestException)getException();
            if (mre.isModelNotEqual()) {
                // Passing this service as next makes the model pull restart this pull once the new
                // model is stored.
                PullModelService pullModelService = new PullModelService(library, this);
                pullModelService.start();
            } else {
                // Any other request error replaces the library's rights with an empty
                // LibraryRightModel3 before reporting, using the error message as the suffix of a
                // resource key.
                library.setRight(new LibraryRightModel3());
                library.persist();
                LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error." + mre.getErrorMessage()));
            }
        }
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        // Runs on the FX thread; an empty entry list skips the merge.
        if (getValue().getEntries().size() > 0) {
            Database.DB.mergeEntries(library, getValue().getEntries());
        }

        // Both versions are written together when either differs, with a single persist.
        if (library.getDataVersion() != getValue().getDataVersion() ||
           (library.getWorkplaceVersion() != getValue().getWorkplaceVersion())) {
            library.setDataVersion(getValue().getDataVersion());
            library.setWorkplaceVersion(getValue().getWorkplaceVersion());
            library.persist();
        }

        if (getValue().getRight() != null) {
            library.setRight(getValue().getRight());
            library.persist();
        }

        if (nextService != null) {
            // Restarted before the PullEntriesEvent is posted.
            nextService.restart();
        }

        MementoApp.postEvent(new PullEntriesEvent(library.getUuid(), getValue().getRight(), getValue().getLastCommentTime()));
        if (nextService == null) {
            // Only without a chained service does this pull end the sync: pending local cloud
            // commits start a push for this library, otherwise sync completion is posted.
            if (Database.DB.isHaveEntriesCloudCommits(library.getUuid()) == true) {
                PushEntriesService pushEntriesService = new PushEntriesService(library);
                pushEntriesService.start();
            }
            else LibraryOperationEvent.postSyncComplete(library.getUuid());
        }
    }
}
