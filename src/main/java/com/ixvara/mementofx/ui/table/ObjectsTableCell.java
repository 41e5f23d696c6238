/*
 * Abstract cell that shows a list of objects as a row of buttons, each labelled by the name
 * converter and opening its object through the IObjectOpener. Unless the cell is read-only, each
 * button gets a context menu with Delete, and a plus button asks objectCreator for objects to
 * append. The plus button appears only while the pointer is over the row. Deleting and adding both
 * build a new list, put the table into edit mode on this cell, and commit, so changes go through
 * the normal commit path. Subclasses can add graphics per object, change menu items or opening, or
 * turn off adding.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import org.jetbrains.annotations.NotNull;

public abstract class ObjectsTableCell<E extends  Entry, T> extends FieldTableCell<E, List<T>>  {

    private StringConverter<T> nameConverter;
    private IObjectOpener<E, T> objectOpener;
    /**
     * Called with this cell when adding; a null result adds nothing, and a null creator makes the
     * add button do nothing.
     */
    private Function<ObjectsTableCell<E, T>, List<T>> objectCreator;

    public ObjectsTableCell(StringConverter<T> nameConverter, IObjectOpener<E, T> objectOpener, Function<ObjectsTableCell<E, T>, List<T>> objectCreator) {
        this.nameConverter = nameConverter;
        this.objectOpener = objectOpener;
        this.objectCreator = objectCreator;
    }

    @Override
    protected void updateItem(List<T> item, boolean empty) {
        super.updateItem(item, empty);
        // A null list is drawn as nothing, like an empty row.
        if(!empty && getItem()!=null){
            updateViewItem();
        } else {
            setGraphic(null);
            setText(null);
        }
   }

    protected void updateViewItem() {
        // The row entry is looked up by cell index, so the buttons and the access check use the
        // entry this cell shows.
        E row = getTableView().getItems().get(getIndex());
        HBox container = new HBox(3);
        container.setAlignment(Pos.CENTER_LEFT);
        // Read-only state is computed once per rebuild and applies to every button.
        boolean readonly = isReadonly();
        for (T obj : getItem()) {
            Node button = createObjectNode(row, obj);
            container.getChildren().add(button);
            if(!readonly){
                setItemContextMenu(obj, button);
            }
        }
        if(isSupportAddObject() && !readonly){
            Button addObjectButton = createAddObjectButton();
            container.getChildren().add(addObjectButton);
            // The add button starts hidden and shows while the pointer is over the row; its
            // managed property follows visibility, so while hidden it takes no space.
            container.setOnMouseEntered(event -> addObjectButton.setVisible(true));
            container.setOnMouseExited(event -> addObjectButton.setVisible(false));
        }
        setGraphic(container);
    }

    private boolean isReadonly(){
        // Read-only when the cell or table is not editable, or when LibraryAccessManager refuses
        // edits to this row for the column's template.
        return !isEditable() || !getTableView().isEditable()
                || !LibraryAccessManager.isEditable((Entry) getTableView().getItems().get(getIndex()), ((FieldTableColumn<?>)getTableColumn()).getTemplate());
    }

    private void setItemContextMenu(T obj, Node button) {
        button.setOnContextMenuRequested(e->{
            // The selected style class marks a button whose menu is open, so further requests are
            // ignored until the menu hides and the class is removed.
            if(button.getStyleClass().contains("table-cell-object-selected")){ //все для выделения элемента
                return;
            }
            // Selects this row alone before the menu is shown.
            getTableView().getSelectionModel().clearAndSelect(getIndex());
            ContextMenu contextMenu = new ContextMenu();
            contextMenu.getItems().addAll(createContextMenuItems(obj));
            contextMenu.show(button, e.getScreenX(), e.getScreenY());
            button.getStyleClass().add("table-cell-object-selected");
            contextMenu.setOnHidden(event -> button.getStyleClass().remove("table-cell-object-selected"));
            e.consume();
        });
    }

    @NotNull
    protected List<MenuItem> createContextMenuItems(T obj) {
        MenuItem deleteMenuItem = new MenuItem(CommonStrings.getString("delete"));
        deleteMenuItem.setOnAction(event -> deleteItem(obj));
        // Delete is disabled when the field is required and only one object is left, e.g. size 1
        // disables it and size 2 allows it.
        deleteMenuItem.setDisable(((FieldTableColumn<?>)getTableColumn()).getTemplate().isRequired() && getItem().size() < 2);

        return Collections.singletonList(deleteMenuItem);
    }

    private void deleteItem(T obj) {
        ArrayList<T> newItems = new ArrayList<>(getItem());
        // remove takes out only the first object equal to obj.
        newItems.remove(obj);

        // TableCell.commitEdit does nothing unless the cell is editing, so edit mode is entered on
        // this cell first.
        getTableView().edit(getIndex(), getTableColumn());
        commitEdit(newItems);
    }

    protected void addItems(List<T> items) {
        getTableView().edit(getIndex(), getTableColumn());

        // The current list is copied, so new objects go after the existing ones and the shown list
        // is not changed in place.
        ArrayList<T> newItems = new ArrayList<>(getItem());
        newItems.addAll(items);
        commitEdit(newItems);
    }

    protected void onAddObject(){
        if(objectCreator!=null){
            // The row is selected before the creator runs; the creator receives this cell.
            getTableView().getSelectionModel().clearAndSelect(getIndex());
            List<T> newItems = objectCreator.apply(this);
            if(newItems!=null){
                addItems(newItems);
            }
        }
    }

    protected boolean isSupportAddObject(){
        // Subclasses return false to leave out the add button.
        return true;
    }

    @NotNull
    private Button createAddObjectButton() {
        Button addObjectButton = new Button();
        addObjectButton.setGraphic(new ImageView("/images/toolbar/bootstrap/plus_grey_18dp.png"));
        addObjectButton.managedProperty().bind(addObjectButton.visibleProperty());
        addObjectButton.setVisible(false);
        addObjectButton.setFocusTraversable(false);
        addObjectButton.setOnAction(event -> onAddObject());
        addObjectButton.setPadding(new Insets(0, 5, 0, 5));
        addObjectButton.setContentDisplay(ContentDisplay.CENTER);
        addObjectButton.setMinHeight(31);
        return addObjectButton;
    }

    protected Node createObjectNodeGraphics(E row, T obj) {
        // Default is no graphic, so createObjectNode shows only the name.
        return null;
    }

    protected void open(E row, T obj, Node node) {
        objectOpener.open(row, obj, node);
    }

    @NotNull
    protected Node createObjectNode(E row, T obj) {
        String name = nameConverter.toString(obj);
        Button button = new Button(name);
        button.getStyleClass().add("table-cell-object");
        Node nodeGraphics = createObjectNodeGraphics(row, obj);
        if(nodeGraphics!=null){
            button.setGraphic(nodeGraphics);
        }

        button.setFocusTraversable(false);
        button.setAlignment(Pos.CENTER_LEFT);
        button.setOnAction(event -> open(row, obj, button));
        // The same name is used as the tooltip text.
        button.setTooltip(new Tooltip(name));
        return button;
    }

    /**
     * Callback given the row entry, the clicked object and the button node that was clicked.
     */
    public interface IObjectOpener<E, T> {
        void open(E entry, T object, Node node);
    }

}
