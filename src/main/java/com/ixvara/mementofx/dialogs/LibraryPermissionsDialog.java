/*
 * Loads the permissions view for the library and offers only a Close button. The dialog has no
 * result of its own; the controller applies the changes.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LibraryPermissionsController;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

/**
 * Who may read, change, add and delete entries of a library; each change is sent at once.
 */
public class LibraryPermissionsDialog extends DialogFXMLBase<Void, LibraryPermissionsController> {

    public LibraryPermissionsDialog(LocalLibrary library) {
        super("/views/library_permissions.fxml");
        setTitle(CommonStrings.getString("library.permissions") + " - " + library.getTitle());
        setResizable(true);
        getController().init(library);
        // Close carries cancel-close button data, which lets the dialog close even though its
        // result type is Void and no converter is set.
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    }
}
