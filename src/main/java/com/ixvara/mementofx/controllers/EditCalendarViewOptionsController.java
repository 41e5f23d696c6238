/*
 * Offers a choice of field and of calendar role and writes them into the fields' templates. init
 * fills both boxes from the fields' current roles before adding listeners, so loading does not
 * save; after that, any change to either box stores the chosen role on the chosen field and NONE
 * on all others.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ICalendarField;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;

/**
 * Chooses the field that gives the length of calendar events, and how it is read (view
 * edit_calendar_view_options.fxml). At most one field has a calendar role.
 */
public class EditCalendarViewOptionsController {
    @FXML public ChoiceBox<FieldTemplate> durationField;
    @FXML public ChoiceBox<CalendarRoles> durationRole;

    private List<FieldTemplate> fields;

    public void init(List<FieldTemplate> fields) {
        this.fields = fields;
        durationField.setConverter(TextUtils.creteStringConverter(f -> f != null ? f.getTitle() : CommonStrings.getString("none")));
        durationRole.setConverter(TextUtils.creteStringConverter(r -> r != null ? r.getTitle() : ""));
        // A null first entry stands for no field, shown with the none text.
        durationField.getItems().add(null);
        durationField.getItems().addAll(fields);
        FieldTemplate current = fields.stream().filter(f -> f.getCalendarRole() != CalendarRoles.NONE).findFirst().orElse(null);
        durationField.setValue(current);
        setRoles(current);
        durationRole.setValue(current != null ? current.getCalendarRole() : null);
        durationField.valueProperty().addListener((o, ov, nv) -> {
            setRoles(nv);
            // Changing the field resets the role to the first one the new field supports.
            durationRole.getSelectionModel().selectFirst();
            save();
        });
        durationRole.valueProperty().addListener((o, ov, nv) -> save());
        durationRole.disableProperty().bind(durationField.valueProperty().isNull());
    }

    private void setRoles(FieldTemplate field) {
        // The field's controller is read as an ICalendarField to list the roles it supports; no
        // field gives an empty list.
        durationRole.getItems().setAll(field != null ? ((ICalendarField) field.getController()).getSupportCalendarRoles() : List.of());
    }

    private void save() {
        FieldTemplate chosen = durationField.getValue();
        CalendarRoles role = durationRole.getValue();
        // Every field is rewritten on each save: e.g. choosing field B after A writes the role's
        // ordinal to B and NONE's ordinal to A.
        fields.forEach(f -> f.setWeekEventTime((f == chosen && role != null ? role : CalendarRoles.NONE).ordinal()));
    }
}
