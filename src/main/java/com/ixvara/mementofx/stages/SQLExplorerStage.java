/*
 * A stage that only holds the library it was opened for; its constructor sets no scene or title.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.db.models.LocalLibrary;

import javafx.stage.Stage;

public class SQLExplorerStage extends Stage {

    private final LocalLibrary library;

    public SQLExplorerStage(LocalLibrary library) {
        this.library = library;
    }

    public LocalLibrary getLibrary() { return library; }
}
