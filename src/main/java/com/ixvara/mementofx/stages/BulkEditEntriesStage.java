/*
 * Opens one window that edits several entries at once. The form is built on a blank entry made
 * from the given field templates, and the real entry list goes to the controller through its
 * constructor. The stage listens on the app event bus for autofill events until it hides. Autofill
 * always uses the first entry in the list as its target.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.BulkEditEntriesController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

public class BulkEditEntriesStage extends Stage implements IEditEntryLayoutBuilderStage {

    private final EntryLayoutBuilder entryLayoutBuilder;
    /**
     * The list is shared with the controller and read here only by autofill, which takes element
     * 0. An empty list therefore throws inside the handler, where it is caught and logged.
     */
    private List<Entry> entries;

    public BulkEditEntriesStage(LocalLibrary library, List<Entry> entries, Collection<FieldTemplate> fields) {

        this.entries = entries;

        // The icon comes from the library record fetched from Database by uuid, not from the
        // passed object, loaded at size 48.
        getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(library.getUuid()), 48));

        // The title carries a count in parentheses built by TextUtils.plural from the list size.
        setTitle(CommonStrings.getString("bulk.edit.title") + " ( " + TextUtils.plural("entries.count", entries.size()) + " )");

        FXMLLoaderHelper<BulkEditEntriesController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_entry.fxml",
                new BulkEditEntriesController(entries) );

        BulkEditEntriesController controller = loaderHelper.getController();
        // The layout is built on an empty entry made from the field templates, so the form starts
        // blank instead of showing any selected entry's values.
        entryLayoutBuilder = controller.init(library, Entry.createEmpty(fields, library.getUuid()));

        new EntrySceneBuilder(library, "edit_item_window").build(this, loaderHelper.getLayout());
        MementoApp.app.getEventBus().subscribe(this);
        // Unsubscribing on hiding stops the bus from delivering events to a window that is no
        // longer shown.
        setOnHiding(event -> MementoApp.app.getEventBus().unsubscribe(this));
    }


    @Handler
    public void onAutoFillEvent(AutoFillEvent event) {
        try {
            // The bus sends each autofill event to every subscribed stage, so only the stage whose
            // scene matches the event acts on it.
            if (event.getScene() == getScene()) {
                autofill(event, entries.get(0));
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't autofill from source", e);
        }
    }

    @Override
    public EntryLayoutBuilder getEntryLayoutBuilder() {
        return entryLayoutBuilder;
    }
}
