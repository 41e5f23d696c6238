/*
 * Filters text fields with six conditions: contains, not contains, equal and not equal, all
 * compared case-insensitively, plus empty and not empty. createFilterOption builds a condition
 * ChoiceBox and a TextArea with ids "condition" and "text", which saveRule looks up to build a
 * fresh rule. The stored condition is the ChoiceBox index. toExpr renders an expression string,
 * test evaluates the same conditions on an EntryField, and description builds a readable label.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public class StringFieldFilter implements IFieldFilter<StringFieldFilter.StringFieldFilterRule> {
    /**
     * The order must match the index constants below, because the ChoiceBox index is stored as
     * conditionType.
     */
    private static String[] conditionCode = {"filter.contains", "filter.not_contains", "filter.equal", "filter.not_equal", "filter.empty", "filter.not_empty"};

    private static final int CONDITION_CONTAINS = 0;
    private static final int CONDITION_NOT_CONTAINS = 1;
    private static final int CONDITION_EQUAL = 2;
    private static final int CONDITION_NOT_EQUAL = 3;
    private static final int EMPTY = 4;
    private static final int NOT_EMPTY = 5;

    @Override
    public Node createFilterOption(StringFieldFilterRule rule, FieldTemplate template) {
        VBox vBox = new VBox(5);
        ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(
                Arrays.stream(conditionCode).map(CommonStrings::getString).collect(Collectors.toList())));
        // Selection is by index, so a saved conditionType reopens on the same condition.
        choiceBox.getSelectionModel().select(rule.conditionType);
        choiceBox.setId("condition");
        choiceBox.setPrefWidth(-1);
        choiceBox.setMaxWidth(Double.MAX_VALUE);
        vBox.getChildren().add(choiceBox);

        // A TextArea allows multi-line text, which is compared as entered, line breaks included.
        TextArea field = new TextArea(rule.text);
        field.setId("text");
        field.setPrefRowCount(2);
        field.setPrefColumnCount(15);
        vBox.getChildren().add(field);
        return vBox;
    }

    @Override
    public StringFieldFilterRule saveRule(Node node) {
        StringFieldFilterRule baseRule = new StringFieldFilterRule();
        ChoiceBox choiceBox = (ChoiceBox) node.lookup("#condition");
        // An unselected ChoiceBox gives -1. Such a rule matches everything in test and renders as
        // "true" in toExpr.
        baseRule.conditionType = choiceBox.getSelectionModel().getSelectedIndex();
        baseRule.text = ((TextArea)node.lookup("#text")).getText();
        return baseRule;
    }

    @Override
    public String toExpr(String alias, StringFieldFilterRule rule, FieldTemplate fieldTemplate) {
        // The text is lowercased before escaping. For example, "Ab" with CONTAINS gives
        // indexOf(lower(x) , "ab") != -1.
        String lowerCaseText = IFieldFilter.escapeExprString(rule.text.toLowerCase());
        // The "true" default makes an unknown condition match all, in line with test returning
        // true.
        String result = "true";

        switch (rule.conditionType) {
            case CONDITION_CONTAINS:
                result = "indexOf(lower(" + alias + ") , \"" + lowerCaseText + "\") != -1";
                break;
            case CONDITION_NOT_CONTAINS:
                result = "indexOf(lower(" + alias + ") , \"" + lowerCaseText + "\") == -1";
                break;
            case CONDITION_EQUAL:
                result = "lower(" + alias + ") == \"" + lowerCaseText + "\"";
                break;
            case CONDITION_NOT_EQUAL:
                result = "lower(" + alias + ") != \"" + lowerCaseText + "\"";
                break;
            case EMPTY:
                result = alias + " == nil";
                break;
            case NOT_EMPTY:
                result = alias + " != nil";
                break;
        }

        return result;
    }

    @Override
    public StringFieldFilterRule createDefaultRules() {
        return new StringFieldFilterRule();
    }

    public static class StringFieldFilterRule implements IFilterRules {
        /**
         * Persisted under the JSON keys "t" and "type".
         */
        @SerializedName("t")
        private String text = "";

        @SerializedName("type")
        private int conditionType = CONDITION_CONTAINS;

        @Override
        public boolean test(EntryField field) {

            String stringValue = field.getStringValue();
            if (conditionType == EMPTY) {
                return field.isEmptyValue();
            }
            if (conditionType == NOT_EMPTY) {
                return !field.isEmptyValue();
            }

            // A null value counts as empty text. So EQUAL with empty text matches it, and CONTAINS
            // with empty text matches every entry.
            if (stringValue == null) {
                stringValue = "";
            }
            switch (conditionType) {
                case CONDITION_CONTAINS:
                    return stringValue.toLowerCase().contains(text.toLowerCase());
                case CONDITION_NOT_CONTAINS:
                    return !stringValue.toLowerCase().contains(text.toLowerCase());
                case CONDITION_EQUAL:
                    return stringValue.equalsIgnoreCase(text);
                case CONDITION_NOT_EQUAL:
                    return !stringValue.equalsIgnoreCase(text);
            }
            // Any unrecognised condition index matches every entry.
            return true;
        }

        @Override
        public String description(FieldTemplate template) {

            // An out-of-range index reads the label for the "unknown" key.
            String result = CommonStrings.getString((conditionType >= 0 && conditionType < conditionCode.length) ?
                    conditionCode[conditionType] : "unknown");
            if (thisRuleWithValue(conditionType)) {
                result += " " + text;
            }
            return result;
        }

        /**
         * EMPTY and NOT_EMPTY carry no text, so description shows only their label.
         */
        private static boolean thisRuleWithValue(int conditionType) {
            return (conditionType != StringFieldFilter.EMPTY && conditionType != StringFieldFilter.NOT_EMPTY);
        }
    }

}
