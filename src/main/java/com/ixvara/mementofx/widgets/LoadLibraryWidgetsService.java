/*
 * A JavaFX Service that, on each start, builds one task loading every widget of a library. The
 * task sorts the widgets by their order and runs each type's createData off the FX thread, pairing
 * the data with a readonly flag. loadEntries is the shared helper that widget builders use to read
 * the filtered, script-calculated entries.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.script.ScriptHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Loads the widgets of a library tab, in their order, with their data, in a background task.
 */
public class LoadLibraryWidgetsService extends Service<List<LoadLibraryWidgetsService.WidgetItem>> {
    /**
     * Fixed per service, so each run reloads the same library.
     */
    private final String libraryUUID;

    public LoadLibraryWidgetsService(String libraryUUID) {
        this.libraryUUID = libraryUUID;
    }

    /**
     * The widget with its loaded data, ready for the type's createView.
     */
    public static class WidgetItem {
        public final Widget widget;
        public final Object data;
        /**
         * True when the current user does not own the library.
         */
        private final boolean readonly;

        public WidgetItem(Widget widget, Object data, boolean readonly) {
            this.widget = widget;
            this.data = data;
            this.readonly = readonly;
        }

        public Widget getWidget() {
            return widget;
        }

        public boolean isReadonly() {
            return readonly;
        }
    }

    @Override
    protected Task<List<WidgetItem>> createTask() {
        return new Task<>() {
            @Override
            protected List<WidgetItem> call() {
                LocalLibrary library = Database.DB.libraries().get(libraryUUID);
                // A library that no longer exists gives no widgets.
                if (library == null) return List.of();
                // Widgets are built one after another; an exception in any createData fails the
                // whole task.
                return Database.DB.widgets(libraryUUID).values().stream()
                        .sorted(Comparator.comparingInt(Widget::getOrder))
                        .map(w -> new WidgetItem(w, w.getType().builder().createData(w, library), !library.isOwner()))
                        .collect(Collectors.toList());
            }
        };
    }

    /**
     * The library's entries (not deleted) that pass the widget's filter, with script fields
     * calculated. The fields are the library's, as ModelUtils.getFieldsMap gives them.
     */
    public static List<Entry> loadEntries(Widget widget, LocalLibrary library, Map<String, FieldTemplate> fields) {
        // Converts the stored entry models of the library using the given fields.
        List<Entry> entries = ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(), fields.values(), 0, library.getUuid());
        LibraryFilter filter = LibraryFilter.widgetFilter(widget, fields);
        // A null filter means the widget has no filter and all entries are kept.
        if (filter != null) {
            entries = filter.filter(entries);
        }
        // Scripts run only on entries that passed the filter.
        new ScriptHelper().calc(entries);
        return entries;
    }
}
