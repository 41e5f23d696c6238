/*
 * Configures a ListView of entries for one library and wires its behavior. The builder setters
 * store options, and build then installs a cell factory, sets the items, binds the preferred
 * height to the row count, opens the selected entry on a double click and, when enabled, adds
 * autoscroll while dragging. Each cell is built with its own VisibleOptions, derived from the
 * library's field templates, and its own context menu. The menu callbacks read the listView field
 * when they run, so they act on whatever list build installed. Setters must be called before
 * build, since build reads their values once.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.DragEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;
import javafx.util.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntriesListViewBuilder {
    private static final int AUTO_SCROLL_SPEED = 25;
    private static final int AUTO_SCROLL_DELAY_BETWEEN_ANIMATION_FRAMES_MILLIS = 20;
    /**
     * Runs the scroll step repeatedly while a drag is outside the list; it is started and stopped
     * only by the drag handlers.
     */
    private final Timeline autoScrollTimeline = new Timeline();
    /**
     * Fraction of the scroll range added per frame; positive scrolls down, negative scrolls up.
     */
    private double autoScrollVelocity = 0;
    /**
     * Set by a drop and cleared when a drag enters again, so an exit that follows a drop does not
     * start scrolling.
     */
    private boolean autoScrollDropped;
    private String libUUID;
    private int maxRows;
    private Callback<ListView<Entry>, ContextMenu> contextMenuBuilder;
    private ListView<Entry> listView;
    private Callback<List<Entry>, Void> removeListener;
    private boolean dragAndDropAllowed;
    private LibraryAccessManager accessManager;
    /**
     * Row height in pixels used only for the preferred-height binding; it must be set before
     * build, since build reads it once.
     */
    private int itemHeight = 58;
    private boolean preview;

    public EntriesListViewBuilder(String libUUID, int maxRows, LibraryAccessManager accessManager) {
        this.libUUID = libUUID;
        this.maxRows = maxRows;
        this.accessManager = accessManager;
    }

    public EntriesListViewBuilder setPreview(boolean preview) {
        this.preview = preview;
        return this;
    }

    public EntriesListViewBuilder defaultContextMenu(boolean edit, boolean delete) {
        return defaultContextMenu(edit, delete, null);
    }

    public EntriesListViewBuilder dragAndDropAllowed(boolean dragAndDropAllowed) {
        this.dragAndDropAllowed = dragAndDropAllowed;
        return this;
    }

    /**
     * When edit, delete and the extra items builder are all off, any existing menu builder is left
     * as it is. Otherwise each call of the stored builder creates a fresh menu that starts with an
     * open-in-new-window item, whose state is tied to whether a row is selected.
     */
    public EntriesListViewBuilder defaultContextMenu(boolean edit, boolean delete, Callback<ListView<Entry>, List<MenuItem>> contextMenuItemsBuilder) {
        if (edit || delete || contextMenuItemsBuilder != null) {
            contextMenuBuilder = param -> {
                ContextMenu contextMenu = new ContextMenu();
                contextMenu.getItems().add(
                        UIUtils.createMenuItem("open_in_new_window", "fth-external-link", null,
                                event -> openSelectedView(), listView.getSelectionModel().selectedItemProperty().isNull(), null));

                if (edit) {
                    contextMenu.getItems().add(UIUtils.createMenuItem("edit", "fth-edit", null, event -> {
                                LocalLibrary library = Database.DB.libraries().get(libUUID);
                                ObservableList<Entry> selectedItems = listView.getSelectionModel().getSelectedItems();
                                // A single selection opens the normal editor, and any other
                                // selection count goes to bulk edit with all of the library's
                                // field templates.
                                if (selectedItems.size() == 1) {
                                    MementoApp.app.openEditEntry(library, selectedItems.get(0));
                                } else {
                                    MementoApp.app.openBulkEditEntriesStage(library, selectedItems, ModelUtils.getFields(libUUID));
                                }
                            }, null,
                            accessManager != null ? accessManager.canEdit() : new SimpleBooleanProperty(false)));
                }
                if (delete) {
                    contextMenu.getItems().add(UIUtils.createMenuItem("delete", null, event -> {
                                ObservableList<Entry> selectedItems = listView.getSelectionModel().getSelectedItems();
                                // The listener sees the selected entries before they are removed
                                // from the list items.
                                if (removeListener != null) {
                                    removeListener.call(selectedItems);
                                }
                                listView.getItems().removeAll(selectedItems);
                            }, null, null));
                }
                if (contextMenuItemsBuilder != null) {
                    contextMenu.getItems().addAll(contextMenuItemsBuilder.call(param));
                }

                return contextMenu;
            };
        }
        return this;
    }

    private void openSelectedView() {
        // The preview flag chooses between the preview window and the normal view window for the
        // selected entry.
        if (preview) {
            MementoApp.app.openPreviewEntry(Database.DB.libraries().get(libUUID), listView.getSelectionModel().getSelectedItem());
        } else {
            MementoApp.app.openViewEntry(Database.DB.libraries().get(libUUID), listView.getSelectionModel().getSelectedItem());
        }
    }

    public EntriesListViewBuilder contextMenu(Callback<ListView<Entry>, ContextMenu> contextMenuBuilder) {
        this.contextMenuBuilder = contextMenuBuilder;
        return this;
    }

    public EntriesListViewBuilder removeListener(Callback<List<Entry>, Void> removeListener) {
        this.removeListener = removeListener;
        return this;
    }

    public EntriesListViewBuilder setList(ListView<Entry> listView) {
        this.listView = listView;
        return this;
    }

    public ListView<Entry> build(List<Entry> entries) {
        if (listView == null) {
            listView = new ListView<>();
        }

        listView.setCellFactory(createCellFactory());
        // The given list is wrapped, not copied, into an observable list for the view.
        listView.setItems(FXCollections.observableList(entries));
        // Preferred height is the item count times the row height, capped at maxRows rows; for
        // example with maxRows 5 and a height of 58, 3 items give 174 and 8 items give the cap of
        // 290. The binding tracks later changes to the item count.
        listView.prefHeightProperty()
                 .bind(Bindings.min(maxRows * itemHeight,
                         Bindings.size(listView.getItems()).multiply(itemHeight)));

        listView.setOnMouseClicked(event -> {
            // Only a double click with a selected row opens it.
            if (event.getClickCount() == 2 && listView.getSelectionModel().getSelectedItem() != null) {
                openSelectedView();
            }
        });
        if (dragAndDropAllowed) {
            setupDragAndDropAutoscroll(listView);
        }

        return listView;
    }

    private void dragAndDropAutoscrollStep(ActionEvent actionEvent) {
        // Does nothing until the list has a vertical scroll bar, for example while all rows fit.
        ScrollBar scrollBar = UIUtils.findScrollBarInList(listView, Orientation.VERTICAL);
        if (scrollBar == null) {
            return;
        }

        double newValue = scrollBar.getValue() + autoScrollVelocity;
        // Clamps to the 0 to 1 range; at 0.04 per 20-millisecond frame, a full pass takes 25
        // frames, half a second.
        newValue = Math.min(newValue, 1);
        newValue = Math.max(newValue, 0);
        scrollBar.setValue(newValue);
    }

    private void setupDragAndDropAutoscroll(ListView listView) {
        autoScrollTimeline.setCycleCount(Animation.INDEFINITE);
        autoScrollTimeline.getKeyFrames().add(
                new KeyFrame(Duration.millis(AUTO_SCROLL_DELAY_BETWEEN_ANIMATION_FRAMES_MILLIS), this::dragAndDropAutoscrollStep));

        listView.setOnDragExited((EventHandler<DragEvent>) event -> {
            // An exit with y above 0, which includes leaving through a side, scrolls down, and an
            // exit through the top scrolls up.
            if (event.getY()>0) {
                autoScrollVelocity = +0.04;
            } else {
                autoScrollVelocity = -0.04;
            }
            if (!autoScrollDropped) {
                autoScrollTimeline.play();
            }
        });

        // Scrolling stops as soon as the drag comes back over the list.
        listView.setOnDragEntered((EventHandler<DragEvent>) event -> {
            autoScrollTimeline.stop();
            autoScrollDropped = false;
        });

        listView.setOnDragDone((EventHandler<DragEvent>) event -> {
            autoScrollTimeline.stop();
        });

        listView.setOnDragDropped((EventHandler<DragEvent>) event -> {
            autoScrollTimeline.stop();
            autoScrollDropped = true;
        });

        listView.setOnDragOver((EventHandler<DragEvent>) event -> {
            // Accepts a move over every part of the list, so drops are allowed anywhere in it.
            event.acceptTransferModes(TransferMode.MOVE);
        });
        // A manual scroll also halts autoscroll.
        listView.setOnScroll((EventHandler<ScrollEvent>) event -> autoScrollTimeline.stop());
    }

    @NotNull
    protected Callback<ListView<Entry>, ListCell<Entry>> createCellFactory() {
        // Each new cell gets freshly computed visible options and its own context menu from
        // createContextMenu.
        return l -> new EntriesListCell(createVisibleOptions(), createContextMenu(), entry -> false, null);
    }

    @Nullable
    public ContextMenu createContextMenu() {
        // Returns null when no menu builder is set; otherwise it calls the builder with the list
        // current at that moment.
        return contextMenuBuilder != null ? contextMenuBuilder.call(listView) : null;
    }

    protected EntriesListCellView.VisibleOptions createVisibleOptions() {
        return new EntriesListCellView.VisibleOptions()
                .setThumb(isHaveIcons())
                .setSecondThumb(isHaveSecondIcon())
                .setColor(isHaveColor())
                .setDraggable(dragAndDropAllowed);
    }

    private boolean isHaveIcons() {
        // Each check scans the library's field templates again on every call.
        return ModelUtils.getFields(libUUID).stream().anyMatch(FieldTemplate::isIcon);
    }
    private boolean isHaveSecondIcon() {
        // True only when at least two templates are icon fields, by skipping the first and looking
        // for another.
        return ModelUtils.getFields(libUUID).stream().filter(FieldTemplate::isIcon).skip(1).findFirst().isPresent();
    }

    private boolean isHaveColor() {
        return ModelUtils.getFields(libUUID).stream().anyMatch(FieldTemplate::isEntryColor);
    }

    /**
     * Has effect only when called before build.
     */
    protected void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    protected boolean isDragAndDropAllowed() {
        return dragAndDropAllowed;
    }
}
