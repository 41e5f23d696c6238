/*
 * Maps each automation block type to the constructor of its editor, and builds a block's view
 * model through the matching editor. The table is filled once in the static initializer and only
 * read afterwards.
 */
package com.ixvara.mementofx.automation;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.mementofx.automation.editors.AIAskBlockEditor;
import com.ixvara.mementofx.automation.editors.AggregationBlockEditor;
import com.ixvara.mementofx.automation.editors.CreateEntryBlockEditor;
import com.ixvara.mementofx.automation.editors.DeleteEntryBlockEditor;
import com.ixvara.mementofx.automation.editors.DialogBlockEditor;
import com.ixvara.mementofx.automation.editors.EmailBlockEditor;
import com.ixvara.mementofx.automation.editors.IntentSendBlockEditor;
import com.ixvara.mementofx.automation.editors.MessageBlockEditor;
import com.ixvara.mementofx.automation.editors.NotificationBlockEditor;
import com.ixvara.mementofx.automation.editors.OpenEntryBlockEditor;
import com.ixvara.mementofx.automation.editors.ReadFileBlockEditor;
import com.ixvara.mementofx.automation.editors.RunRuleBlockEditor;
import com.ixvara.mementofx.automation.editors.ScriptBlockEditor;
import com.ixvara.mementofx.automation.editors.WriteFieldBlockEditor;
import com.ixvara.mementofx.automation.editors.WriteFileBlockEditor;
import com.ixvara.mementofx.controllers.AutoEditorController;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class BlockEditorFactory {
    /**
     * One supplier per type, so every lookup builds a new editor instance rather than sharing one.
     */
    private final static Map<AutoBlockType, Supplier<IBlockEditor<?, ?>>> blockEditors = new HashMap<>();

    static {
        blockEditors.put(AutoBlockType.MESSAGE, MessageBlockEditor::new);
        blockEditors.put(AutoBlockType.WRITE_FIELD, WriteFieldBlockEditor::new);
        blockEditors.put(AutoBlockType.AGGREGATION, AggregationBlockEditor::new);
        blockEditors.put(AutoBlockType.CREATE_ENTRY, CreateEntryBlockEditor::new);
        blockEditors.put(AutoBlockType.OPEN_ENTRY, OpenEntryBlockEditor::new);
        blockEditors.put(AutoBlockType.DELETE_ENTRY, DeleteEntryBlockEditor::new);
        blockEditors.put(AutoBlockType.SCRIPT, ScriptBlockEditor::new);
        blockEditors.put(AutoBlockType.RUN_RULE, RunRuleBlockEditor::new);
        blockEditors.put(AutoBlockType.EMAIL, EmailBlockEditor::new);
        blockEditors.put(AutoBlockType.DIALOG, DialogBlockEditor::new);
        blockEditors.put(AutoBlockType.READ_FILE, ReadFileBlockEditor::new);
        blockEditors.put(AutoBlockType.WRITE_FILE, WriteFileBlockEditor::new);
        blockEditors.put(AutoBlockType.NOTIFICATION, NotificationBlockEditor::new);
        blockEditors.put(AutoBlockType.INTENT_SEND, IntentSendBlockEditor::new);
        blockEditors.put(AutoBlockType.AI_ASK, AIAskBlockEditor::new);
    }

    /**
     * Returns null for a type with no registered editor. The cast is unchecked, so the caller's
     * type arguments must match the block and view-model types of the registered editor, or a
     * ClassCastException appears later, at the point where the typed value is used.
     */
    public static <T extends AutoBlock, M extends AutoEditorController.BlockViewModelBase> IBlockEditor<T, M> get(AutoBlockType blockType) {
        return blockEditors.containsKey(blockType) ? (IBlockEditor<T, M>) blockEditors.get(blockType).get() : null;
    }

    /**
     * Returns an empty Optional for unregistered block types. Otherwise the new view model starts
     * enabled exactly when the block is not marked disabled.
     */
    public static Optional<AutoEditorController.BlockViewModelBase> create(AutoBlock block,
                                                                           AutoEditorController.RuleViewModel ruleViewModel) {
        IBlockEditor<AutoBlock, AutoEditorController.BlockViewModelBase> factory = BlockEditorFactory.get(block.getType());
        if (factory != null) {
            AutoEditorController.BlockViewModelBase blockViewModel = factory.createViewModel(block, ruleViewModel);
            blockViewModel.enabledProperty().set(!block.isDisabled());
            return Optional.of(blockViewModel);
        }
        return Optional.empty();
    }

}
