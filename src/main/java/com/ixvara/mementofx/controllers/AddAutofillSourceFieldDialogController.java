/*
 * Dialog body that maps one autofill source field to a destination template field. In typed-key
 * mode the user enters a raw key, and any field whose controller is IImportedField may be the
 * target. Otherwise the source's fields are listed, and the target list is narrowed to fields the
 * selected source field allows. getResult turns the choice into the source's full field code and
 * the target's number.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class AddAutofillSourceFieldDialogController extends VBox {
    public ChoiceBox<AutoFillSourceField> sourceField;
    public ChoiceBox<FieldTemplate> destField;
    public TextField sourceFieldKey;

    private DesktopAutoFillSourceBase source;
    private boolean directKeyInput;

    /**
     * Must run before getDisableBinding, since that binding is built from directKeyInput.
     */
    public void init(DesktopAutoFillSourceBase source, AutofillRules rules,
                     List<FieldTemplate> templates, boolean directKeyInput) {
        this.source = source;
        this.directKeyInput = directKeyInput;

        destField.setConverter(new TitledObjectStringConverter<>());

        if (directKeyInput) {
            destField.setItems(FXCollections.observableArrayList(templates.stream()
                    .filter(t -> t.getController() instanceof IImportedField)
                    .collect(Collectors.toList())));
        } else {
            sourceField.setItems(FXCollections.observableArrayList(source.listDesktopSourceFields(rules)));
            sourceField.setConverter(source.getSourceFieldTitleConverter());

            // Each new source-field choice rebuilds the target list, so a target chosen earlier
            // may disappear; selecting index 0 after attaching the listener fills the list for the
            // first field.
            sourceField.getSelectionModel().selectedItemProperty()
                    .addListener((observable, oldValue, newValue) -> {
                        destField.setItems(FXCollections.observableArrayList(templates.stream()
                                .filter(t -> sourceField.getValue().isAllowed(t.getController()))
                                .collect(Collectors.toList())));
                    });

            sourceField.getSelectionModel().select(0);
        }
        sourceField.setVisible(!directKeyInput);
        sourceField.setManaged(!directKeyInput);
        sourceFieldKey.setVisible(directKeyInput);
        sourceFieldKey.setManaged(directKeyInput);
    }

    /**
     * A typed key is wrapped in a new AutoFillSourceField so both modes go through
     * getFieldFullCode.
     */
    public Pair<String, Integer> getResult() {
        return new Pair<>(source.getFieldFullCode(directKeyInput
                        ? new AutoFillSourceField(sourceFieldKey.getText())
                        : sourceField.getSelectionModel().getSelectedItem()),
                destField.getSelectionModel().getSelectedItem().getNumber());
    }

    /**
     * The mode is read once, when the binding is built. The binding is true while the key is empty
     * or no source field is chosen, or while no target is chosen.
     */
    public BooleanBinding getDisableBinding() {
        return Bindings.or(directKeyInput ? sourceFieldKey.textProperty().isEmpty() : sourceField.valueProperty().isNull(),
                destField.valueProperty().isNull());
    }
}
