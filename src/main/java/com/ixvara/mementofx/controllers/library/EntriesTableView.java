/*
 * Shows a library's entries as a JavaFX table whose columns are rebuilt from field templates each
 * time entries load. init attaches the entry list and stores the library and access manager, which
 * onLoadEntries and the column builders then use, so init must run first. onLoadEntries either
 * builds one column per visible field, restoring width, visibility and sort order from per-library
 * integer options, or follows a custom view's column list with sorting turned off. Header sorts
 * are not applied by the table itself but posted as a ChangeLibrarySortEvent. In manual sort mode,
 * rows can be dragged to reorder the shared list, which posts a ChangeEntryOrderEvent.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.events.ChangeLibrarySortEvent;
import com.ixvara.mementofx.ui.table.ManualSortTableCell;
import com.ixvara.mementofx.utils.ManualSortHelper;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.SortType;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.util.Pair;

public class EntriesTableView implements IEntriesView {

	/**
	 * Width used when no saved "table_column_width_" option exists for a field.
	 */
	private static final int DEFAULT_COLUMN_WIDTH = 160;
	public TableView<Entry> tableView = new TableView<>();

	private LocalLibrary library;
	private LibraryAccessManager accessManager;

	public EntriesTableView() {
		tableView.getStyleClass().addAll("entries_table", "bordered");
		// Hidden until the owner calls setVisible or binds visible().
		tableView.setVisible(false);
		tableView.setEditable(true);
		tableView.setTableMenuButtonVisible(true);

		TableUtils.disableColumnReorder(tableView);
	}

    @Override
    public Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager) {
		// Both are read later by onLoadEntries and the column builders, so calling onLoadEntries
		// before init fails on a null accessManager.
		this.accessManager = accessManager;
		this.library = library;

        // The table works on this list directly, so drag-and-drop reordering changes the caller's
        // list too.
        tableView.setItems(entries);
		tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        return tableView;
	}

	@Override
	public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites,
				Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments,
				CustomView customView) {

		// Only fields the access manager allows, ordered by FieldTemplate's natural ordering.
		List<FieldTemplate> columnFields = accessManager.visibleFields(fields).values().stream().sorted().toList();

		// Consuming sorts before the columns are cleared keeps the previous handler from posting a
		// sort event while columns and sort order are torn down and rebuilt; the real handler is
		// installed only after setSortsToColumns.
		tableView.setOnSort(Event::consume);
		tableView.getColumns().clear();
		tableView.setContextMenu(contextMenu);
		// The column menu is offered only for the plain library view, because a custom view fixes
		// its own column set.
		tableView.setTableMenuButtonVisible(customView == null);

		// A custom view's own sort options take precedence over the library's.
		SortOptions sortOptions = customView == null? library.getSortOptions() : customView.getSortOptions();

		if (sortOptions.isSortManually()) {
			// Added first, so the drag handle column is always leftmost.
			tableView.getColumns().add(createManualSortColumn());
		}

		// Integer options keyed by strings such as "table_column_width_" plus a field UUID.
		var options = Database.DB.libraryOptionsInt(library.getUuid());

		if (customView == null) {
			columnFields.forEach(f -> tableView.getColumns().add(createColumn(f, options)));
			// Must follow the column loop, because it finds columns by their FieldTemplate user
			// data.
			setSortsToColumns(fields);

			// The whole current sort order is posted, and the event is consumed, so the table
			// never reorders its items itself.
			tableView.setOnSort(event -> {
        		MementoApp.postEvent(new ChangeLibrarySortEvent(library.getUuid(), createSortsFromColumns()));
        		event.consume();
    		});

		} else {
			// Columns follow the custom view's order of field numbers; for example, numbers [3, 1]
			// give the field numbered 3 first, and a number with no matching visible field is
			// skipped.
			customView.getColumns().forEach(fn -> {
				columnFields.stream().filter(f -> Objects.equals(f.getNumber(), fn)).findFirst().ifPresent(t -> {
					tableView.getColumns().add(createCustomViewColumn(t, options));
				});
			});
		}

		// Drag-and-drop handlers are attached only while the active sort options are manual.
		tableView.setRowFactory(param -> {
            // The sort mode is captured at load time, so rows the factory makes later still match
            // this load's mode.
            TableRow<Entry> row = new TableRow<>();

            if (sortOptions.isSortManually()) {
                initDragDrop(row);
            }

            return row;
        });
	}


    /**
     * Reads the dragboard URL as the dragged entry's UUID and acts only on drags that
     * ManualSortHelper accepts as order drags for this table.
     */
    private void initDragDrop(TableRow<Entry> row) {
        row.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            if (ManualSortHelper.isOrderDragEvent(db, tableView)) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        row.setOnDragEntered(event -> {
            if (ManualSortHelper.isOrderDragEvent(event.getDragboard(), tableView) && row.getItem() != null) {
                // The row under the pointer is dimmed only when it is not the dragged entry's own
                // row.
                if (!event.getDragboard().getUrl().equals(row.getItem().getUUID())) {
                    row.setOpacity(0.3);
                }
            }
        });

        row.setOnDragExited(event -> {
            if (ManualSortHelper.isOrderDragEvent(event.getDragboard(), tableView) && row.getItem() != null) {
                if (!event.getDragboard().getUrl().equals(row.getItem().getUUID())) {
                    row.setOpacity(1);
                }
            }
        });

        row.setOnDragDropped(event -> {
            // Drops on empty rows return early, without marking the drop completed or consuming
            // the event.
            if (row.getItem() == null) return;
            Dragboard db = event.getDragboard();

            boolean dropped = false;
			if (ManualSortHelper.isOrderDragEvent(event.getDragboard(), tableView)) {
				row.setOpacity(1);

				final String draggedEntryId = db.getUrl();
				final ObservableList<Entry> items = tableView.getItems();

				// Both indices are found by UUID, not by object identity.
				final int draggedIdx = IntStream.range(0, items.size())
						.filter(i -> draggedEntryId.equals(items.get(i).getUUID()))
						.findFirst().orElse(-1);

				final String entryId = row.getItem().getUUID();
				final int thisIdx = IntStream.range(0, items.size())
						.filter(i -> entryId.equals(items.get(i).getUUID()))
						.findFirst().orElse(-1);

				if (thisIdx != -1 && draggedIdx != -1 && thisIdx != draggedIdx) {
					// Remove-then-insert at the target index: with [A,B,C,D], dragging A (0) onto
					// C (2) gives [B,C,A,D], so A lands after C; dragging D (3) onto B (1) gives
					// [A,D,B,C], so D lands before B.
					final Entry draggedEntry = items.remove(draggedIdx);
					items.add(thisIdx, draggedEntry);
					tableView.getSelectionModel().clearAndSelect(thisIdx);

					dropped = true;
					// Carries the entry with its old and new index so listeners can persist the
					// new order.
					MementoApp.postEvent(new ChangeEntryOrderEvent(draggedEntry, draggedIdx, thisIdx));
				}
			}

			// Stays false when the drag is not an order drag or nothing moved.
			event.setDropCompleted(dropped);
            event.consume();
        });

        row.setOnDragDone(Event::consume);
    }

	private TableColumn<Entry, ?> createManualSortColumn() {
		TableColumn<Entry, String> column = new TableColumn<>();
		column.setCellFactory(param -> new ManualSortTableCell<>());
		// The cell value is the entry UUID, which the manual sort cell receives.
		column.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getUUID()));
		column.setPrefWidth(38);
		// Not sortable, so it never enters the sort order that createSortsFromColumns casts to
		// FieldTemplate.
		column.setSortable(false);
		return column;
	}

	/**
	 * Always restores from the library's sort options; each pair's key is looked up in fields, and
	 * a value of 1 means ascending while any other value means descending. Pairs whose field is
	 * missing or has no column are dropped.
	 */
	private void setSortsToColumns(Map<String, FieldTemplate> fields) {
		tableView.getSortOrder().clear();
		library.getSortOptions().getSort().forEach(s -> {
			FieldTemplate sortField = fields.get(s.getKey());

			if (sortField != null) {
				findColumnByTemplate(sortField).ifPresent(c -> {
					c.setSortType(s.getValue() == 1? SortType.ASCENDING : SortType.DESCENDING);
					tableView.getSortOrder().add(c);
				});
			}
		});
	}

    /**
     * Encodes ascending as 1 and descending as 2, keyed by the field UUID, which matches what
     * setSortsToColumns reads back.
     */
    private SortOptions createSortsFromColumns() {
		SortOptions sortOptions = new SortOptions();
		tableView.getSortOrder().forEach(c -> {
			sortOptions.getSort().add(new Pair<>(((FieldTemplate)c.getUserData()).getUuid(),
							c.getSortType() == SortType.ASCENDING? 1 : 2));
		});
		return sortOptions;
	}

    private Optional<TableColumn<Entry, ?>> findColumnByTemplate(FieldTemplate template) {
		// Columns without FieldTemplate user data, such as the manual sort column, never match.
		return tableView.getColumns().stream().filter(c -> c.getUserData() instanceof FieldTemplate t
								&& t.getUuid().equals(template.getUuid())).findFirst();
	}

	private TableColumn<Entry, ?> createColumn(FieldTemplate field, Map<String, Integer> options) {
		TableColumn<Entry, ?> column = field.getController().createTableColumn(field, library);
		// Editable only when the user can edit and the field is editable; the inner binding has no
		// dependencies, so it is computed when first read and not re-evaluated later.
		column.editableProperty().bind(accessManager.canEdit()
										.and(Bindings.createBooleanBinding(() -> accessManager.isFieldEditable(field))));
		column.setPrefWidth(options.getOrDefault("table_column_width_" + field.getUuid(), DEFAULT_COLUMN_WIDTH));
		// A missing option counts as visible; only a stored 1 keeps the column shown.
		column.setVisible(options.getOrDefault("table_column_visibly_" + field.getUuid(), 1) == 1);

		// Each width and visibility change is written back to the same option keys that were read
		// above.
		column.widthProperty().addListener((observable, oldValue, newValue) -> saveTableColumnWidth(field, newValue));
		column.visibleProperty().addListener((observable, oldValue, newValue) -> saveTableColumnVisibility(field, newValue));

		column.setUserData(field);
		// Whether a column can be sorted is decided by the field's controller.
		column.setSortable(field.getController().isSorted());
		return column;
	}

	/**
	 * Like createColumn, but visibility is neither restored nor saved, and the column is never
	 * sortable.
	 */
	private TableColumn<Entry, ?> createCustomViewColumn(FieldTemplate field, Map<String, Integer> options) {
		TableColumn<Entry, ?> column = field.getController().createTableColumn(field, library);
		column.editableProperty().bind(accessManager.canEdit()
										.and(Bindings.createBooleanBinding(() -> accessManager.isFieldEditable(field))));
		column.setPrefWidth(options.getOrDefault("table_column_width_" + field.getUuid(), DEFAULT_COLUMN_WIDTH));
		column.widthProperty().addListener((observable, oldValue, newValue) -> saveTableColumnWidth(field, newValue));

		column.setUserData(field);
		column.setSortable(false);
		return column;
	}

	private void saveTableColumnVisibility(FieldTemplate field, boolean visible) {
		var options = Database.DB.libraryOptionsInt(library.getUuid());
		options.put("table_column_visibly_" + field.getUuid(), visible? 1 : 0);
		// Visibility changes commit immediately, while width changes use lateCommit.
		Database.DB.commit();
	}

	private void saveTableColumnWidth(FieldTemplate field, Number newValue) {
		var options = Database.DB.libraryOptionsInt(library.getUuid());
		options.put("table_column_width_" + field.getUuid(), newValue.intValue());
		Database.DB.lateCommit();
	}

	/**
	 * Does nothing for the table.
	 */
	@Override
	public void refresh() {
	}

	@Override
	public void refresh(Entry entry) {
		// Replacing the entry at its own index fires a replace change, which makes the table
		// redraw that row; entries not in the list are ignored.
		int row = tableView.getItems().indexOf(entry);
		if (row != -1) {
			tableView.getItems().set(row, entry);
		}
	}

	@Override
	public void select(int index, String entryUUID) {
		tableView.getSelectionModel().select(index);
		tableView.getFocusModel().focus(index);
		// Scrolls so that one row above the selection stays in view, clamped at 0 for the first
		// row.
		tableView.scrollTo(Math.max(0, index - 1));
	}

	@Override
	public void selectAll() {
		tableView.getSelectionModel().selectAll();
	}

	@Override
	public void clearSelection() {
		tableView.getSelectionModel().clearSelection();
	}

	@Override
	public BooleanProperty visible() {
		return tableView.visibleProperty();
	}

	@Override
	public ReadOnlyObjectProperty<Entry> getSelectedEntry() {
		// With multiple selection this tracks the most recently selected entry.
		return tableView.getSelectionModel().selectedItemProperty();
	}

	@Override
	public ObservableList<Entry> getSelectedEntries() {
		return tableView.getSelectionModel().getSelectedItems();
	}

	@Override
	public void setVisible(boolean visible) {
		tableView.setVisible(visible);
	}
}
