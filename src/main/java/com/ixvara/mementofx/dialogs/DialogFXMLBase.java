/*
 * Loads the FXML view once in the constructor, puts its root into the dialog pane and applies the
 * app theme when the app exists. Subclasses then configure the view through getController.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import javafx.scene.control.Dialog;

/**
 * A dialog whose content is loaded from an FXML view; R is the result type and C the view's
 * controller.
 */
public class DialogFXMLBase<R, C> extends Dialog<R> {

    private final FXMLLoaderHelper<C> loader;

    public DialogFXMLBase(String fxml) {
        loader = new FXMLLoaderHelper<>(fxml);
        getDialogPane().setContent(loader.getLayout());
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
    }

    public C getController() {
        return loader.getController();
    }
}
