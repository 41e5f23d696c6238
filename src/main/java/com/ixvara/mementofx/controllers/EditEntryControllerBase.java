/*
 * Builds an entry's edit form into the scroll pane and drives its step navigation. init must be
 * called first: it creates the layout builder through an overridable factory, builds the form,
 * shows Next and Back as the builder allows and binds Save to field validity. Next and Back move
 * the builder and then re-evaluate which buttons show; saving is left to subclasses.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * The entry form of the edit windows (view edit_entry.fxml): the field layout, the step buttons
 * of a page-by-page form and Save / Cancel. Subclasses write the form back to entries.
 */
public abstract class EditEntryControllerBase {
    @FXML public StackPane entryContainerRoot;
    @FXML public ScrollPane entryContainer;
    @FXML public Button saveButton, nextButton, backButton;
    @FXML public ProgressBar progressBar;

    protected LocalLibrary library;
    protected EntryLayoutBuilder entryLayoutBuilder;

    public EntryLayoutBuilder init(LocalLibrary library, Entry entry) {
        this.library = library;
        EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder = new EntryLayoutBuilder.EditEntryFieldBuilder();
        // Subclasses may override the factory to supply another layout builder; the same field
        // builder is used for the Save binding, so validity tracks the fields it creates.
        entryLayoutBuilder = createEntryLayoutBuilder(library, entry, fieldBuilder);
        entryContainer.setContent(entryLayoutBuilder.build(entry));
        updateStepButtons();
        // Because Save watches Next's visibility, reaching the last page through updateStepButtons
        // is what can enable it.
        saveButton.disableProperty().bind(createSaveButtonDisabled(fieldBuilder));
        return entryLayoutBuilder;
    }

    protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        return new EntryLayoutBuilder(library, fieldBuilder, null, "edit_entry_layout_type");
    }

    /** Save is disabled while a field holds an invalid value and, in a page-by-page form, before the last page. */
    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        return fieldBuilder.validProperty().not().or(nextButton.visibleProperty());
    }

    private void updateStepButtons() {
        // Next shows while the builder has a later step and Back while it has an earlier one; a
        // single-page form shows neither.
        nextButton.setVisible(entryLayoutBuilder.hasNextStep());
        backButton.setVisible(entryLayoutBuilder.hasPreviousStep());
    }

    public void onClickNext(ActionEvent actionEvent) {
        entryLayoutBuilder.nextStep();
        updateStepButtons();
    }

    public void onClickBack(ActionEvent actionEvent) {
        entryLayoutBuilder.previousStep();
        updateStepButtons();
    }

    /**
     * Implementations handle the Save button and write the form back to the entry.
     */
    public abstract void onClickSave(ActionEvent actionEvent);

    public void onClickCancel(ActionEvent actionEvent) {
        close();
    }

    protected void close() {
        ((Stage) entryContainerRoot.getScene().getWindow()).close();
    }
}
