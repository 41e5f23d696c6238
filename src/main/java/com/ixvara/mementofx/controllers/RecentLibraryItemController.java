/*
 * One row of the recent-libraries list: it shows the library's icon and title, opens the library
 * on click, shows an add-entry link when allowed and fills a "more" menu with library actions.
 * init must be called once before use. Permissions and favorite state are read while the row and
 * menu are built, so later changes don't alter them.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.LibraryPermissionsDialog;
import com.ixvara.mementofx.dialogs.LibraryPropertiesDialog;
import com.ixvara.mementofx.dialogs.LibraryTriggersDialog;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class RecentLibraryItemController {

    public ImageView icon;
    public Label title;
    public Hyperlink addEntry;
    public HBox rootHbox;
    public MenuButton moreButton;

    private LocalLibrary library;
    private MainController mainController;

    public void init(LocalLibrary library, MainController mainController){
        title.setText(library.getTitle());
        icon.setImage(LibraryIconLoader.GET.loadIconById(library.getIconId(), 64));
        this.library = library;
        this.mainController = mainController;

        // A click anywhere in the row opens the library.
        rootHbox.setOnMouseClicked(mouseEvent -> {
            mainController.showLibrary(library.getUuid());
        });
        // canCreate is read once here; this access manager is given an empty observable list as
        // its second argument.
        addEntry.setVisible(new LibraryAccessManager(library, FXCollections.emptyObservableList()).canCreate().get());
        moreButton.getItems().addAll(createLibraryMenu());
    }

    public void onAddEntry(ActionEvent actionEvent) {
        mainController.showLibrary(library.getUuid());
        // The library is shown first, then an edit window opens on a new empty entry built from
        // the library's current fields.
        MementoApp.app.openEditEntry(library, Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid()));
    }

    /**
     * Builds the items in display order. Edit, permissions, automation and delete appear only for
     * the owner, and copy with its separator only when the structure may be copied. Move,
     * redownload, properties and delete go through performDescriptorAction, which runs the given
     * action.
     */
    private List<MenuItem> createLibraryMenu(){
        List<MenuItem> menuItems = new ArrayList<>();
        if(library.isOwner()) {
            menuItems.add(UIUtils.createMenuItem("edit", "fth-tool", null, actionEvent -> MementoApp.app.openEditLibrary(library)));
        }

        if(new LibraryAccessManager(library).canCopyStructure().get()) {
            menuItems.add(UIUtils.createMenuItem("copy", "fth-copy", null, actionEvent -> MementoApp.app.openCopyLibrary(library)));
            menuItems.add(new SeparatorMenuItem());
        }

        // Only one favorites item appears, chosen by membership when the menu is built; after
        // adding or removing, the label stays as it was.
        if(Database.DB.favoritesLibraries().contains(library.getUuid())){
            menuItems.add(UIUtils.createMenuItem("remove_from_favorites", null, event -> mainController.removeFavorite(library)));
        } else {
            menuItems.add(UIUtils.createMenuItem("add_to_favorites", "fth-star", null, event -> mainController.addFavorite(library)));
        }

        menuItems.add(UIUtils.createMenuItem("library.move", null, (event) -> mainController.performDescriptorAction(library, mainController::openMoveLibraryDialog)));
        menuItems.add(new SeparatorMenuItem());

        if(library.isOwner()) {
            menuItems.add(UIUtils.createMenuItem("library.permissions", "fth-user", null, (event) -> new LibraryPermissionsDialog(library).show()));
            menuItems.add(UIUtils.createMenuItem("automation", "fth-code", null, (event) -> new LibraryTriggersDialog(library).show()));
        }
        menuItems.add(UIUtils.createMenuItem("library.redownload", "fth-download-cloud", null,
                (event) -> mainController.performDescriptorAction(library, mainController::redownloadLibrary)));
        menuItems.add(UIUtils.createMenuItem("library.properties", null, (event) -> mainController.performDescriptorAction(library, d -> {
            new LibraryPropertiesDialog(d).showAndWait();
        })));

        if(library.isOwner()) {
            menuItems.add(UIUtils.createMenuItem("delete", "fth-trash-2", null, (event) -> mainController.performDescriptorAction(library, mainController::deleteLibrary)));
        }

        return menuItems;
    }
}
