/*
 * Emits one statement that moves the entry given by the inherited entry source to the trash, so
 * source e gives e.trash();, and adds no JSON fields of its own.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.ExpressionTransformer;

public class DeleteEntryBlock extends EntryBlock {

    public DeleteEntryBlock() {}

    public DeleteEntryBlock(String entrySource) {
        super(entrySource);
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        return getEntrySource() + ".trash();";
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.DELETE_ENTRY;
    }

}
