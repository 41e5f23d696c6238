/*
 * Base editor for blocks that act on an entry source, such as an expression naming which entry to
 * use. Its view model keeps the entry source as a string property and binds a readable description
 * to it, formatted for the block's library. createProperties builds a combo box of the expressions
 * the context can offer and displays them formatted. It then binds the view model's property to
 * the combo's selection. Subclasses add createBlock and createViewModel.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.actions.EntryBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.automation.picker.EntrySourceAutoPickerValueSource;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;

public abstract class EntryBlockEditorBase<T extends EntryBlock, M extends  EntryBlockEditorBase.EntryBlockViewModelBase>
        implements IBlockEditor<T, M> {

    public abstract static class EntryBlockViewModelBase extends AutoEditorController.BlockViewModelBase {
        private final StringProperty entrySource;
        private final StringProperty description = new SimpleStringProperty();

        public EntryBlockViewModelBase(EntryBlock block, String libUUID) {
            super(block);
            entrySource = new SimpleStringProperty(block.getEntrySource());
            // The description is recomputed on each change of entrySource, and each recompute
            // builds a new picker source for the library before formatting.
            description.bind(Bindings.createStringBinding(
                    () -> new EntrySourceAutoPickerValueSource(libUUID).format(entrySource.get()),
                    entrySource));
        }
        @Override
        public StringProperty description() {
            return description;
        }
        public StringProperty entrySourceProperty() {
            return entrySource;
        }
    }


    @Override
    public List<Node> createProperties(M block, AutoBlockContext blockContext) {
        var entrySourcesBuilder = new EntrySourceAutoPickerValueSource(blockContext);
        // The combo's items are the raw expressions, which the model stores; the converter set
        // below only changes how they are displayed.
        var entrySource = new ComboBox<String>(FXCollections.observableArrayList(
                entrySourcesBuilder.buildValues().stream().map(AutoBlockValueField.AutoBlockValueItem::getExpression).toList()));
        // The stored value is selected before binding, because binding first would overwrite it
        // with the combo's still-empty selection.
        entrySource.getSelectionModel().select(block.entrySourceProperty().get());
        entrySource.setMaxWidth(Integer.MAX_VALUE);
        entrySource.setConverter(TextUtils.creteStringConverter(entrySourcesBuilder::format));
        // Drops any binding to a combo from an earlier call, so only the combo built here drives
        // the entry source.
        block.entrySourceProperty().unbind();
        block.entrySourceProperty().bind(entrySource.getSelectionModel().selectedItemProperty());

        return List.of(entrySource);
    }
}
