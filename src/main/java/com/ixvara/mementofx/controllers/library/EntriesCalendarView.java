/*
 * Shows a library's entries in a CalendarFX view, with one read-only calendar per visible date or
 * date-time field. The constructor wires the view callbacks once; init then hands over the live
 * entry list and the access manager, and onLoadEntries supplies the field map and the context
 * menu. Any change to the entry list, a refresh or a new field map rebuilds all calendars from
 * scratch. Selection in the view is mapped back to app entries for the selected and
 * selectedEntries properties.
 */
package com.ixvara.mementofx.controllers.library;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.view.CalendarView;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.TimeFieldController;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

/**
 * Calendar of the entries: one calendar per date field, each entry placed at its date (a whole day
 * for a date field, else at its time, as long as its duration field says or one hour).
 * Double-clicking an entry opens it for editing; double-clicking a free slot creates an entry
 * dated there.
 */
public class EntriesCalendarView implements IEntriesView {
    /**
     * Calendar styles are assigned from this array in turn.
     */
    private static final Calendar.Style[] STYLES = Calendar.Style.values();
    final CalendarView calendarView = new CalendarView();
    private final CalendarSource source = new CalendarSource();
    /**
     * Calendars keyed by date field UUID, in field order.
     */
    final Map<String, Calendar<FieldTemplate>> calendars = new LinkedHashMap<>();
    /**
     * One calendar item per entry UUID, which select uses to find and show an entry. Only the item
     * from the first date field is kept.
     */
    private final Map<String, com.calendarfx.model.Entry<Entry>> items = new java.util.HashMap<>();
    private final SimpleObjectProperty<Entry> selected = new SimpleObjectProperty<>();
    private final ObservableList<Entry> selectedEntries = FXCollections.observableArrayList();
    private ObservableList<Entry> entries;
    private LocalLibrary library;
    private LibraryAccessManager accessManager;
    /**
     * Empty until onLoadEntries, so a rebuild before then produces no calendars.
     */
    private Map<String, FieldTemplate> fields = Map.of();

    public EntriesCalendarView() {
        calendarView.setVisible(false);
        calendarView.setShowAddCalendarButton(false);
        calendarView.setShowPrintButton(false);
        calendarView.setShowSourceTrayButton(false);
        calendarView.setShowSearchField(false);
        calendarView.getCalendarSources().setAll(source);
        // Items cannot be moved or resized in the view; dates change only by editing the entry.
        calendarView.setEntryEditPolicy(param -> false);
        calendarView.getSelections().addListener((SetChangeListener<com.calendarfx.model.Entry<?>>) c -> {
            // The same entry can appear once per date field, so distinct leaves one app entry per
            // selection; items without an entry are skipped.
            selectedEntries.setAll(calendarView.getSelections().stream().map(e -> (Entry) e.getUserObject())
                    .filter(Objects::nonNull).distinct().collect(Collectors.toList()));
            // The first selected entry serves as the single selection, or null when nothing is
            // selected.
            selected.set(selectedEntries.isEmpty() ? null : selectedEntries.get(0));
        });
        calendarView.setEntryDetailsCallback(param -> {
            // Only a double-click opens the editor, and only when the user may edit. These
            // callbacks rely on init having set accessManager and library.
            if (param.getInputEvent() instanceof javafx.scene.input.MouseEvent m && m.getClickCount() == 2
                    && param.getEntry().getUserObject() instanceof Entry e && accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library, e);
            }
            return true;
        });
        calendarView.setEntryFactory(param -> {
            // A new item is requested for a free slot. The new entry is opened in the editor,
            // dated at that slot through the calendar's date field. The factory returns null, so
            // the calendar adds no item of its own.
            if (accessManager.canCreate().get() && param.getCalendar() != null) {
                createEntryAt((FieldTemplate) param.getCalendar().getUserObject(), param.getZonedDateTime().toLocalDateTime());
            }
            return null;
        });
    }

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
        this.entries = entries;
        this.library = library;
        this.accessManager = accessManager;
        // Any change to the list, including a single edit, rebuilds every calendar.
        entries.addListener((ListChangeListener<Entry>) c -> rebuild());
        return calendarView;
    }

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields,
                              ObservableList<EntryCommentModel3> comments, CustomView customView) {
        this.fields = fields;
        calendarView.setEntryContextMenuCallback(param -> {
            // Right-click first selects only the clicked item, so the menu acts on that item.
            calendarView.getSelections().clear();
            calendarView.getSelections().add(param.getEntry());
            return contextMenu;
        });
        rebuild();
    }

    private void rebuild() {
        // Date and date-time fields qualify and time-only fields do not. Hidden fields are dropped
        // when an access manager is set.
        List<FieldTemplate> dateFields = fields.values().stream().sorted()
                .filter(f -> f.getController() instanceof DateBaseFieldController && !(f.getController() instanceof TimeFieldController)
                        && (accessManager == null || accessManager.isFieldVisible(f)))
                .collect(Collectors.toList());
        // The first field with any calendar role supplies the duration for every timed item.
        FieldTemplate durationField = fields.values().stream().filter(f -> f.getCalendarRole() != CalendarRoles.NONE).findFirst().orElse(null);
        calendars.clear();
        items.clear();
        for (FieldTemplate dateField : dateFields) {
            Calendar<FieldTemplate> calendar = new Calendar<>(dateField.getTitle(), dateField);
            // Styles cycle by calendar index: with N styles, the calendar at index N reuses the
            // first style.
            calendar.setStyle(STYLES[calendars.size() % STYLES.length]);
            calendar.setReadOnly(true);
            for (Entry entry : entries) {
                com.calendarfx.model.Entry<Entry> item = createItem(entry, dateField, durationField);
                if (item != null) {
                    calendar.addEntry(item);
                    // putIfAbsent keeps the item from the first date field in which the entry has
                    // a date.
                    items.putIfAbsent(entry.getUUID(), item);
                }
            }
            calendars.put(dateField.getUuid(), calendar);
        }
        source.getCalendars().setAll(calendars.values());
    }

    private static com.calendarfx.model.Entry<Entry> createItem(Entry entry, FieldTemplate dateField, FieldTemplate durationField) {
        EntryField field = entry.getField(dateField.getUuid());
        // Entries with no value, or no resolvable date, in this field are left off this calendar.
        if (field == null || field.isEmptyValue()) {
            return null;
        }
        Date date = ((DateBaseFieldController<?>) dateField.getController()).getDateValue(field);
        if (date == null) {
            return null;
        }
        com.calendarfx.model.Entry<Entry> item = new com.calendarfx.model.Entry<>(entry.getTitle());
        item.setUserObject(entry);
        // Dates are converted to local date-times in the system time zone.
        LocalDateTime start = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        if (dateField.getController() instanceof DateFieldController) {
            // A date-only field gives a full-day item on that day.
            item.setInterval(start.toLocalDate());
            item.setFullDay(true);
        } else {
            // A timed item starts at the date and lasts the entry's duration; for example, 09:00
            // with 90 minutes ends at 10:30.
            item.setInterval(start, start.plusMinutes(durationMinutes(entry, durationField)));
        }
        return item;
    }

    /** The entry's duration in minutes by its duration field, one hour without one. */
    private static long durationMinutes(Entry entry, FieldTemplate durationField) {
        EntryField field = durationField != null ? entry.getField(durationField.getUuid()) : null;
        if (field == null || field.isEmptyValue()) {
            // With no duration field, or an empty value, the item lasts one hour.
            return 60;
        }
        long minutes = 60;
        // Under the DURATION_TIME role, a time value's hours and minutes count as the length, so
        // 01:30 gives 90 minutes.
        if (durationField.getCalendarRole() == CalendarRoles.DURATION_TIME && field.getController() instanceof TimeFieldController time) {
            LocalTime t = LocalDateTime.ofInstant(time.getDateValue(field).toInstant(), ZoneId.systemDefault()).toLocalTime();
            minutes = t.getHour() * 60L + t.getMinute();
        } else if (field.getController() instanceof IFieldDoubleValue number && number.getDoubleValue(field) != null) {
            double value = number.getDoubleValue(field);
            // Numbers count as hours under DURATION_HOUR and as minutes otherwise, then are
            // rounded: 1.5 hours gives 90, and 45 minutes stays 45.
            minutes = Math.round(durationField.getCalendarRole() == CalendarRoles.DURATION_HOUR ? value * 60 : value);
        }
        // The duration is at least one minute, so zero or negative values still give a visible
        // item.
        return Math.max(1, minutes);
    }

    private void createEntryAt(FieldTemplate dateField, LocalDateTime time) {
        // The new entry is created in memory and opened for editing; nothing here stores it.
        Entry entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        ((DateBaseFieldController<?>) dateField.getController()).saveDateValue(entry.getField(dateField.getUuid()),
                Date.from(time.atZone(ZoneId.systemDefault()).toInstant()));
        MementoApp.app.openEditEntry(library, entry);
    }

    @Override
    public void refresh() {
        rebuild();
    }

    @Override
    public void refresh(Entry entry) {
        rebuild();
    }

    @Override
    public void select(int index, String entryUUID) {
        // The index argument is not used; the entry is found by UUID, selected alone, and the view
        // jumps to its start date. An entry with no item is ignored.
        com.calendarfx.model.Entry<Entry> item = items.get(entryUUID);
        if (item != null) {
            calendarView.getSelections().clear();
            calendarView.getSelections().add(item);
            calendarView.setDate(item.getStartDate());
        }
    }

    @Override
    public void selectAll() {
    }

    @Override
    public void clearSelection() {
        // Clearing the view's selections fires the listener above, which empties selectedEntries
        // and sets selected to null.
        calendarView.getSelections().clear();
    }

    @Override
    public BooleanProperty visible() {
        return calendarView.visibleProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
        return selected;
    }

    @Override
    public ObservableList<Entry> getSelectedEntries() {
        return selectedEntries;
    }

    @Override
    public void setVisible(boolean visible) {
        calendarView.setVisible(visible);
    }
}
