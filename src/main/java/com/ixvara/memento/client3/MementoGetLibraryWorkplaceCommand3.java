/*
 * Posts "pull_workplace3" for one library and copies two JSON objects of the reply, "nodes" and
 * "shared", into string maps with the same keys.
 */
package com.ixvara.memento.client3;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls a library's workplace: the caller's own nodes (views, widgets, ...) and those the owner
 * shares with the team. Node values are JSON strings, or "ghost" for a deleted node.
 */
public class MementoGetLibraryWorkplaceCommand3 extends MementoLibraryCommandBase3<MementoGetLibraryWorkplaceCommand3.GetWorkplaceResult, MementoLibraryCommandBase3.MementoLibraryAttrBase> {

    public MementoGetLibraryWorkplaceCommand3(String session, MementoLibraryAttrBase attr) {
        super(session, attr);
    }

    @Override
    public String getCommandName() {
        return "pull_workplace3";
    }

    @Override
    protected GetWorkplaceResult createResultInstance() {
        return new GetWorkplaceResult();
    }

    public static class GetWorkplaceResult extends MementoResultBase3 {
        /**
         * Both maps are final and filled in place; each stays empty on an error reply or when its
         * key is missing.
         */
        private final Map<String, String> nodes = new HashMap<>();
        private final Map<String, String> sharedNodes = new HashMap<>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // optJSONObject gives null for a missing key or a non-object value, and read skips
            // that.
            read(body.optJSONObject("nodes"), nodes);
            read(body.optJSONObject("shared"), sharedNodes);
        }

        private static void read(JSONObject json, Map<String, String> to) {
            // getString throws JSONException for a value that is not a string, and execute turns
            // that into an IOException.
            if (json != null) json.keySet().forEach(k -> to.put(k, json.getString(k)));
        }

        public Map<String, String> getNodes() {
            return nodes;
        }

        public Map<String, String> getSharedNodes() {
            return sharedNodes;
        }
    }
}
