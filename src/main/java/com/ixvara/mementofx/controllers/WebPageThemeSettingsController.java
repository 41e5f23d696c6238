/*
 * Edits a page's background, which is one of default, color, gradient or image, and shows only the
 * controls that match the choice. The color pickers and the gradient direction spinner are bound
 * both ways to the theme settings model, so each edit lands there at once. An image is picked in a
 * file dialog and uploaded in the background by an UploadUserFileService. On success, the returned
 * URL is stored in the model and loaded into the preview; on failure, the error goes into the
 * label. init must run before the buttons are used, since deleteImage and the success handler use
 * the stored model.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.UploadUserFileService;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;

public class WebPageThemeSettingsController {
    public ChoiceBox<String> backgroundChoiceBox;
    public HBox backgroundColor;
    public ColorPicker backgroundColorPicker;
    public ImageView backgroundImageView;
    public StackPane backgroundImagePane;
    public HBox backgroundImage;
    public Button backgroundImageUploadButton;
    public Label backgroundImageLabel;
    public ProgressBar backgroundImageUploading;
    public Button backgroundImageDeleteButton;
    public HBox backgroundGradient;
    public ColorPicker backgroundGradientPickerStart;
    public ColorPicker backgroundGradientPickerEnd;
    public Spinner<Integer> backgroundGradientDirection;

    /**
     * Set by init; deleteImage and showBackgroundBodyImage read it.
     */
    private WebPagesController.WebPageThemeSettingsModel model;

    /**
     * One service per controller; uploadImage calls restart on it, which cancels any upload still
     * running before starting the new one.
     */
    private final UploadUserFileService uploadBackgroundFileService = new UploadUserFileService();

    public void init(WebPagesController.WebPageThemeSettingsModel model) {
        this.model = model;
        UIUtils.setupChoiceBox(backgroundChoiceBox, "web.page.theme.background.", FXCollections.observableArrayList("default", "color", "gradient", "image"), model.background());

        // The color row appears only when "color" is chosen, and managed follows visible so a
        // hidden row takes no space; the gradient row below works the same way.
        backgroundColor.visibleProperty().bind(backgroundChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo("color"));
        backgroundColor.managedProperty().bind(backgroundColor.visibleProperty());
        backgroundGradient.visibleProperty().bind(backgroundChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo("gradient"));
        backgroundGradient.managedProperty().bind(backgroundGradient.visibleProperty());
        initBackgroundImageSelector(model);

        backgroundColorPicker.valueProperty().bindBidirectional(model.backgroundColor());
        backgroundGradientPickerStart.valueProperty().bindBidirectional(model.backgroundGradientStart());
        backgroundGradientPickerEnd.valueProperty().bindBidirectional(model.backgroundGradientEnd());
        backgroundGradientDirection.getValueFactory().valueProperty().bindBidirectional(model.backgroundGradientDirection());

        // Loads the stored image into the preview if a URL is already set.
        showBackgroundBodyImage();
    }

    private void initBackgroundImageSelector(WebPagesController.WebPageThemeSettingsModel model) {
        backgroundImage.visibleProperty().bind(backgroundChoiceBox.getSelectionModel().selectedItemProperty().isEqualTo("image"));
        backgroundImage.managedProperty().bind(backgroundImage.visibleProperty());
        // The preview's visibility follows the stored URL rather than the background choice, so
        // clearing the URL hides the preview.
        backgroundImagePane.visibleProperty().bind(model.backgroundURL().isNotEmpty());

        backgroundImageUploadButton.setOnAction(this::uploadImage);
        backgroundImageDeleteButton.setOnAction(this::deleteImage);

        // The label takes space only while it has text; uploadImage sets it to null to clear an
        // earlier error.
        backgroundImageLabel.visibleProperty().bind(backgroundImageLabel.textProperty().isNotEmpty());
        backgroundImageLabel.managedProperty().bind(backgroundImageLabel.visibleProperty());
        backgroundImageUploading.managedProperty().bind(backgroundImageUploading.visibleProperty());
        // The progress bar and the disabled upload button both follow the service's running state,
        // so the button can't start a second upload while one is in progress.
        backgroundImageUploading.visibleProperty().bind(uploadBackgroundFileService.runningProperty());
        backgroundImageUploadButton.disableProperty().bind(uploadBackgroundFileService.runningProperty());

        uploadBackgroundFileService.setOnSucceeded(workerStateEvent -> {
            // The service's result value is stored as the background URL, and the preview is then
            // reloaded from it.
            model.backgroundURL().set(uploadBackgroundFileService.getValue());
            showBackgroundBodyImage();
        });
        uploadBackgroundFileService.setOnFailed(workerStateEvent -> {
            // A failed upload keeps the previous background URL.
            backgroundImageLabel.textProperty().set(String.format(CommonStrings.getString("file.upload.error"), uploadBackgroundFileService.getException().getMessage()));
        });
    }

    private void deleteImage(ActionEvent actionEvent) {
        // Setting the URL to null hides the preview pane through its binding; the image view
        // itself keeps its last image.
        model.backgroundURL().set(null);
    }

    private void uploadImage(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("image.chooser_dialog_title"));
        // The dialog opens in the user's home folder and lists only .jpg, .jpeg and .png files.
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter(CommonStrings.getString("files.images"), "*.jpg", "*.jpeg", "*.png"));

        File file = fileChooser.showOpenDialog(backgroundImagePane.getScene().getWindow());
        // A null file means the dialog was cancelled, and nothing is uploaded.
        if(file != null) {
            uploadImage(file);
        }
    }

    private void uploadImage(File file){
        // Clears any earlier error before the new upload starts.
        backgroundImageLabel.textProperty().set(null);
        uploadBackgroundFileService.setFile(file);
        uploadBackgroundFileService.restart();
    }

    private void showBackgroundBodyImage() {
        // Nothing is loaded for a null or empty URL; otherwise the image is sent to the shared
        // ImageLoader with a target width of 400.
        if (StringUtils.isNotEmpty(model.backgroundURL().get()))
            ImageLoader.getInstance().displayImage(model.backgroundURL().get(), backgroundImageView, new ImageSize(400, 0), new SimpleImageLoadingListener());
    }
}
