/*
 * Pairs a library UUID with one ShortcutsWidgetBuilder.ShortcutsWidgetItem. Both are final and set
 * in the constructor, and the class only exposes them through getters.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;

public class ShortcutsWidgetEvent {
    private final String libraryUUID;
    private final ShortcutsWidgetBuilder.ShortcutsWidgetItem item;

    public ShortcutsWidgetEvent(String libraryUUID, ShortcutsWidgetBuilder.ShortcutsWidgetItem item) {
        this.libraryUUID = libraryUUID;
        this.item = item;
    }

    public String getLibraryUUID() {
        return libraryUUID;
    }

    public ShortcutsWidgetBuilder.ShortcutsWidgetItem getItem() {
        return item;
    }
}
