/*
 * Loads the library info view, hands the descriptor to the controller through option, and titles
 * the window with the library's title. It is read-only, with only a Close button and no result.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.controllers.LibraryInfoController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

/**
 * The details of a library: owner, size, dates and its public address.
 */
public class LibraryPropertiesDialog extends DialogFXMLBase<Void, LibraryInfoController> {

    public LibraryPropertiesDialog(LibraryDescriptor3 library) {
        super("/views/library_info.fxml");
        setTitle(CommonStrings.getString("library.properties") + " - " + library.mModel.mTitle);
        getController().option(library);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    }
}
