/*
 * Editor for a notification block with a title, an icon and a text. The view model copies all
 * three from the block and rebuilds a notification from them, using the title as description.
 * createProperties offers a compact field for the title and a full field for the text. The icon
 * has no editor here, so its loaded value passes through unchanged into the rebuilt block.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.actions.NotificationBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.automation.picker.DefaultAutoBlockValuesSource;
import com.ixvara.mementofx.controllers.AutoEditorController;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;

public class NotificationBlockEditor implements IBlockEditor<NotificationBlock, NotificationBlockEditor.NotificationBlockViewModel> {

    public static class NotificationBlockViewModel extends AutoEditorController.BlockViewModelBase {
        private final StringProperty title;
        /**
         * Loaded from the block and copied back by createBlock; nothing in this editor changes it.
         */
        private final StringProperty icon;
        private final StringProperty text;

        public NotificationBlockViewModel(NotificationBlock block) {
            super(block);
            title = new SimpleStringProperty(block.getTitle());
            icon = new SimpleStringProperty(block.getIcon());
            text = new SimpleStringProperty(block.getText());
        }

        @Override
        public NotificationBlock createBlock() {
            // The block is rebuilt with chained setters from the three current property values.
            return new NotificationBlock()
                    .setTitle(title.get())
                    .setIcon(icon.get())
                    .setText(text.get());
        }

        @Override
        public StringProperty description() {
            return title;
        }
    }


    @Override
    public List<Node> createProperties(NotificationBlockViewModel block, AutoBlockContext blockContext) {
        return List.of(
                new AutoBlockValueField(
                        "title",
                        block.title,
                        () -> new DefaultAutoBlockValuesSource(blockContext),
                        true),
                new AutoBlockValueField(
                        "auto.message",
                        block.text,
                        () -> new DefaultAutoBlockValuesSource(blockContext),
                        false)
        );
    }

    @Override
    public NotificationBlockViewModel createViewModel(NotificationBlock block, AutoEditorController.RuleViewModel rule) {
        return new NotificationBlockViewModel(block);
    }
}
