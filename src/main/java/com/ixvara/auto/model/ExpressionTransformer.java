/*
 * Rewrites the "#{...}" placeholders in a user expression into JavaScript accessors, copying the
 * text outside placeholders unchanged. Each placeholder path is split on dots. The first segment
 * becomes an argument lookup, a known variable, a first or last entry, or a field of the current
 * entry. Each later segment becomes an obtain call, and a trailing numeric index is kept as an
 * array subscript. The variable set starts as a copy of the globals and is changed through
 * addVariable and removeVariable while a rule is generated.
 */
package com.ixvara.auto.model;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class ExpressionTransformer {


    /**
     * Holds the caller's set itself, whereas the globals are copied into variables.
     */
    private Set<String> arguments;
    private Set<String> variables = new HashSet<>();

    public ExpressionTransformer(Set<String> arguments, Set<String> globalVariables) {
        this.arguments = arguments;
        this.variables.addAll(globalVariables);
    }

    public void addVariable(String name) {
        this.variables.add(name);
    }

    public void removeVariable(String name) {
        this.variables.remove(name);
    }

    public String transform(String inputString, boolean isTemplate) {
        // A placeholder ends at the first "}", so a name containing "}" cannot be written inside
        // one.
        String regex = "#\\{([^}]+)\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(inputString);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String expressionInBrackets = matcher.group(1);
            String transformedExpression = transformExpression(expressionInBrackets);
            // Templates wrap each result for interpolation. For example, "'Hi #{name}'" becomes
            // "'Hi ${entry().obtain('name')}'.formatTemplate()".
            if (isTemplate) {
                transformedExpression = "${" + transformedExpression + "}";
            }
            // quoteReplacement stops "$" and "\" in the generated code from being read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(transformedExpression));
        }
        matcher.appendTail(result);
        if (isTemplate) {
            result.append(".formatTemplate()");
        }
        return result.toString();
    }

    private String transformExpression(String expression) {
        StringBuilder jsExpression = new StringBuilder();
        // For example, "total.items[2].price" splits into "total", "items[2]" and "price"; if
        // "total" is a variable, the result is total.obtain('items')[2].obtain('price').
        String[] parts = expression.split("\\.");
        String firstPart = parts[0];
        processPart(jsExpression, firstPart, true);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            processPart(jsExpression, part, false);
        }
        return jsExpression.toString();
    }

    private void processPart(StringBuilder jsExpression, String part, boolean first) {
        // Only a single trailing "[digits]" is recognised; anything else, such as "a[x]", is
        // handled as a plain name.
        Pattern pattern = Pattern.compile("([^\\[]+)(\\[(\\d+)\\])");
        Matcher matcher = pattern.matcher(part);
        if (matcher.matches()) {
            String fieldName = matcher.group(1);
            String index = matcher.group(3);
            if (first) {
                processFirstPart(jsExpression, fieldName);
            } else {
                jsExpression.append(".obtain('").append(StringEscapeUtils.escapeEcmaScript(fieldName)).append("')");
            }
            jsExpression.append("[").append(index).append("]");
        } else {
            if (first) {
                processFirstPart(jsExpression, part);
            } else {
                jsExpression.append(".obtain('").append(StringEscapeUtils.escapeEcmaScript(part)).append("')");
            }
        }
    }

    private void processFirstPart(StringBuilder jsExpression, String fieldName) {
        // Lookup order: arguments win over variables, then names starting with "_first" or
        // "_last", and any other name is read from the current entry.
        if (arguments.contains(fieldName)) {
            jsExpression.append("arg('").append(StringEscapeUtils.escapeEcmaScript(fieldName)).append("')");
        } else {
            if (variables.contains(fieldName)) {
                // Variable names are emitted bare, without quoting or escaping.
                jsExpression.append(fieldName);
            } else {
                // Any name with this prefix, "_first2" as well as "_first", maps to the first
                // entry.
                if (fieldName.startsWith("_first")) {
                    jsExpression.append("lib().firstEntry()");
                } else {
                    if (fieldName.startsWith("_last")) {
                        jsExpression.append("lib().lastEntry()");
                    } else {
                        // otherwise this is a field name
                        jsExpression.append("entry().obtain('").append(StringEscapeUtils.escapeEcmaScript(fieldName)).append("')");
                    }
                }
            }
        }
    }

    /**
     * Hides "." and "'" so a name survives the split on dots, e.g. "a.b" becomes "a&dot;b".
     */
    public static String encodeFieldName(String fieldName) {
        fieldName = fieldName.replaceAll("\\.", "&dot;");
        fieldName = fieldName.replaceAll("'", "&apos;");
        return fieldName;
    }

    /**
     * Reverses encodeFieldName, turning "&dot;" and "&apos;" back into "." and "'".
     */
    public static String decodeFieldName(String fieldName) {
        fieldName = fieldName.replaceAll("&dot;", ".");
        fieldName = fieldName.replaceAll("&apos;", "'");
        return fieldName;
    }
}
