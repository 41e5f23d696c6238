/*
 * Base window for one entry, setting the window title and the library icon at construction.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.resources.CommonStrings;

import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

/**
 * Window of one entry: titled with the entry title (or "untitled") and the library, with the
 * library icon.
 */
public class EntryStageBase extends Stage {
    protected final LocalLibrary library;

    public EntryStageBase(LocalLibrary library, Entry entry) {
        this.library = library;
        // An entry titled "Milk" in the library "Groceries" gives "Milk - Groceries"; an empty
        // title uses the localized untitled text instead.
        String title = StringUtils.isEmpty(entry.getTitle()) ? CommonStrings.getString("untitled") : entry.getTitle();
        setTitle(title + " - " + library.getTitle());
        getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(library, 48));
    }
}
