/*
 * Editor for a block that opens an entry. It reuses the base's entry-source combo and builds the
 * block from the selected source.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.actions.EntryBlock;
import com.ixvara.auto.model.actions.OpenEntryBlock;
import com.ixvara.mementofx.controllers.AutoEditorController;

public class OpenEntryBlockEditor extends EntryBlockEditorBase<OpenEntryBlock, OpenEntryBlockEditor.OpenEntryBlockViewModel> {

    public static class OpenEntryBlockViewModel extends EntryBlockEditorBase.EntryBlockViewModelBase {
        public OpenEntryBlockViewModel(EntryBlock block, String libUUID) {
            super(block, libUUID);
        }

        @Override
        public AutoBlock createBlock() {
            // A null selection in the combo gives a block with a null entry source.
            return new OpenEntryBlock(entrySourceProperty().get());
        }
    }


    @Override
    public OpenEntryBlockViewModel createViewModel(OpenEntryBlock block, AutoEditorController.RuleViewModel rule) {
        // The rule's library UUID is passed so the description can format the entry source for
        // that library.
        return new OpenEntryBlockViewModel(block, rule.getLibUUID());
    }

}
