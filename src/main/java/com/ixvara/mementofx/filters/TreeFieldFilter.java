/*
 * Specializes the multi-choice filter for tree fields. The editor lists every tree item flattened
 * into one list. The rule widens each item chosen in a field to the codes along its path, so a
 * filter on a parent also matches entries that chose one of its children. EQUAL and NOT_EQUAL keep
 * only the codes actually chosen.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.TreeFieldController;
import com.ixvara.mementofx.filters.MultipleValuesFilterBase.MultipleValuesConditionTypes;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Filter on a tree field. An item matches when it or one of its parents is chosen.
 */
public class TreeFieldFilter extends MultiChoiceFieldFilter {

    @Override
    protected List<ChoiceFieldControllerBase.ChoiceItem> getAllowedValues(FieldTemplate fieldTemplate) {
        // Casts to TreeFieldController, so this filter must only be given tree field templates.
        return ((TreeFieldController) fieldTemplate.getController()).flatItems(fieldTemplate);
    }

    @Override
    public SingleChoiceFieldFilterRule createDefaultRules() {
        return new TreeFieldFilterRule();
    }

    public static class TreeFieldFilterRule extends MultiChoiceFieldFilterRule {
        @Override
        protected Set<String> getFieldValues(EntryField field) {
            // Exact comparisons look at the chosen items only; the others also count their parents.
            if (getType() == MultipleValuesConditionTypes.EQUAL || getType() == MultipleValuesConditionTypes.NOT_EQUAL) {
                return super.getFieldValues(field);
            }
            TreeFieldController controller = (TreeFieldController) field.getTemplate().getController();
            Set<Integer> selected = controller.getSelectedItemCodes(field);
            List<ChoiceFieldControllerBase.ChoiceItem> items = controller.listItems(field.getTemplate()).list();
            // Flattening finds chosen items at any depth. For an entry that chose C under B under
            // A, this yields the codes of A, B and C as strings, so IS_ONE_OF {A} matches. EQUAL,
            // by contrast, compares only {C}.
            return ChoiceFieldControllerBase.ChoiceItem.flatItems(items).stream().filter(i -> selected.contains(i.code))
                    .flatMap(i -> i.getPathItems(items).stream()).map(i -> String.valueOf(i.code))
                    .collect(Collectors.toSet());
        }

        @Override
        public TreeFieldFilterRule addCode(Integer code) {
            super.addCode(code);
            return this;
        }
    }
}
