/*
 * Edits a duration as one text field per time unit, for every unit from minAccuracy to maxAccuracy
 * by ordinal. Fields are laid out with the highest ordinal on the left, and each field's id is its
 * unit's name. setValue and getValue find the fields by that id. DateUtils splits the duration
 * into per-unit counts, limited to the same unit range, and getValue adds each field's count times
 * the unit's round value.
 */
package com.ixvara.mementofx.ui.controls;

import atlantafx.base.controls.CustomTextField;

import com.ixvara.mementofx.utils.DateUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.units.TimeUnits;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.math.NumberUtils;

public class DurationTextField extends GridPane {

    public TimeUnits maxAccuracy;
    public TimeUnits minAccuracy;
    private double padding;

    public DurationTextField(TimeUnits minAccuracy, TimeUnits maxAccuracy, double duration){
        super();
        this.maxAccuracy = maxAccuracy;
        this.minAccuracy = minAccuracy;

        // The duration is cast to long, so any fractional part is dropped before it is split into
        // units.
        int timeByUnits[] = DateUtils.splitDurationByUnits((long) duration, timeUnit -> timeUnit.ordinal() >= minAccuracy.ordinal() && timeUnit.ordinal() <= maxAccuracy.ordinal());
        // Walks from the highest ordinal down so that the largest unit ends up in the leftmost
        // column.
        for(int i = TimeUnits.values().length-1;i>=0;i--){
            TimeUnits unit = TimeUnits.values()[i];
            if( unit.ordinal() >= minAccuracy.ordinal() && unit.ordinal() <= maxAccuracy.ordinal() ) {
                addEditDurationUnitTextField(this, timeByUnits[unit.ordinal()], unit);
            }
        }
    }

    public void setValue(double duration){
        int timeByUnits[] = DateUtils.splitDurationByUnits((long) duration, timeUnit -> timeUnit.ordinal() >= minAccuracy.ordinal() && timeUnit.ordinal() <= maxAccuracy.ordinal());
        for(TimeUnits unit: TimeUnits.values()){
            // Units outside the accuracy range have no field, so lookup returns null and they are
            // skipped.
            TextField textField = (TextField) lookup("#"+unit.name());
            if( textField != null ) {
                textField.setText(String.valueOf(timeByUnits[unit.ordinal()]));
            }
        }
    }

    public List<TextField> getTextFields(){
        return Stream.of(TimeUnits.values()).map(unit -> (TextField) lookup("#"+unit.name()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public double getValue(){
        double duration = 0;
        for(TimeUnits unit: TimeUnits.values()){
            TextField textField = (TextField) lookup("#"+unit.name());
            if( textField != null ) {
                // Text that is empty or not a whole number counts as 0; for example "1.5" adds
                // nothing for that unit.
                duration += NumberUtils.toLong(textField.getText(), 0) * unit.getRoundValue();
            }
        }

        return duration;
    }

    private void addEditDurationUnitTextField(GridPane gridPane, int value, TimeUnits unit){
        addEditDurationUnitTextField(gridPane, value, unit.name(), CommonStrings.getString("short_duration_"+unit.name().toLowerCase(Locale.ROOT)));
    }

    private void addEditDurationUnitTextField(GridPane gridPane, int value, String id, String unit) {
        // Each field adds one column constraint, so the constraint count is the number of fields
        // placed so far.
        int column = gridPane.getColumnConstraints().size() ;
        final Label label = new Label(unit);
        CustomTextField customTextField = new CustomTextField();
        customTextField.setText(String.valueOf(value));
        customTextField.setId(id);

        label.setStyle("-fx-font-size:14; -fx-text-fill: -color-fg-default");
        customTextField.setRight(label);
        customTextField.setPadding(new Insets(5, 5, 5, 5));
        customTextField.setAlignment(Pos.CENTER_RIGHT);

        // Fields go in at column + 1, so grid column 0 stays empty.
        gridPane.add(customTextField, column + 1, 0);
        ColumnConstraints cc = new ColumnConstraints();
        gridPane.getColumnConstraints().add(cc);
        // Only the first field has no left margin, so there is a 10 px gap between neighboring
        // fields.
        GridPane.setMargin(customTextField, new Insets(0, 5, 0, column == 0 ? 0 : 5));

        onCustomizeTextField(customTextField);
    }

    /**
     * Hook that subclasses can override to adjust each field once it has been added to the grid.
     */
    protected void onCustomizeTextField(CustomTextField customTextField){}

}
