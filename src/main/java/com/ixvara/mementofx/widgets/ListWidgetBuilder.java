/*
 * Shows up to maxCount entries of a library as compact cards in a grid. createData loads the
 * filtered entries, sorts them by the widget's own sort or else by the library's sort, and cuts
 * the list. createView wraps the result in a GridView whose cells open an entry on click. The
 * anonymous options builder edits the first row field and the count, and keeps the widget's other
 * stored options when saving.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.EditWidgetDialogController.WidgetEditModel;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.ui.CompactEntriesGridCell;
import com.ixvara.mementofx.ui.theme.FontOptions;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.GridView;

/**
 * The first entries of the library (after the widget filter and sort) as small cards.
 */
public class ListWidgetBuilder implements IWidgetBuilder {
    /**
     * Cell width in pixels; cells are 40 px taller, and the grid's preferred height leaves 20 px
     * more for one row.
     */
    private static final int CELL_WIDTH = 100;

    /**
     * One sort key as stored in the options JSON: a field's uuid and its direction, copied as they
     * are into SortOptions.
     */
    public static class SortOptionsItem {
        public String templateUUID;
        public int sortDirection;

        public SortOptionsItem(String templateUUID, int sortDirection) {
            this.templateUUID = templateUUID;
            this.sortDirection = sortDirection;
        }
    }

    public static class SortOptionsArray {
        /**
         * Gson fills this list from the JSON.
         */
        private List<SortOptionsItem> options = new ArrayList<>();

        public SortOptionsArray(List<SortOptionsItem> options) {
            this.options = options;
        }

        public List<SortOptionsItem> getOptions() {
            return options;
        }
    }

    public static class ListWidgetOptions {
        /**
         * These ids share one value space with field uuids in startRowField.
         */
        public static final String ROW_FIELD_NONE = "none";
        public static final String ROW_FIELD_ENTRY_NAME = "entry_name";
        public static final String ROW_FIELD_ENTRY_DESCRIPTION = "entry_description";

        /**
         * The card's first row shows the entry name unless another choice is saved.
         */
        public String startRowField = ROW_FIELD_ENTRY_NAME;
        public FontOptions primaryFont;
        public int maxCount = 10;
        /**
         * A SortOptionsArray as JSON; null sorts by the library's sort.
         */
        public String sort;

        /**
         * Empty options or JSON that is the literal "null" give the defaults: entry name, at most
         * 10 entries, library sort.
         */
        public static ListWidgetOptions get(Widget widget) {
            ListWidgetOptions options = StringUtils.isEmpty(widget.getOptions()) ? null :
                    ModelUtils.gson.fromJson(widget.getOptions(), ListWidgetOptions.class);
            return options != null ? options : new ListWidgetOptions();
        }
    }

    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        ListWidgetOptions options = ListWidgetOptions.get(widget);
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());
        // Copied so sorting never touches the list that loadEntries returned.
        List<Entry> entries = new ArrayList<>(LoadLibraryWidgetsService.loadEntries(widget, library, fields));
        // The library's own sort applies unless the widget stores a sort of its own.
        SortOptions sort = library.getSortOptions();
        if (StringUtils.isNotEmpty(options.sort)) {
            sort = new SortOptions();
            // Only the stored keys are used; the library's sort is not mixed in.
            for (SortOptionsItem i : ModelUtils.gson.fromJson(options.sort, SortOptionsArray.class).getOptions()) {
                sort.getSort().add(new Pair<>(i.templateUUID, i.sortDirection));
            }
        }
        // createComparator takes the first entry as a sample, so an empty list or a null sort
        // keeps the loaded order.
        Comparator<Entry> comparator = entries.isEmpty() || sort == null ? null :
                sort.createComparator(entries.get(0), fields);
        if (comparator != null) {
            entries.sort(comparator);
        }
        // For maxCount 10 and 3 entries, Math.min gives 3 and all of them are shown; the result is
        // a view of the sorted copy.
        return entries.subList(0, Math.min(options.maxCount, entries.size()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Node createView(Pane parent, Widget widget, Object data) {
        ListWidgetOptions options = ListWidgetOptions.get(widget);
        // The data must be the list returned by createData.
        GridView<Entry> grid = new GridView<>(FXCollections.observableArrayList((List<Entry>) data));
        grid.setCellWidth(CELL_WIDTH);
        grid.setCellHeight(CELL_WIDTH + 40);
        // The library is looked up when the card is clicked, not when the grid is built.
        grid.setCellFactory(g -> new CompactEntriesGridCell(CELL_WIDTH, options, entry ->
                MementoApp.app.openViewEntry(Database.DB.libraries().get(widget.getLibraryUUID()), entry)));
        grid.setPrefHeight(CELL_WIDTH + 60);
        return grid;
    }

    /**
     * A choice of the row-field box: one of the fixed ids or a field's uuid, with its display
     * title.
     */
    private record RowField(String id, String title) implements ITitledObject {
        @Override
        public String getTitle() {
            return title;
        }
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new IWidgetOptionsBuilder() {
            // Kept from createWidgetMainOptionsNode for save, which therefore must come after it.
            private ChoiceBox<RowField> rowField;
            private Spinner<Integer> count;

            @Override
            public String getMainOptionsTabTitle() {
                return "dashboard_widget_list";
            }

            @Override
            public Node createWidgetMainOptionsNode(Widget widget, WidgetEditModel editModel) {
                ListWidgetOptions options = ListWidgetOptions.get(widget);
                Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(widget.getLibraryUUID());
                // The fixed choices come first, so the entry name is the fallback at index 0.
                List<RowField> choices = new ArrayList<>(List.of(
                        new RowField(ListWidgetOptions.ROW_FIELD_ENTRY_NAME, CommonStrings.getString("widget.list.entry_name")),
                        new RowField(ListWidgetOptions.ROW_FIELD_ENTRY_DESCRIPTION, CommonStrings.getString("widget.list.entry_description")),
                        new RowField(ListWidgetOptions.ROW_FIELD_NONE, CommonStrings.getString("none"))));
                // Fields follow their natural ordering after the fixed choices.
                choices.addAll(fields.values().stream().sorted().map(t -> new RowField(t.getUuid(), t.getTitle())).collect(Collectors.toList()));
                rowField = new ChoiceBox<>(FXCollections.observableArrayList(choices));
                rowField.setConverter(new TitledObjectStringConverter<>());
                // A stored field that no longer exists falls back to the entry name.
                rowField.setValue(choices.stream().filter(c -> c.id().equals(options.startRowField)).findFirst().orElse(choices.get(0)));
                // The count ranges from 1 to 100 and starts from the stored maxCount.
                count = new Spinner<>(1, 100, options.maxCount);
                return new VBox(8, rowField, count);
            }

            @Override
            public void save(Widget widget, Tab mainTab, WidgetEditModel widgetEditModel) {
                // Starts from the stored options so the font and sort are kept.
                ListWidgetOptions options = ListWidgetOptions.get(widget);
                options.startRowField = rowField.getValue().id();
                options.maxCount = count.getValue();
                widget.setOptions(ModelUtils.gson.toJson(options));
            }
        };
    }
}
