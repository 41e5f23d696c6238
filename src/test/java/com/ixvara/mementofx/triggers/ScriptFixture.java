/*
 * Static helpers that build the data for the script tests on the shared store. start prepares
 * LibraryFixture and one MementoApp and must run before the other helpers. library stores a
 * library with its triggers and text fields, and entry stores an entry with text values set by
 * field position. value reads a field by name, and trigger builds a named Trigger.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.FieldUsage;

import java.util.ArrayList;
import java.util.List;

/** Libraries of text fields with triggers, on the shared test store, for the script tests. */
public final class ScriptFixture {
    private ScriptFixture() {
    }

    public static void start() throws Exception {
        LibraryFixture.start();
        // The app is created only when no earlier caller has set it, so repeated start calls share
        // one instance.
        if (MementoApp.app == null) {
            MementoApp.app = new MementoApp();
        }
    }

    /** Text fields in order, the first making the title. */
    public static LocalLibrary library(String title, List<Trigger> triggers, String... fields) {
        LocalLibrary library = LibraryFixture.library(title);
        // The triggers are written into the library options as JSON and persisted before any field
        // is added.
        library.getOptions().mTriggers = Trigger.toJson(triggers);
        library.persist();
        List<FieldTemplate> templates = new ArrayList<>();
        for (String f : fields) {
            // Fields are numbered 0, 1, 2 and so on in argument order, which entry relies on when
            // it sets values by index.
            templates.add(LibraryFixture.field(library, templates.size(), f, "ft_string"));
        }
        // At least one field name must be given; with none, get(0) throws.
        templates.get(0).setUsage(FieldUsage.USAGE_IN_TITLE);
        LibraryFixture.save(library, templates.toArray(FieldTemplate[]::new));
        return library;
    }

    /** A stored entry with the given text values in field order. */
    public static Entry entry(LocalLibrary library, String... values) {
        Entry entry = LibraryFixture.entry(library);
        for (int i = 0; i < values.length; i++) {
            // Values fill fields 0, 1 and so on in order; with fewer values than fields, the
            // remaining fields are not set.
            entry.getField(i).getContent().setStringContent(values[i]);
        }
        entry.persist();
        return entry;
    }

    public static String value(Entry entry, String field) {
        return entry.getFieldByName(field).getContent().getStringContent();
    }

    public static Trigger trigger(String event, String moment, String script) {
        Trigger trigger = new Trigger();
        trigger.setName("test");
        trigger.setEvent(event);
        trigger.setMoment(moment);
        trigger.setScript(script);
        return trigger;
    }
}
