/*
 * Implements an integer field whose value is picked from the inclusive range min..max, shown
 * either as a slider or as a combo box that may also accept typed input. The range and display
 * choices are stored as JSON in the template's string slot (IntegerListOptions), replacing the
 * "auto"/"prev" marker used by the parent type. The template's int slot instead holds a
 * default-mode code: empty, current year, or a fixed value. Entry values still use the inherited
 * int slot, so the parent's conversion, SQL and formatting code keeps working unchanged.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;

public class IntListFieldController extends IntFieldController {
    /**
     * Codes stored in the template's int slot to choose how createDefaultEmptyContent fills new
     * entries.
     */
    public static final int INTEGER_LIST_DEFAULT_EMPTY = 0;
    public static final int INTEGER_LIST_DEFAULT_YEAR  = 1;
    public static final int INTEGER_LIST_DEFAULT_VALUE = 2;

    @Override
    public String getTitle() {
        return "field.type.int_list";
    }

    @Override
    public String getCode() {
        return "ft_int_list";
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // Options are parsed from the template's JSON on every call, so the editor reflects the
        // latest saved settings.
        IntegerListOptions options = getIntegerListOptions(field.getTemplate());
        if (options.slider) {
            Slider slider = new Slider();
            slider.setShowTickLabels(true);
            slider.setShowTickMarks(true);
            // Keyboard steps move the slider by one whole number.
            slider.setBlockIncrement(1);
            // An empty or inverted range, such as min 5 and max 5 or min 10 and max 3, falls back
            // to a 0..1 span so the slider still has a positive width.
            if ((options.maxValue - options.minValue) <= 0) {
                slider.setMin(0);
                slider.setMax(1);
            } else {
                slider.setMin(options.minValue);
                slider.setMax(options.maxValue);
            }
            // An empty value is treated as 0 before clamping, so with min 1 the slider starts at
            // 1.
            setSliderValue(options, slider, field.getContent().getIntContent() != null ? field.getContent().getIntContent() : 0);
            setEditWidth(field, slider);
            return slider;
        } else {
            ComboBox<Integer> comboBox = new ComboBox<>();
            // Typing is allowed only when direct input is enabled in the options.
            comboBox.setEditable(options.allowDirectInput);
            // One item per integer in the range, so 1..5 gives five items.
            comboBox.getItems().addAll(options.createList());
            setEditWidth(field, comboBox);

            // The value is set after the items are added, so the contains check can match it.
            setEditComboBoxValue(comboBox, field.getContent().getIntContent());
            return comboBox;
        }
    }

    /**
     * Clamps to the configured bounds: with min 0 and max 10, 15 becomes 10 and -3 becomes 0.
     */
    private void setSliderValue(IntegerListOptions options, Slider sliderView, int currentValue) {
        if (currentValue < options.minValue) {
            currentValue = options.minValue;
        } else if (currentValue > options.maxValue){
            currentValue = options.maxValue;
        }
        sliderView.setValue(currentValue);
    }

    private void setEditComboBoxValue(ComboBox<Integer> comboBox, Integer numberValue) {
        if (numberValue == null) {
            return;
        }
        // Values that are in the list are selected; values outside it are written into the editor
        // text instead of being selected.
        if (comboBox.getItems().contains(numberValue)) {
            comboBox.getSelectionModel().select(numberValue);
        } else {
            comboBox.getEditor().setText(numberValue.toString());
        }
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        Integer intValue = null;
        if (value instanceof Number) {
            intValue = ((Number) value).intValue();
        } else if (value instanceof String) {
            // Picks the first signed number-like run out of free text, so "size 42" yields 42.
            // Runs that are not plain integers go through NumberUtils.toInt and become its default
            // of 0.
            String regex = "[-]?[0-9]*\\.?[0-9]+";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher((String) value);
            // The break keeps only the first match.
            while (matcher.find()) {
                intValue = NumberUtils.toInt(matcher.group());
                break;
            }
        }
        // No usable number leaves the control unchanged.
        if (intValue == null) {
            return;
        }

        if (node instanceof ComboBox) {
            setEditComboBoxValue((ComboBox<Integer>) node, intValue);
        } else if (node instanceof Slider) {
            // The slider path clamps the value to the configured range.
            setSliderValue(getIntegerListOptions(field.getTemplate()), (Slider) node, intValue);
        }
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // The empty mode has no case, so the content stays blank.
        switch (getDefaultValueType(template)) {
            case INTEGER_LIST_DEFAULT_YEAR:
                // Uses the current calendar year in the default time zone.
                content.setIntContent(getNowYear());
                break;
            case INTEGER_LIST_DEFAULT_VALUE: {
                // Reads the first template content, so at least one must exist. A missing value
                // becomes 0 and fractions are truncated.
                TemplateContent realContent = template.getContents().get(0);
                content.setIntContent(((Number) ObjectUtils.defaultIfNull(realContent.getRealContent(), 0)).intValue());
                break;
            }
        }
        return content;
    }

    private int getNowYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        if (node instanceof ComboBox) {
            try {
                ComboBox<Integer> comboBox = (ComboBox<Integer>) node;
                // Typed text wins over the list selection when the box is editable.
                if (comboBox.isEditable()) {
                    field.getContent().setIntContent(Integer.valueOf(comboBox.getEditor().getText()));
                } else {
                    field.getContent().setIntContent(comboBox.getSelectionModel().getSelectedItem());
                }
            } catch (NumberFormatException e) {
                field.getContent().setIntContent(null);
            }
        } else if (node instanceof Slider) {
            // The slider's double value is truncated, so 42.7 is saved as 42.
            field.getContent().setIntContent((int)((Slider) node).getValue());
        }
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // Valid means non-empty typed text or a non-null selection. A slider leaves the property
        // unbound, and the method returns true for every node type.
        if (node instanceof ComboBox) {
            ComboBox<Integer> comboBox = (ComboBox<Integer>) node;
            if (comboBox.isEditable()) {
                property.bind(comboBox.getEditor().textProperty().isNotEmpty());
            } else {
                property.bind(comboBox.getSelectionModel().selectedItemProperty().isNotNull());
            }
        }
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        if (node instanceof ComboBox) {
            ComboBox<Integer> comboBox = (ComboBox<Integer>) node;
            if (comboBox.isEditable()) {
                // Editable boxes notify on every text change, such as each keystroke, rather than
                // only on selection.
                comboBox.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
                    listener.call(field);
                });
            } else {
                comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                    listener.call(field);
                });
            }
        } else if (node instanceof Slider) {
            Slider slider = (Slider) node;
            // Slider listeners fire on every value change, including intermediate values while
            // dragging.
            slider.valueProperty().addListener((observable, oldValue, newValue) -> {
                listener.call(field);
            });
        }
    }

    private IntegerListOptions getIntegerListOptions(FieldTemplate template) {
        // Each call deserializes a fresh copy, so changes to it persist only through its
        // save-based setters.
        return ModelUtils.gson.fromJson(template.getContent().getStringContent(), IntegerListOptions.class);
    }

    /**
     * Gson keys come from the SerializedName annotations; keys missing from the JSON keep the
     * field initializers, such as the 0..100 range.
     */
    public static class IntegerListOptions implements Serializable {
        private static final long serialVersionUID = -2956863319507657568L;

        @SerializedName(value = "min")
        private int minValue = 0;

        @SerializedName(value = "max")
        private int maxValue = 100;

        @SerializedName(value = "direct_input")
        private boolean allowDirectInput = false;

        @SerializedName(value = "slider")
        private boolean slider = false;

        @SerializedName(value = "slider_label")
        private boolean sliderLabel = false;

        /**
         * The range is inclusive, so 0..100 gives 101 values, and min greater than max gives an
         * empty list.
         */
        private List<Integer> createList() {
            if (minValue > maxValue) {
                return Collections.emptyList();
            }
            List<Integer> values = new ArrayList<>();
            for (int i = minValue; i <= maxValue; i++) {
                values.add(i);
            }
            return values;
        }

        /**
         * Each setter writes back the whole object, so every option held by this instance is
         * persisted together.
         */
        public void setMinValueAndSave(FieldTemplate template, int minValue) {
            this.minValue = minValue;
            save(template);
        }

        public void setMaxValueAndSave(FieldTemplate template, int maxValue) {
            this.maxValue = maxValue;
            save(template);
        }

        public void setAllowDirectInputAndSave(FieldTemplate template, boolean allowDirectInput) {
            this.allowDirectInput = allowDirectInput;
            save(template);
        }

        public void setSliderAndSave(FieldTemplate template, boolean slider) {
            this.slider = slider;
            save(template);
        }

        public void setSliderLabelAndSave(FieldTemplate template, boolean sliderLabel) {
            this.sliderLabel = sliderLabel;
            save(template);
        }

        /**
         * Replaces the template's string slot with this object's JSON.
         */
        public void save(FieldTemplate template) {
            template.getContent().setStringContent(ModelUtils.gson.toJson(this));
        }
    }

    private int getDefaultValueType(FieldTemplate template) {
        // A template with no int slot behaves as empty mode.
        return ObjectUtils.defaultIfNull(template.getContent().getIntContent(), INTEGER_LIST_DEFAULT_EMPTY);
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        IntegerListOptions intListOptions = getIntegerListOptions(template);
        // Each callback reloads options from the template before changing one value, so the copy
        // read on the line above is used only for initial display and never overwrites other
        // edits.
        return new FieldPropertiesBuilder()
                .add("start", Integer.class, intListOptions.minValue, s -> getIntegerListOptions(template).setMinValueAndSave(template, s))
                .add("end", Integer.class, intListOptions.maxValue, s -> getIntegerListOptions(template).setMaxValueAndSave(template, s))
                .add("allowDirectInput", Boolean.class, intListOptions.allowDirectInput, s -> getIntegerListOptions(template).setAllowDirectInputAndSave(template, s))
                .add("slider", Boolean.class, intListOptions.slider, s -> getIntegerListOptions(template).setSliderAndSave(template, s))
                .addHint(template)
                .add("defaultValue",
                        String.class, template.getContent().getRealContent() != null ? String.valueOf(template.getContent().getRealContent().intValue()) : null,
                    s -> template.getContent().setRealContent(com.ixvara.mementofx.utils.NumberUtils.parseDoubleSafe(s))
                ).addRequired(template).addUnique(template).addReadonly(template)
                .add("thousandsSeparator", Boolean.class, getNumberJsonOptions(template).groupSeparator,
                        s -> saveJsonOptions(template, getNumberJsonOptions(template).setGroupSeparator(s)))
                .addDescription(template)
                .addColorize(template)
                .build();
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        // New templates start in empty-default mode with the default options JSON, giving a 0..100
        // combo box.
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        content.setIntContent(INTEGER_LIST_DEFAULT_EMPTY);
        content.setStringContent(ModelUtils.gson.toJson(new IntegerListOptions()));
        return content;
    }

    @Override
    protected boolean isShowIncDecButtons(NumberFieldJsonOptions options) {
        // List editors never show increment or decrement buttons, whatever the number options say.
        return false;
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Number> column = new FieldTableColumn<>(field);
        // Cells read the int slot of the entry's field with this template's uuid.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue().getField(field.getUuid()).getContent().getIntContent()));
        IntegerListOptions integerListOptions = getIntegerListOptions(field);
        // The choice list is built once, when the column is created, and is shared by every cell,
        // so later option changes need a new column.
        ObservableList<Number> values = FXCollections.observableArrayList(integerListOptions.createList());
        column.setCellFactory(param -> {
            ComboBoxTableCell<Entry, Number> cell = new ComboBoxTableCell<>(new NumberStringConverter(), values);
            cell.setComboBoxEditable(integerListOptions.allowDirectInput);
            return cell;
        });
        // Committed values pass through setDoubleValue, which truncates fractions before storing.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst) -> setDoubleValue(inst, v.doubleValue())));
        return column;
    }

    @Override
    public String getIconId() {
        return "mdi2n-numeric-1-box-multiple-outline";
    }
}
