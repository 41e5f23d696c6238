/*
 * Checks that the entry action toolbar lists only the library's entry-context action scripts, and
 * that firing one runs its script on the shown entry. Two ACTION triggers are set up, one for
 * VIEW_ENTRY_CONTEXT and one for LIBRARY_CONTEXT. The toolbar is built on the FX thread and handed
 * back through a future. Its menu item is then fired, and the test polls the entry's Note field
 * for the script's write.
 */
package com.ixvara.mementofx.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.ScriptFixture;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import org.junit.jupiter.api.Test;

class EntryCardActionsTest {

    @Test
    void entryCardToolbarRunsTheLibrarysCardActionOnTheEntry() throws Exception {
        ScriptFixture.start();
        Trigger card = ScriptFixture.trigger(TriggerEvents.ACTION.name(), TriggerMoments.VIEW_ENTRY_CONTEXT.name(), "entry().set('Note', 'done')");
        card.setName("Mark");
        // This library-context trigger is the control case: it must not appear in the entry
        // toolbar.
        Trigger list = ScriptFixture.trigger(TriggerEvents.ACTION.name(), TriggerMoments.LIBRARY_CONTEXT.name(), "lib()");
        LocalLibrary library = ScriptFixture.library("Tasks", List.of(card, list), "Title", "Note");
        Entry entry = ScriptFixture.entry(library, "Write", "");
        CompletableFuture<EntryActionToolbarController> loaded = new CompletableFuture<>();
        Platform.runLater(() -> {
            EntryActionToolbarController c = new FXMLLoaderHelper<EntryActionToolbarController>("/views/entry_action_toolbar.fxml").getController();
            c.init(library, new LibraryAccessManager(library), new SimpleObjectProperty<>(entry), new SimpleBooleanProperty(false));
            loaded.complete(c);
        });
        EntryActionToolbarController c = loaded.get();
        // Only the card trigger named Mark is listed, so the toolbar filters triggers by their
        // moment.
        assertEquals(List.of("Mark"), c.scriptActionsButton.getItems().stream().map(i -> i.getText()).toList());
        Platform.runLater(() -> c.scriptActionsButton.getItems().get(0).fire());
        // Polls up to 50 times at 100 ms, about five seconds, and stops early once Note reads
        // done. A timeout then shows up as a plain mismatch in the assertion below.
        for (int i = 0; i < 50 && !"done".equals(ScriptFixture.value(entry, "Note")); i++) Thread.sleep(100);
        assertEquals("done", ScriptFixture.value(entry, "Note"));
    }
}
