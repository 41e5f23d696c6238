/*
 * A condition that is either a stored filter, marked by a leading "@{", or an ordinary expression.
 * For a filter, generateFilterJavaScript declares a named filter object and generateTestJavaScript
 * tests the entry against it, so the declaration must be emitted first. For an expression, the
 * test is the expression itself. generateJavaScript produces no script of its own.
 */
package com.ixvara.auto.model;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

public class FilterBlock extends AutoBlock {

    public static final String FILTER_VALUE_PREFIX = "@";

    private String expression;

    public FilterBlock() {
    }

    public FilterBlock(String condition) {
        this.expression = condition;
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        return "";
    }

    public String generateTestJavaScript(String entryVariable, ExpressionTransformer transformer) {
        if (isFilter(expression)) {
            // Keeps only the ASCII letters of the entry expression, so "entry()" gives
            // "entry_filter", the same name generateFilterJavaScript declares.
            String varName = entryVariable.replaceAll("[^a-zA-Z]", "");
            return varName + "_filter.test(" + entryVariable + ")";
        }
        return expression(expression, transformer);
    }

    public String generateFilterJavaScript(String entryVariable) {
        String varName = entryVariable.replaceAll("[^a-zA-Z]", "");
        return "let "+varName+"_filter = mementoFilter('" + StringEscapeUtils.escapeEcmaScript(expression) + "');\n";
    }

    public AutoBlockType getType() {
        return AutoBlockType.CONDITION;
    }

    @Override
    public JSONObject toJSON() {
        // Writes only "expression", without "type" or "disabled"; BlockContainer adds the type
        // when a filter sits in a block list.
        return new JSONObject().put("expression", expression);
    }


    @Override
    public void parseJSON(JSONObject jsonObject) {
        super.parseJSON(jsonObject);
        // getString throws when "expression" is missing.
        expression = jsonObject.getString("expression");
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public static boolean isFilter(String expression) {
        return expression != null && expression.startsWith("@{");
    }
}
