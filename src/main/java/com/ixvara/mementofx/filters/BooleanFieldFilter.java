/*
 * Filters a boolean field: one check box chooses whether entries must hold true or false, and the
 * same choice drives both the in-memory test and the expression text from toExpr.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

public class BooleanFieldFilter implements IFieldFilter<BooleanFieldFilter.BooleanFieldFilterRule>{

    @Override
    public Node createFilterOption(BooleanFieldFilterRule rule, FieldTemplate template) {
        CheckBox checkBox = new CheckBox(CommonStrings.getString("filter.boolean"));
        checkBox.setSelected(rule.check);
        checkBox.setId("check");

        return new VBox(5, checkBox);
    }

    @Override
    public BooleanFieldFilterRule saveRule(Node node) {
        BooleanFieldFilterRule rule = new BooleanFieldFilterRule();
        // The id "#check" must match the one set in createFilterOption.
        rule.check = ((CheckBox)node.lookup("#check")).isSelected();
        return rule;
    }

    @Override
    public BooleanFieldFilterRule createDefaultRules() {
        return new BooleanFieldFilterRule();
    }

    @Override
    public String toExpr(String fieldName, BooleanFieldFilterRule rule, FieldTemplate template) {
        return fieldName + " == " + (rule.check ? "true" : "false");
    }


    public static class BooleanFieldFilterRule implements IFilterRules {

        /**
         * Defaults to true, so a new rule matches true values; Gson stores it under key "b".
         */
        @SerializedName("b")
        private boolean check = true;

        @Override
        public boolean test(EntryField field) {
            // Matches when the field's int content is 1 for a true rule or 0 for a false one.
            return field.getContent().getIntContent() == (check ? 1:0);
        }

    }

}
