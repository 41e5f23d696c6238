/*
 * Editor for delete-entry blocks. The shared entry-source UI comes from EntryBlockEditorBase, so
 * only view model creation and block rebuilding live here.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.actions.DeleteEntryBlock;
import com.ixvara.auto.model.actions.EntryBlock;
import com.ixvara.mementofx.controllers.AutoEditorController;

public class DeleteEntryBlockEditor extends EntryBlockEditorBase<DeleteEntryBlock, DeleteEntryBlockEditor.DeleteEntryBlockViewModel> {

  @Override
  public DeleteEntryBlockViewModel createViewModel(DeleteEntryBlock block, AutoEditorController.RuleViewModel rule) {
    return new DeleteEntryBlockViewModel(block, rule.getLibUUID());
  }

  public static class DeleteEntryBlockViewModel extends EntryBlockEditorBase.EntryBlockViewModelBase {
    public DeleteEntryBlockViewModel(EntryBlock block, String libUUID) {
      super(block, libUUID);
    }

    /**
     * Rebuilds the block from nothing but the current entry source.
     */
    @Override
    public AutoBlock createBlock() {
      return new DeleteEntryBlock(entrySourceProperty().get());
    }
  }
}
