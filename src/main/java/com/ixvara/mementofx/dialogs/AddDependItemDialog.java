/*
 * Offers the master candidates and the dependency kinds that fit the slave, then builds a rule
 * item from the choices. The kinds come from the FieldDependOptions registry, so their codes and
 * titles match the stored rules.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.RadioFieldController;
import com.ixvara.mementofx.fields.TreeFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Collection;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * Adds a dependency of a field (the slave) on another field (the master): its visibility, or for
 * a choice field its items. The result is the new dependency item on OK.
 */
public class AddDependItemDialog extends Dialog<FieldDependOptions.FieldDependOptionItem> {

    public AddDependItemDialog(FieldTemplate slave, Collection<FieldTemplate> templates) {
        setTitle(CommonStrings.getString("depends"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        ChoiceBox<FieldTemplate> master = new ChoiceBox<>();
        // The slave is excluded both by identity and by UUID. Only fields able to act as master
        // are listed, in FieldTemplate's natural order.
        templates.stream().filter(t -> t != slave && !t.getUuid().equals(slave.getUuid()))
                .filter(t -> t.getController() instanceof IDependMasterField).sorted().forEach(master.getItems()::add);
        master.setConverter(TextUtils.creteStringConverter(t -> t != null ? t.getTitle() : ""));
        ChoiceBox<IFieldDependType> type = new ChoiceBox<>();
        // Visibility is always offered and selected by default, so the type box is never empty.
        type.getItems().add(FieldDependOptions.types.get(VisibleFieldDependType.CODE));
        String contentCode = contentTypeCode(slave);
        if (contentCode != null) {
            type.getItems().add(FieldDependOptions.types.get(contentCode));
        }
        type.setConverter(TextUtils.creteStringConverter(t -> t != null ? t.getTitle() : ""));
        type.getSelectionModel().select(0);
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label(CommonStrings.getString("depends.master")), master);
        grid.addRow(1, new Label(CommonStrings.getString("depends.type")), type);
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // OK stays disabled until a master is chosen, so the converter never reads a null master.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(master.valueProperty().isNull());
        // The rule stores the master's field number, which is the value later passed to the master
        // values lookup.
        setResultConverter(b -> b == ButtonType.OK ? new FieldDependOptions.FieldDependOptionItem(master.getValue().getNumber(),
                type.getValue().getCode()) : null);
    }

    /** The content dependency type that fits the slave's field type, or null. */
    private static String contentTypeCode(FieldTemplate slave) {
        Object c = slave.getController();
        // Earlier checks win, so a controller matching one of these never gets choice_content. The
        // codes must equal the registry keys, or the type lookup yields null.
        if (c instanceof TreeFieldController) return "tree_content";
        if (c instanceof RadioFieldController) return "radio_content";
        if (c instanceof CheckboxesFieldController) return "checkboxes_content";
        if (c instanceof ChoiceFieldControllerBase) return "choice_content";
        return null;
    }
}
