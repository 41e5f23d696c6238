/*
 * Builds a row for a user: a square avatar loaded from the profile, the display name and, in the
 * detailed form, the login beneath it. The caller passes wait to append a small progress
 * indicator, and takes the finished row from getListCell.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.ui.controls.UserAvatarView;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

/**
 * A user shown as avatar and display name; the detailed form adds the login below the name and a
 * bigger avatar. A user still waiting to accept gets a small progress mark.
 */
public class UserProfileCellView {
    private final HBox listCell;

    public UserProfileCellView(UserProfileModel3 profile, boolean wait, boolean detailed) {
        // Preferred, minimum and maximum are all set to the same size, which keeps the avatar
        // fixed at 32 or 20 pixels whatever room the layout offers.
        int size = detailed ? 32 : 20;
        UserAvatarView avatar = new UserAvatarView();
        avatar.setPrefSize(size, size);
        avatar.setMinSize(size, size);
        avatar.setMaxSize(size, size);
        avatar.load(profile);

        VBox titles = new VBox(2, new Label(profile.getDisplayName()));
        titles.setAlignment(Pos.CENTER_LEFT);
        // The login is added only when it is present and differs from the display name, so the
        // same text never shows twice.
        if (detailed && StringUtils.isNotEmpty(profile.getUsername()) && !profile.getUsername().equals(profile.getDisplayName())) {
            Label login = new Label(profile.getUsername());
            login.setStyle("-fx-font-size:0.9em; -fx-text-fill: #777777");
            titles.getChildren().add(login);
        }
        listCell = new HBox(8, avatar, titles);
        listCell.setAlignment(Pos.CENTER_LEFT);
        if (wait) {
            ProgressIndicator progress = new ProgressIndicator();
            // Capped at 16 pixels so the indicator stays smaller than even the compact avatar.
            progress.setMaxSize(16, 16);
            listCell.getChildren().add(progress);
        }
    }

    public HBox getListCell() {
        return listCell;
    }
}
