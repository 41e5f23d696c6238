/*
 * Edits several libraries at once, with one tab per library, from a given list or from definitions
 * returned by the AI toolbar. setLibraries loads a separate fields editor for each library and
 * keeps library and editor pairs in tab order. onSave restores link relations across all of them
 * and runs one SaveLibraryService per editor, one after another, closing the window after the last
 * one succeeds. initAI turns the AI toolbar on, sends its results to setLibraries and its errors
 * to clear plus an error message.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.ai.AiChatException;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.ai.AiCreateLibraryPromptFormatter;
import com.ixvara.mementofx.ai.MementoAIAssistantEndpoint;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Service;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class EditMultipleLibrariesController implements Initializable {

    public ToolBar aiToolbar;
    public Label messageLabel;
    public ProgressIndicator loadProgress;
    private Long targetGroupId;
    public TabPane librariesTabPane;
    public Button saveButton;
    /**
     * A copy of the input; clear() empties it together with the tabs.
     */
    private List<Pair<LocalLibrary, List<FieldTemplate>>> libraries;
    /**
     * Same order as the tabs, and this order decides the save order.
     */
    private List<Pair<LocalLibrary, EditLibraryFieldsController>> controllers;
    /**
     * False until initAI, which keeps the AI toolbar hidden and out of the layout.
     */
    private final BooleanProperty enableAI = new SimpleBooleanProperty(false);
    public AIToolbarController aiToolbarController;

    public EditMultipleLibrariesController setTargetGroupId(Long targetGroupId) {
        this.targetGroupId = targetGroupId;
        return this;
    }

    public void setLibraries(List<Pair<LocalLibrary, List<FieldTemplate>>> libraries){
        this.libraries = new ArrayList<>(libraries);
        controllers = new ArrayList<>();

        librariesTabPane.setStyle("-fx-open-tab-animation: NONE; -fx-close-tab-animation: NONE;");
        // Old tabs are removed first, so a second AI answer replaces the libraries instead of
        // adding to them.
        librariesTabPane.getTabs().clear();
        libraries.stream().map(p -> {
                    // Each library gets its own view and controller instance.
                    FXMLLoaderHelper<EditLibraryFieldsController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_library_fields.fxml");
                    EditLibraryFieldsController controller = loaderHelper.getController();
                    controller.setLibrary(p.getLeft(), p.getRight());
                    controllers.add(Pair.of(p.getLeft(), controller));
                    Tab tab = new Tab(p.getLeft().getTitle(), loaderHelper.getLayout());

                    tab.setGraphic(new ImageView(LibraryIconLoader.GET.loadLibraryIcon(p.getLeft(), 16)));
                    // The bound title follows the editor's name field, so renaming a library
                    // renames its tab.
                    tab.textProperty().bind(controller.nameField.textProperty());

                    // Reloads the 16-pixel tab icon by id whenever the chosen icon changes.
                    controller.libraryIconId.addListener((observable, oldValue, newValue) -> {
                        tab.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(newValue, 16)));
                    });

                    return tab;
                })
                .forEach(t -> librariesTabPane.getTabs().add(t));
    }


    public BooleanProperty enableAIProperty() {
        return enableAI;
    }

    public void onHelp(ActionEvent actionEvent) {
        MementoApp.openHelp("creating-a-new-library");
    }

    public void onSave(ActionEvent actionEvent) {
        Queue<EditLibraryController.SaveLibraryService> serviceQueue = new LinkedList<>();
        // Runs before any service is created, so every library sees links that point at the
        // others.
        restoreRelations();

        // Every service gets the same target group.
        controllers.stream()
                .map(p -> new EditLibraryController.SaveLibraryService(p.getRight(), p.getLeft(), targetGroupId))
                .forEach(serviceQueue::add);

        startServicesInQueue(serviceQueue);
    }

    // Saves the libraries one after another and closes the window when all are done
    private void startServicesInQueue(Queue<EditLibraryController.SaveLibraryService> serviceQueue) {
        if (!serviceQueue.isEmpty()) {
            Service<?> service = serviceQueue.poll();
            service.setOnSucceeded(event -> startServicesInQueue(serviceQueue));
            service.start();
        } else {
            onCancel(null);
        }
    }

    private void restoreRelations() {
        // Collects every library in the batch, so a link field can point at a library created in
        // the same save.
        List<LocalLibrary> allLibraries = controllers.stream().map(Pair::getKey).toList();
        this.controllers.forEach(c -> LinkToEntryFieldController.restoreRelations(c.getValue().getFields(), allLibraries));
    }

    /**
     * The argument is ignored; startServicesInQueue calls this with null to close the window.
     */
    public void onCancel(ActionEvent actionEvent) {
        ((Stage)saveButton.getScene().getWindow()).close();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        aiToolbar.visibleProperty().bind(enableAI);
        aiToolbar.managedProperty().bind(aiToolbar.visibleProperty());
        // The tab pane shows only while it has tabs, and the message label shows only while the
        // pane is hidden.
        librariesTabPane.visibleProperty().bind(Bindings.isNotEmpty(librariesTabPane.getTabs()));
        messageLabel.visibleProperty().bind(librariesTabPane.visibleProperty().not());
    }

    public void initAI() {
        enableAI.set(true);
        messageLabel.setText(CommonStrings.getString("ai_assistant.library.message"));

        // Each definition is turned into a new library with its fields. Errors empty the tabs and
        // put the formatted error in the message label.
        aiToolbarController.init(MementoAIAssistantEndpoint.chatModels, new AiCreateLibraryPromptFormatter(),
                libraryDefinitions -> setLibraries(libraryDefinitions.stream()
                        .map(ld -> Pair.of(ld.createLibrary(), ld.createFields()))
                        .toList()),
                error -> {
                    clear();
                    messageLabel.setText(formatAIErrorMessage(error));
                });

        // The spinner shows only while a request is running and no tabs are shown yet.
        loadProgress.visibleProperty().bind(Bindings.and(aiToolbarController.runningProperty(), librariesTabPane.visibleProperty().not()));
    }

    /**
     * A chat error object gives its message, or the generic request text when it has none. Without
     * an error object, the answer text is abbreviated to at most 200 characters. A request
     * exception gives its detail message, or its own message. Anything else gives the parse error
     * text.
     */
    private String formatAIErrorMessage(Throwable throwable){
        if (throwable instanceof AiChatException chatException){
            if (chatException.getError() != null){
                return chatException.getError().getError() != null ?
                        chatException.getError().getError().getMessage() :
                        CommonStrings.getString("ai_assistant.request.error");
            } else {
                return StringUtils.abbreviate(chatException.getAnswer().getContent(), 200);
            }
        } else if (throwable instanceof MementoAPI.MementoRequestException requestException){
            return requestException.getErrorDetailMessage() != null ?
                    requestException.getErrorDetailMessage() : requestException.getMessage();
        }
        return CommonStrings.getString("ai_assistant.parse.error");
    }

    /**
     * Emptying the tabs hides the pane through its binding, which shows the message label again.
     */
    public void clear() {
        librariesTabPane.getTabs().clear();
        libraries.clear();
        controllers.clear();
    }
}
