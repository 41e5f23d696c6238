/*
 * Builds the editor of a multiple-values filter rule and reads it back. createFilterOption lays
 * out a condition choice box and a check list of the values the template allows, pre-checked from
 * the rule. saveRule finds both controls again by their ids and writes them into a fresh rule.
 * Subclasses decide which values exist, which are checked for a rule, how checked values are
 * stored and how they are shown.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckListView;

/**
 * Filter editor for fields holding values from a known list: a condition and the checked values.
 */
public abstract class MultipleValuesFilterBase<V, R extends FilterMultipleValuesRulesBase> implements IFieldFilter<R> {

    /**
     * This order is the order shown in the condition choice box. Each constant also needs a case
     * in FilterMultipleValuesRulesBase.test, whose switch lists them all, and a filter. text key
     * named after it.
     */
    public enum MultipleValuesConditionTypes {
        IS_ONE_OF, IS_NOT_ONE_OF, EQUAL, NOT_EQUAL, EMPTY, NOT_EMPTY, CONTAINS_ALL
    }

    protected abstract List<V> getAllowedValues(FieldTemplate fieldTemplate);

    protected abstract List<V> getSelectedValues(R rule, List<V> allowedValues);

    protected abstract void saveRuleItems(R rule, ObservableList<V> checked);

    protected StringConverter<V> getValuesStringConverter(FieldTemplate templateField) {
        return TextUtils.creteStringConverter(Objects::toString);
    }

    @Override
    public Node createFilterOption(R rule, FieldTemplate fieldTemplate) {
        ChoiceBox<MultipleValuesConditionTypes> condition = new ChoiceBox<>(
                FXCollections.observableArrayList(Arrays.asList(MultipleValuesConditionTypes.values())));
        // Labels come from keys such as filter.is_one_of. Locale.ROOT keeps the lower-casing the
        // same under every default locale; a Turkish locale, for one, would otherwise change the
        // letter I.
        condition.setConverter(TextUtils.creteStringConverter(t -> CommonStrings.getString("filter." + t.name().toLowerCase(Locale.ROOT))));
        condition.getSelectionModel().select(rule.getType());
        // saveRule looks this control up as #condition, so the id and the lookup string must
        // change together.
        condition.setId("condition");

        List<V> allowed = getAllowedValues(fieldTemplate);
        CheckListView<V> values = new CheckListView<>(FXCollections.observableArrayList(allowed));
        StringConverter<V> converter = getValuesStringConverter(fieldTemplate);
        // Each cell's check box is bound to the check model's property for its item, and the
        // converter supplies the cell text.
        values.setCellFactory(lv -> new javafx.scene.control.cell.CheckBoxListCell<>(values::getItemBooleanProperty, converter));
        // Pre-checks the rule's stored values, which the subclass picks from the same allowed list
        // that fills the view.
        getSelectedValues(rule, allowed).forEach(values.getCheckModel()::check);
        values.setId("values");
        values.setPrefHeight(200);
        // Values mean nothing for the empty checks.
        values.disableProperty().bind(condition.valueProperty().isEqualTo(MultipleValuesConditionTypes.EMPTY)
                .or(condition.valueProperty().isEqualTo(MultipleValuesConditionTypes.NOT_EMPTY)));
        // saveRule must receive this VBox, because it searches its children for #condition and
        // #values. Values disabled by an empty check keep their check marks and are still saved.
        return new VBox(5, condition, values);
    }

    @Override
    @SuppressWarnings("unchecked")
    public R saveRule(Node node) {
        // Every save starts from a new default rule, so the rule passed to createFilterOption is
        // left unchanged.
        R rule = createDefaultRules();
        // getValue can be null, and the rule then tests as IS_ONE_OF.
        rule.setType(((ChoiceBox<MultipleValuesConditionTypes>) node.lookup("#condition")).getValue());
        saveRuleItems(rule, ((CheckListView<V>) node.lookup("#values")).getCheckModel().getCheckedItems());
        return rule;
    }

    /**
     * True when the field holds exactly the listed values, in any order: each holds the other.
     */
    protected static String sameValuesExpr(String alias, String valuesArray) {
        // With alias v and array [1, 2] this gives (v != nil && all([1, 2], # in v) && all(v, # in
        // [1, 2])). That is true for v = [2, 1] and false for [1] or [1, 2, 3]. A nil field never
        // matches.
        return "(" + alias + " != nil && all(" + valuesArray + ", # in " + alias + ") && all("
                + alias + ", # in " + valuesArray + "))";
    }
}
