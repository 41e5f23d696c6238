/*
 * Defines a filter rule for script-valued fields, where one condition index chooses among nine
 * numeric and text comparisons. createFilterOption takes a script rule as is, converts a
 * number-filter rule, or falls back to a default rule. It then builds a VBox with a condition
 * ChoiceBox and two text fields whose ids saveRule later looks up. toExpr renders the rule as an
 * expression string over an alias, while ScriptFieldFilterRule.test evaluates it directly against
 * an EntryField. The deserializer accepts both the "conditionType"/"text"/"text2" keys and the
 * short "t"/"v"/"v2" keys, applying the same index shift as convertRule to the latter.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.resources.CommonStrings;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ScriptFieldFilter implements IFieldFilter<IFilterRules> {
    /**
     * The array order must match the index constants below. The ChoiceBox index is stored directly
     * as conditionType, and description reads its label from here, so reordering changes the
     * meaning of saved rules.
     */
    private static String[] conditionCode = {"filter.less", "filter.greater", "filter.equal", "filter.not_equal",
            "filter.contains", "filter.not_contains", "filter.empty", "filter.not_empty", "filter.between"};

    /**
     * Each constant is both a ChoiceBox index and the persisted conditionType value.
     */
    private static final int CONDITION_LESS = 0;
    private static final int CONDITION_GREATER = 1;
    private static final int CONDITION_EQUAL = 2;
    private static final int CONDITION_NOT_EQUAL = 3;
    private static final int CONDITION_CONTAINS = 4;
    private static final int CONDITION_NOT_CONTAINS = 5;
    private static final int EMPTY = 6;
    private static final int NOT_EMPTY = 7;
    private static final int BETWEEN = 8;


    @Override
    public Node createFilterOption(IFilterRules baseRule, FieldTemplate template) {
        ScriptFieldFilterRule rule;

        // A number-filter rule is converted so its value and conditions carry over. Any other rule
        // type, including null, falls through to the default rule.
        if (baseRule instanceof ScriptFieldFilterRule) {
            rule = (ScriptFieldFilterRule) baseRule;
        } else if (baseRule instanceof NumberFieldFilter.NumberFieldFilterRule){
            rule = convertRule((NumberFieldFilter.NumberFieldFilterRule) baseRule);
        } else {
            rule = createDefaultRules();
        }

        VBox vBox = new VBox(5);
        ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(
                Arrays.stream(conditionCode).map(CommonStrings::getString).collect(Collectors.toList())));
        // Selection is by index, so conditionType maps directly to an entry of conditionCode.
        choiceBox.getSelectionModel().select(rule.conditionType);
        choiceBox.setId("condition");
        // A pref width of -1 means computed size; together with the unbounded max width, the
        // ChoiceBox stretches to the VBox width.
        choiceBox.setPrefWidth(-1);
        choiceBox.setMaxWidth(Double.MAX_VALUE);
        vBox.getChildren().add(choiceBox);

        TextField field = new TextField(rule.text);
        field.setId("text");
        field.setPrefColumnCount(15);
        vBox.getChildren().add(field);

        TextField field2 = new TextField(rule.text2);
        field2.setId("text2");
        field2.setPrefColumnCount(15);
        // Binding managed to visible makes the hidden second field take no layout space.
        field2.managedProperty().bind(field2.visibleProperty());
        // The second value field is shown only while BETWEEN is selected, since only that
        // condition reads text2.
        field2.visibleProperty().bind(choiceBox.getSelectionModel().selectedIndexProperty().isEqualTo(BETWEEN));
        vBox.getChildren().add(field2);
        return vBox;
    }

    @Override
    public String toExpr(String alias, IFilterRules rule, FieldTemplate fieldTemplate) {
        ScriptFieldFilterRule ruleBase = (ScriptFieldFilterRule) rule;
        // The escaped text feeds only the quoted string cases. The less, greater and between cases
        // place the raw text directly as an operand.
        String stringValue = IFieldFilter.escapeExprString(ruleBase.text);

        // result stays null when conditionType is outside 0..8, such as -1 saved with no
        // selection.
        String result = null;
        switch (ruleBase.conditionType){
            case CONDITION_LESS:
                result = alias + " < " + ruleBase.text;
                break;
            case CONDITION_GREATER:
                result = alias + " > " + ruleBase.text;
                break;
            case CONDITION_EQUAL:
                // string() lets numeric values compare as text. For example, alias x and text "Ab"
                // give lower(string(x)) == "ab".
                result = "lower(string(" + alias + ")) == \"" + StringUtils.lowerCase(stringValue) + "\"";
                break;
            case CONDITION_NOT_EQUAL:
                result = "lower(string(" + alias + ")) != \"" + StringUtils.lowerCase(stringValue) + "\"";
                break;
            case CONDITION_CONTAINS:
                result = "indexOf(lower(string(" + alias + ")) , \""+StringUtils.lowerCase(stringValue)+"\") != -1";
                break;
            case CONDITION_NOT_CONTAINS:
                result = "indexOf(lower(string(" + alias + ")) , \""+StringUtils.lowerCase(stringValue)+"\") == -1";
                break;
            case EMPTY:
                result = alias + " == nil";
                break;
            case NOT_EMPTY:
                result = alias + " != nil";
                break;
            case BETWEEN:
                // Both bounds are exclusive. Texts "1" and "5" give x > 1 && x < 5.
                result = alias + " > " + ruleBase.text + " && " + alias + " < " + ruleBase.text2;
                break;
        }
        return result;
    }

    private ScriptFieldFilterRule convertRule(NumberFieldFilter.NumberFieldFilterRule rule) {
        ScriptFieldFilterRule scriptRule = new ScriptFieldFilterRule();
        scriptRule.text = String.valueOf(rule.value);
        scriptRule.text2 = String.valueOf(rule.value2);
        scriptRule.conditionType = rule.conditionType;
        // Number indices 0..3 are kept as is, and from 4 they shift by two. So 4 becomes 6
        // (EMPTY), 5 becomes 7 (NOT_EMPTY) and 6 becomes 8 (BETWEEN).
        if (rule.conditionType >= 4) {
            scriptRule.conditionType += 2; // number conditions from index 4 shift past contains / not contains
        }
        return scriptRule;
    }

    @Override
    public ScriptFieldFilterRule saveRule(Node node) {
        ScriptFieldFilterRule baseRule = createDefaultRules();
        ChoiceBox choiceBox = (ChoiceBox) node.lookup("#condition");
        // getSelectedIndex returns -1 when nothing is selected. That rule then matches everything
        // in test and reads "unknown" in description.
        baseRule.conditionType = choiceBox.getSelectionModel().getSelectedIndex();
        baseRule.text = ((TextField)node.lookup("#text")).getText();
        baseRule.text2 = ((TextField)node.lookup("#text2")).getText();
        return baseRule;
    }

    @Override
    public ScriptFieldFilterRule createDefaultRules() {
        return new ScriptFieldFilterRule();
    }

    public static class ScriptFieldFilterRuleDeserializer implements JsonDeserializer<ScriptFieldFilterRule> {
        @Override
        public ScriptFieldFilterRule deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            ScriptFieldFilterRule rule = new ScriptFieldFilterRule();
            JsonObject jsonObj = jsonElement.getAsJsonObject();
            // The presence of "conditionType" selects the long-key format. Missing text keys
            // default to empty strings.
            if (jsonObj.has("conditionType")) {
                rule.text = jsonObj.has("text") ? jsonObj.get("text").getAsString() : "";
                rule.text2 = jsonObj.has("text2") ? jsonObj.get("text2").getAsString() : "";
                rule.conditionType = jsonObj.get("conditionType").getAsInt();
            } else {
                // When neither format's keys are present, the default rule is returned:
                // CONDITION_LESS with empty texts.
                if (jsonObj.has("t") && jsonObj.has("v")) {
                    rule.text = jsonObj.getAsJsonPrimitive("v").getAsString();
                    rule.text2 = jsonObj.has("v2") ? jsonObj.getAsJsonPrimitive("v2").getAsString() : "";
                    rule.conditionType = jsonObj.get("t").getAsInt();
                    if (rule.conditionType >= 4) {
                        rule.conditionType += 2; // number conditions from index 4 shift past contains / not contains
                    }
                }
            }
            return rule;
        }
    }

    public static class ScriptFieldFilterRule implements IFilterRules {
        private String text = "";
        private String text2 = "";
        private int conditionType = CONDITION_LESS;

        @Override
        public boolean test(EntryField field) {
            // Empty checks run first, so they never parse text or need a numeric controller.
            if (conditionType == EMPTY) {
                return field.isEmptyValue();
            }
            if (conditionType == NOT_EMPTY) {
                return !field.isEmptyValue();
            }

            if (isNumberCondition()) {
                // Unparsable or blank text compares as 0. For example, "abc" with LESS matches
                // values below 0.
                double floatValue = NumberUtils.toDouble(text.trim(), 0);
                // The field's controller must implement IFieldDoubleValue, or the cast throws. A
                // null value matches no numeric condition.
                Double entry = ((IFieldDoubleValue)field.getTemplate().getController()).getDoubleValue(field);
                if (entry == null) {
                    return false;
                }
                if (conditionType == CONDITION_LESS) {
                    return entry < floatValue;
                }
                if (conditionType == CONDITION_GREATER) {
                    return entry > floatValue;
                }
                if (conditionType == BETWEEN) {
                    double floatValue2 = NumberUtils.toDouble(text2.trim(), 0);
                    // The bounds are exclusive here as well, matching toExpr. With text "1" and
                    // text2 "5", the value 5 fails.
                    return entry > floatValue && entry < floatValue2;
                }
            }

            // Text conditions treat a null string value as empty, so CONTAINS with empty text
            // still matches.
            String stringValue = field.getStringValue();
            if (stringValue == null) {
                stringValue = "";
            }
            switch (conditionType) {
                case CONDITION_EQUAL:
                    return stringValue.equalsIgnoreCase(text);
                case CONDITION_NOT_EQUAL:
                    return !stringValue.equalsIgnoreCase(text);
                case CONDITION_CONTAINS:
                    return stringValue.toLowerCase().contains(text.toLowerCase());
                case CONDITION_NOT_CONTAINS:
                    return !stringValue.toLowerCase().contains(text.toLowerCase());
            }
            // Any unrecognised condition index matches every entry.
            return true;
        }

        @Override
        public String description(FieldTemplate template) {

            // An out-of-range index falls back to the label for the "unknown" key instead of
            // throwing.
            String result = CommonStrings.getString((conditionType >= 0 && conditionType < conditionCode.length) ?
                    conditionCode[conditionType] : "unknown");
            // For example, BETWEEN with "1" and "5" reads as the between label followed by "1 &
            // 5". EMPTY and NOT_EMPTY show only the label.
            if (thisRuleWithValue()) {
                result += " " + text;
                if (conditionType == BETWEEN) {
                    result+=" & " + text2;
                }
            }
            return result;
        }

        private boolean thisRuleWithValue() {
            return (conditionType != ScriptFieldFilter.EMPTY && conditionType != ScriptFieldFilter.NOT_EMPTY);
        }

        private boolean isNumberCondition() {
            return conditionType == CONDITION_LESS || conditionType == CONDITION_GREATER
                    || conditionType == BETWEEN;
        }
    }
}
