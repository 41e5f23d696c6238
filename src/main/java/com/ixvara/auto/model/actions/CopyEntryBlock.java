/*
 * Emits a script that duplicates the entry named by the inherited entry source and, when the
 * output alias is non-empty, stores the copy in that variable and registers it with the
 * transformer.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlockOutput;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.AutoVariable;
import com.ixvara.auto.model.ExpressionTransformer;
import com.ixvara.auto.model.IBlockOutVariable;

import org.apache.commons.lang3.StringUtils;

public class CopyEntryBlock extends EntryBlock implements IBlockOutVariable {

    private AutoBlockOutput result = new AutoBlockOutput("copied_entry", false);

    public CopyEntryBlock() { }

    public CopyEntryBlock(String value, AutoBlockOutput output) {
        super(value);
        this.result = output;
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        StringBuilder sb = new StringBuilder();
        String resultAlias = result.getAlias();
        // With an empty alias only the bare duplicate() call is emitted and no variable is
        // registered; with alias copied_entry, unshared, the script is var copied_entry = followed
        // by the source and .duplicate().
        if (StringUtils.isNotEmpty(resultAlias)) {
            if (!result.isShare()) {
                sb.append("var ");
            }
            sb.append(resultAlias).append(" = ");
            transformer.addVariable(resultAlias);
        }
        sb.append(getEntrySource()).append(".duplicate()");
        return sb.toString();
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.COPY_ENTRY;
    }

    @Override
    public AutoVariable createOutputVariable() {
        // The output variable is typed as entry, with no library ID.
        return new AutoVariable(result.getAlias(), "entry", null);
    }

    @Override
    public AutoBlockOutput getBlockOutput() {
        return result;
    }

    public CopyEntryBlock setBlockOutput(AutoBlockOutput result) {
        this.result = result;
        return this;
    }
}
