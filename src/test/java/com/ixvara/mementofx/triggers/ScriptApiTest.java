/*
 * Runs JavaScript through TriggersManager against a TriggerScriptScope to test the APIs that
 * scripts see. The tests cover the JS libraries offered by SelectJSLibrariesDialog, argument
 * dialogs of action scripts, auto-picker expressions, entry values as Dates, http form posts,
 * email files, SQL errors and rows, and AIResult JSON. Each test makes its own library through
 * ScriptFixture. action wraps a script as a library-context ACTION trigger, and run returns what
 * TriggersManager.run gives back. UI steps go through fx onto the JavaFX thread.
 */
package com.ixvara.mementofx.triggers;

import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static com.ixvara.mementofx.triggers.ScriptFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.automation.picker.EntrySourceAutoPickerValueSource;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.script.ActionScriptAttributes;
import com.ixvara.resources.CommonStrings;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScriptApiTest {

    @BeforeAll
    static void init() throws Exception {
        start();
        // Implicit exit is turned off, so closing the last dialog window does not shut down the
        // JavaFX platform that later tests still need.
        Platform.setImplicitExit(false);
    }

    private static Trigger action(String script) {
        return trigger(TriggerEvents.ACTION.name(), TriggerMoments.LIBRARY_CONTEXT.name(), script);
    }

    private static Object run(TriggerScriptScope scope, String script) {
        return TriggersManager.INSTANCE.run(scope, action(script));
    }

    @Test
    void librariesDialogOffersOnlyLibrariesThatLoad() throws Exception {
        List<String> offered = fx(() -> {
            DialogPane pane = new SelectJSLibrariesDialog(List.of()).getDialogPane();
            // The cast assumes that the first .combo-box node in the dialog holds library names as
            // strings; the items are copied into a new list.
            return new ArrayList<>(((ComboBox<String>) pane.lookup(".combo-box")).getItems());
        });
        Trigger trigger = action("typeof moment");
        // Every offered library is attached to the trigger; typeof moment being "function" shows
        // that they loaded and that one of them defines moment.
        trigger.setJsLibs(new ArrayList<>(offered));
        assertEquals("function", TriggersManager.INSTANCE.run(new TriggerScriptScope(library("Libs", List.of(), "Name")), trigger));
    }

    @Test
    void cancelledActionAsksForItsArgumentsAgain() throws Exception {
        LocalLibrary lib = library("Batches", List.of(), "Name");
        // The answer "0" makes the script call cancel, after which the arguments must be asked for
        // again; only the second answer, "2", creates an entry.
        Trigger action = action("if (arg('Count') == '0') cancel(); else lib().create({Name: 'made ' + arg('Count')})");
        new ActionScriptAttributes().setArgumentsTemplates(List.of(new FieldTemplate("a1", "Count", new StringFieldController(), lib.getUuid()))).save(action);
        LinkedList<String> answers = new LinkedList<>(List.of("0", "2"));
        // The timer runs on each JavaFX pulse and acts as the user: for each showing dialog with a
        // text input, it types the next answer and presses OK, until no answers are left.
        AnimationTimer answer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                // The window list is copied because pressing OK can close a window while the list
                // is being walked.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane && pane.lookup(".text-input") instanceof TextInputControl text && !answers.isEmpty()) {
                        text.setText(answers.removeFirst());
                        ((Button) pane.lookupButton(ButtonType.OK)).fire();
                    }
                }
            }
        };
        try {
            // The timer is started and the task is created on the FX thread; the task then runs on
            // a plain thread, so the FX thread stays free to show the dialogs.
            Task<?> task = fx(() -> {
                answer.start();
                return TriggersManager.INSTANCE.createScriptActionTask(new TriggerScriptScope(lib), action).orElseThrow();
            });
            new Thread(task).start();
            // A dialog that is never answered makes get throw after 20 seconds, which fails the
            // test.
            task.get(20, TimeUnit.SECONDS);
        } finally {
            // The timer is stopped in finally, so it cannot answer the dialogs of later tests.
            fx(() -> { answer.stop(); return null; });
        }
        // Only "made 2" exists, because the cancelled first run created nothing.
        assertEquals("made 2", run(new TriggerScriptScope(lib), "lib().entries().map(function(e) { return e.field('Name') }).join(',')"));
    }

    @Test
    void ruleEntrySourcePreviousEntry() throws Exception {
        LocalLibrary lib = library("Diary", List.of(), "Name");
        entry(lib, "monday");
        // The short sleep keeps the creation times of monday and tuesday apart.
        Thread.sleep(5);
        Entry tuesday = entry(lib, "tuesday");
        String previous = new EntrySourceAutoPickerValueSource(lib.getUuid()).buildValues().stream()
                .filter(v -> v.title.equals(CommonStrings.getString("previous_entry"))).findFirst().orElseThrow().getExpression();
        assertEquals("monday", run(new TriggerScriptScope(lib).setEntry(tuesday), "(" + previous + ").field('Name')"));
    }

    @Test
    void entryValuesGiveScriptDates() {
        LocalLibrary lib = library("Dated", List.of(), "Name");
        assertEquals(true, run(new TriggerScriptScope(lib).setEntry(entry(lib, "a")), "entry().values(true)._created instanceof Date"));
    }

    @Test
    void httpFormTakesNumbers() throws Exception {
        // Port 0 lets the system pick a free port; the handler echoes the request body back, so
        // the response body is the form exactly as it was sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            TriggerScriptScope scope = new TriggerScriptScope(library("Orders", List.of(), "Name"));
            TriggersPermissions permissions = TriggersPermissions.createDenyAll();
            // The scope starts from deny-all permissions with only network access allowed, which
            // is enough for the http call.
            permissions.setNetwork(true);
            scope.setPermissions(permissions);
            // The number 6 in the script object must be sent as the form text qty=6.
            assertEquals("qty=6", run(scope, "http().form('http://127.0.0.1:" + server.getAddress().getPort() + "/', {qty: 6}).body"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void emailFilesTakesAScriptArray() {
        assertEquals(true, run(new TriggerScriptScope(library("Mails", List.of(), "Name")),
                "email().files(['file:///tmp/a.txt']) instanceof Email"));
    }

    @Test
    void sqlErrorIsCaughtByTheScript() {
        Object result = run(new TriggerScriptScope(library("Queries", List.of(), "Name")),
                "try { sql('select * from NoSuchTable').asInt(); 'not thrown' } catch (e) { e.message }");
        // A failing query must reach the script as an error it can catch, whose message starts
        // with "SQL Error", rather than as a failure of run.
        assertTrue(result instanceof String s && s.startsWith("SQL Error"), String.valueOf(result));
    }

    @Test
    void sqlRowsAndAiJsonAreScriptObjects() {
        LocalLibrary lib = library("ScriptBooks", List.of(), "Title");
        entry(lib, "Emma");
        // The row must be a plain script object: typeof gives "object", Title reads as a property
        // and JSON.stringify sees it. asJson likewise gives an object whose count is 3.
        assertEquals("object Emma {\"Title\":\"Emma\"} 3", run(new TriggerScriptScope(lib),
                "var row = sql('select Title from ScriptBooks').asObjects()[0];"
                        + "typeof row + ' ' + row.Title + ' ' + JSON.stringify(row) + ' ' + new AIResult('{\"count\": 3}').asJson().count"));
    }

    @Test
    void aiJsonArrayIsAScriptArray() {
        // asJson on JSON array text must give a real script array, which Array.isArray accepts and
        // whose length is 2.
        assertEquals("true 2", run(new TriggerScriptScope(library("Answers", List.of(), "Name")),
                "var a = new AIResult('[1,2]').asJson(); Array.isArray(a) + ' ' + a.length"));
    }
}
