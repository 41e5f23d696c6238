/*
 * Abstract base for numeric entry fields, driven by per-template JSON options that cover the
 * calculator button, digit grouping, step size and unit. The card editor is an input group around
 * a text control supplied by the subclass, with optional step and calculator buttons. Subclasses
 * decide how the stored number is read (getNumberValue) and written (setNumberToInputControl,
 * setDoubleValue), and which table cell is used. Validation, change listeners and value setting
 * find the text control by the "#text_input" id, so they depend on createCardEdit having assigned
 * that id. Display formatting builds a new DecimalFormat per call and appends a unit when one is
 * configured.
 */
package com.ixvara.mementofx.fields;

import atlantafx.base.layout.InputGroup;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CalculatorDialog;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.NumberFieldFilter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.controls.INumericTextField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.NumberTableCell;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.units.NumberUnits;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.unit.UnitFormat;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.Nullable;
import org.kordamp.ikonli.javafx.FontIcon;
import org.mozilla.javascript.Scriptable;

public abstract class NumberFieldController  extends FieldControllerBase
											implements IFieldDoubleValue, IIndexField,  ICalcValue, IImportedField, IMeasureField, ICalendarField, IValidatedField {

	/**
	 * Options stored as JSON on the field template. incDelta defaults to 1, so the step buttons
	 * appear unless it is set to 0. unit holds a NumberUnits constant name, and customUnit is the
	 * text shown when that unit is CUSTOM.
	 */
	public static class NumberFieldJsonOptions extends FieldJsonOptionBase {
		public boolean showCalc;
		public boolean groupSeparator;
		public double incDelta = 1;
		public String unit;
		public String customUnit;
		public boolean displayConvertUnitButton;

		public NumberFieldJsonOptions setShowCalc(boolean showCalc) {
			this.showCalc = showCalc;
			return this;
		}

		public NumberFieldJsonOptions setGroupSeparator(boolean groupSeparator) {
			this.groupSeparator = groupSeparator;
			return this;
		}

		public NumberFieldJsonOptions setIncDelta(double incDelta) {
			this.incDelta = incDelta;
			return this;
		}

		/**
		 * Stores the enum constant's name, or null to clear the unit.
		 */
		public NumberFieldJsonOptions setUnit(NumberUnits unit) {
			this.unit = unit != null ? unit.name() : null;
			return this;
		}

		public NumberFieldJsonOptions setCustomUnit(String customUnit) {
			this.customUnit = customUnit;
			return this;
		}

		/**
		 * A unit counts as present only when the stored name is non-empty; getNumberUnit and
		 * formatNumber both branch on this.
		 */
		public boolean isHaveUnit() {
			return !CommonUtils.isEmpty(this.unit);
		}
	}

	/**
	 * Returns null when no unit name is stored, otherwise resolves the name through
	 * NumberUnits.getSafe.
	 */
	public NumberUnits getNumberUnit(FieldTemplate template) {
		NumberFieldJsonOptions options = getNumberJsonOptions(template);
		return options.isHaveUnit() ? NumberUnits.getSafe(options.unit) : null;
	}

	public String getCustomNumberUnit(FieldTemplate template) {
		NumberFieldJsonOptions options = getNumberJsonOptions(template);
		return options.customUnit;
	}

	@Override
	public Class<? extends FieldControllerBase.FieldJsonOptionBase> getJsonOptionsClass() {
		return NumberFieldJsonOptions.class;
	}

	/**
	 * The cast relies on getJsonOptions producing an instance of the class reported by
	 * getJsonOptionsClass.
	 */
	protected NumberFieldJsonOptions getNumberJsonOptions(FieldTemplate template) {
		return (NumberFieldJsonOptions) getJsonOptions(template);
	}

	@Override
	public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
		return FieldTitlePosition.LEFT_CENTER;
	}

	/**
	 * A zero step hides the plus and minus buttons. A negative step still shows them, but plus
	 * then decreases the value and minus increases it, because plus calls inc(incDelta).
	 */
	protected boolean isShowIncDecButtons(NumberFieldJsonOptions options) {
		return options.incDelta != 0;
	}

	protected abstract TextInputControl createTextInputControl(EntryField field);

	@Override
	public Node createCardEdit(EntryField field, Pane parent) {
		HBox hBox = new InputGroup();

		NumberFieldJsonOptions options = getNumberJsonOptions(field.getTemplate());

		final TextInputControl textField = createTextInputControl(field);
		textField.setPromptText(field.getTemplate().getHint());
		// getTextInputControl looks the control up by this id, so validation, change listeners and
		// setCardEditValue all depend on it.
		textField.setId("text_input");

		hBox.getChildren().add(textField);
		HBox.setHgrow(textField, Priority.ALWAYS);

		//add increase/decrease buttons
		if (textField instanceof INumericTextField && isShowIncDecButtons(options)) {
			final Button button = new Button("1", new FontIcon("fth-plus"));
			button.getStyleClass().addAll("first", "button-next-text-field", "button-icon");
			button.setOnAction(event -> ((INumericTextField) textField).inc(options.incDelta));
			hBox.getChildren().add(button);

			final Button buttonMinus = new Button("1", new FontIcon("fth-minus"));
			// The minus button closes the group's styling unless a calculator button follows it,
			// in which case it is styled as a middle element.
			if (!options.showCalc) {
				buttonMinus.getStyleClass().add("last");
			} else {
				buttonMinus.getStyleClass().add("middle");
			}

			buttonMinus.getStyleClass().addAll("button-next-text-field", "button-icon");
			buttonMinus.setOnAction(event -> ((INumericTextField) textField).inc(-options.incDelta));
			hBox.getChildren().add(buttonMinus);
		}

		// The calculator button comes last in the group. The dialog starts from the current text,
		// and its result is written back through the subclass's setNumberToInputControl.
		if (options.showCalc) {
			final Button button = new Button("1", new FontIcon("codicon-symbol-operator"));
			button.getStyleClass().addAll("button-next-text-field", "button-icon");
			button.setOnAction(event -> {
				showCalculator(field.getTemplate(), textField);
			});
			hBox.getChildren().add(button);
		}

		setEditWidth(field, hBox);
		return hBox;
	}

	@Override
	public Control getControlForValidationDecorator(Node node) {
		return getTextInputControl(node);
	}

	/**
	 * If the dialog is dismissed, the Optional is empty and the input control is left unchanged.
	 */
	private void showCalculator(FieldTemplate field, TextInputControl textInputControl) {
		CalculatorDialog dialog = new CalculatorDialog(field.getTitle(), textInputControl.getText());
		dialog.showAndWait().ifPresent(number -> {
			setNumberToInputControl(textInputControl, number);
		});
	}

	@Override
	public void setEditFieldChangeListener(Node editView, EntryField field,
			final Callback<EntryField, Void> listener) {
		// Fires on every text change, including changes made by the step buttons, the calculator
		// and setCardEditValue.
		getTextInputControl(editView).textProperty().addListener((v, o, n) -> {
			listener.call(field);
		});
	}

	/**
	 * Uses Number.toString, so there is no grouping, rounding or unit; a Double 1234.5 gives
	 * "1234.5".
	 */
	@Override
	public String getRawStringValue(EntryField field) {
		Number number = getNumberValue(field);
		return number != null ? number.toString() : null;
	}

	@Override
	public Double getDoubleValue(EntryField field) {
		Number value = getNumberValue(field);
		return value != null ? value.doubleValue(): null;
	}

	protected abstract Number getNumberValue(EntryField field);

	@Override
	public String getStringValue(EntryField field) {
		Number value = getNumberValue(field);
		return formatNumber(field.getTemplate(), value);
	}

	/**
	 * Returns null for a null value. Example: 1234.5678 with grouping on and no unit, in a locale
	 * whose decimal separator is '.', becomes "1 234.568", because the default NumberFormat keeps
	 * three fraction digits and rounds half-up.
	 */
	@Nullable
	protected String formatNumber(FieldTemplate template, Number value) {
		NumberFieldJsonOptions options = getNumberJsonOptions(template);
		if (value != null) {
			final DecimalFormat formatter = getDecimalFormatter(template);
			if (options.isHaveUnit()) {
				return formatMeasure(formatter, value, NumberUnits.getSafe(options.unit), options.customUnit);
			} else {
				return formatter.format(value);
			}
		} else {
			return null;
		}
	}

	@Override
	public boolean isEmptyValue(EntryField field) {
		return getNumberValue(field) == null;
	}

	/**
	 * Builds a new formatter on every call from the default locale's NumberFormat, and the cast
	 * assumes that instance is a DecimalFormat. The grouping separator is always a space, but
	 * grouping is applied only when the groupSeparator option is set.
	 */
	protected DecimalFormat getDecimalFormatter(FieldTemplate template) {
		NumberFieldJsonOptions options = getNumberJsonOptions(template);
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
		symbols.setGroupingSeparator(' '); //one space
		formatter.setDecimalFormatSymbols(symbols);
		formatter.setRoundingMode(RoundingMode.HALF_UP);
		formatter.setGroupingUsed(options.groupSeparator);
		return formatter;
	}

	/**
	 * For CUSTOM, the formatted number and the custom text are joined by a space, so 5 with
	 * customUnit "pcs" gives "5 pcs". Any other unit is rendered by MeasureFormat, which combines
	 * the same number formatter with the standard UnitFormat for the unit's symbol.
	 */
	protected String formatMeasure(DecimalFormat formatter, Number value, NumberUnits unit, String customUnit) {
		return unit == NumberUnits.CUSTOM ?
				formatter.format(value) + " " + customUnit :
				MeasureFormat.getInstance(formatter, UnitFormat.getInstance()).format(Measure.valueOf(value.doubleValue(), unit.getUnit()));
	}

	@Override
	public Format getDoubleValueTextFormat(FieldTemplate template) {
		return getDecimalFormatter(template);
	}

	/**
	 * ObjectUtils.compare treats null as smaller, so empty values sort first in ascending order.
	 */
	@Override
	public int compare(EntryField field1, EntryField field2) {
		return ObjectUtils.compare((Comparable) getNumberValue(field1), (Comparable) getNumberValue(field2));
	}

	@Override
	public IFieldFilter getFilter() {
		return new NumberFieldFilter();
	}

	protected TextInputControl getTextInputControl(Node node) {
		return (TextInputControl)node.lookup("#text_input");
	}

	/**
	 * The ready flag stays bound to the text being non-empty for as long as the node lives; no
	 * numeric check is made here.
	 */
	@Override
	public boolean bindEditValidator(Node node, BooleanProperty readyable) {
		readyable.bind(getTextInputControl(node).textProperty().isNotEmpty());
		return true;
	}

	/**
	 * Scripts receive a Double, or null when the field is empty.
	 */
	@Override
	public Object getJavaScriptValue(EntryField field, Scriptable scope) {
		return getDoubleValue(field);
	}

	@Override
	public void setCardEditValue(EntryField field, Node editView, Object value) {
		super.setCardEditValue(field, editView, value);

		if (value instanceof Number) {
			setNumberToInputControl(getTextInputControl(editView), (Number) value);
		} else if (value instanceof String) {
			Number number = NumberUtils.toDouble(value.toString(), 0);
			setNumberToInputControl(getTextInputControl(editView), number);
		} else if (value == null) {
			getTextInputControl(editView).setText("");
		}
	}

	protected abstract void setNumberToInputControl(TextInputControl textInputControl, Number number);

	/**
	 * Values exported from number, rating or script field controllers can be imported into this
	 * field.
	 */
	@Override
	public boolean isSupportInnerExportValueFrom(FieldControllerBase type) {
		return type instanceof NumberFieldController ||
                type instanceof RatingFieldController ||
                type instanceof ScriptFieldControllerBase;
	}

	@Override
	public List<CalendarRoles> getSupportCalendarRoles() {
		return Arrays.asList(CalendarRoles.DURATION_HOUR, CalendarRoles.DURATION_MIN);
	}

	public abstract void setDoubleValue(EntryField field, Double newValue);

	/**
	 * Each row's cell value is the number of that row's field, looked up by template UUID.
	 * Committed edits pass through the TableUtils handler and are stored with setDoubleValue, with
	 * a null number kept as null.
	 */
	@Override
	public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
		FieldTableColumn<Number> resultsColumn =
				new FieldTableColumn<>(field);
		resultsColumn.setCellValueFactory(param ->
				new SimpleObjectProperty<Number>(getNumberValue(param.getValue().getField(field.getUuid())))
		);
		resultsColumn.setCellFactory(param ->
				createTableCell(field));
		resultsColumn.setOnEditCommit(TableUtils.<Number>createOnEditHandler(library, field,
				(v, inst) -> {
					setDoubleValue(inst, v != null ? v.doubleValue() : null);
				}
		));
		return resultsColumn;
	}

	public abstract NumberTableCell<Entry> createTableCell(FieldTemplate field);

	/**
	 * Any aggregation function is accepted for numeric fields.
	 */
	@Override
	public boolean isSupportAggregation(IAggrFunction<?> function) {
		return true;
	}

	@Override
	public ChartDataTable.ChartDataType getChartDataType(FieldTemplate field) {
		return ChartDataTable.ChartDataType.number;
	}
}
