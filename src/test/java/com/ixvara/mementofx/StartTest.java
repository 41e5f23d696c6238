/*
 * Runs the whole program from Main against a local cloud server and drives its windows. fx runs
 * each UI action on the FX thread and waits for it. waitFor polls a probe until it returns
 * something, which covers screens that appear asynchronously. The steps are sign in, create a
 * library with two fields, open it as a table, add an entry, and reopen the store. Controls are
 * found by fx:id or style class, so renaming them in the views breaks the test.
 */
package com.ixvara.mementofx;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.mementofx.stages.EditLibraryStage;
import com.ixvara.stubs.cloud.CloudServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program as Main does, in portable mode against a local cloud stand-in, and runs the
 * first steps of a new user through the program's windows.
 */
class StartTest {

    @Test
    void signInCreateLibraryAddEntryAndKeepItOverRestart() throws Exception {
        Path dir = Files.createTempDirectory("memento-start");
        CloudServerStandIn cloud = new CloudServerStandIn(dir.resolve("cloud.json").toFile());
        // The config is written only after the server has started, so it can carry the port the
        // server reports.
        cloud.start(0);
        Files.createDirectories(dir.resolve(".memento"));
        Files.writeString(dir.resolve(".memento/config.properties"), "cloud_server_url=http://127.0.0.1:" + cloud.getPort() + "\n");
        // Set before Main starts; the .memento folder with its config is created under this same
        // directory.
        System.setProperty("user.dir", dir.toString());
        Thread main = new Thread(() -> Main.main(new String[]{"--portable"}));
        // A daemon thread, so a Main that does not return while the program runs cannot keep the
        // JVM alive after the test.
        main.setDaemon(true);
        main.start();

        // Polls until a showing window's scene has an #email node, then returns that scene's root.
        Parent login = waitFor(() -> root(w -> w.getScene().lookup("#email") != null));
        fx(() -> {
            ((TextField) login.lookup("#email")).setText("tester@example.com");
            ((TextField) login.lookup("#password")).setText("secret");
            ((Button) login.lookup("#loginButton")).fire();
            return null;
        });
        // The nested conditional yields null until the main stage is showing and holds
        // #librariesTree, which keeps waitFor polling.
        Parent mainRoot = waitFor(() -> MementoApp.app.getMainStage().isShowing() ? MementoApp.app.getMainStage().getScene().lookup("#librariesTree") != null ? MementoApp.app.getMainStage().getScene().getRoot() : null : null);

        // File / New library, a name and an integer field beside the default title, then save.
        fx(() -> { ((MenuBar) mainRoot.lookup(".menu-bar")).getMenus().get(0).getItems().get(0).fire(); return null; });
        // Waits for the library editor window opened by the first item of the first menu.
        Parent editor = waitFor(() -> root(w -> w instanceof EditLibraryStage));
        fx(() -> {
            ((TextField) editor.lookup("#nameField")).setText("Books");
            ((MenuButton) editor.lookup("#addFieldButton")).getItems().get(1).fire();
            ((Button) editor.lookup("#saveButton")).fire();
            return null;
        });
        // The library is looked up in the store by title, because saving may finish after fire
        // returns.
        LocalLibrary library = waitFor(() -> Database.DB.libraries().values().stream().filter(l -> "Books".equals(l.getTitle())).findFirst().orElse(null));
        // Two fields: the default title field plus the one added from the menu.
        assertEquals(2, ModelUtils.getFields(library.getUuid()).size());

        // Open it from the tree as a table and add an entry with its create button.
        Database.DB.setEntriesViewType(library.getUuid(), EntriesViewType.TABLE);
        // Each poll selects every visible row titled Books and returns #createButton once the
        // library view shows it. getExpandedItemCount counts only visible rows, so the library's
        // row must be visible.
        Button create = waitFor(() -> {
            TreeView<?> tree = (TreeView<?>) mainRoot.lookup("#librariesTree");
            for (int i = 0; i < tree.getExpandedItemCount(); i++) {
                if ("Books".equals(String.valueOf(tree.getTreeItem(i).getValue()))) tree.getSelectionModel().select(i);
            }
            return (Button) mainRoot.lookup("#createButton");
        });
        // Firing create is expected to open an EditEntryStage, which is then waited for.
        fx(() -> { create.fire(); return null; });
        EditEntryStage entryStage = waitFor(() -> (EditEntryStage) Window.getWindows().stream().filter(w -> w instanceof EditEntryStage).findFirst().orElse(null));
        fx(() -> {
            // Field number 1 is the default title field, so typing into its node sets the entry's
            // title.
            String titleUuid = ModelUtils.getFields(library.getUuid()).stream().filter(f -> f.getNumber() == 1).findFirst().get().getUuid();
            Node node = entryStage.getEntryLayoutBuilder().getFieldNode(titleUuid);
            ((TextInputControl) (node instanceof TextInputControl ? node : node.lookup(".text-input"))).setText("Dune");
            ((Button) entryStage.getScene().lookup("#saveButton")).fire();
            return null;
        });
        // The table is polled until a row's title reads Dune, which shows the entry was saved and
        // its title was taken from field 1.
        waitFor(() -> {
            TableView<?> table = (TableView<?>) mainRoot.lookup(".table-view");
            return table != null && table.getItems().stream().anyMatch(e -> "Dune".equals(((com.ixvara.mementofx.db.models.Entry) e).getTitle())) ? table : null;
        });

        // A restart of the local store keeps the library and its entry.
        fx(() -> { Database.DB.close(); Database.DB.init(false); return null; });
        // Checked after the store was closed and opened again on the FX thread, so the data must
        // come from storage.
        assertTrue(Database.DB.libraries().containsKey(library.getUuid()));
        // contains is used because mContent holds the stored form of the value rather than the
        // bare text.
        assertTrue(Database.DB.entries(library.getUuid()).values().stream().anyMatch(e -> e.mFieldValues.stream().anyMatch(v -> v.mContent.contains("Dune"))));
        // Reached only when every step passed; the daemon threads end with the JVM.
        cloud.stop();
    }

    /**
     * Returns the root of the first showing window with a scene that passes test, or null so
     * waitFor keeps polling.
     */
    private static Parent root(java.util.function.Predicate<Window> test) {
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null && test.test(w)).map(w -> w.getScene().getRoot()).findFirst().orElse(null);
    }

    /**
     * Blocks for up to 20 seconds. An error thrown inside call comes back as an
     * ExecutionException, and a timeout as a TimeoutException.
     */
    private static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /**
     * Polls every 200 ms for up to 20 seconds. Any exception, such as a timeout or a cast on a
     * half-built screen, counts as "not yet". The probe is skipped until MementoApp.app is set.
     */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                T value = MementoApp.app == null ? null : fx(probe);
                if (value != null) return value;
            } catch (Exception ignored) {
            }
            Thread.sleep(200);
        }
        throw new AssertionError("timed out");
    }
}
