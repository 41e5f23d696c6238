/*
 * Prepares the program's core once per JVM, then offers builders for test data. start sets a fresh
 * temporary home, starts the JavaFX toolkit, the store, search and the cloud address. library
 * persists immediately. field and choiceField only build templates in memory. save writes them
 * into the library's field map and commits. entry reads the stored fields, so the order is start,
 * library, field, save, entry. run drives a JavaFX Service from the test thread and returns its
 * result.
 */
package com.ixvara.mementofx;

import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.search.Search;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;

/**
 * A local store in a temporary home for tests, and helpers that make libraries, fields and
 * entries in it. The cloud address points at a closed local port.
 */
public final class LibraryFixture {
    /**
     * Read and written only inside the synchronized start. It is set only after every step
     * succeeds, so a failed start is tried again on the next call.
     */
    private static boolean started;

    private LibraryFixture() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        // Set before the toolkit and store start, so what they create lands under the new
        // temporary home.
        System.setProperty("user.home", Files.createTempDirectory("memento-test").toString());
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // for example when another test class started it first. That case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException ignored) {
        }
        Database.DB.init(false);
        Search.GET.init();
        MementoAPI.GET.setMementoServerUrl("http://127.0.0.1:9");
        started = true;
    }

    public static LocalLibrary library(String title) {
        // A random UUID keeps libraries from different tests apart, even when their titles are the
        // same.
        LocalLibrary library = new LocalLibrary(UUID.randomUUID().toString(), "tester", "book.png");
        library.setTitle(title);
        library.persist();
        return library;
    }

    public static FieldTemplate field(LocalLibrary library, int number, String title, String typeCode) {
        // The type code chooses the field's controller. Number and order are both set to the given
        // number, so field 1 is also shown first, and entries reach it through getField(1).
        FieldTemplate t = new FieldTemplate(UUID.randomUUID().toString(), title, FieldControllerBase.getController(typeCode), library.getUuid());
        t.setNumber(number);
        t.setOrder(number);
        return t;
    }

    public static FieldTemplate choiceField(LocalLibrary library, int number, String title, String typeCode, String... items) {
        FieldTemplate t = field(library, number, title, typeCode);
        ChoiceFieldControllerBase.ChoiceItems list = new ChoiceFieldControllerBase.ChoiceItems();
        // Choice items are created in argument order and stored as the field's JSON content.
        for (String item : items) list.create(item);
        t.getContent().setStringContent(list.toJson());
        return t;
    }

    /**
     * Stores the fields; call before the library's fields are first read.
     */
    public static List<FieldTemplate> save(LocalLibrary library, FieldTemplate... templates) {
        for (FieldTemplate t : templates) {
            // Each template is stored as its model, keyed by its UUID, so saving the same template
            // twice overwrites it. A single commit follows all the puts.
            Database.DB.fields(library.getUuid()).put(t.getUuid(), t.createModel());
        }
        Database.DB.commit();
        return List.of(templates);
    }

    public static Entry entry(LocalLibrary library) {
        // The new entry is built from the library's stored fields, not from the templates in
        // memory, so save must come first.
        return Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
    }


    /**
     * Starts the service on the FX thread and waits until it ends; gives its last message.
     */
    public static String run(javafx.concurrent.Service<?> service) throws Exception {
        // The latch opens only on SUCCEEDED or FAILED. A cancelled service leaves it shut until
        // the 60-second timeout throws.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The listener is added before start inside the same FX task, so no state change can be
        // missed.
        Platform.runLater(() -> {
            service.stateProperty().addListener((o, old, state) -> {
                if (state == javafx.concurrent.Worker.State.SUCCEEDED || state == javafx.concurrent.Worker.State.FAILED) done.countDown();
            });
            service.start();
        });
        if (!done.await(60, java.util.concurrent.TimeUnit.SECONDS)) throw new IllegalStateException("service did not end");
        // The exception and message are read on the FX thread, where the service's state is
        // updated. A failed service's exception comes back from message.get wrapped in an
        // ExecutionException.
        java.util.concurrent.FutureTask<String> message = new java.util.concurrent.FutureTask<>(() -> {
            if (service.getException() != null) throw new IllegalStateException(service.getException());
            return service.getMessage();
        });
        Platform.runLater(message);
        return message.get();
    }
}
