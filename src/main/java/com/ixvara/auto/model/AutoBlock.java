/*
 * Base type for rule steps: each subclass reports its kind through getType, renders itself as
 * JavaScript text, and round-trips through JSON. fromJSON reads the "type" name and falls back to
 * UNKNOWN for names the enum lacks. It asks the enum for a blank instance and lets that instance
 * fill itself through parseJSON. A subclass that overrides parseJSON keeps the disabled flag only
 * if it calls super. Text fields go through expression(): a leading "=" marks code for the
 * transformer, and any other text becomes a quoted JavaScript string literal.
 */
package com.ixvara.auto.model;

import java.io.Serializable;
import java.util.function.Consumer;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

public abstract class AutoBlock implements Serializable {

    private boolean disabled;

    public abstract AutoBlockType getType();

    public JSONObject toJSON() {
        JSONObject jsonBlock = new JSONObject();
        jsonBlock.put("type", getType().name());
        if (disabled) {
            jsonBlock.put("disabled", true);
        }
        return jsonBlock;
    }

    public static AutoBlock fromJSON(JSONObject jsonBlock) {
        // getString throws if "type" is missing, while a name the enum does not know yields null
        // rather than an exception.
        AutoBlockType autoBlockType = EnumUtils.getEnum(AutoBlockType.class, jsonBlock.getString("type"));
        if (autoBlockType == null) {
            autoBlockType = AutoBlockType.UNKNOWN;
        }
        AutoBlock block = autoBlockType.empty();
        block.parseJSON(jsonBlock);
        return block;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public AutoBlock setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public void parseJSON(JSONObject jsonBlock) {
        this.disabled = jsonBlock.optBoolean("disabled", false);
    }

    public abstract String generateJavaScript(ExpressionTransformer transformer);

    protected boolean isExpression(String text) {
        return text != null && text.startsWith("=");
    }

    protected boolean isTemplate(String text) {
        String trimmedText = text.trim();
        // Both ends are tested on the trimmed text, so a lone quote character such as "'" also
        // counts as a template.
        return (trimmedText.startsWith("\"") && trimmedText.endsWith("\"")) || (trimmedText.startsWith("'") && trimmedText.endsWith("'"));
    }

    protected String expression(String expression, ExpressionTransformer transformer) {
        if (isExpression(expression)) {
            // For example, "=#{price} * 2" hands "#{price} * 2" to the transformer as a
            // non-template, "='Total #{sum}'" is passed as a template, and plain "abc" becomes the
            // literal 'abc'.
            return transformer.transform(expression.substring(1), isTemplate(expression.substring(1)));
        }
        return "'" + StringEscapeUtils.escapeEcmaScript(expression) + "'";
    }

    /**
     * Visits only this block itself.
     */
    public void blocksTraverse(Consumer<AutoBlock> consumer) {
        consumer.accept(this);
    }

    /**
     * Null means nothing to report; the base type performs no checks.
     */
    public String validate(AutoRules autoRules) {
        return null;
    }
}
