/*
 * Runs an SQL query in the background and shows its rows in a table whose columns are built from
 * the first result row. init registers the query service callbacks and binds visibility so that
 * the progress indicator, the error label and the table take turns on screen. On success setResult
 * rebuilds the columns and replaces the rows. On failure the root cause message goes to the error
 * label and the rows are cleared. show relies on init having installed these handlers, and callers
 * can read the rows, the field columns and whether the rows are stored entries.
 */
package com.ixvara.mementofx.controllers;

import com.google.common.base.Throwables;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SQLEntry;
import com.ixvara.mementofx.sql.SQLQueryService;
import com.ixvara.resources.CommonStrings;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;

import org.kordamp.ikonli.javafx.FontIcon;

public class SQLTableControllerBase {
    public TableView<Entry> resultTable;
    public Control errorLabel;
    public ProgressIndicator progress;

    /**
     * One service per controller; its running state drives the progress indicator, and its success
     * and failure events are routed to onQueryResult and onQueryError by init.
     */
    protected final SQLQueryService queryService = new SQLQueryService();
    protected LocalLibrary library;

    /**
     * Must run after the controls are set and before show, since it dereferences errorLabel,
     * progress and resultTable and installs the handlers show depends on.
     */
    public void init(LocalLibrary library, String sql) {
        this.library = library;

        queryService.setOnSucceeded(this::onQueryResult);
        queryService.setOnFailed(this::onQueryError);

        // The error label only shows when there is error text and no query is running. This needs
        // errorLabel to be a Labeled or TextInputControl, because errorTextProperty returns null
        // for any other control.
        errorLabel.visibleProperty().bind(Bindings.and(errorTextProperty().isNotEmpty(),
                progress.visibleProperty().not()));
        // Binding managed to visible makes hidden controls take no layout space, so only one of
        // the three occupies the pane.
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());

        // The table hides whenever it has no columns, which is the state setResult leaves after an
        // empty result.
        resultTable.visibleProperty().bind(Bindings.and(Bindings.isNotEmpty(resultTable.getColumns()),
                Bindings.and(errorLabel.visibleProperty().not(), progress.visibleProperty().not())));
        resultTable.setTableMenuButtonVisible(true);
        resultTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // setResult and onQueryError clear and refill this list in place, so bindings made by
        // isHaveResult keep observing it.
        resultTable.setItems(FXCollections.observableArrayList());

        resultTable.managedProperty().bind(resultTable.visibleProperty());

        progress.visibleProperty().bind(queryService.runningProperty());
        progress.managedProperty().bind(progress.visibleProperty());
    }

    /**
     * Throwables.getRootCause follows the cause chain to the innermost exception, whose message
     * becomes the error text; the old columns stay but the rows are emptied.
     */
    protected void onQueryError(WorkerStateEvent workerStateEvent) {
        Throwable rootCause = Throwables.getRootCause(queryService.getException());
        errorTextProperty().set(rootCause.getMessage());
        resultTable.getItems().clear();
    }

    /**
     * Returns the text property of a Labeled or a TextInputControl, and null for any other control
     * type.
     */
    protected StringProperty errorTextProperty() {
        return errorLabel instanceof Labeled ? ((Labeled)errorLabel).textProperty() :
                errorLabel instanceof TextInputControl ? ((TextInputControl)errorLabel).textProperty() : null;
    }

    /**
     * Hook for subclasses; the default keeps each SQLEntry's item in result order, as an
     * unmodifiable list.
     */
    protected List<Entry> createEntriesFromResult(List<SQLEntry> sqlEntries) {
        return sqlEntries.stream().map(SQLEntry::item).toList();
    }

    protected void onQueryResult(WorkerStateEvent workerStateEvent) {
        setResult(createEntriesFromResult(queryService.getValue()));
    }

    /**
     * True only while the last setResult added the open-entry column, i.e. its first row exists as
     * a stored entry.
     */
    protected final BooleanProperty containsRealEntry = new SimpleBooleanProperty(false);

    /**
     * Columns come from the first row alone, so every row is assumed to share its library and
     * field layout. If that row's UUID is among its library's stored entries, the open column is
     * added first, at index 0, which is the position isHaveEntriesResult checks.
     */
    protected void setResult(List<Entry> entries) {
        errorTextProperty().set(null);
        resultTable.getColumns().clear();
        containsRealEntry.set(false);
        if (!entries.isEmpty()) {
            Entry firstRow = entries.get(0);
            // Rows that are stored entries get a column with an "open" button
            if (Database.DB.entries(firstRow.getLibUUID()).containsKey(firstRow.getUUID())) {
                resultTable.getColumns().add(createOpenEntryColumn());
                containsRealEntry.set(true);
            }

            // The library can be missing from the database; then there is no access manager, every
            // field gets a column, and createColumn falls back to this controller's library.
            LocalLibrary library = Database.DB.libraries().get(firstRow.getLibUUID());
            LibraryAccessManager lac = library != null ? new LibraryAccessManager(library) : null;

            firstRow.getFields().stream().filter(f -> lac == null || lac.isFieldVisible(f.getTemplate(), true))
                    .forEach(f -> resultTable.getColumns().add(createColumn(library, f.getTemplate())));
        } else {
            resultTable.getItems().clear();
        }
        // setAll replaces the rows in place, after the columns have been rebuilt.
        resultTable.getItems().setAll(entries);
    }

    /**
     * Lists the templates of the field columns in the table's current column order; the open
     * column has no FieldTemplate user data and is skipped.
     */
    public List<FieldTemplate> getFieldColumns() {
        return resultTable.getColumns().stream()
                .map(c -> (c.getUserData() instanceof FieldTemplate t) ? t : null).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * The width comes from the library option "table_column_width_" plus the field UUID, else 160;
     * for example an option value of 220 gives a 220 wide column, and with no library the map is
     * empty so 160 is used.
     */
    private TableColumn<Entry, ?> createColumn(LocalLibrary fieldLibrary, FieldTemplate field) {
        Map<String, Integer> options = fieldLibrary != null ? Database.DB.libraryOptionsInt(fieldLibrary.getUuid()) : Collections.emptyMap();
        TableColumn<Entry, ?> column = field.getController().createTableColumn(field, fieldLibrary != null ? fieldLibrary : library);
        column.setPrefWidth(options.getOrDefault("table_column_width_" + field.getUuid(), 160));
        // getFieldColumns relies on this user data to find the field behind each column.
        column.setUserData(field);
        column.setSortable(field.getController().isSorted());
        return column;
    }

    /**
     * The id "open_entry_column" is how isHaveOpenEntryColumn and isHaveEntriesResult recognize
     * this column.
     */
    private TableColumn<Entry, ?> createOpenEntryColumn() {
        TableColumn<Entry, Void> column = new TableColumn<>(CommonStrings.getString("query.result.open_column"));
        column.setSortable(false);
        column.setCellFactory(param -> new ButtonFieldTableCell());
        column.setId("open_entry_column");
        return column;
    }

    protected boolean isHaveOpenEntryColumn() {
        return resultTable.getColumns().stream().anyMatch(c -> "open_entry_column".equals(c.getId()));
    }

    /**
     * Each cell owns one button that is reused as the cell is recycled, so the action looks up the
     * row only at click time.
     */
    public static class ButtonFieldTableCell extends TableCell<Entry, Void> {

        private final Button button;

        public ButtonFieldTableCell() {
            button = new Button();
            button.setGraphic(new FontIcon("fth-external-link"));
            button.getStyleClass().add("flat");
            button.setFocusTraversable(false);
            button.setOnAction(e -> {
                Entry rowEntry = getCurrentItem();
                // The view is opened with the entry loaded again through ModelUtils.getEntry, not
                // with the row object from the query result.
                MementoApp.app.openViewEntry(Database.DB.libraries().get(rowEntry.getLibUUID()),
                        ModelUtils.getEntry(rowEntry.getLibUUID(), rowEntry.getUUID()));
            });
        }

        /**
         * Reads the table row at this cell's current index; the button is only shown on non-empty
         * cells, where that index points at a row.
         */
        public Entry getCurrentItem() {
            return getTableView().getItems().get(getIndex());
        }

        @Override
        public void updateItem(Void item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setGraphic(null);
            } else {
                setGraphic(button);
            }
        }
    }

    public Pane resultPane;

    /**
     * Hands the SQL to the query service; the rows arrive later through the handlers registered in
     * init.
     */
    public void show(String sql) {
        resultPane.setVisible(true);
        queryService.search(sql);
    }

    /**
     * Returns the table's own item list, so later queries change what the caller holds.
     */
    public List<Entry> getResult() {
        return resultTable.getItems();
    }

    public BooleanBinding isHaveResult() {
        return Bindings.isNotEmpty(resultTable.getItems());
    }

    public BooleanBinding isHaveEntriesResult() {
        // Recomputed whenever the columns change; true only when the first column is the
        // open-entry column.
        return Bindings.createBooleanBinding(() -> !resultTable.getColumns().isEmpty() && "open_entry_column".equals(resultTable.getColumns().get(0).getId()), resultTable.getColumns());
    }
}
