/*
 * Shows the result of one fixed SQL query inside a chat message, either as a table or as a list of
 * the underlying entries, chosen by tableMode. Results are cached per SQL string in
 * ChatMessageSQLCache. init shows cached entries without querying, setResult stores each new
 * result, and refresh drops the cache entry before rerunning. The switch and create-view buttons
 * appear only while containsRealEntry holds.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.ChatMessageSQLCache;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.SQLEntry;
import com.ixvara.mementofx.events.ShowLibraryCustomView;
import com.ixvara.mementofx.ui.EntriesListViewBuilder;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputDialog;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class SQLTableChatMessageController extends SQLTableControllerBase {
    public Label entriesCount;
    public Button refreshTableButton;
    public Button switchViewButton;
    public ListView<Entry> resultList;
    public FontIcon switchViewIcon;
    public Button createViewButton;

    /**
     * The query this message shows; it is also the cache key and the SQL that a custom view is
     * created from.
     */
    private String sql;
    /**
     * Starts in table mode.
     */
    private BooleanProperty tableMode = new SimpleBooleanProperty(true);

    /**
     * Returns the property itself so callers can bind to or observe it.
     */
    public BooleanProperty setTableMode(boolean tableMode) {
        this.tableMode.set(tableMode);
        return this.tableMode;
    }

    @Override
    public void init(LocalLibrary library, String sql) {
        this.sql = sql;
        super.init(library, sql);
        switchViewButton.managedProperty().bind(switchViewButton.visibleProperty());
        createViewButton.managedProperty().bind(createViewButton.visibleProperty());

        refreshTableButton.setOnAction(actionEvent -> refresh());
        switchViewButton.setOnAction(actionEvent -> switchView());
        entriesCount.managedProperty().bind(entriesCount.visibleProperty());
        // Height grows with the rows up to 6: with 24-pixel cells, 10 rows give 6*24+45 = 189 and
        // 2 rows give 93. The fixed cell size is read once, when the binding is made.
        resultTable.prefHeightProperty().bind(Bindings.min(Bindings.size(resultTable.getItems()), 6).multiply(resultTable.getFixedCellSize()).add(45));

        // The list shows only in list mode and the table only in table mode, so at most one is
        // visible; both also need columns and neither the error label nor progress showing.
        resultList.visibleProperty().bind(Bindings.and(tableMode.not(),
                Bindings.and(Bindings.isNotEmpty(resultTable.getColumns()),
                        Bindings.and(errorLabel.visibleProperty().not(),progress.visibleProperty().not()))));
        resultList.managedProperty().bind(resultList.visibleProperty());

        resultTable.visibleProperty().bind(Bindings.and(tableMode,
                Bindings.and(Bindings.isNotEmpty(resultTable.getColumns()),
                        Bindings.and(errorLabel.visibleProperty().not(),progress.visibleProperty().not()))));

        // The icon shows the mode a click switches to: a list icon while in table mode, and a
        // table icon while in list mode.
        switchViewIcon.iconCodeProperty().bind(Bindings.createObjectBinding(() -> tableMode.get() ? Feather.LIST : BootstrapIcons.TABLE, tableMode));
        createViewButton.setOnAction(actionEvent -> createLibraryCustomView(library));

        createViewButton.visibleProperty().bind(containsRealEntry);
        switchViewButton.visibleProperty().bind(containsRealEntry);

        //load data from cache
        List<Entry> entries = ChatMessageSQLCache.GET.get(sql);
        // On a cache hit the pane is shown and filled without a query, and setResult puts the same
        // list back in the cache. On a miss, show runs the query.
        if (entries != null) {
            resultPane.setVisible(true);
            setResult(entries);
            setEntriesCount();
        } else {
            show(sql);
        }
    }

    /**
     * Uses the stored SQL, starts with an empty title and, unlike the explorer, closes no window.
     */
    private void createLibraryCustomView(LocalLibrary library) {
        TextInputDialog dialog = new TextInputDialog();
        MementoApp.app.initTheme(dialog);
        dialog.setGraphic(null);
        dialog.setHeaderText(CommonStrings.getString("custon_view.sql.dialog.header"));
        dialog.setTitle(CommonStrings.getString("custom_view.dialog.title"));
        dialog.setContentText(CommonStrings.getString("field.usage.title"));
        dialog.showAndWait().ifPresent(title -> {
            CustomView customView = new CustomView(library);
            customView.setTitle(title);
            customView.setSql(sql);
            customView.setColumns(getFieldColumns().stream().map(FieldTemplate::getNumber).collect(Collectors.toList()));
            customView.persist();
            MementoApp.postEvent(new ShowLibraryCustomView(library.getUuid(), customView));
        });
    }

    /**
     * In list mode each SQL row maps to its parent entry and rows without a parent are dropped: 5
     * rows with 3 parents give 3 entries. Rows sharing a parent yield duplicates.
     */
    @Override
    protected List<Entry> createEntriesFromResult(List<SQLEntry> sqlEntries) {
        if (tableMode.get()) {
            return super.createEntriesFromResult(sqlEntries);
        } else {
            return sqlEntries.stream()
                    .map(SQLEntry::getParent)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    /**
     * The view change reruns the query through refresh, since cached entries were built for the
     * other mode.
     */
    private void switchView() {
        tableMode.set(!tableMode.get());
        refresh();
    }

    public void refresh() {
        ChatMessageSQLCache.GET.clear(sql);
        show(sql);
    }

    /**
     * Every result is cached under sql. The list is rebuilt only in list mode with at least one
     * entry, using the first entry's library for all of them.
     */
    @Override
    protected void setResult(List<Entry> entries) {
        super.setResult(entries);

        ChatMessageSQLCache.GET.put(sql, entries);

        resultList.getItems().clear();
        if (!tableMode.get() && !entries.isEmpty()) {
            new EntriesListViewBuilder(entries.get(0).getLibUUID(), 4,
                    LibraryAccessManager.get(entries.get(0).getLibUUID()))
                    .setList(resultList).build(entries);
        }
    }

    @Override
    protected void onQueryResult(WorkerStateEvent workerStateEvent) {
        super.onQueryResult(workerStateEvent);
        // The count comes from the table's items after the base class has handled the result.
        setEntriesCount();
    }

    private void setEntriesCount() {
        entriesCount.setText(TextUtils.plural("entries.count", resultTable.getItems().size()));
        entriesCount.setVisible(true);
    }
}
