/*
 * Lets the user pick a library from a copy of the main window's library tree and returns it as a
 * LocalLibrary. OK or a double-click on a library node confirms the choice, and both look the
 * library up in the database by the node's UUID. The tree is copied into new TreeItems because a
 * TreeItem has a single parent, and the copy leaves out library nodes that are not in the local
 * database.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.resources.CommonStrings;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;

public class SelectLibraryDialog extends Dialog<LocalLibrary> {
    private final TreeView<Object> treeView;

    public SelectLibraryDialog(final TreeItem<?> myLibrariesRoot, final TreeItem<?> sharedLibrariesRoot) {
        MementoApp.app.initTheme(this);
        setTitle(CommonStrings.getString("select.library"));
        treeView = new TreeView<>();
        treeView.setShowRoot(false);
        // A hidden, empty root holds the top-level groups: my libraries always, and shared
        // libraries only when that group has children.
        treeView.setRoot(new TreeItem<>());
        treeView.getRoot().getChildren().add(copy((TreeItem<Object>) myLibrariesRoot));
        if(sharedLibrariesRoot.getChildren().size() > 0){
            treeView.getRoot().getChildren().add(copy((TreeItem<Object>) sharedLibrariesRoot));
        }
        treeView.setOnMouseClicked(event -> {
            final TreeItem<Object> selectedItem = treeView.getSelectionModel().getSelectedItem();
            // A double-click on a folder node does nothing. On a library node it sets the result
            // directly and closes, without going through the result converter.
            if(event.getClickCount() == 2 && selectedItem != null){
                final Object selectedValue = selectedItem.getValue();
                if(selectedValue instanceof MainController.LibraryTreeItem libraryTreeItem) {
                    setResult(Database.DB.libraries().get(libraryTreeItem.cloudDescriptor.mModel.mUUID));
                    close();
                }
            }
        });
        getDialogPane().setContent(treeView);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The binding is recomputed on every selection change, so OK is enabled only when the
        // selected node holds a LibraryTreeItem.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.createBooleanBinding(() -> {
            return treeView.getSelectionModel().getSelectedItem() == null ||
                    !(treeView.getSelectionModel().getSelectedItem().getValue() instanceof MainController.LibraryTreeItem);
        }, treeView.getSelectionModel().selectedItemProperty()));
        setResultConverter(param -> {
            if(param == ButtonType.OK){
                // getSelectedItem is not null here because OK can only be pressed while a library
                // node is selected.
                final Object selectedValue = treeView.getSelectionModel().getSelectedItem().getValue();
                if(selectedValue instanceof MainController.LibraryTreeItem libraryTreeItem) {
                    return Database.DB.libraries().get(libraryTreeItem.cloudDescriptor.mModel.mUUID);
                }
            }
            return null;
        });

    }

    /**
     * Copies a subtree recursively, keeping each node's expanded state and adding a 16-pixel
     * library icon or a folder icon. A library node whose UUID is not in the database returns
     * null, and null children are filtered out, so such libraries disappear while their folders
     * stay, even if left empty.
     */
    private TreeItem<Object> copy(final TreeItem<Object> item){
        TreeItem<Object> copy = new TreeItem<>(item.getValue());
        copy.setExpanded(item.isExpanded());
        if(item.getValue()  instanceof MainController.LibraryTreeItem libraryTreeItem){
            if(!Database.DB.libraries().containsKey(libraryTreeItem.cloudDescriptor.mModel.mUUID))
                return null;
            ImageView imageView = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(libraryTreeItem.cloudDescriptor, 16));
            copy.setGraphic(imageView);
        } else{
            copy.setGraphic(new ImageView("/images/toolbar/Folder-16.png"));
        }
        item.getChildren().stream().map(this::copy).filter(Objects::nonNull).forEach(objectTreeItem -> {
            copy.getChildren().add(objectTreeItem);
        });
        return copy;
    }

}
