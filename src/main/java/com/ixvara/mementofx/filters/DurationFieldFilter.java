/*
 * Number filter for duration fields. The value input is the duration editor supplied by the
 * template's controller, which must be a DurationFieldController. Saving reads the condition and
 * duration back by id.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.ui.controls.DurationTextField;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;

import org.jetbrains.annotations.NotNull;

public class DurationFieldFilter extends NumberFieldFilter {


    @Override
    @NotNull
    public Node createTextField(NumberFieldFilterRule rule, FieldTemplate template) {
        DurationTextField node =  ((DurationFieldController) template.getController()).createDurationEditTextFields(
                rule.getValue(), template);
        // saveRule finds the field by this id, so the two must stay in step.
        node.setId("duration_text_field");
        node.setPrefWidth(150);
        return node;
    }

    @Override
    public NumberFieldFilterRule saveRule(Node node) {
        NumberFieldFilterRule rule = new NumberFieldFilterRule();
        // The condition is stored as the index selected in the "#condition" choice box.
        rule.conditionType = ((ChoiceBox<String>) node.lookup("#condition")).getSelectionModel().getSelectedIndex();
        rule.value = ((DurationTextField)node.lookup("#duration_text_field")).getValue();
        return rule;
    }
}
