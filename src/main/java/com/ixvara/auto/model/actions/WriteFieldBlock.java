/*
 * Generates a setById call that writes a value into one field of the target entry, and round-trips
 * entry source, field id and value through JSON. A value starting with "@{" is written as an
 * escaped string literal; any other value goes through the expression helper. validate requires a
 * field id before the inherited checks.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.AutoRules;
import com.ixvara.auto.model.ExpressionTransformer;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class WriteFieldBlock extends EntryBlock {


    public static final String CONTENT_VALUE_PREFIX = "@";
    private String fieldId;
    private String value;

    public WriteFieldBlock() {
    }

    public WriteFieldBlock(String entrySource, String fieldId, String value) {
        super(entrySource);
        this.fieldId = fieldId;
        this.value = value;
    }

    @Override
    public JSONObject toJSON() {
        return super.toJSON().put("field_id", fieldId).put("value", value);
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);

        // getString throws a JSONException when "field_id" is missing, unlike the optional
        // "value".
        fieldId = blockJson.getString("field_id");
        value = blockJson.optString("value");
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        if (isContentValue(value)) {
            // The whole value, "@{" included, becomes the literal: value @{x} and field f with the
            // default source give entry().setById('f','@{x}');.
            return  getEntrySource() + ".setById('" + fieldId + "','"
                    + StringEscapeUtils.escapeEcmaScript(value)
                    + "');";
        } else {
            // fieldId is placed inside quotes as it stands, while value is inserted as code.
            return  getEntrySource() + ".setById('" + fieldId + "', " + expression(value, transformer) + ");";
        }
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.WRITE_FIELD;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String validate(AutoRules rules) {
        if (StringUtils.isEmpty(getFieldId())) {
            return "auto_validate_field_must_not_be_empty";
        }
        return super.validate(rules);
    }

    //以"@{"开头的值按字面内容写入，不作为表达式
    public static boolean isContentValue(String value) {
        return (value != null) && (value.startsWith("@{"));
    }

    public WriteFieldBlock setFieldId(String fieldId) {
        this.fieldId = fieldId;
        return this;
    }
}
