/*
 * Sends the GET command "my_libraries3" and reads five parts of a successful reply with one Gson.
 * The libraries and storage must be present; the managed list, groups and master may be absent.
 * Each absent optional part has its own default: null for managed and master, an empty list for
 * groups.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's libraries (own and shared), the libraries managed for the account, the groups,
 * the storage and, for a team member, the account's master user.
 */
public class MementoGetMyLibrariesCommand3 extends MementoGetCommandWithAuthorizeBase<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> {

    public MementoGetMyLibrariesCommand3(String session) {
        super(session);
    }

    @Override
    public String getCommandName() {
        return "my_libraries3";
    }

    @Override
    protected GetMyLibrariesResult createResultInstance() {
        return new GetMyLibrariesResult();
    }

    public static class GetMyLibrariesResult extends MementoResultBase3 {
        private List<LibraryDescriptor3> libraries = new ArrayList<>();
        /**
         * Left null rather than empty, so callers can tell an absent "managed" key from an empty
         * list.
         */
        private List<LibraryDescriptor3> managedLibraries;
        private List<LibrariesGroupModel3> groups = new ArrayList<>();
        private UserStorageModel3 storage;
        private String master;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            Gson gson = new Gson();
            // Copied into ArrayLists so the lists can grow. A missing "libraries" throws
            // JSONException, which execute reports as an IOException.
            libraries = new ArrayList<>(Arrays.asList(gson.fromJson(body.getJSONArray("libraries").toString(), LibraryDescriptor3[].class)));
            // has only checks that the key exists, so a value that is not an array still throws
            // JSONException.
            if (body.has("managed")) {
                managedLibraries = new ArrayList<>(Arrays.asList(gson.fromJson(body.getJSONArray("managed").toString(), LibraryDescriptor3[].class)));
            }
            if (body.has("groups")) {
                groups = new ArrayList<>(Arrays.asList(gson.fromJson(body.getJSONArray("groups").toString(), LibrariesGroupModel3[].class)));
            }
            // "storage" is required, just as "libraries" is.
            storage = gson.fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class);
            // The null default keeps an absent "master" as null instead of an empty string.
            master = body.optString("master", null);
        }

        public List<LibraryDescriptor3> getLibraries() {
            return libraries;
        }

        /** Null when the account manages no other users' libraries. */
        public List<LibraryDescriptor3> getManagedLibraries() {
            return managedLibraries;
        }

        public List<LibrariesGroupModel3> getLibrariesGroups() {
            return groups;
        }

        public UserStorageModel3 getUserStorage() {
            return storage;
        }

        /** The login of the account this user is a team member of, or null. */
        public String getMaster() {
            return master;
        }
    }
}
