/*
 * Edits the web pages of a library that has a cloud descriptor, and uploads them through a
 * background service on OK or Apply. As with the other library dialogs, OK saves through an event
 * filter and then closes, while Apply saves and consumes its event. OK and Apply stay disabled
 * until the controller reports that it has loaded, so nothing can be saved before the page list is
 * there.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.client.UpdateWebPagesService;
import com.ixvara.mementofx.controllers.WebPagesController;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public class LibraryWebPagesDialog extends DialogFXMLBase<ButtonType, WebPagesController> {

    public LibraryWebPagesDialog(LocalLibrary library, LibraryDescriptor3 cloudDescriptor) {
        super("/views/web_pages.fxml");
        setResizable(true);
        setTitle(CommonStrings.getString("web.pages") + " - " + library.getTitle());
        UIUtils.setDialogIcon(this, "/images/toolbar/list3-16.png");
        getController().init(library, cloudDescriptor);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.APPLY, ButtonType.OK);
        final Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // The save only starts the service and does not wait for it, so the dialog can close while
        // the upload is still running.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> save(library));
        final Stage stage = (Stage) getDialogPane().getScene().getWindow();
        stage.setMinHeight(600);
        stage.setMinWidth(850);
        final Node applyButton = getDialogPane().lookupButton(ButtonType.APPLY);
        applyButton.addEventFilter(ActionEvent.ACTION, ae -> { save(library); ae.consume(); });


        final ButtonType helpButton = new ButtonType(CommonStrings.getString("menu.help"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().add(helpButton);

        final Button helpButtonNode = (Button) getDialogPane().lookupButton(helpButton);
        // Help opens the help page in the browser and consumes the click, so the dialog stays
        // open.
        helpButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            URIUtils.openURI("https://help.appvendor.example/?ht_kb_category=web-pages");
            event.consume();
        });


        // This is the same OK node as okButton above, looked up again so its disable state can be
        // bound.
        final Node saveButton = getDialogPane().lookupButton(ButtonType.OK);
        saveButton.disableProperty().bind(getController().loadedProperty().not());
        applyButton.disableProperty().bind(getController().loadedProperty().not());
    }

    private void save(final LocalLibrary library){
        // Each save creates and starts a new service with the library UUID and the controller's
        // current page list; no result is checked here.
        new UpdateWebPagesService(library.getUuid(), getController().getWebPages()).start();
    }

}
