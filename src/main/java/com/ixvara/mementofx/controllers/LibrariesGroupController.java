/*
 * Shows one titled group of libraries as a grid of icon cells, and a click on a cell asks the main
 * controller to open that library. init fills the grid, fixes the cell size and then applies the
 * group title. setMainController must be called before any cell is clicked, because the click
 * handler uses mainController.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;

public class LibrariesGroupController extends BorderPane implements MainController.IMainControllerChildren {
    public GridView<LibraryDescriptor3> libsGridView;

    /**
     * Square cell size in pixels, holding the 48-pixel icon, the 5-pixel gap and the title below
     * it.
     */
    private final static int LIBRARY_ICON_CELL_SIZE = 74;

    public Label groupTitle;
    public MainController mainController;

    public void init(LibrariesGroupModel3 group, List<LibraryDescriptor3> libraries) {
        // The libraries are copied into a new observable list, so later changes to the passed list
        // do not reach the grid.
        libsGridView.setItems(FXCollections.observableArrayList(libraries));
        libsGridView.setCellFactory(gridView -> new LibraryGridCell());

        libsGridView.setCellHeight(LIBRARY_ICON_CELL_SIZE);
        libsGridView.setCellWidth(LIBRARY_ICON_CELL_SIZE);

        initGroup(group);
    }

    public void initGroup(LibrariesGroupModel3 group) {
        // A null group means no title: the label is hidden and unmanaged, so it also leaves no
        // empty space.
        if(group != null) {
            groupTitle.setText(group.getTitle());
        }else{
            groupTitle.setVisible(false);
            groupTitle.setManaged(false);
        }
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    /**
     * Inner, non-static class so cells can reach the enclosing mainController.
     */
    public class LibraryGridCell extends GridCell<LibraryDescriptor3> {
        @Override
        protected void updateItem(LibraryDescriptor3 item, boolean empty) {
            super.updateItem(item, empty);
            if(empty){
                setGraphic(null);
            }else{
                // The icon is requested at 64 pixels and scaled down to a 48-pixel box.
                ImageView icon = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(item, 64));
                icon.setFitWidth(48);
                icon.setFitHeight(48);
                Label title = new Label(item.mModel.mTitle);
                title.setLabelFor(icon);
                VBox vBox = new VBox(5, icon, title);
                vBox.setAlignment(Pos.CENTER);
                vBox.setCursor(Cursor.HAND);
                setGraphic(vBox);
                // Reinstalled on every update, so a reused cell opens the library it currently
                // shows.
                setOnMouseClicked(event -> mainController.showLibrary(item.mModel.mUUID));
            }
        }
    }

}
