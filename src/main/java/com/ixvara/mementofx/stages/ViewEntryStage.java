/*
 * Shows an entry card. The constructor builds the layout builder, loads the view and initializes
 * its controller, then fires the OPEN_ENTRY_CARD trigger in two steps around building the scene.
 * Both steps share one trigger scope. The controller, not the stage, is subscribed to the event
 * bus, and it is unsubscribed and dropped when the window hides.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ViewEntryStageController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.EntrySceneBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

public class ViewEntryStage extends EntryStageBase {

    private final EntryLayoutBuilder entryLayoutBuilder;
    private Entry entry;
    private ViewEntryStageController controller;

    public ViewEntryStage(LocalLibrary library, Entry entry) {
        super(library, entry);
        this.entry = entry;

        getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(library.getUuid()), 48));

        entryLayoutBuilder = new EntryLayoutBuilder(library, new EntryLayoutBuilder.ViewEntryFieldBuilder(), null, "view_entry_layout_type");

        FXMLLoaderHelper<ViewEntryStageController> loader = new FXMLLoaderHelper<>("/views/view_entry_stage.fxml");
        loader.getController().init(library, entry, entryLayoutBuilder);
        // getController is read a second time, so the stored controller is the same object
        // initialized on the line above.
        controller = loader.getController();

        // One scope is used for both trigger moments, so BEFORE_SHOW and AFTER_SHOW see the same
        // entry.
        TriggerScriptScope triggerScriptScope = new TriggerScriptScope(library).setEntry(entry);
        // BEFORE_SHOW runs synchronously, before the scene exists, so the window is built only
        // after these scripts finish.
        TriggersManager.INSTANCE.event(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.BEFORE_SHOW,
                triggerScriptScope);

        new EntrySceneBuilder(library, "view_item_window").build(this, loader.getLayout());

        // AFTER_SHOW is started asynchronously once the scene is built, so the constructor does
        // not wait for these scripts.
        TriggersManager.INSTANCE.eventAsync(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.AFTER_SHOW,
                triggerScriptScope);


        // Bus events go to the controller; the stage itself is never subscribed.
        MementoApp.app.getEventBus().subscribe(controller);
        setOnHiding(event1 -> {
            MementoApp.app.getEventBus().unsubscribe(controller);
            controller = null;
        });
    }

    public EntryLayoutBuilder getEntryLayoutBuilder() {
        return entryLayoutBuilder;
    }
}
