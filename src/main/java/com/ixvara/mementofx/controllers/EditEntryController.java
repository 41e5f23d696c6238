/*
 * Drives the edit form for one library entry, from loading its fields through to saving it. `init`
 * binds the navigation buttons and progress bar, and preloads the library's entries cache when
 * uniqueness checks will run. On Save, `doSave` copies values from the form nodes into the entry,
 * runs before-save triggers, then the uniqueness and rule checks, and then persists, indexes and
 * pushes the entry. It finishes by firing after-save triggers and returning a `ChangeEntryEvent`,
 * which is posted before the form closes. With uniqueness checks enabled in the user config,
 * `doSave` runs inside a JavaFX `Service` and failures appear as a toast. Otherwise it runs on the
 * calling thread and a `SaveEntryException` simply leaves the form open.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.IValidatedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.filters.FieldValidationRule;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.ToastMessageBuilder;
import com.ixvara.mementofx.ui.controls.Toast;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Node;

import org.apache.commons.lang3.StringUtils;

public class EditEntryController extends EditEntryControllerBase {
    private final static Logger log = Logger.getLogger(EditEntryController.class.getName());
    private Entry entry;
    private final SaveEntryService saveService = new SaveEntryService();
    private Toast snackbar;
    /**
     * Picks `CREATE_ENTRY` or `MODIFY_ENTRY` for the trigger events, and sets creation mode on the
     * layout builder.
     */
    private boolean newEntry;


    public EntryLayoutBuilder init(LocalLibrary library, Entry entry, boolean newEntry) {
        this.entry = entry;

        // Binding managed to visible makes a hidden navigation button give up its layout space
        // instead of leaving a gap.
        nextButton.managedProperty().bind(nextButton.visibleProperty());
        backButton.managedProperty().bind(backButton.visibleProperty());
        snackbar = new Toast(entryContainerRoot);

        // The progress bar shows only while the background save service is running.
        progressBar.visibleProperty().bind(saveService.runningProperty());
        // Assigned before the `super.init` call below, so any layout builder created during that
        // call sees the right creation flag.
        this.newEntry = newEntry;
        // The cache is warmed here only when `checkUnique` will later read it through
        // `getUnchecked`.
        if (isCheckUnique(library)) {
            ModelCache.INSTANCE.prepareEntriesCache(library.getUuid());
        }
        return super.init(library, entry);
    }

    @Override
    protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        EntryLayoutBuilder builder = super.createEntryLayoutBuilder(library, entry, fieldBuilder);
        builder.setCreation(newEntry);
        return builder;
    }

    @Override
    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        // Save also stays disabled while a background save runs, so a second click cannot start an
        // overlapping save.
        return Bindings.or(super.createSaveButtonDisabled(fieldBuilder), saveService.runningProperty());
    }

    public void onClickSave(ActionEvent actionEvent) {
        // uniqueness checks may be slow, so saving then runs in the background
        if (MementoApp.app.getUserConfigHelper().isSaveEntryCheckUnique()) {
            // `restart` starts a fresh task. Its result or failure is handled by `succeeded` or
            // `failed` in `SaveEntryService` on the FX thread.
            saveService.restart();
        } else {
            try {
                ChangeEntryEvent result = doSave();
                // Reached only if `doSave` threw nothing. On a `SaveEntryException` neither the
                // post nor the close happens.
                MementoApp.app.getEventBus().post(result).now();
                close();
            } catch (SaveEntryException ignore) {}
        }
    }

    /**
     * The entries map is fetched lazily, on the first unique non-empty field or for the name
     * check. An entry with neither never touches the cache, and the first conflict found aborts
     * with an exception.
     */
    private void checkUnique(Entry entry) throws SaveEntryException {
        Map<String, Entry> entries = null;
        for (EntryField f : entry.getFields()) {
            if (f.getTemplate().isUnique() && !f.isEmptyValue()) {
                if (entries == null) {
                    entries = ModelCache.INSTANCE.getEntriesCache().getUnchecked(library.getUuid());
                }
                checkUnique(entry, f, entries);
            }
        }
        if (library.getOptions().mUniqueNames) {
            if (entries == null) {
                entries = ModelCache.INSTANCE.getEntriesCache().getUnchecked(library.getUuid());
            }
            checkNameUnique(entry, entries);
        }
    }

    /**
     * The title is rebuilt from the current field values before comparing. Other entries are
     * skipped if they share this UUID or have a status other than 0. The rest get their titles
     * built through `checkBuildTitle` before the match. For example, another status-0 entry titled
     * "Alpha" makes saving a second "Alpha" throw.
     */
    private void checkNameUnique(Entry entry, Map<String, Entry> entries) throws SaveEntryException {
        entry.calc();
        entry.buildTitle();
        final String title = entry.getTitle();
        LibraryAccessManager lam = new LibraryAccessManager(library);
        if (entries.entrySet().stream().filter(e -> !entry.getUUID().equals(e.getKey())).filter(e -> e.getValue().getStatus() == 0).peek(e -> e.getValue().checkBuildTitle(lam))
                .anyMatch(e -> StringUtils.equals(e.getValue().getTitle(), title))) {
            throw new SaveEntryException(CommonStrings.getString("entry_name_must_be_unique"));
        }
    }

    /**
     * Compares string forms of the same template's field in other status-0 entries, skipping
     * entries that lack that field or hold an empty value. A value of "42" conflicts with any such
     * entry whose field string is also "42".
     */
    private void checkUnique(Entry entry, EntryField field, Map<String, Entry> entries) throws SaveEntryException {
        String strValue = field.getStringValue();
        if (entries.entrySet().stream().filter(e -> !entry.getUUID().equals(e.getKey()))
                .filter(e -> e.getValue().getStatus() == 0).map(Map.Entry::getValue)
                .map(e -> e.getField(field.getTemplate().getUuid())).filter(Objects::nonNull).filter(f -> !f.isEmptyValue())
                .anyMatch(f -> StringUtils.equals(f.getStringValue(), strValue))) {
            throw new SaveEntryException(String.format(CommonStrings.getString("entry_field_must_be_unique"), field.getTemplate().getTitle()));
        }
    }

    /**
     * Reads the field templates of `this.entry`, not of the library, so the answer depends on
     * which fields this entry carries.
     */
    private boolean isCheckUnique(LocalLibrary library) {
        if (!MementoApp.app.getUserConfigHelper().isSaveEntryCheckUnique()) {
            return false;
        }
        if (library.getOptions().mUniqueNames) {
            return true;
        }
        return entry.getFields().stream().anyMatch(f -> f.getTemplate().isUnique());
    }

    /**
     * The timer `t` is never reset, so each log line reports the time elapsed since the save
     * started. A false result from either before-save trigger aborts with a message-less
     * exception, which `failed` does not display. Uniqueness and rule validation run only after
     * the triggers, so they see any values the triggers changed.
     */
    private ChangeEntryEvent doSave() throws SaveEntryException {
        long t = System.currentTimeMillis();
        // Fields without a form node keep their current value, because `saveField` skips them.
        entry.getFields().forEach(this::saveField);
        log.log(Level.CONFIG, "Save entry fields for " + (System.currentTimeMillis() - t));
        final TriggerScriptScope scriptScope = new TriggerScriptScope(library).setEntry(entry, false);

        if (!TriggersManager.INSTANCE.event(newEntry ? TriggerEvents.CREATE_ENTRY : TriggerEvents.MODIFY_ENTRY,
                TriggerMoments.BEFORE_SAVE, scriptScope)) {
            throw new SaveEntryException();
        }
        if (!LinkToEntryFieldController.trigger(entry, entryLayoutBuilder, TriggerMoments.BEFORE_SAVE, newEntry)) {
            throw new SaveEntryException();
        }

        if (isCheckUnique(library)) {
            checkUnique(entry);
            log.log(Level.CONFIG, "Check entry unique for " + (System.currentTimeMillis() - t));
        }

        String validationResult = validation(entry);
        if (validationResult != null) {
            throw new SaveEntryException(validationResult);
        }

        entry.persist();
        // Encrypted libraries are left out of the search index.
        if (!library.isEncrypted()) {
            Search.GET.indexAsync(library.getUuid(), entry);
        }
        log.log(Level.CONFIG, "Index entry for " + (System.currentTimeMillis() - t));
        new PushEntriesService(library).start();
        // After-save work is started only once `persist` has returned, so the triggers see the
        // stored entry.
        TriggersManager.INSTANCE.eventAsync(newEntry ? TriggerEvents.CREATE_ENTRY : TriggerEvents.MODIFY_ENTRY,
                TriggerMoments.AFTER_SAVE, scriptScope.setEntry(entry));
        LinkToEntryFieldController.trigger(entry, entryLayoutBuilder, TriggerMoments.AFTER_SAVE, newEntry);
        log.log(Level.CONFIG, "Total save entry for " + (System.currentTimeMillis() - t));
        return new ChangeEntryEvent(entry, newEntry);
    }

    private String validation(Entry entry) {
        return validation(entry, null);
    }

    /**
     * Only fields that have a validation rule and a visible form node are checked, limited to the
     * page's field numbers when a page is given. Message updates are queued with
     * `Platform.runLater` because this can run on the save service's thread. They are posted only
     * when some field fails, and then they also clear messages on passing fields. Failing titles
     * are joined as, for example, "Name, Age".
     */
    private String validation(Entry entry, EntryPages.EntryPage page) {
        final List<Runnable> validationMessageSetters = new ArrayList<>();
        final List<String> notValidFields = new ArrayList<>();
        for (EntryField f : entry.getFields()) {
            if (f.getController() instanceof IValidatedField) {
                final FieldValidationRule rule = ((IValidatedField) f.getController()).getValidationRule(f.getTemplate());
                if (rule == null) {
                    continue;
                }
                if (page != null && !page._fieldIndexes.contains(f.getNumber())) {
                    continue;
                }
                final Node node = entryLayoutBuilder.getFieldNode(f);
                if (node != null && node.isVisible()) {
                    // The rule becomes a filter item and is tested against the whole entry, just
                    // like a library filter.
                    boolean fieldValidated = new LibraryFilter.EntryPredicate(rule.createFilterItem(f.getTemplate())).test(entry);
                    if (!fieldValidated) {
                        notValidFields.add(f.getTemplate().getTitle());
                    }
                    validationMessageSetters.add(() -> ((IValidatedField) f.getController()).showValidationMessage(node, fieldValidated ? null : rule.buildValidationMessage(f.getTemplate())));
                }
            }
        }
        if (!notValidFields.isEmpty()) {
            validationMessageSetters.forEach(Platform::runLater);
        }
        return notValidFields.isEmpty() ? null : String.format(CommonStrings.getString("validation.fail.message.fields"),
                String.join(", ", notValidFields));
    }

    /**
     * Lists required fields on the page (or on every page when `page` is null) whose node is
     * visible and whose value is empty. It returns null when none are found.
     */
    private String validationRequired(Entry entry, EntryPages.EntryPage page) {
        List<String> emptyFields = entry.getFields().stream()
                .filter(f -> page == null || page._fieldIndexes.contains(f.getNumber()))
                .filter(f -> f.getTemplate().isRequired())
                .filter(f -> entryLayoutBuilder.getFieldNode(f) != null && entryLayoutBuilder.getFieldNode(f).isVisible())
                .filter(EntryField::isEmptyValue)
                .map(f -> f.getTemplate().getTitle())
                .toList();
        return emptyFields.isEmpty() ? null : String.format(CommonStrings.getString("validation.required.fields"),
                String.join(", ", emptyFields));
    }

    /**
     * Calls `showValidationMessage` directly, so it must run on the FX thread, as it does from
     * `onClickNext`.
     */
    private void clearValidationMessages(Entry entry) {
        for (EntryField f : entry.getFields()) {
            if (f.getController() instanceof IValidatedField) {
                final Node node = entryLayoutBuilder.getFieldNode(f);
                if (node != null) {
                    ((IValidatedField) f.getController()).showValidationMessage(node, null);
                }
            }
        }
    }

    private void saveField(EntryField f) {
        final Node node = entryLayoutBuilder.getFieldNode(f);
        if (node != null) {
            f.getTemplate().getController().saveCardEdit(node, f);
        }
    }

    /**
     * A null or empty message means the save was vetoed by a trigger, and no toast is shown.
     */
    private static class SaveEntryException extends Exception {
        public SaveEntryException() {
            super();
        }

        public SaveEntryException(String message) {
            super(message);
        }
    }

    /**
     * Runs `doSave` off the FX thread. `succeeded` and `failed` are called back on the FX
     * application thread, so they can post events and touch the UI.
     */
    private class SaveEntryService extends Service<ChangeEntryEvent> {
        @Override
        protected Task<ChangeEntryEvent> createTask() {
            return new Task<>() {
                @Override
                protected ChangeEntryEvent call() throws Exception {
                    return doSave();
                }
            };
        }

        @Override
        protected void succeeded() {
            MementoApp.app.getEventBus().post(getValue()).now();
            close();
        }

        @Override
        protected void failed() {
            Throwable ex = getException();
            // Only a non-empty message produces a toast, so trigger vetoes fail without any
            // visible message.
            if (StringUtils.isNotEmpty(ex.getMessage())) {
                showTooltipMessage(ex.getMessage());
            }
        }
    }

    private void showTooltipMessage(String text) {
        snackbar.enqueue(new ToastMessageBuilder().setMessage(text).build());
    }

    /**
     * Fills a copy built from the entry's templates and UUID, so the values checked come from the
     * form nodes rather than `this.entry`. The required check runs first, then the rule check
     * limited to the current step page. Old messages are cleared and the base advances only when
     * both pass.
     */
    @Override
    public void onClickNext(ActionEvent actionEvent) {
        EntryPages.EntryPage page = entryLayoutBuilder.getCurrentStepPage();
        Entry copy = entry.copy(entry.getFields().stream().map(EntryField::getTemplate).collect(Collectors.toList()), entry.getUUID());
        copy.getFields().forEach(this::saveField);

        String validationResult = validationRequired(copy, page);
        if (validationResult != null) {
            showTooltipMessage(validationResult);
            return;
        }

        validationResult = validation(copy, page);
        if (validationResult != null) {
            showTooltipMessage(validationResult);
            return;
        }

        clearValidationMessages(copy);
        super.onClickNext(actionEvent);
    }
}
