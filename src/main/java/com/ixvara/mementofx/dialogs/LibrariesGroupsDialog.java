/*
 * Lists a null entry followed by the given groups, labels the null entry with the "none" text, and
 * preselects the library's current group by id. The caller reads the pressed button from
 * showAndWait and, on OK, reads the choice from getSelectedGroup.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Objects;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

/**
 * Picks the group to move a library to; the first row, "none", puts it back at the top level.
 * The result is the button; getSelectedGroup gives the group (null for none).
 */
public class LibrariesGroupsDialog extends Dialog<ButtonType> {
    private final ListView<LibrariesGroupModel3> groupsList = new ListView<>();

    public LibrariesGroupsDialog(LibraryDescriptor3 library, List<LibrariesGroupModel3> groups) {
        setTitle(CommonStrings.getString("library.move") + " - " + library.mModel.mTitle);
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        // The leading null is the "none" row, and getSelectedGroup returns it as null.
        groupsList.getItems().add(null);
        groupsList.getItems().addAll(groups);
        groupsList.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(LibrariesGroupModel3 item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item == null ? CommonStrings.getString("none") : item.getTitle());
            }
        });
        // If no group has the library's groupId, select(null) leaves nothing selected.
        // getSelectedGroup then also returns null, the same as choosing "none".
        groupsList.getSelectionModel().select(groups.stream().filter(g -> Objects.equals(g.getId(), library.groupId)).findFirst().orElse(null));
        groupsList.setPrefSize(300, 300);
        getDialogPane().setContent(groupsList);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
    }

    /**
     * A null result means either the "none" row or no selection at all.
     */
    public LibrariesGroupModel3 getSelectedGroup() {
        return groupsList.getSelectionModel().getSelectedItem();
    }
}
