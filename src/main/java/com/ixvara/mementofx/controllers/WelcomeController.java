/*
 * Fills the welcome screen with the user's recent and favorite libraries, a greeting, the cloud
 * plan and storage usage, and the AI credit count, and passes the screen's buttons and links on to
 * MainController or to help pages. init reads storage from the owning MainController and hands it
 * to every library row, so setMainController must run before init. Each library row is a separate
 * instance of one shared item view, appended to the recent or favorites box.
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.controls.Popover;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FileUtils;

public class WelcomeController implements MainController.IMainControllerChildren {
    public HBox fromAndroidHowTo;
    public Hyperlink fromAndroidHowToLink;
    public VBox recentContentLayout;
    public VBox favoritesContentLayout;
    public HBox newLibraryBox;
    public VBox helpBox;
    public Label welcome_user_label;
    public Label welcome_user_plan;
    public ProgressBar storage_progress_bar;
    public Label storage_size;
    public CustomTextField searchTextField;
    public Label ai_credits;

    /**
     * Set through setMainController; init, both row builders and most action handlers read it.
     */
    private MainController mainController;

    /**
     * Library lists are filled only when haveLibraries is true, but the greeting, plan, storage
     * and credit labels are set on every call. Rows are appended without clearing the boxes, so a
     * second call adds to the existing rows.
     */
    public void init(boolean haveLibraries){
        if(haveLibraries) {

            // Sorts access times newest first, drops libraries that no longer exist or are not
            // active, and keeps at most five. For example, times 30, 10 and 20 come out in the
            // order 30, 20, 10.
            Database.DB.librariesAccessTime().entrySet().stream()
                    .sorted((o1, o2) -> Long.compare(o2.getValue(), o1.getValue()))
                    .filter(e -> Database.DB.libraries().containsKey(e.getKey()))
                    .filter(e -> MementoApp.isActiveLibrary(e.getKey()))
                    .limit(5)
                    .forEach(e -> addRecent(e.getKey()));

            // Favorites keep their stored order and have no limit; inactive or missing libraries
            // are skipped.
            Database.DB.favoritesLibraries().stream()
                    .filter(MementoApp::isActiveLibrary)
                    .map(id -> Database.DB.libraries().get(id))
                    .filter(Objects::nonNull)
                    .forEach(this::addFavorite);
        }

        // If no profile exists for the current user name, the greeting shows the text Unknown.
        UserProfileModel3 user = Database.DB.getUserProfile(MementoAPI.GET.getUserName());
        welcome_user_label.setText(String.format(CommonStrings.getString("welcome.user.label"), user != null ? user.getDisplayName() : "Unknown"));

        UserStorageModel3 storage = mainController.getStorage();
        // The plan's display name is a string resource whose key is cloud.plan. followed by the
        // plan value.
        welcome_user_plan.setText(String.format(CommonStrings.getString("upgrade.current_plan"), CommonStrings.getString("cloud.plan."+storage.getPlan())));
        // Integer math truncates: 300 used of 1000 gives 300*100/1000 = 30, while 5 of 1000 gives
        // 0.
        long storageUsePercent = storage.getUsed()*100 / storage.getMax();
        storage_size.setText(String.format(CommonStrings.getString("cloud_storage_space"),
                FileUtils.byteCountToDisplaySize(storage.getUsed()),
                storageUsePercent+"%",
                FileUtils.byteCountToDisplaySize(storage.getMax())));

        storage_progress_bar.setProgress(storageUsePercent / 100f);
        // Through these bindings the bar is shown and takes layout space only while progress is
        // above zero, so a 0% result hides it completely.
        storage_progress_bar.visibleProperty().bind(storage_progress_bar.progressProperty().greaterThan(0));
        storage_progress_bar.managedProperty().bind(storage_progress_bar.visibleProperty());

        ai_credits.setText(String.format(CommonStrings.getString("ai_credits"), MementoApp.app.getAiCredits()));
    }

    private void addFavorite(LocalLibrary library) {
        // Each call loads a fresh copy of the item view so every row gets its own controller.
        FXMLLoaderHelper<RecentLibraryItemController> loader = new FXMLLoaderHelper<>("/views/recent_library_item.fxml");
        loader.getController().init(library, mainController);
        favoritesContentLayout.getChildren().add(loader.getLayout());
    }

    private void addRecent(String libUUID) {
        FXMLLoaderHelper<RecentLibraryItemController> loader = new FXMLLoaderHelper<>("/views/recent_library_item.fxml");
        // The key exists because init filtered on libraries().containsKey before calling this.
        loader.getController().init(Database.DB.libraries().get(libUUID), mainController);
        recentContentLayout.getChildren().add(loader.getLayout());
    }

    public void onCreateNewLibrary(ActionEvent actionEvent) {
        mainController.onNewLibrary(actionEvent);
    }

    /**
     * The how-to image popover is anchored to the how-to hyperlink, not to the event source.
     */
    public void onHowUploadToCloud(ActionEvent actionEvent) {
        ImageView image = new ImageView("/images/ui/how_upload_to_cloud.png");
        Popover popOver = new Popover(image);
        popOver.show(fromAndroidHowToLink);
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void onFullVersion(ActionEvent actionEvent) {
        mainController.openUpgrade();
    }

    /**
     * Each help handler opens one fixed page through URIUtils and changes no state.
     */
    public void onHelpGettingStarted(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.app.example/?ht_kb_category=getting-started");
    }

    public void onHelpWorkLibraries(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.app.example/?ht_kb_category=working-with-libraries");
    }

    public void onHelpWorkData(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.app.example/?ht_kb_category=working-with-data");
    }

    public void onHelpReports(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.app.example/?ht_kb_category=reports");
    }

    public void onHelpTeamwork(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.app.example/?ht_kb_category=teamwork");
    }

    public void onHelpWiki(ActionEvent actionEvent) {
        URIUtils.openURI("http://wiki.app.example");
    }

    public void onHelpForum(ActionEvent actionEvent) {
        URIUtils.openURI("https://groups.google.com/forum/#!forum/example-app");
    }

    /**
     * Does the same as onCreateNewLibrary.
     */
    public void onClickNewBlankLibrary(ActionEvent actionEvent) {
        mainController.onNewLibrary(actionEvent);
    }

    public void onClickNewTemplatesLibrary(ActionEvent actionEvent) {
        mainController.onNewLibraryTemplates(actionEvent);
    }

    public void onClickNewAILibrary(ActionEvent actionEvent) {
        mainController.onNewLibraryAI(actionEvent);
    }

    /**
     * The field text is passed exactly as typed, with no trimming or empty check.
     */
    public void onSearchEntries(ActionEvent actionEvent) {
        mainController.openSearch(searchTextField.getText());
    }
}
