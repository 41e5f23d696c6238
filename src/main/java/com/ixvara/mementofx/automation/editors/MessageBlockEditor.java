/*
 * Editor for a block that shows a message. Its view model keeps the message text, uses it as the
 * description and rebuilds the block from it. createProperties gives a single full-size expression
 * field bound to the text, with the default value picker.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.actions.MessageBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.automation.picker.DefaultAutoBlockValuesSource;
import com.ixvara.mementofx.controllers.AutoEditorController;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;

public class MessageBlockEditor implements IBlockEditor<MessageBlock, MessageBlockEditor.MessageBlockViewModel> {

    public static class MessageBlockViewModel extends AutoEditorController.BlockViewModelBase {
        /**
         * The only edited value; createBlock reads it, description exposes it and messageProperty
         * lets other code bind to it.
         */
        private final StringProperty message;

        public MessageBlockViewModel(MessageBlock block) {
            super(block);
            message = new SimpleStringProperty(block.getMessage());
        }

        @Override
        public MessageBlock createBlock() {
            return new MessageBlock(message.get());
        }

        @Override
        public StringProperty description() {
            return message;
        }

        public StringProperty messageProperty() {
            return message;
        }
    }


    @Override
    public List<Node> createProperties(MessageBlockViewModel block, AutoBlockContext blockContext) {
        // The field is labelled by the "auto.message" key and is not compact, so it gets the
        // larger layout.
        return List.of(new AutoBlockValueField(
                "auto.message",
                block.message,
                () -> new DefaultAutoBlockValuesSource(blockContext),
                false));
    }

    @Override
    public MessageBlockViewModel createViewModel(MessageBlock block, AutoEditorController.RuleViewModel rule) {
        return new MessageBlockViewModel(block);
    }
}
