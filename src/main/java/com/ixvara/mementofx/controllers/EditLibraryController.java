/*
 * Edits one library's structure in a window and saves it with a background service. The save
 * button follows the nested fields editor's disable binding. onSave clears the library's common
 * cache, restores link relations and starts SaveLibraryService under a progress dialog; the window
 * closes only if the service succeeds. The service's task compares the editor state with the
 * stored library and records each difference in a model container. It marks templates missing from
 * the editor as deleted, uploads the library first when its model version is 0, and persists the
 * library. It then updates stored entries and queues a cloud commit and push when the container is
 * not empty.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ExceptionDialog;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.sql.ShadowDatabase;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.dialog.ProgressDialog;

/**
 * The controller is also the layout root, and setLibrary must run before onSave because onSave
 * reads library.
 */
public class EditLibraryController extends BorderPane implements Initializable {

    /**
     * Also used by close() to find the window to shut.
     */
    public Button saveButton;
    /**
     * Nested editor that holds the editable title, icon, options and templates; every save step
     * reads from it.
     */
    @FXML
    private EditLibraryFieldsController fieldsTabController;

    private LocalLibrary library;
    /**
     * May be null; it is only passed on to the service, which uses it when a library is uploaded
     * for the first time.
     */
    private Long targetGroupId;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // initialize runs after FXML injection, so both the button and the nested editor exist
        // when the binding is made.
        saveButton.disableProperty().bind(fieldsTabController.getSaveDisableBinding());
    }

    /**
     * Stores the library for saving and hands both the library and its templates to the editor.
     */
    public void setLibrary(LocalLibrary library, Collection<FieldTemplate> fields){
        this.library = library;
        fieldsTabController.setLibrary(library, fields);
    }

    /**
     * Returns this so the call can be chained after the loader creates the controller.
     */
    public EditLibraryController setTargetGroupId(Long targetGroupId) {
        this.targetGroupId = targetGroupId;
        return this;
    }

    public void onSave(ActionEvent actionEvent) {
        // Drops anything cached under this library's uuid before its structure changes.
        LibraryCommonCache.GET.clear(library.getUuid());
        // Runs on the FX thread before the service starts, so the templates the task reads already
        // have their relations restored.
        restoreRelations();
        SaveLibraryService saveLibraryService = new SaveLibraryService(fieldsTabController, library, targetGroupId);
        // On failure this handler does not run; the service's failed() shows an exception dialog
        // and the window stays open for another try.
        saveLibraryService.setOnSucceeded(event -> close());

        // The dialog follows the service's worker state, so it must be created before start() for
        // the progress to show.
        ProgressDialog saveProgressDialog = new ProgressDialog(saveLibraryService);
        saveProgressDialog.setTitle(fieldsTabController.getLibraryTitle());
        saveProgressDialog.setHeaderText(null);
        saveProgressDialog.setContentText(CommonStrings.getString("edit_library.progress.save_structure"));

        saveLibraryService.start();
    }

    private void restoreRelations() {
        // Only this library is offered as a link target, unlike the multi-library editor, which
        // passes every library being edited.
        LinkToEntryFieldController.restoreRelations(fieldsTabController.getFields(), Collections.singletonList(library));
    }

    private void close() {
        ((Stage)saveButton.getScene().getWindow()).close();
    }

    public void onCancel(ActionEvent actionEvent) {
        close();
    }

    public void onHelp(ActionEvent actionEvent) {
        MementoApp.openHelp("creating-a-new-library");
    }

    /**
     * Static so EditMultipleLibrariesController can run one instance per tab; every instance keeps
     * its own newLibrary flag.
     */
    public static class SaveLibraryService extends Service<Void> {

        /**
         * Set inside call() on the worker thread and read in succeeded() on the FX thread once the
         * task has finished.
         */
        private boolean newLibrary;
        private final EditLibraryFieldsController fieldsTabController;
        private final LocalLibrary library;
        private final Long targetGroupId;

        public SaveLibraryService(EditLibraryFieldsController fieldsTabController,
                                  LocalLibrary library,
                                  Long targetGroupId) {
            this.fieldsTabController = fieldsTabController;
            this.library = library;
            this.targetGroupId = targetGroupId;
        }

        @Override
        protected Task<Void> createTask() {
            return new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    // Collects only what changed; an empty container at the end means no cloud
                    // commit is queued.
                    MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer =
                            new MementoPushCommand3.PushAttr.LibraryModelContainer(26);

                    String libraryTitle = fieldsTabController.getLibraryTitle();
                    // StringUtils.equals treats two nulls as equal, so an unchanged title, for
                    // example "Books" against "Books", adds nothing to the container.
                    if (!StringUtils.equals(library.getTitle(), libraryTitle)) {
                        modelContainer.setLibraryTitle(libraryTitle);
                        library.setTitle(libraryTitle);
                    }

                    String libraryIconId = fieldsTabController.getLibraryIconId();
                    if (!StringUtils.equals(library.getIconId(), libraryIconId)) {
                        modelContainer.setLibraryIcon(libraryIconId);
                        library.setIconId(libraryIconId);
                    }

                    EntryPages pages = fieldsTabController.getEntryPages();
                    // The pages are stored as JSON inside the library options, and the whole
                    // options object goes into the container.
                    if (fieldsTabController.isChangedEntryPages(pages)){
                        library.getOptions().mEntryPages = pages.toJsonString();
                        modelContainer.setOptions(library.getOptions());
                    }

                    // This passes the same options object as the pages step, so either change
                    // sends both values.
                    if (fieldsTabController.isUniqueNames() != library.getOptions().mUniqueNames) {
                        library.getOptions().mUniqueNames = fieldsTabController.isUniqueNames();
                        modelContainer.setOptions(library.getOptions());
                    }

                    // Stored templates keyed by template uuid; the map is updated in place below,
                    // so later checks see the changed templates.
                    Map<String, FieldTemplateModel3> fields = Database.DB.fields(library.getUuid());
                    List<FieldTemplate> changedTemplates = fieldsTabController.getChangedTemplates();

                    // Must be computed before the loop below puts every changed template into the
                    // map; after that, no changed template would look new.
                    List<FieldTemplate> newTemplates = changedTemplates.stream()
                            .filter(t -> !fields.containsKey(t.getUuid()))
                            .collect(Collectors.toList());

                    changedTemplates.forEach(t -> {
                        FieldTemplateModel3 ftm = t.createModel();
                        modelContainer.addField(ftm);
                        fields.put(ftm.mTemplateUUID, ftm);
                    });

                    List<FieldTemplate> allTemplates = fieldsTabController.getAllTemplates();

                    // Fields that are no longer present in the editor are marked as deleted
                    Set<String> allTemplatesUUIDs = allTemplates.stream().map(FieldTemplate::getUuid)
                            .collect(Collectors.toSet());
                    // A null mDeleted counts as not deleted. Templates that are already deleted
                    // are skipped, so they are not sent again.
                    fields.entrySet().stream()
                            .filter(e -> !allTemplatesUUIDs.contains(e.getKey()) && (e.getValue().mDeleted == null || !e.getValue().mDeleted))
                            .map(Map.Entry::getValue)
                            .forEach(t -> {
                                t.mDeleted = true;
                                modelContainer.addField(t);
                                fields.put(t.mTemplateUUID, t);

                            });

                    // A model version of 0 is handled as a library that was never uploaded. Its
                    // options are added only when it already has triggers.
                    if (library.getModelVersion() == 0){
                        if (!Trigger.fromJson(library.getOptions().mTriggers).isEmpty()){
                            modelContainer.setOptions(library.getOptions());
                        }

                        // Replaces the model version with the one returned by the upload. If the
                        // upload throws, the task fails before anything is persisted.
                        uploadLibrary();
                        newLibrary = true;
                        MementoApp.app.gaEventHit("feature", "new_library", null);
                    }

                    // Runs after a possible upload, so the stored library carries the returned
                    // model version.
                    library.persist();

                    ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());
                    // New templates give every entry a default value, and recalculation is skipped
                    // in this case. Otherwise entries are recalculated only when a changed
                    // template has a script-based controller.
                    if (!newTemplates.isEmpty()) {
                        addDefaultFieldToEntries(allTemplates, newTemplates);
                    } else {
                        boolean changedCalcFields = changedTemplates.stream()
                                .filter(t -> fields.containsKey(t.getUuid()))
                                .anyMatch(t -> t.getController() instanceof ScriptFieldControllerBase);
                        if (changedCalcFields) {
                            calcEntries(allTemplates);
                        }
                    }

                    // Controllers are notified after entries are updated and receive the full
                    // template list.
                    changedTemplates.forEach(t -> t.getController().onChangeTemplate(library, allTemplates, t));

                    // The commit is stored locally first, then PushModelService is started to send
                    // it.
                    if (!modelContainer.isEmpty()) {
                        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);
                        new PushModelService(library).start();
                    }

                    // Only an existing library marks the shadow database dirty.
                    if (!newLibrary) {
                        ShadowDatabase.notifyDirty(library.getUuid());
                    }

                    return null;
                }

                // Sends the library's uuid, title and icon together with a fixed colour value.
                // Exceptions propagate out of call() and fail the task.
                private void uploadLibrary() throws IOException, MementoAPI.MementoRequestException {
                    int libraryColor = -13783129;
                    MementoUploadLibraryCommand3.UploadLibrary uploadLibraryAttr =
                            new MementoUploadLibraryCommand3.UploadLibrary(library.getUuid(), library.getTitle(), library.getIconId(),
                                    libraryColor, 26);
                    MementoUploadLibraryCommand3.UploadLibraryResult result = null;

                    result = MementoAPI.GET.uploadLibrary(uploadLibraryAttr);
                    library.setModelVersion(result.getModelVersion());
                    // Assigns the group only when one was given, and only on first upload, because
                    // this method is called only for model version 0.
                    if (targetGroupId != null){
                        MementoAPI.GET.setLibraryGroup(library.getUuid(), targetGroupId);
                    }
                }

                // Loads every stored entry of the library, rebuilds it with the full template
                // list, adds defaults for the new templates and persists each entry one at a time.
                private void addDefaultFieldToEntries(List<FieldTemplate> templates, List<FieldTemplate> newTemplates) {
                    Database.DB.entries(library.getUuid())
                            .values()
                            .stream()
                            .map(e -> Entry.create(e, templates, library.getUuid()))
                            .forEach(e -> addDefaultFieldToEntry(e, newTemplates));
                }

                private void addDefaultFieldToEntry(Entry entry, List<FieldTemplate> newTemplates) {
                    newTemplates.forEach(t -> entry.putField(EntryField.createDefault(t)));
                    entry.persist();
                }

                // Rebuilds every entry, runs the script calculation on each through peek (toList
                // forces it), then stores all entries in a single batch.
                private void calcEntries(List<FieldTemplate> templates){
                    ScriptHelper scriptHelper = new ScriptHelper();

                    Map<String, EntryModel3> entriesMap = Database.DB.entries(library.getUuid());
                    List<Entry> entries = entriesMap.values()
                            .stream()
                            .map(e -> Entry.create(e, templates, library.getUuid()))
                            .peek(scriptHelper::calc)
                            .toList();

                    ModelUtils.batchPersist(library.getUuid(), entries);
                }
            };
        }

        @Override
        protected void failed() {
            // Wraps the task's exception with a fixed message and shows it.
            new ExceptionDialog(new Exception("There was a problem creating this library", getException())).show();
        }

        @Override
        protected void succeeded() {
            // Tells listeners which library changed and whether this save created it.
            MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true).setNewLibrary(newLibrary)).now();
        }
    }
}
