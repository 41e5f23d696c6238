/*
 * Base for entry list rows that adds buttons for the library's script actions. optionScriptActions
 * fills a row with one button per action that TriggersManager returns for the list-item context.
 * Each button calls runAction, which runs the action's script task for that one entry on a
 * background thread. When the task succeeds, runAction announces the library change.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;

import java.util.Collections;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

/**
 * Common part of the views of one entry in a list: the buttons of the library's list-item
 * actions.
 */
public abstract class EntriesCellBase {

    public abstract Node getRoot();

    /**
     * One button per action of the entry's library meant for list items and passing its filter
     * for this entry; an entry without such actions gets no action row.
     */
    protected void optionScriptActions(Entry entry, HBox actionsLayout) {
        // A library missing from the database yields an empty action list rather than a failure,
        // so the row is simply hidden.
        LocalLibrary library = Database.DB.libraries().get(entry.getLibUUID());
        List<Trigger> actions = library == null ? Collections.emptyList()
                : TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.LIST_ITEM_ENTRY_CONTEXT, entry);
        for (Trigger action : actions) {
            Button button = new Button(action.getName());
            button.setOnAction(event -> runAction(library, action, entry));
            actionsLayout.getChildren().add(button);
        }
        actionsLayout.setVisible(!actions.isEmpty());
        // The row is made unmanaged as well as invisible, so it also gives up its space in the
        // cell layout.
        actionsLayout.setManaged(!actions.isEmpty());
    }

    public static void runAction(LocalLibrary library, Trigger action, Entry entry) {
        ActionScriptScope scope = new ActionScriptScope(library);
        scope.setSelectedEntries(Collections.singletonList(entry));
        // Nothing runs when the manager returns an empty Optional. The Task's success handler runs
        // on the JavaFX thread, where the ChangeLibraryEvent is posted at once.
        TriggersManager.INSTANCE.createScriptActionTask(scope, action).ifPresent(task -> {
            task.setOnSucceeded(e -> MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true)).now());
            new Thread(task).start();
        });
    }
}
