/*
 * Shows one entry laid out by EntryLayoutBuilder and replaces the container's content with a fresh
 * build whenever the builder reports a change.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import javafx.scene.layout.AnchorPane;

public class PreviewEntryStageController {

    public AnchorPane entryContainer;

    public void init(Entry entry, EntryLayoutBuilder layoutBuilder){
        layoutBuilder.setChangeListener(() -> {
            entryContainer.getChildren().setAll(layoutBuilder.build(entry));
        });
        this.entryContainer.getChildren().setAll(layoutBuilder.build(entry));
    }
}
