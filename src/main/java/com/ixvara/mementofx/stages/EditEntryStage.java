/*
 * Opens the edit form for a single entry, whether new or already stored. The constructor keeps a
 * fixed order: it recalculates the entry, decides whether it is new by looking it up in the
 * library's entry map, and fires the open-form trigger with the resolved edit mode. Only after
 * that does it load the layout and controller, build the scene and subscribe to the event bus.
 * Hiding the window unsubscribes it and drops the controller, and showCloseNotificationDialog lets
 * the user save or discard before the window closes.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.EditEntryController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;

public class EditEntryStage extends EntryStageBase implements IEditEntryLayoutBuilderStage {

    private EntryLayoutBuilder entryLayoutBuilder;
    private Entry entry;
    private EditEntryController controller;

    /**
     * AUTO means the mode is chosen from whether the entry is already stored; the other values are
     * passed to the trigger scope unchanged.
     */
    public static enum EntryEditMode {
        AUTO, COPY, PREFILL, CREATE, EDIT
    }

    public EditEntryStage(LocalLibrary library, Entry entry) {
        this(library, entry, EntryEditMode.AUTO);
    }

    public EditEntryStage(LocalLibrary library, Entry entry, EntryEditMode editMode) {
        super(library, entry);
        this.entry = entry;

        // calc runs before the trigger and the form, so both see the entry in its recalculated
        // state.
        entry.calc();

        // An entry counts as new when its UUID is not a key in the library's entry map, for
        // example an entry that has been created but not yet saved.
        boolean newEntry = !Database.DB.entries(library.getUuid()).containsKey(entry.getUUID());

        // The OPEN_FORM trigger fires before the controller and layout exist. A new entry raises
        // CREATE_ENTRY and an existing one MODIFY_ENTRY. When the mode is AUTO it becomes CREATE
        // or EDIT the same way, so a stored entry opened with AUTO gets EDIT and a COPY request
        // stays COPY.
        TriggersManager.INSTANCE.event(newEntry ? TriggerEvents.CREATE_ENTRY : TriggerEvents.MODIFY_ENTRY, TriggerMoments.OPEN_FORM,
                new TriggerScriptScope(library).setDefaultEntry(entry, editMode == EntryEditMode.AUTO? (newEntry ? EntryEditMode.CREATE: EntryEditMode.EDIT): editMode));

        FXMLLoaderHelper<EditEntryController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_entry.fxml",
                new EditEntryController());

        controller = loaderHelper.getController();
        // The controller receives the newEntry flag and returns the layout builder that
        // getEntryLayoutBuilder exposes.
        entryLayoutBuilder = controller.init(library, entry, newEntry);

        new EntrySceneBuilder(library, "edit_item_window").build(this, loaderHelper.getLayout());
        MementoApp.app.getEventBus().subscribe(this);
        setOnHiding(event1 -> {
            MementoApp.app.getEventBus().unsubscribe(this);
            controller = null;
        });
    }

    @Handler
    public void onAutoFillEvent(AutoFillEvent event) {
        if (event.getScene() == getScene()) {
            autofill(event, entry);
        }
    }

    @Override
    public EntryLayoutBuilder getEntryLayoutBuilder() {
        return entryLayoutBuilder;
    }

    /**
     * Brings the window to the front and asks whether to save. Don't save closes the window
     * without saving, and Save calls the controller's save handler with a null event. Dismissing
     * the dialog with no button leaves the window open.
     */
    public void showCloseNotificationDialog() {
        toFront();
        String title = entry.getTitle();
        // A null or empty title falls back to the localized "untitled" text, which is used both as
        // the dialog title and in the formatted message.
        if (StringUtils.isEmpty(title)) {
            title = CommonStrings.getString("untitled");
        }
        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, title);
        alert.getButtonTypes().setAll(new ButtonType(CommonStrings.getString("save"), ButtonBar.ButtonData.YES),
                new ButtonType(CommonStrings.getString("dont_save"), ButtonBar.ButtonData.NO));
        alert.setContentText(String.format(CommonStrings.getString("close_edit_entry_dialog"), title));

        alert.showAndWait().ifPresent(b -> {
            if (b.getButtonData() == ButtonBar.ButtonData.NO) {
                close();
            } else if (b.getButtonData() == ButtonBar.ButtonData.YES) {
                controller.onClickSave(null);
            }
        });
    }

    public Entry getEntry() {
        return entry;
    }
}
