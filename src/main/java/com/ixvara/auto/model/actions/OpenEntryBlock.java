/*
 * Generates code that shows the entry named by the inherited entry source; the default gives
 * entry().show();.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.ExpressionTransformer;

public class OpenEntryBlock extends EntryBlock {

    public OpenEntryBlock() {
    }

    public OpenEntryBlock(String entrySource) {
        super(entrySource);
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        // The entry source is inserted as raw code, not through the expression helper.
        return  getEntrySource() + ".show();";
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.OPEN_ENTRY;
    }
}
