/*
 * Writes a value to a named file from the generated script, either replacing its contents or
 * appending, and round-trips the value and append flag through JSON. The generated code opens the
 * file, optionally switches it to append mode, then writes and closes it.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.ExpressionTransformer;

import org.json.JSONObject;

public class WriteFileBlock extends FileBlock {

    private String value;
    private boolean append;

    public WriteFileBlock() {
    }

    public WriteFileBlock(String fileName, String value, boolean append) {
        super(fileName);
        this.value = value;
        this.append = append;
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        StringBuilder sb = new StringBuilder();
        sb.append("var __tempFile = file(").append(expression(getFileName(), transformer)).append(")\n");
        // appendMode() is emitted only when append is set, and always before the write call.
        if (isAppend()) {
            sb.append("__tempFile.appendMode()\n");
        }
        // The value, like the file name, goes through the inherited expression helper.
        sb.append("__tempFile.write(").append(expression(getValue(), transformer)).append(")\n");
        sb.append("__tempFile.close()");
        return sb.toString();
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.WRITE_FILE;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        value = blockJson.optString("value");
        // A missing "append" key reads as false, so JSON without it gives a block that emits no
        // appendMode() call.
        append = blockJson.optBoolean("append");
    }

    @Override
    public JSONObject toJSON() {
        return super.toJSON().put("value", value).put("append", append);
    }
}
