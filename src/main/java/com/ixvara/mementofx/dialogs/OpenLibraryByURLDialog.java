/*
 * Uses the same pattern as the image download. OK consumes the press, clears the error and
 * restarts a service that asks the server for the library at the trimmed address. Success sets the
 * found descriptor as the result and closes the dialog. A failure keeps it open with the server's
 * message, or with the not-found text for other exceptions. OK is disabled while the field is
 * empty or a request is running.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Finds a public library by its address. OK asks the server and closes only when the library is
 * found; the result is its descriptor.
 */
public class OpenLibraryByURLDialog extends Dialog<LibraryDescriptor3> {

    public OpenLibraryByURLDialog() {
        setTitle(CommonStrings.getString("library.open_by_url"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        TextField address = new TextField();
        address.setPromptText("https://");
        address.setPrefColumnCount(35);
        Label error = new Label();
        error.setStyle("-fx-text-fill: red;");
        getDialogPane().setContent(new VBox(8, new Label(CommonStrings.getString("library.address")), address, error));
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        Service<LibraryDescriptor3> find = new Service<>() {
            @Override
            protected Task<LibraryDescriptor3> createTask() {
                // The address is read on the FX thread when the task is created, so the request
                // runs with the text as it was when OK was pressed.
                String a = address.getText().trim();
                return new Task<>() {
                    @Override
                    protected LibraryDescriptor3 call() throws Exception {
                        return MementoAPI.GET.findLibrary(a);
                    }
                };
            }
        };
        Node ok = getDialogPane().lookupButton(ButtonType.OK);
        ok.disableProperty().bind(address.textProperty().isEmpty().or(find.runningProperty()));
        ok.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            error.setText("");
            // restart drops any earlier task and starts a new one. Because OK is disabled while a
            // request is running, a second press cannot start an overlapping request.
            find.restart();
        });
        find.setOnSucceeded(e -> {
            setResult(find.getValue());
            close();
        });
        find.setOnFailed(e -> error.setText(find.getException() instanceof MementoAPI.MementoRequestException re
                ? re.getErrorMessage() : CommonStrings.getString("library.not_found")));
        // Only Cancel and closing go through the converter, so it returns null; a found library is
        // set by the success handler.
        setResultConverter(b -> null);
    }
}
