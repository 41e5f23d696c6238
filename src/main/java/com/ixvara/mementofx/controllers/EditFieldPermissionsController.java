/*
 * Builds one row per field of a library, each with a choice of right, and keeps the given
 * observable list of field rights in step with the choices. Each row starts from the list's entry
 * for its field number, and every change rebuilds the list through setRight and replaces its
 * contents in one setAll.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * The per-field rights of one user of a library (view edit_field_permissions.fxml): a field
 * with no right is fully open, right 1 is read only and right 0 hidden. Each change replaces the
 * list at once, which the permissions table saves.
 */
public class EditFieldPermissionsController {
    /**
     * FULL is never stored; it stands for a field with no entry in the list.
     */
    public static final int FULL = -1, READ_ONLY = 1, HIDDEN = 0;
    @FXML public GridPane fieldsGrid;

    public void init(String libUUID, ObservableList<FieldRightModel3> fieldsPermissions) {
        // Fields are shown in FieldTemplate's natural order.
        List<FieldTemplate> fields = ModelUtils.getFields(libUUID).stream().sorted().toList();
        int row = 0;
        for (FieldTemplate f : fields) {
            ChoiceBox<Integer> right = new ChoiceBox<>(FXCollections.observableArrayList(FULL, READ_ONLY, HIDDEN));
            right.setConverter(TextUtils.creteStringConverter(r -> r == null ? "" :
                    CommonStrings.getString(r == FULL ? "field.permission.full" : r == READ_ONLY ? "field.permission.read" : "field.permission.hidden")));
            // A field with no entry in the list shows as FULL.
            right.setValue(fieldsPermissions.stream().filter(p -> p.getNumber() == f.getNumber()).map(FieldRightModel3::getRight)
                    .findFirst().orElse(FULL));
            // setAll gives one change event carrying the new list instead of a separate remove and
            // add.
            right.valueProperty().addListener((o, ov, nv) -> fieldsPermissions.setAll(setRight(fieldsPermissions, f.getNumber(), nv)));
            fieldsGrid.addRow(row++, new Label(f.getTitle()), right);
        }
    }

    /** The rights with field number's right replaced; FULL removes it. */
    static List<FieldRightModel3> setRight(List<FieldRightModel3> rights, int number, int right) {
        List<FieldRightModel3> result = new ArrayList<>(rights);
        // Every earlier entry for the number is dropped first, so a field never has two rights;
        // e.g. rights [(3,1)] with right 0 for field 3 give [(3,0)], and with FULL give [].
        result.removeIf(p -> p.getNumber() == number);
        if (right != FULL) {
            result.add(new FieldRightModel3(number, right));
        }
        return result;
    }
}
