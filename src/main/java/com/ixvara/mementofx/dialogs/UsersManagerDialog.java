/*
 * Opens the users manager view from its FXML file through DialogFXMLBase with its controller, as a
 * resizable dialog that has only a Close button and no result.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.UsersManagerDialogController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

/**
 * The team members and user groups of a corporate account; each change is sent at once.
 */
public class UsersManagerDialog extends DialogFXMLBase<Void, UsersManagerDialogController> {

    public UsersManagerDialog() {
        super("/views/users_manager.fxml");
        setTitle(CommonStrings.getString("users_manager.users"));
        setResizable(true);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    }
}
