/*
 * Models a loop step of an automation as a block that round-trips through JSON and emits the
 * opening of a JavaScript for...of loop. toJSON and parseJSON map the loop type, iterable
 * expression, alias, class, sort key and optional FilterBlock condition to JSON keys.
 * generateJavaScript writes code only for EACH loops and leaves the loop open, so a subclass or
 * caller must supply the body and the closing braces.
 */
package com.ixvara.auto.model;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class LoopBlock extends AutoBlock {

    public static enum LoopType {
        ONE, EACH, DEMAND
    }

    private LoopType loopType = LoopType.ONE;
    /**
     * Script text that must evaluate to something iterable; it is inserted verbatim after 'of' in
     * the loop header.
     */
    private String each = "lib().entries()";
    /**
     * Loop variable name; when empty, the loop binds items to i instead and the sort key is not
     * applied.
     */
    private String alias = "loopItem";
    /**
     * Either a plain class name such as entry, or a class name and a parent ID joined by $ as
     * eachClass() builds it; getEachClassName and getEachParentId split it again.
     */
    private String eachClass = "entry";
    /**
     * Optional; when set, the loop body is wrapped in an if on its test code, and its filter code
     * may be placed before the loop.
     */
    private FilterBlock condition;

    /**
     * Sort key passed to mementoSort; null or empty leaves each in its own order.
     */
    private String sort;

    @Override
    public JSONObject toJSON() {
        // org.json drops keys whose value is null, so a null condition or sort is omitted here and
        // parseJSON reads it back as no condition and an empty sort.
        return super.toJSON()
                .put("loop_type", loopType.name())
                .put("each", each)
                .put("each_class", eachClass)
                .put("condition", condition == null ? null : condition.toJSON())
                .put("sort", sort)
                .put("alias", alias);
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        // loop_type is required: a missing key throws JSONException and an unknown name throws
        // IllegalArgumentException.
        loopType = LoopType.valueOf(blockJson.getString("loop_type"));
        // optString yields an empty string for a missing key, so absent each, alias, each_class or
        // sort replace the field defaults with empty strings; an empty alias selects the i
        // fallback in generateJavaScript.
        each = blockJson.optString("each");
        alias = blockJson.optString("alias");
        eachClass = blockJson.optString("each_class");
        sort = blockJson.optString("sort");
        // Without a condition key the condition field keeps whatever value it already had.
        if (blockJson.has("condition")) {
            condition = new FilterBlock();
            condition.parseJSON(blockJson.getJSONObject("condition"));
        }
    }

    public LoopType getLoopType() {
        return loopType;
    }

    public LoopBlock setLoopType(LoopType loopType) {
        this.loopType = loopType;
        return this;
    }

    public String getEachClass() {
        return eachClass;
    }

    public LoopBlock setEachClass(String eachClass) {
        this.eachClass = eachClass;
        return this;
    }

    public String getAlias() {
        return alias;
    }

    public LoopBlock setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public String getSort() {
        return sort;
    }

    public LoopBlock setSort(String sort) {
        this.sort = sort;
        return this;
    }

    public String getEach() {
        return each;
    }

    public LoopBlock setEach(String each) {
        this.each = each;
        return this;
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        StringBuilder sb = new StringBuilder();
        // only EACH loops produce code; ONE and DEMAND generate nothing
        if (loopType == LoopType.EACH) {

            if (StringUtils.isNotEmpty(alias)) {
                // The filter code is emitted before the loop.
                if (condition != null && FilterBlock.isFilter(condition.getExpression())) {
                    sb.append(condition.generateFilterJavaScript(alias));
                }

                // With alias loopItem, each lib().entries() and sort name this writes for (let
                // loopItem of mementoSort(lib().entries(), 'name')) {; escapeEcmaScript keeps
                // quotes in the sort key from ending the string literal.
                sb.append("for (let " + alias + " of " + (StringUtils.isEmpty(sort) ? each : "mementoSort(" + each + ", '" + StringEscapeUtils.escapeEcmaScript(sort) + "')") + ") {\n");
                transformer.addVariable(alias);
            } else {
                if (condition != null && FilterBlock.isFilter(condition.getExpression())) {
                    sb.append(condition.generateFilterJavaScript("i"));
                }
                // Without an alias the items are bound to i and sort is ignored.
                sb.append("for (let i of " + each + ") {\n");
            }

            if (condition != null) {
                // The test refers to the same variable the header declared, the alias or i.
                sb.append("if (").append(condition.generateTestJavaScript(StringUtils.isNotEmpty(alias) ? alias : "i", transformer)).append(") {\n");
            }

        }
        return sb.toString();
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.LOOP;
    }

    public FilterBlock getCondition() {
        return condition;
    }

    public LoopBlock setCondition(FilterBlock condition) {
        this.condition = condition;
        return this;
    }

    public static String eachClass(String clazz, String parentId) {
        // Builds the each_class value: eachClass("entry", "abc") gives entry$abc, while a null or
        // empty parentId gives plain entry.
        return clazz + (StringUtils.isNotEmpty(parentId) ? "$" + parentId : "");
    }

    public String getEachParentId() {
        // Text after the first $, so entry$abc gives abc; without a $ the result is null.
        return eachClass.contains("$") ? eachClass.substring(eachClass.indexOf("$") + 1) : null;
    }

    public String getEachClassName() {
        // Text before the first $, so entry$abc gives entry; without a $ the whole value is
        // returned.
        return eachClass.contains("$") ? eachClass.substring(0, eachClass.indexOf("$")) : eachClass;
    }

}
