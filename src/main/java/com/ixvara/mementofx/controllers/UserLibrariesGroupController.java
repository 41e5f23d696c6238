/*
 * Builds the libraries panel for one user. init sets the user title, and each addLibraries call
 * loads a group view from FXML, appends it to groupsContainer and initializes its controller with
 * the group and its libraries.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;

import java.io.IOException;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class UserLibrariesGroupController implements MainController.IMainControllerChildren {
    public MainController mainController;
    public VBox groupsContainer;
    public Label userTitle;

    public void init(String username) {
        userTitle.setText(username);
    }

    public void addLibraries(LibrariesGroupModel3 group, List<LibraryDescriptor3> libraries) {
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/libraries_group.fxml"));
        try {
            groupsContainer.getChildren().add(loader.load());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The main controller is passed on before init, so the group controller has it from the
        // start. It must already be set on this controller when addLibraries runs.
        LibrariesGroupController controller = loader.getController();
        controller.setMainController(mainController);
        controller.init(group, libraries);

        // The node just appended is the last child, and the FXML root must be a BorderPane for
        // this cast to work. Its minimum height and padding are then set to zero.
        BorderPane groupNode = (BorderPane) groupsContainer.getChildren().get(groupsContainer.getChildren().size() - 1);
        groupNode.setMinHeight(0.0d);
        groupNode.setPadding(new Insets( 0.0, 0.0,0.0,0.0));
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }
}
