/*
 * Filters a numeric field by one of seven conditions using one or two bounds. The condition is
 * stored as an index into conditionCode. That same index is the ChoiceBox item order, the saved
 * "t" value and the CONDITION_ constants, so all three must stay aligned. saveRule reads the
 * editor back by the ids "condition", "text" and "text2". The rule evaluates in memory in test and
 * renders as text in toExpr.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.ui.controls.DoubleTextField;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

import org.jetbrains.annotations.NotNull;

public class NumberFieldFilter implements IFieldFilter<NumberFieldFilter.NumberFieldFilterRule> {

	/**
	 * The array order defines the stored condition numbers. Reordering it changes the meaning of
	 * rules that are already saved.
	 */
	private static final String conditionCode[] = {"filter.less", "filter.greater", "filter.equal", "filter.not_equal",
			"filter.empty", "filter.not_empty", "filter.between"};
	private static final int CONDITION_LESS = 0;
	private static final int CONDITION_GREATER = 1;
	private static final int CONDITION_EQUAL = 2;
	private static final int CONDITION_NOT_EQUAL = 3;
	private static final int EMPTY = 4;
	private static final int NOT_EMPTY = 5;
	private static final int BETWEEN = 6;


	@Override
	public Node createFilterOption(NumberFieldFilterRule rule, FieldTemplate fieldTemplate) {
		ChoiceBox choiceBox = new ChoiceBox(FXCollections.observableArrayList(
				Arrays.stream(conditionCode).map(c -> CommonStrings.getString(c)).collect(Collectors.toList())));
		// The saved index selects the matching label, because labels are added in array order.
		choiceBox.getSelectionModel().select(rule.conditionType);
		choiceBox.setPrefWidth(-1);
		choiceBox.setMaxWidth(Double.MAX_VALUE);
		choiceBox.setId("condition");

		return new VBox(5, choiceBox, createTextField(rule, fieldTemplate), createTextField2(rule, fieldTemplate, choiceBox));
	}

	@NotNull
	public Node createTextField(NumberFieldFilterRule rule, FieldTemplate fieldTemplate) {
		DoubleTextField textField = new DoubleTextField(rule.value, RealFieldController.format);
		textField.setId("text");
		textField.setPrefWidth(150);
		return textField;
	}

	@NotNull
	public Node createTextField2(NumberFieldFilterRule rule, FieldTemplate fieldTemplate, ChoiceBox choiceBox) {
		DoubleTextField textField = new DoubleTextField(rule.value2, RealFieldController.format);
		textField.setId("text2");
		textField.setPrefWidth(150);
		// The second bound is shown, and takes layout space, only for BETWEEN.
		textField.visibleProperty().bind(choiceBox.getSelectionModel().selectedIndexProperty().isEqualTo(BETWEEN));
		textField.managedProperty().bind(textField.visibleProperty());
		return textField;
	}

	@Override
	public NumberFieldFilterRule saveRule(Node node) {
		NumberFieldFilterRule rule = new NumberFieldFilterRule();
		// With nothing selected the index is -1. Such a rule never matches in test, and toExpr
		// returns null for it.
		rule.conditionType = ((ChoiceBox<String>)node.lookup("#condition")).getSelectionModel().getSelectedIndex();
		// Both bounds are saved for every condition, even when the second field is hidden.
		rule.value = (((DoubleTextField) node.lookup("#text")).getDoubleValuePrimitive());
		rule.value2 = (((DoubleTextField) node.lookup("#text2")).getDoubleValuePrimitive());
		return rule;
	}

	@Override
	public String toExpr(String fieldName, NumberFieldFilterRule rule, FieldTemplate fieldTemplate) {
		return switch (rule.conditionType) {
			case CONDITION_LESS -> {
				yield fieldName + " < " + rule.value;
			}
			case CONDITION_GREATER -> {
				yield fieldName + " > " + rule.value;
			}
			case CONDITION_EQUAL -> {
				yield fieldName + " == " + rule.value;
			}
			case CONDITION_NOT_EQUAL -> {
				yield fieldName + " != " + rule.value;
			}
			case BETWEEN -> {
				// The bounds are exclusive. Example: with f, 1 and 5, the result is (f > 1.0 && f
				// < 5.0).
				yield "(" + fieldName + " > " + rule.value + " && " + fieldName + " < " + rule.value2 + ")";
			}
			// EMPTY and NOT_EMPTY give null, the same value the interface default returns.
			default ->
					null;
		};
	}

	@Override
	public NumberFieldFilterRule createDefaultRules() {
		return new NumberFieldFilterRule();
	}

	public static class NumberFieldFilterRule implements IFilterRules {

		@SerializedName("v")
		protected double value;
		@SerializedName("v2")
		protected double value2;
		@SerializedName("t")
		protected int conditionType = CONDITION_LESS;

		@Override
		public boolean test(EntryField field) {
			// The template's controller must implement IFieldDoubleValue. The value is read before
			// the empty checks, so the cast applies to every condition.
			Double doubleValue = ((IFieldDoubleValue)field.getTemplate().getController()).getDoubleValue(field);

			// Emptiness is decided by isEmptyValue, not by whether the double is null.
			if (conditionType == EMPTY) {
				return field.isEmptyValue();
			}
			else if (conditionType == NOT_EMPTY) {
				return !field.isEmptyValue();
			}

			// A field with no numeric value fails every comparison condition.
			if (doubleValue == null) {
				return false;
			}

			return switch (conditionType) {
				case CONDITION_LESS -> {
					yield doubleValue < value;
				}
				case CONDITION_GREATER -> {
					yield doubleValue > value;
				}
				case CONDITION_EQUAL -> {
					// Uses exact double equality, so 0.1 + 0.2 does not equal 0.3.
					yield doubleValue == value;
				}
				case CONDITION_NOT_EQUAL ->
						{
							yield doubleValue != value;
						}
				case BETWEEN -> {
						// Both ends are exclusive: with bounds 1 and 5, a value of 5 does not
						// match.
						yield doubleValue > value && doubleValue < value2;
				}
				default -> false;
			};
		}

		public double getValue() {
			return value;
		}

		@Override
		public String description(FieldTemplate fieldTemplate) {
			// An index outside the array falls back to the "unknown" string key.
			String desc = CommonStrings.getString( conditionType >= 0 && conditionType < conditionCode.length ? conditionCode[conditionType] : "unknown");

			// Example: BETWEEN with bounds 1 and 5 gives the between label followed by " 1.0 &
			// 5.0". The empty conditions show only the label.
			if (thisRuleWithValue(conditionType)) {
				desc += " " + getFilterDescriptionValue(value);
				if (conditionType == BETWEEN) {
					desc += " & " + getFilterDescriptionValue(value2);
				}
			}
			return desc;
		}

		/**
		 * Subclasses can override this to format bounds. By default it uses Double.toString.
		 */
		protected String getFilterDescriptionValue(Double value) {
			return value.toString();
		}

		private static boolean thisRuleWithValue(int type) {
			return type != EMPTY && type != NOT_EMPTY;
		}


	}
}
