/*
 * start prepares the shared store once per JVM. Each instance then registers a new library under a
 * random UUID. field and entry write templates and entries into Database.DB under that UUID as
 * they are made. Because entries are built from the fields list as it stands, calls must go in
 * this order: start, construct, add every field, then make entries.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A library in a fresh local store (under a temporary home folder) for tests of field types.
 */
public class TestLibrary {
    /**
     * Read and set only inside the synchronized start, so concurrent callers run the setup once.
     */
    private static boolean started;

    public final String uuid = UUID.randomUUID().toString();
    public final List<FieldTemplate> fields = new ArrayList<>();

    public static synchronized void start() throws Exception {
        if (started) return;
        Locale.setDefault(Locale.US);
        LibraryFixture.start();
        started = true;
    }

    public TestLibrary() {
        Database.DB.libraries().put(uuid, new LocalLibrary(uuid, "owner", "flat:folder_blue.png"));
    }

    /**
     * Adds a field; all fields must be added before the first entry.
     */
    public FieldTemplate field(String code, String title, FieldUsage usage) {
        FieldTemplate t = new FieldTemplate(UUID.randomUUID().toString(), title, FieldControllerBase.getController(code), uuid);
        // Number and order both follow the field's position, starting at 1: the third field added
        // gets 3 for both.
        t.setNumber(fields.size() + 1);
        t.setOrder(fields.size() + 1);
        t.setUsage(usage);
        fields.add(t);
        // The template is also stored as a model under this library, so code reading fields from
        // the store sees it.
        Database.DB.fields(uuid).put(t.getUuid(), t.createModel());
        return t;
    }

    /**
     * A stored entry, filled by filler before it is stored.
     */
    public Entry entry(Consumer<Entry> filler) {
        Entry e = Entry.createEmpty(fields, uuid);
        filler.accept(e);
        Database.DB.entries(uuid).put(e.getUUID(), e.createModel());
        // The title is built only after the filler has run, so it reflects the filled values.
        e.buildTitle();
        return e;
    }
}
