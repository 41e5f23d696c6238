/*
 * Edits a block that writes text to a file. The base class supplies the file-name controls, this
 * class adds a value field and an append checkbox, and the view model turns them back into a
 * WriteFileBlock.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.actions.WriteFileBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.picker.DefaultAutoBlockValuesSource;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;

public class WriteFileBlockEditor extends FileBlockEditorBase<WriteFileBlock, WriteFileBlockEditor.WriteFileBlockViewModel> {

    public static class WriteFileBlockViewModel extends FileBlockEditorBase.FileBlockViewModel {

        /**
         * Both are seeded from the block. createProperties binds append to the checkbox, while
         * value is handed to the value field as a property.
         */
        private StringProperty value;
        private BooleanProperty append;

        public WriteFileBlockViewModel(WriteFileBlock block) {
            super(block);
            value = new SimpleStringProperty(block.getValue());
            append = new SimpleBooleanProperty(block.isAppend());
        }

        @Override
        public AutoBlock createBlock() {
            return new WriteFileBlock(fileNameProperty().get(), value.get(), append.get());
        }
    }

    @Override
    public List<Node> createProperties(WriteFileBlockViewModel block, AutoBlockContext blockContext) {
        // Keeps the base class's controls first, then adds the value field and the append
        // checkbox.
        var properties = new ArrayList<>(super.createProperties(block, blockContext));
        // The picker for the value gets its items from a DefaultAutoBlockValuesSource, made from
        // blockContext through the supplier.
        properties.add(new AutoBlockValueField("value", block.value, () -> new DefaultAutoBlockValuesSource(blockContext), false));
        var appendMode = new CheckBox(CommonStrings.getString("auto.file.append"));
        // The checkbox is set from the stored flag before binding, so the bind carries that flag
        // rather than an unchecked default.
        appendMode.setSelected(block.append.get());
        block.append.unbind();
        block.append.bind(appendMode.selectedProperty());
        properties.add(appendMode);
        return properties;
    }

    @Override
    public WriteFileBlockViewModel createViewModel(WriteFileBlock block, AutoEditorController.RuleViewModel rule) {
        return new WriteFileBlockViewModel(block);
    }
}
