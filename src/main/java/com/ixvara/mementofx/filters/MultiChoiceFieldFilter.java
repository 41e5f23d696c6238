/*
 * Reuses the single-choice filter's editor and rules for multi-choice fields. It overrides two
 * things: the default rule, so that selected codes come from the multi-choice controller, and the
 * expression text, which treats the field as a list of titles.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MultiChoiceFieldFilter extends SingleChoiceFieldFilter {

	@Override
	public SingleChoiceFieldFilterRule createDefaultRules() {
		return new MultiChoiceFieldFilterRule();
	}

	@Override
	public String toExpr(String fieldName, SingleChoiceFieldFilterRule rule, FieldTemplate fieldTemplate) {
		// Keeps the allowed choices whose code is in the rule. The order follows getAllowedValues,
		// not the rule.
		List<ChoiceFieldControllerBase.ChoiceItem> values = getAllowedValues(fieldTemplate)
				.stream()
				.filter(c -> rule.codes.contains(c.code))
				.toList();
		// Titles are quoted, with \ and " escaped, e.g. ["Red","Blue"].
		String valuesArray = "[" + values.stream()
				.map(c -> "\"" + IFieldFilter.escapeExprString(c.title) + "\"")
				.collect(Collectors.joining(",")) + "]";

		// The switch has no default, so it must name every rule type or it will not compile.
		// Adding a type means adding a case here.
		return switch (rule.getType()) {
			case IS_ONE_OF -> {
				yield "any(" + fieldName + ", # in " + valuesArray + ")";
			}
			case IS_NOT_ONE_OF -> {
				yield "not any(" + fieldName + ", # in " + valuesArray + ")";
			}
			case EQUAL -> {
				yield fieldName + " == " + valuesArray;
			}
			case NOT_EQUAL -> {
				yield fieldName + "!= " + valuesArray;
			}
			case EMPTY -> {
				yield fieldName + " == nil";
			}
			case NOT_EMPTY -> {
				yield fieldName + " != nil";
			}
			case CONTAINS_ALL -> {
				// CONTAINS_ALL needs every chosen title to be in the field. IS_ONE_OF needs only
				// one field value to be among the chosen titles.
				yield "all(" + valuesArray + ", # in " + fieldName + ")";
			}
		};
	}


	public static class MultiChoiceFieldFilterRule extends SingleChoiceFieldFilter.SingleChoiceFieldFilterRule {

		@Override
		protected Set<String> getFieldValues(EntryField field) {
			// Codes are turned into strings so they can be compared with the rule's string codes.
			return ((MultiChoiceFieldController)field.getTemplate().getController()).getSelectedItemCodes(field)
					.stream().map(Object::toString).collect(Collectors.toSet());
		}
	}
}
