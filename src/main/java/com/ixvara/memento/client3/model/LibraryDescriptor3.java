/*
 * Gson mapping of one library in the user's cloud list; the library's identity and titles are
 * nested in LibraryModel3.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A cloud library as listed for the user: its short model, owner, counters and the user's right.
 */
public class LibraryDescriptor3 implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Created up front, so mModel is not null when the JSON has no model key.
     */
    @SerializedName("model")
    public LibraryModel3 mModel = new LibraryModel3();
    @SerializedName("owner")
    public String mOwner;
    @SerializedName("entries")
    public int mEntries;
    @SerializedName("files")
    public int mFilesCount;
    @SerializedName("create_time")
    public long mCreateTime;
    @SerializedName("update_time")
    public long mUpdateTime;
    @SerializedName("size")
    public long mSize;
    /**
     * A primitive, so it reads as false when the key is absent.
     */
    @SerializedName("frozen")
    public boolean mFrozen;
    @SerializedName("right")
    public LibraryRightModel3 mRight;
    @SerializedName("custom_icon")
    public String mCustomIcon;
    /**
     * Boxed, so it stays null when the JSON has no group.
     */
    @SerializedName("group")
    public Long groupId;

    /**
     * The nested model holds uuid, title, icon, alias and shorter, as they are sent under the
     * model key.
     */
    public static class LibraryModel3 implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("uuid")
        public String mUUID;
        @SerializedName("title")
        public String mTitle;
        @SerializedName("icon")
        public String mIcon;
        @SerializedName("alias")
        public String mAlias;
        @SerializedName("shorter")
        public String mShorter;
    }
}
