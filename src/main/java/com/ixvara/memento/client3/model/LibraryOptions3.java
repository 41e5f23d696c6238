/*
 * Gson mapping of the options object that pull reads and push sends inside the library model. A
 * copy made with the copy constructor gets its script permissions set separately, through
 * setScriptsPermissions.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Library-wide options kept with the library model.
 */
public class LibraryOptions3 implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("entry_pages")
    public String mEntryPages;
    /**
     * A primitive, so it reads as false when the key is absent.
     */
    @SerializedName("unique_names")
    public boolean mUniqueNames;
    @SerializedName("triggers")
    public String mTriggers;
    @SerializedName("scripts_permissions")
    public String mScriptsPermissions;
    @SerializedName("custom_icon")
    public String mCustomIcon;

    public LibraryOptions3() {
    }

    /** Copies the options that travel with the library structure; script permissions are not copied. */
    public LibraryOptions3(LibraryOptions3 source) {
        mEntryPages = source.mEntryPages;
        mUniqueNames = source.mUniqueNames;
        mTriggers = source.mTriggers;
        mCustomIcon = source.mCustomIcon;
    }

    /**
     * This is the only setter, and it is the way to add script permissions to a copy.
     */
    public void setScriptsPermissions(String scriptsPermissions) {
        mScriptsPermissions = scriptsPermissions;
    }
}
