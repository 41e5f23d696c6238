/*
 * Saves an edited profile on the server, then stores it locally under its username and commits.
 * The local copy changes only after the server call returns, so a failing request leaves the
 * stored profile as it was; an existing profile with the same username is replaced.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.db.Database;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Saves the user's profile (name, avatar, email) on the server and in the local profiles.
 */
public class SetAccountSettingsService extends Service<Void> {
    private final UserProfileModel3 profile;

    public SetAccountSettingsService(UserProfileModel3 profile) {
        this.profile = profile;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                MementoAPI.GET.setAccountSettings(profile);
                Database.DB.userProfiles().put(profile.getUsername(), profile);
                Database.DB.commit();
                return null;
            }
        };
    }
}
