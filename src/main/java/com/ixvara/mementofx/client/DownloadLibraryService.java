/*
 * Copies a cloud library into the local database on a background thread. It stores the model and
 * field templates first, then the first batch of entries, then each slave library the model lists
 * that is not yet stored locally. Progress is reported through the task's message. A failure on
 * the main library fails the service, while a failed slave is only logged and the remaining slaves
 * are still attempted.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetLibraryRightCommand3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;

public class DownloadLibraryService extends Service<Void> {

    private static final Logger log = Logger.getLogger(DownloadLibraryService.class.getName());

    /**
     * Set once at construction; every restart builds a new task from this same descriptor.
     */
    private LibraryDescriptor3 cloudDescriptor;

    public DownloadLibraryService(LibraryDescriptor3 libDesc) {
        this.cloudDescriptor = libDesc;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                downloadLibrary(cloudDescriptor);

                // Runs after the main library is stored, so only slaves missing from the local
                // libraries map are fetched.
                ModelUtils.listSlaveLibrariesUUIDs(cloudDescriptor.mModel.mUUID).stream()
                        .filter(uuid -> !Database.DB.libraries().containsKey(uuid))
                        .forEach(this::downloadSlaveLibrary);
                return null;
            }

            private void downloadLibrary(LibraryDescriptor3 descriptor) throws IOException, MementoAPI.MementoRequestException {
                String libUUID = descriptor.mModel.mUUID;

                updateMessage("Downloading structure of library...");
                MementoPullModelCommand3.PullModelResult modelResult = MementoAPI.GET.pullModel(libUUID,0, 0);

                final Map<String,FieldTemplateModel3> fields = Database.DB.fields(libUUID);
                // Templates marked deleted are skipped; the others overwrite any local template
                // under the same key.
                modelResult.getFieldTemplates().entrySet().stream()
                        .filter( e -> !e.getValue().mDeleted)
                        .forEach( e -> fields.put(e.getKey(), e.getValue()));

                LocalLibrary library = new LocalLibrary(libUUID, modelResult, descriptor.mOwner);
                library.setRight(descriptor.mRight);
                // A library key is set only when the model carries a non-empty AES key.
                if (StringUtils.isNotEmpty(modelResult.getAESKey()))
                    library.setLibKey(LibraryKeyItem.create(modelResult.getAESKey()));
                Database.DB.libraries().put(libUUID, library);
                // The library is committed before the caches are invalidated and entries pulled,
                // so reloads see the new model.
                Database.DB.commit();

                ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());
                ModelCache.invalidateEntriesCache(libUUID);

                updateMessage("Downloading entries...");
                // One pullEntries call is made, using the model version just received.
                MementoPullEntriesCommand3.PullEntriesResult entriesResult = MementoAPI.GET.pullEntries(
                        libUUID,
                        modelResult.getModelVersion(),
                        0,
                        100);

                Database.DB.putEntries(library, entriesResult.getEntries());
                // The right from the entries result replaces the descriptor's right only when the
                // server returns one.
                if (entriesResult.getRight() != null)
                    library.setRight(entriesResult.getRight());
                library.setDataVersion(entriesResult.getDataVersion());
                // Persisted after the data version is set, so the stored library records the
                // version of the entries just written.
                library.persist();
            }

            private void downloadSlaveLibrary(String libUUID) {
                try {
                    // Only the slave's UUID is known, so its descriptor is taken from the rights
                    // lookup.
                    MementoGetLibraryRightCommand3.GetLibraryRightResult slaveRight = MementoAPI.GET.getRights(libUUID);
                    downloadLibrary(slaveRight.getDescriptor());
                }
                catch (Exception re) {
                    log.log(Level.WARNING, "Can't download slave library "+libUUID, re);
                }
            }
        };
    }
}
