/*
 * Sends the GET command "slave_users" with only the session. When the reply has no error, it reads
 * three parts with Gson: the users array, the groups array and the storage object. All three keys
 * must be present in a successful reply.
 */
package com.ixvara.memento.client.commands;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.memento.client3.MementoGetCommandWithAuthorizeBase;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the team members (slave users) of a corporate account with the account's user groups and
 * its storage, which holds the number of licenses.
 */
public class MementoGetSlaveUsersCommand extends MementoGetCommandWithAuthorizeBase<MementoGetSlaveUsersCommand.SlaveUsersResult> {

    public MementoGetSlaveUsersCommand(String session) {
        super(session);
    }

    @Override
    public String getCommandName() {
        return "slave_users";
    }

    @Override
    protected SlaveUsersResult createResultInstance() {
        return new SlaveUsersResult();
    }

    public static class SlaveUser {
        /**
         * The SerializedName keys are the reply's field names; Gson fills the private fields
         * directly.
         */
        @SerializedName("profile") private UserProfileModel3 profile;
        @SerializedName("email") private String email;
        @SerializedName("deleted") private boolean deleted;
        /**
         * Stays an empty list when a user's entry has no "groups", because Gson builds SlaveUser
         * through its no-argument constructor.
         */
        @SerializedName("groups") private List<Long> groups = new ArrayList<>();

        public UserProfileModel3 getProfile() {
            return profile;
        }

        /**
         * Reads through the profile, so it expects the user entry to have carried one.
         */
        public String getLogin() {
            return profile.getUsername();
        }

        public String getEmail() {
            return email;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public List<Long> getGroups() {
            return groups;
        }

        public void setGroups(List<Long> groups) {
            this.groups = groups;
        }
    }

    public static class SlaveUsersResult extends MementoResultBase {
        /**
         * Empty lists and a null storage until a successful body is read; on an error reply they
         * stay that way.
         */
        private List<SlaveUser> users = new ArrayList<>();
        private List<UserGroupModel3> groups = new ArrayList<>();
        private UserStorageModel3 storage;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // An error reply carries no users, so reading stops once the base class has taken the
            // error.
            if (isHaveError()) return;
            Gson gson = new Gson();
            // The lists are fixed-size views over the parsed arrays: set works, but add and remove
            // throw. A missing "users", "groups" or "storage" throws JSONException, which execute
            // turns into an IOException.
            users = Arrays.asList(gson.fromJson(body.getJSONArray("users").toString(), SlaveUser[].class));
            groups = Arrays.asList(gson.fromJson(body.getJSONArray("groups").toString(), UserGroupModel3[].class));
            storage = gson.fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class);
        }

        public List<SlaveUser> getUsers() {
            return users;
        }

        public List<UserGroupModel3> getGroups() {
            return groups;
        }

        public UserStorageModel3 getStorage() {
            return storage;
        }
    }
}
