/*
 * Reads a whole file into a script variable and exposes that variable as the block's output.
 * generateJavaScript opens the file, reads it all, closes it and registers the output alias with
 * the transformer, and createOutputVariable reports the same alias.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlockOutput;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.AutoVariable;
import com.ixvara.auto.model.ExpressionTransformer;
import com.ixvara.auto.model.IBlockOutVariable;

import org.json.JSONObject;

public class ReadFileBlock extends FileBlock implements IBlockOutVariable {

    /**
     * The default output alias is "file_data".
     */
    private AutoBlockOutput result = new AutoBlockOutput("file_data", false);

    public ReadFileBlock() {
    }

    public ReadFileBlock(String fileName, AutoBlockOutput result) {
        super(fileName);
        this.result = result;
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        StringBuilder sb = new StringBuilder();
        sb.append("var __tempFile = file(").append(expression(getFileName(), transformer)).append(")\n");
        // A non-shared output is declared with var, and a shared one is assigned without it; for
        // example, alias file_data, not shared, gives var file_data = __tempFile.readAll().
        if (!result.isShare()) {
            sb.append("var ");
        }
        sb.append(result.getAlias()).append(" = ");
        sb.append("__tempFile.readAll()\n");
        sb.append("__tempFile.close()");
        // This runs on every generation, so the transformer learns the alias as a variable.
        transformer.addVariable(result.getAlias());
        return sb.toString();
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.READ_FILE;
    }

    @Override
    public AutoVariable createOutputVariable() {
        return new AutoVariable(result.getAlias());
    }

    @Override
    public AutoBlockOutput getBlockOutput() {
        return result;
    }

    @Override
    public JSONObject toJSON() {
        return super.toJSON().put("output", result.toJSON());
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        // Without an "output" key, the current output is kept.
        if (blockJson.has("output")) {
            result = AutoBlockOutput.fromJSON(blockJson.getJSONObject("output"));
        }
    }
}
