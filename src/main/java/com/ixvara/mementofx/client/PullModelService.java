/*
 * Downloads a library's model from the server in a JavaFX Service and applies it on the FX thread.
 * The task only posts a syncing status and fetches the model. succeeded clears the library's
 * caches, stores the field templates, updates model version, options, title, icon and encryption
 * key, and persists the library. It then restarts the next service or posts sync completion, and
 * finally posts a ChangeLibraryEvent. PullEntriesService starts this service on a model mismatch,
 * passing itself as the next service so entries are pulled again under the new model version.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.sql.ShadowDatabase;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class PullModelService extends Service<MementoPullModelCommand3.PullModelResult> {

    private LocalLibrary library;

    /**
     * When null, a successful pull posts sync completion instead of restarting anything.
     */
    private Service nextService;

    public PullModelService(LocalLibrary library, Service nextService) {
        this.library = library;
        this.nextService = nextService;
    }

    @Override
    protected Task<MementoPullModelCommand3.PullModelResult> createTask() {
        return new Task<MementoPullModelCommand3.PullModelResult>() {
            @Override
            protected MementoPullModelCommand3.PullModelResult call() throws Exception {
                MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString("status_syncing_structure")));
                MementoPullModelCommand3.PullModelResult result = MementoAPI.GET.pullModel(library.getUuid(), library.getModelVersion(), library.getDataVersion());

                return  result;
            }
        };
    }

    @Override
    protected void failed() {
        // Errors of any other type are not reported from here.
        if (getException() instanceof MementoAPI.MementoRequestException) {
            MementoAPI.MementoRequestException mre = (MementoAPI.MementoRequestException)getException();
            LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error." + mre.getErrorMessage()));
        }
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        LibraryCommonCache.GET.clear(library.getUuid());
        TriggersManager.INSTANCE.clearCache(library.getUuid());

        // Templates are added or replaced by key and committed before the template and entries
        // caches are invalidated, so reloads read the new model; keys absent from the result stay
        // in the map.
        Database.DB.fields(library.getUuid()).putAll(getValue().getFieldTemplates());
        Database.DB.commit();

        ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());
        ModelCache.invalidateEntriesCache(library.getUuid());

        ShadowDatabase.notifyDirty(library.getUuid());

        library.setModelVersion(getValue().getModelVersion());
        library.setOptions(getValue().getLibraryOptions());
        library.setTitle(getValue().getTitle());
        library.setIconId(getValue().getIcon());

        // Only a change in encryption state touches the key: a key on an unencrypted library
        // installs it and an encryptor, no key on an encrypted library removes both, and a key on
        // an already encrypted library leaves the stored key as is.
        if ((getValue().getAESKey() != null) && (library.isEncrypted() == false)) {
            library.setLibKey(LibraryKeyItem.create(getValue().getAESKey()));
            LibraryCryptManager.INSTANCE.setEncryptor(library);
        }
        else if ((getValue().getAESKey() == null) && library.isEncrypted()){
            library.setLibKey(null);
            LibraryCryptManager.INSTANCE.removeEncryptor(library.getUuid());
        }

        library.persist();

        // The restart comes after persist so the chained pull reads the new model version.
        if (nextService != null) {
            nextService.restart();
        }
        else LibraryOperationEvent.postSyncComplete(library.getUuid());

        //notify about change model due to update views
        MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, false)).now();
    }
}
