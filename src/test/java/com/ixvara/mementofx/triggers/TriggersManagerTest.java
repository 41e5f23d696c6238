/*
 * Drives library triggers through TriggersManager. event runs the triggers stored with a library
 * for one event and moment and returns false when a script cancels. run executes a single trigger
 * and returns its value or, when the script fails, a Throwable that is also logged. Libraries and
 * entries come from ScriptFixture, whose start must run first in init.
 */
package com.ixvara.mementofx.triggers;

import static com.ixvara.mementofx.triggers.ScriptFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TriggersManagerTest {

    @BeforeAll
    static void init() throws Exception {
        start();
    }

    private static Trigger beforeSave(String script) {
        // Builds a before-save trigger on entry creation, the same event and moment pair that
        // event is called with in the tests below.
        return trigger(TriggerEvents.CREATE_ENTRY.name(), TriggerMoments.BEFORE_SAVE.name(), script);
    }

    @Test
    void beforeSaveTriggerSetsAField() {
        LocalLibrary lib = library("Books", List.of(beforeSave("entry().set('Note', entry().field('Name') + ' checked')")), "Name", "Note");
        Entry entry = entry(lib, "Dune");
        assertTrue(TriggersManager.INSTANCE.event(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE,
                new TriggerScriptScope(lib).setEntry(entry, false)));
        assertEquals("Dune checked", value(entry, "Note"));
    }

    @Test
    void beforeSaveTriggerCancelsTheSave() {
        LocalLibrary lib = library("Films", List.of(beforeSave("if (entry().field('Name') == '') cancel()")), "Name");
        // An empty Name makes the script call cancel, so event returns false; "Alien" lets the
        // save go on.
        assertFalse(TriggersManager.INSTANCE.event(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE,
                new TriggerScriptScope(lib).setEntry(entry(lib, ""), false)));
        assertTrue(TriggersManager.INSTANCE.event(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE,
                new TriggerScriptScope(lib).setEntry(entry(lib, "Alien"), false)));
        // This library holds no MODIFY_ENTRY trigger, so nothing cancels, and event returns true
        // even for an empty Name.
        assertTrue(TriggersManager.INSTANCE.event(TriggerEvents.MODIFY_ENTRY, TriggerMoments.BEFORE_SAVE,
                new TriggerScriptScope(lib).setEntry(entry(lib, ""), false)), "other events run no trigger");
    }

    @Test
    void scriptErrorGoesToTheLogHandler() {
        LocalLibrary lib = library("Errors", List.of(), "Name");
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { records.add(r); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // The handler is attached to the scope's logger only for this run and removed in finally,
        // so it collects no records from other tests.
        TriggerScriptScope.log.addHandler(handler);
        try {
            Object result = TriggersManager.INSTANCE.run(new TriggerScriptScope(lib),
                    trigger(TriggerEvents.ACTION.name(), TriggerMoments.LIBRARY_CONTEXT.name(), "lib().nothing()"));
            // lib().nothing() calls a method that is not there; run returns the Throwable instead
            // of throwing it.
            assertInstanceOf(Throwable.class, result);
        } finally {
            TriggerScriptScope.log.removeHandler(handler);
        }
        // At least one WARNING record with the exception attached must have been published.
        assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.WARNING && r.getThrown() != null));
    }

    @Test
    void libraryScriptFindsEntriesByAField() {
        LocalLibrary lib = library("Movies", List.of(), "Name", "Genre");
        entry(lib, "Alien", "Horror");
        entry(lib, "Up", "Family");
        entry(lib, "It", "Horror");
        Object names = TriggersManager.INSTANCE.run(new TriggerScriptScope(lib), trigger(TriggerEvents.ACTION.name(),
                TriggerMoments.LIBRARY_CONTEXT.name(),
                "lib().entries().filter(function(e) { return e.field('Genre') == 'Horror' })"
                        + ".map(function(e) { return e.field('Name') }).sort().join(',')"));
        // The filter keeps the two Horror entries, and the sort puts their names in a fixed order.
        assertEquals("Alien,It", names);
    }
}
