/*
 * fx must be used for anything that builds or touches JavaFX controls, while field and entry only
 * make model objects tied to the library id LIB. A test first makes templates and entries, then
 * drives a dialog over them inside fx.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldControllerBase;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Runs test code on the FX thread and builds small in-memory libraries for the dialog tests. */
public final class FxTestSupport {
    public static final String LIB = "lib-dialogs";

    private FxTestSupport() {
    }

    /**
     * Starts the toolkit on first use, queues the job on the FX thread and blocks the caller until
     * the job finishes. A thrown exception comes back wrapped in an ExecutionException from
     * CompletableFuture.get, and after 20 seconds the wait ends with a TimeoutException.
     */
    public static <T> T fx(Callable<T> job) throws Exception {
        try {
            // Platform.startup may run only once per JVM and throws IllegalStateException on later
            // calls; swallowing it lets every test call fx.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    public static FieldTemplate field(int number, String title, FieldControllerBase controller) {
        // The UUID is "f" followed by the number, so field(1, ...) gets "f1".
        FieldTemplate t = new FieldTemplate("f" + number, title, controller, LIB);
        t.setNumber(number);
        return t;
    }

    /** An entry with the given string contents, one per template in order (null: empty). */
    public static Entry entry(String uuid, FieldTemplate[] templates, String... values) {
        // Every template gets a default field first, so the entry has all fields even when fewer
        // values are given. Values must not outnumber templates, because each value is matched to
        // templates[i].
        Entry e = Entry.create(uuid, Arrays.stream(templates).map(EntryField::createDefault).toList(), LIB);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) e.getField(templates[i].getUuid()).getContent().setStringContent(values[i]);
        }
        return e;
    }
}
