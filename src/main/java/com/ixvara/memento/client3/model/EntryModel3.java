/*
 * Maps a synced entry to and from JSON and keeps its field values as a list looked up by field
 * number. The pseudo field ORDER_FIELD carries the manual order, and addOrder keeps at most one
 * value for it.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry as stored and synced: status 0 active, 1 archived, 2 removed.
 */
public class EntryModel3 implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The manual order of the entry is kept as a value of this pseudo field number. */
    public static final int ORDER_FIELD = -2;

    @SerializedName("uuid")
    public String mUUID;
    @SerializedName("create_time")
    public long mCreateTime;
    @SerializedName("edit_time")
    public long mEditTime;
    @SerializedName("status")
    public int mStatus;
    @SerializedName("author")
    public String mAuthor;
    @SerializedName("fields")
    public List<FieldValueModel3> mFieldValues = new ArrayList<>();

    public EntryModel3() {
    }

    public EntryModel3(String uuid, long createTime, long editTime, int status) {
        mUUID = uuid;
        mCreateTime = createTime;
        mEditTime = editTime;
        mStatus = status;
    }

    /** Copies the header of the entry; the field values start empty. */
    public EntryModel3(EntryModel3 source) {
        this(source.mUUID, source.mCreateTime, source.mEditTime, source.mStatus);
        mAuthor = source.mAuthor;
    }

    public String getUUID() {
        return mUUID;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * Scans the list in order and returns the first value with that number, or null when there is
     * none.
     */
    public FieldValueModel3 getFieldByNumber(int number) {
        for (FieldValueModel3 f : mFieldValues) {
            if (f.mNumber == number) return f;
        }
        return null;
    }

    public void addOrder(double orderTime) {
        // Removing any old order value first keeps at most one ORDER_FIELD in the list; the new
        // value is appended at the end with the double as text, so 1.5 becomes "1.5".
        mFieldValues.removeIf(f -> f.mNumber == ORDER_FIELD);
        mFieldValues.add(new FieldValueModel3(ORDER_FIELD, String.valueOf(orderTime)));
    }
}
