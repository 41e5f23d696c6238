/*
 * Pulls library entries page by page with the "pull3" command and a 60000 read timeout.
 * PullEntriesAttr adds an optional cursor and a page size (default 100) to the library id and
 * versions. PullEntriesResult reads the new data version, entries, optional rights, next cursor
 * and version and time counters from a reply without error. Callers can merge further pages into
 * one result with addEntries and index the merged entries by UUID with createMap.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoPullEntriesCommand3  extends MementoLibraryCommandBase3<MementoPullEntriesCommand3.PullEntriesResult, MementoPullEntriesCommand3.PullEntriesAttr> {
    public MementoPullEntriesCommand3(String session, PullEntriesAttr attr) {
        super(session, attr);
    }

    public static class PullEntriesAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {

        /**
         * Left null by the three-argument constructor.
         */
        @SerializedName("cursor") private String  mCursor;
        @SerializedName("limit") private int limit = 100;

        public PullEntriesAttr(String libUUID, long modelVersion, long dataVersion, String cursor) {
            super(libUUID, modelVersion, dataVersion);
            mCursor = cursor;
        }

        public PullEntriesAttr(String libUUID, long modelVersion, long dataVersion) {
            super(libUUID, modelVersion, dataVersion);
        }

        /**
         * Returns this for chaining, e.g. new PullEntriesAttr(uuid, m, d).setLimit(50) asks for 50
         * instead of 100.
         */
        public PullEntriesAttr setLimit(int limit){
            this.limit = limit;
            return this;
        }
    }

    public static class PullEntriesResult extends MementoResultBase3  {

        private long    mDataVersion;
        private List<EntryModel3>        mEntries   = new ArrayList<>();
        private LibraryRightModel3        mRight;
        private String mNextCursor;
        private long mLastCommentTime, mWorkplaceVersion, mTeamVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            if(isHaveError()) return;

            // "data_version" and "entries" are required: a missing key throws JSONException,
            // unlike the optional keys below that fall back to 0 or null.
            mDataVersion = body.getLong("data_version");

            // This replaces the initial ArrayList, which survives only when setBody returned early
            // on an error.
            mEntries = Arrays.asList(new Gson().fromJson(body.getJSONArray("entries").toString(), EntryModel3[].class));

            // mRight stays null when "right" is absent, so getRight can return null unless
            // setRight is called.
            if(body.has("right")) {
                mRight = new Gson().fromJson(body.getJSONObject("right").toString(), LibraryRightModel3.class );
            }
            // getNextCursor returns null when the reply carries no "next" key.
            mNextCursor = body.optString("next", null);
            mLastCommentTime = body.optLong("last_comment_time", 0);
            mWorkplaceVersion = body.optLong("workplace_version", 0);
            mTeamVersion = body.optLong("team_version", 0);
        }

        public long getDataVersion() {
            return mDataVersion;
        }
        public long getWorkplaceVersion(){
            return mWorkplaceVersion;
        }

        public List<EntryModel3> getEntries() {
            return mEntries;
        }
        public void addEntries(List<EntryModel3> entries) {
            // After a successful setBody mEntries is an Arrays.asList view, which is not a
            // java.util.ArrayList, so the first call copies it; e.g. 100 pulled entries plus 40
            // added become a new 140-element ArrayList, and later calls take this branch.
            if(mEntries instanceof ArrayList){
                mEntries.addAll(entries);
            }
            else {
                // the list from Arrays.asList is fixed-size, copy it first
                mEntries = new ArrayList<>(mEntries);
                mEntries.addAll(entries);
            }
        }

        public LibraryRightModel3 getRight() {
            return mRight;
        }
        public void setRight(LibraryRightModel3 right){ mRight = right; }

        public String getNextCursor(){
            return mNextCursor;
        }

        /**
         * Keys come from each entry's mUUID; with duplicate UUIDs the entry later in the list
         * wins, and entries with a null mUUID share the single null key.
         */
        public Map<String, EntryModel3> createMap(){
            Map<String, EntryModel3> map = new HashMap<>();
            for(EntryModel3 e : mEntries){
                map.put( e.mUUID, e );
            }
            return map;
        }

        public long getLastCommentTime(){
            return mLastCommentTime;
        }
        public long getTeamVersion(){
            return mTeamVersion;
        }
    }

    @Override
    public String getCommandName() {
        return "pull3";
    }

    @Override
    protected PullEntriesResult createResultInstance() {
        return new PullEntriesResult();
    }

    @Override
    protected int getReadTimeout() {
        return 1000 * 60;
    }
}
