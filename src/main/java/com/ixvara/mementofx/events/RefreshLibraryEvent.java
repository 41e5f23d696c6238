/*
 * Carries one LocalLibrary, fixed at construction. Unlike ChangeLibraryEvent, it has no flags.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.db.models.LocalLibrary;

public class RefreshLibraryEvent {
    private final LocalLibrary library;

    public RefreshLibraryEvent(LocalLibrary library) {
        this.library = library;
    }

    public LocalLibrary getLibrary() {
        return library;
    }
}
