/*
 * Pairs a library UUID with the custom view to show for it; both are fixed at construction and
 * exposed only through getters.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.CustomView;

public class ShowLibraryCustomView {
    private String libUUID;
    private CustomView customView;

    public ShowLibraryCustomView(String libUUID, CustomView customView) {
        this.libUUID = libUUID;
        this.customView = customView;
    }

    public String getLibUUID() {
        return libUUID;
    }

    public CustomView getCustomView() {
        return customView;
    }
}
