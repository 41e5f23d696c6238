/*
 * Posts "get_team3" for one library, and on success reads the user profiles and the team version.
 * The base class sends the attributes as a JSON body and the library id in the query.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.UserProfileModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the users who work with a library: its owner and everyone it is shared with.
 */
public class MementoGetLibraryTeamCommand3 extends MementoLibraryCommandBase3<MementoGetLibraryTeamCommand3.GetLibraryTeamResult, MementoLibraryCommandBase3.MementoLibraryAttrBase> {

    public MementoGetLibraryTeamCommand3(String session, MementoLibraryAttrBase attr) {
        super(session, attr);
    }

    @Override
    public String getCommandName() {
        return "get_team3";
    }

    @Override
    protected GetLibraryTeamResult createResultInstance() {
        return new GetLibraryTeamResult();
    }

    public static class GetLibraryTeamResult extends MementoResultBase3 {
        /**
         * On an error reply the list stays empty and the version stays 0.
         */
        private List<UserProfileModel3> users = new ArrayList<>();
        private long teamVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // "users" is required, and the list is a fixed-size view, so adding to it throws.
            users = Arrays.asList(new Gson().fromJson(body.getJSONArray("users").toString(), UserProfileModel3[].class));
            // A reply without "team_version" gives 0.
            teamVersion = body.optLong("team_version", 0);
        }

        public List<UserProfileModel3> getTeamUsers() {
            return users;
        }

        public long getTeamVersion() {
            return teamVersion;
        }
    }
}
