/*
 * OK never closes the dialog by itself: its filter consumes the press and restarts a background
 * service that downloads the address into a temporary file. Success sets that file as the result
 * and closes the dialog. A failure shows the exception's message and leaves the dialog open for
 * another try. OK is disabled while the field is empty or a download is running.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Downloads an image from an address into a temporary file. OK closes once the download is done;
 * the result is the file.
 */
public class InsertImageByURLDialog extends Dialog<File> {

    public InsertImageByURLDialog() {
        setTitle(CommonStrings.getString("image.by_url"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        TextField url = new TextField();
        url.setPromptText("https://");
        url.setPrefColumnCount(35);
        Label error = new Label();
        error.setStyle("-fx-text-fill: red;");
        getDialogPane().setContent(new VBox(8, url, error));
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        Service<File> download = new Service<>() {
            @Override
            protected Task<File> createTask() {
                // The address is read on the FX thread when the task is created, so the background
                // task works on a copy of the text.
                String address = url.getText().trim();
                return new Task<>() {
                    @Override
                    protected File call() throws Exception {
                        return download(address);
                    }
                };
            }
        };
        Node ok = getDialogPane().lookupButton(ButtonType.OK);
        ok.disableProperty().bind(url.textProperty().isEmpty().or(download.runningProperty()));
        ok.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            error.setText("");
            download.restart();
        });
        download.setOnSucceeded(e -> {
            setResult(download.getValue());
            close();
        });
        download.setOnFailed(e -> error.setText(String.valueOf(download.getException().getLocalizedMessage())));
        // Only Cancel and closing go through the converter, so it returns null; a downloaded file
        // is set directly by the success handler.
        setResultConverter(b -> null);
    }

    static File download(String address) throws Exception {
        // Only the path part of the address is used, so a query string cannot end up in the
        // extension: ".../cat.png?size=2" gives "png".
        String ext = FilenameUtils.getExtension(URI.create(address).getPath());
        // An empty or non-alphanumeric extension falls back to "jpg", so "/photo" or "/a.tar-gz"
        // give a .jpg file.
        File file = File.createTempFile("image_", "." + (StringUtils.isAlphanumeric(ext) && !ext.isEmpty() ? ext : "jpg"));
        try (InputStream in = URI.create(address).toURL().openStream()) {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
