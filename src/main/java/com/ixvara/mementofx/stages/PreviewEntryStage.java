/*
 * Opens a read-only preview of an entry. It builds a layout builder with the same arguments
 * ViewEntryStage uses, loads the preview view, and passes the entry and builder to its controller
 * before building the scene. Unlike the view and edit stages, it fires no triggers and does not
 * subscribe to the event bus.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.controllers.PreviewEntryStageController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

public class PreviewEntryStage extends EntryStageBase {

    public PreviewEntryStage(LocalLibrary library, Entry entry) {
        super(library, entry);

        getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(library.getUuid()), 48));

        EntryLayoutBuilder entryLayoutBuilder = new EntryLayoutBuilder(library, new EntryLayoutBuilder.ViewEntryFieldBuilder(), null, "view_entry_layout_type");

        FXMLLoaderHelper<PreviewEntryStageController> loader = new FXMLLoaderHelper<>("/views/preview_entry_stage.fxml");
        // The controller is initialized before the scene is built, so the layout already holds the
        // entry when the window is assembled.
        loader.getController().init(entry, entryLayoutBuilder);
        new EntrySceneBuilder(library, "view_item_window").build(this, loader.getLayout());
    }
}
