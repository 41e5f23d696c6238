/*
 * Sets one user's rights on a library with the "set_rights3" command. SetRightAttr holds integer
 * read, write and delete levels taken from the RIGHT_* constants, a create flag, a workplace
 * bitmask, per-field rights and condition rules, built through chainable setters that each return
 * the same attr. createDeleteAttr builds an attr whose levels are all RIGHT_NONE with create
 * false. SetRightResult maps the whole reply body onto a LibraryRightModel3.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.RightConditionModel3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoSetLibraryRightCommand3 extends MementoLibraryCommandBase3<MementoSetLibraryRightCommand3.SetRightResult, MementoSetLibraryRightCommand3.SetRightAttr> {
        public MementoSetLibraryRightCommand3(String session, SetRightAttr attr) {
        super(session, attr);
    }

    public static class SetRightResult extends MementoResultBase3  {
        private LibraryRightModel3 mRight;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            if(isHaveError()) return;
            // The whole body, not a nested key, is mapped; Gson ignores keys with no matching
            // field in LibraryRightModel3.
            mRight = new Gson().fromJson(body.toString(), LibraryRightModel3.class );
        }

        public LibraryRightModel3 getRight() {
            return mRight;
        }
    }

    public static class SetRightAttr  extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        /**
         * Levels for mRead, mWrite and mDelete; they are sequential values, not bit flags, so only
         * one applies per right.
         */
        public final static int RIGHT_NONE = 0;
        public final static int RIGHT_ALL = 1;
        public final static int RIGHT_AUTHOR  = 2;
        public final static int RIGHT_CONDITION = 3;

        /**
         * Bit flags for mWorkplace that are combined with OR, e.g. WORK_RIGHT_FILTERS |
         * WORK_RIGHT_CHARTS | WORK_RIGHT_WIDGETS = 1 + 2 + 16 = 19; RIGHT_COPY_STRUCTURE uses bit
         * 8 of the same mask.
         */
        public final static int WORK_RIGHT_FILTERS = 1;
        public final static int WORK_RIGHT_CHARTS = 2;
        public final static int WORK_RIGHT_PREFILL = 4;
        public final static int RIGHT_COPY_STRUCTURE = 8;
        public final static int WORK_RIGHT_WIDGETS = 16;
        public final static int WORK_RIGHT_PRESETS = 32;

        /**
         * Values for the right argument of addCondition.
         */
        public final static String WRITE_CONDITION = "write";
        public final static String DELETE_CONDITION = "delete";

        @SerializedName("user") private String mUserLogin;
        @SerializedName("read") private int     mRead;
        @SerializedName("write") private int mWrite;
        /**
         * Create is a plain boolean while read, write and delete are integer levels.
         */
        @SerializedName("create") private boolean mCreate;
        @SerializedName("delete") private int mDelete;
        /**
         * Stays 0, no workplace bits, unless setWorkplace is called.
         */
        @SerializedName("workplace") private int mWorkplace;

        /**
         * Both lists start empty and only grow through addFieldRight and addCondition; nothing
         * removes an item.
         */
        @SerializedName("fields") private List<FieldRightModel3> mFields = new ArrayList<>();
        @SerializedName("conditions") private List<RightConditionModel3> mConditions = new ArrayList<>();

        public SetRightAttr(String libUUID, String userLogin, int read, int write, boolean create, int delete) {
            // Model and data versions are always passed as 0 here.
            super(libUUID, 0, 0);
            mUserLogin = userLogin;
            mRead = read;
            mWrite = write;
            mDelete = delete;
            mCreate = create;
        }

        public String getUserLogin(){
            return mUserLogin;
        }
        public SetRightAttr setRead(int read){
            mRead = read;
            return this;
        }
        public SetRightAttr setWrite(int write){
            mWrite = write;
            return this;
        }
        public SetRightAttr setCreate(boolean create) {
            mCreate = create;
            return this;
        }

        public SetRightAttr setDelete(int delete) {
            mDelete = delete;
            return this;
        }

        public SetRightAttr addFieldRight(FieldRightModel3 fieldRight){
            mFields.add(fieldRight);
            return this;
        }

        /**
         * Each call appends a new RightConditionModel3, so repeating the same right and condition
         * adds a duplicate.
         */
        public SetRightAttr addCondition(String right, String condition){
            mConditions.add( new RightConditionModel3(right, condition));
            return this;
        }

        public SetRightAttr setWorkplace(int workplace){
            mWorkplace = workplace;
            return this;
        }

        /**
         * Besides the RIGHT_NONE levels and create false, the attr has no field rights, no
         * conditions and workplace 0.
         */
        public static SetRightAttr createDeleteAttr(String libUUID, String userLogin){
            return new SetRightAttr(libUUID, userLogin, RIGHT_NONE, RIGHT_NONE, false, RIGHT_NONE);
        }
    }

    @Override
    public String getCommandName() {
        return "set_rights3";
    }

    @Override
    protected SetRightResult createResultInstance() {
        return new SetRightResult();
    }
}
