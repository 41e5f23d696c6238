/*
 * Property sheet item that edits a field's FieldValueColorize. A combo box picks the colour target
 * and a "..." button opens the colour rules dialog. The editor keeps the current value in
 * colorizeProperty. Each control replaces that value with a new FieldValueColorize and does not
 * change the old one in place. The new value copies over whichever part the control does not edit:
 * the rules when the target changes, and the target when the rules change.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.ColorizeRulesDialog;
import com.ixvara.mementofx.fields.FieldValueColorize;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class FieldColorizePropertyItem extends FieldPropertyItem<FieldValueColorize> implements IPropertyEditorCreater{

    /**
     * The template is passed on to the editor, which needs it to build the rules dialog.
     */
    private FieldTemplate template;

    public FieldColorizePropertyItem(String name, FieldTemplate template, FieldValueColorize value, Consumer<FieldValueColorize> saver) {
        super(name, FieldValueColorize.class, value, saver);
        this.template = template;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<FieldValueColorize, FieldColorizePropertyEditor>(
                this, new FieldColorizePropertyEditor(template)){
            @Override
            public void setValue(FieldValueColorize newValue) {
                getEditor().colorizeProperty.set(newValue);
            }

            @Override
            protected ObservableValue<FieldValueColorize> getObservableValue() {
                return getEditor().colorizeProperty;
            }
        };
    }


    public static class FieldColorizePropertyEditor extends HBox {

        private FieldTemplate template;
        private final SimpleObjectProperty<FieldValueColorize> colorizeProperty = new SimpleObjectProperty<>();

        public FieldColorizePropertyEditor(FieldTemplate template) {
            super(10);
            this.template= template;
            setAlignment(Pos.CENTER_LEFT);
            // color targets: 0 - none, 1 - text, 2 - background
            ComboBox<Integer> targetComboBox = new ComboBox<>(FXCollections.observableArrayList(0, 1, 2));
            targetComboBox.setConverter(TextUtils.creteStringConverter((target)->
                    CommonStrings.getString(target.intValue() == 0 ? "none" :
                            (target.intValue() == 1 ? "text" : "report.property.background"))));
            HBox.setHgrow(targetComboBox, Priority.ALWAYS);
            targetComboBox.setMaxWidth(Integer.MAX_VALUE);

            Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setFocusTraversable(false);
            button.setOnAction((actionEvent)-> openRulesDialog(actionEvent, button));
            // The rules button appears only when the field type supplies a filter and a target
            // other than 0 is selected. For field types without a filter it stays hidden.
            if (template.getController().getFilter() != null) {
                button.visibleProperty().bind(targetComboBox.getSelectionModel().selectedItemProperty()
                        .isNotEqualTo(Integer.valueOf(0)));
            } else {
                button.setVisible(false);
            }
            // Binding managed to visible means a hidden button takes no space, so the combo box
            // can fill the row.
            button.managedProperty().bind(button.visibleProperty());

            getChildren().addAll(targetComboBox, button);

            // Shows a value set from outside in the combo box. The new value must be non-null,
            // because its target is read directly.
            colorizeProperty.addListener((o, oldValue, newValue) ->
                    targetComboBox.getSelectionModel().select(newValue.getColorTarget()));

            // Builds a new colorize with the chosen target and copies the current rules into it. A
            // value must already be set before the user changes the combo box.
            targetComboBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldTarget, newTarget) -> {
                FieldValueColorize newColorize = new FieldValueColorize(newTarget.intValue());
                newColorize.getRules().addAll(colorizeProperty.get().getRules());
                this.colorizeProperty.set(newColorize);
            });
        }

        private void openRulesDialog(ActionEvent actionEvent, Button button) {
            new ColorizeRulesDialog(
                    colorizeProperty.get().getRules(), template)
                    .showAndWait()
                    .ifPresent((rules)->{
                        // Keeps the current target and takes the rules from the dialog result. If
                        // the dialog returns no result, the value stays unchanged.
                        FieldValueColorize newColorize = new FieldValueColorize(colorizeProperty.get().getColorTarget());
                        newColorize.getRules().addAll(rules);
                        colorizeProperty.set(newColorize);
                    });
        }
    }
}
