/*
 * Shows a cloud library's title, icon, entry count and info, and downloads the library on request.
 * setCloudDescriptor must be called before OnDownloadLibrary, because the download reads the
 * stored descriptor. setMainController supplies the controller that opens the library once the
 * download succeeds. The download runs in a DownloadLibraryService behind a ProgressDialog;
 * failures are logged, and one specific server error also shows a message dialog.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.DownloadLibraryService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.dialogs.OldVersionMessageDialog;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.dialog.ProgressDialog;

public class DownloadLibraryController extends AnchorPane implements Initializable, MainController.IMainControllerChildren {
    private static final Logger log = Logger.getLogger(DownloadLibraryController.class.getName());
    @FXML
    Label libraryEntriesLabel;
    @FXML
    Label libraryTitleLabel;
    @FXML
    ImageView libraryIconImage;

    protected LibraryDescriptor3 cloudDescriptor;
    protected MainController mainController;

    /**
     * Progress dialog for the current download, built around the running service.
     */
    private ProgressDialog downloadDialog;

    @FXML
    LibraryInfoController libraryInfoController;

    public DownloadLibraryController() {
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void setCloudDescriptor(LibraryDescriptor3 cloudDescriptor) {
        this.cloudDescriptor = cloudDescriptor;
        this.libraryTitleLabel.setText(cloudDescriptor.mModel.mTitle);
        // The icon is loaded at size 96 for this descriptor.
        this.libraryIconImage.setImage(LibraryIconLoader.GET.loadLibraryIcon(cloudDescriptor, 96));
        this.libraryInfoController.option(cloudDescriptor);
        // Entry count text is the pluralized form of the "entries.count" resource for the
        // descriptor's number of entries.
        this.libraryEntriesLabel.setText(TextUtils.plural("entries.count", cloudDescriptor.mEntries));
    }

    public void OnDownloadLibrary(ActionEvent actionEvent) {
        DownloadLibraryService service = new DownloadLibraryService(cloudDescriptor);
        service.setOnFailed(event -> {
            Throwable e = event.getSource().getException();
            log.log(Level.SEVERE, "Can't download library", e);
            // Only the "template_engine_old" request error gets a dialog telling the user about an
            // old version; any other failure is only logged.
            if (MementoAPI.MementoRequestException.thisError(e, "template_engine_old")) {
                OldVersionMessageDialog.showMessage(CommonStrings.getString("library.download"),
                        cloudDescriptor.mModel.mTitle,
                        CommonStrings.getString("download.error.old_version.text"));
            }
        });
        service.setOnSucceeded(event -> {
            // After a successful download, the main controller opens the library described by the
            // same descriptor.
            mainController.openLibrary(cloudDescriptor);
        });

        // The dialog is created before the service starts, so it tracks the service from its first
        // state.
        downloadDialog = new ProgressDialog(service);
        downloadDialog.setTitle(CommonStrings.getString("library.download"));
        downloadDialog.setHeaderText(cloudDescriptor.mModel.mTitle);
        MementoApp.app.initTheme(downloadDialog);
        service.start();

        // The analytics event is sent once the download starts, whatever its outcome.
        MementoApp.app.gaEventHit("feature", "download_library", null);
    }
}
