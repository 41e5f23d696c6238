/*
 * A library editor window that carries its library, so code looking for an already open editor can
 * compare libraries.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.db.models.LocalLibrary;

import javafx.stage.Stage;

/**
 * Window of the library editor; keeps the library so an open editor can be found by its UUID.
 */
public class EditLibraryStage extends Stage {

    private final LocalLibrary library;

    public EditLibraryStage(LocalLibrary library) {
        this.library = library;
    }

    public LocalLibrary getLibrary() {
        return library;
    }
}
