/*
 * Editor for a block that sends a data string. Its view model keeps that string, shows it as the
 * block's description and builds a new block from it. createProperties returns one expression
 * field bound to it, offering the default value picker.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.actions.IntentSendBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.automation.picker.DefaultAutoBlockValuesSource;
import com.ixvara.mementofx.controllers.AutoEditorController;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;

public class IntentSendBlockEditor implements IBlockEditor<IntentSendBlock, IntentSendBlockEditor.IntentSendBlockViewModel> {

    public static class IntentSendBlockViewModel extends AutoEditorController.BlockViewModelBase {
        /**
         * Holds the edited data; the block is rebuilt from it only when createBlock is called.
         */
        private final StringProperty data;

        public IntentSendBlockViewModel(IntentSendBlock block) {
            super(block);
            data = new SimpleStringProperty(block.getData());
        }

        @Override
        public IntentSendBlock createBlock() {
            return new IntentSendBlock(data.get());
        }

        @Override
        public StringProperty description() {
            return data;
        }
    }


    @Override
    public List<Node> createProperties(IntentSendBlockViewModel block, AutoBlockContext blockContext) {
        // The field writes straight into the view model's data property, so the description and
        // the next createBlock see each edit.
        return List.of(new AutoBlockValueField(
                "auto.message",
                block.data,
                () -> new DefaultAutoBlockValuesSource(blockContext),
                false));
    }

    @Override
    public IntentSendBlockViewModel createViewModel(IntentSendBlock block, AutoEditorController.RuleViewModel rule) {
        return new IntentSendBlockViewModel(block);
    }
}
