/*
 * Carries a changed library and a locally flag, both fixed at construction. newLibrary defaults to
 * false and is set through a chained setter. The button field posts this event with locally true
 * after its script succeeds.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.LocalLibrary;

public class ChangeLibraryEvent {
    private final LocalLibrary library;
    private final boolean locally;
    private boolean newLibrary;

    public ChangeLibraryEvent(LocalLibrary library, boolean locally) {
        this.library = library;
        this.locally = locally;
    }

    public LocalLibrary getLibrary() {
        return library;
    }

    public boolean isLocally() {
        return locally;
    }

    public boolean isNewLibrary() {
        return newLibrary;
    }

    public ChangeLibraryEvent setNewLibrary(boolean newLibrary) {
        this.newLibrary = newLibrary;
        return this;
    }
}
