/*
 * Property sheet item that edits a field's description text together with an int that packs its
 * display mode and its position. The editor is a text field plus a "..." button that opens a
 * context menu with two radio groups. One group sets the high nibble (visibility mode) and the
 * other sets the low nibble (position). Each change stores a new FieldDescription in
 * descriptionProperty and keeps the part it does not touch, so typing keeps the position and menu
 * choices keep the text.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class FieldDescriptionPropertyItem extends FieldPropertyItem<FieldDescriptionPropertyItem.FieldDescription> implements IPropertyEditorCreater{

    public FieldDescriptionPropertyItem(String name, FieldDescription value, Consumer<FieldDescription> saver) {
        super(name, FieldDescription.class, value, saver);
    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<FieldDescription, FieldDescriptionPropertyEditor>(
                this, new FieldDescriptionPropertyEditor()){
            @Override
            public void setValue(FieldDescription newValue) {
                getEditor().descriptionProperty.set(newValue);
            }

            @Override
            protected ObservableValue<FieldDescription> getObservableValue() {
                return getEditor().descriptionProperty;
            }
        };
    }


    public static class FieldDescriptionPropertyEditor extends HBox {

        private final SimpleObjectProperty<FieldDescription> descriptionProperty = new SimpleObjectProperty<>();

        public FieldDescriptionPropertyEditor() {
            super(10);
            setAlignment(Pos.CENTER_LEFT);
            TextField textField = new TextField();
            HBox.setHgrow(textField, Priority.ALWAYS);

            Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setFocusTraversable(false);
            button.setOnAction((actionEvent)-> openPositionMenu(actionEvent, button));
            getChildren().addAll(textField, button);

            descriptionProperty.addListener((o, oldValue, newValue) -> {
                // Shows a value set from outside in the text field. The new value must be
                // non-null.
                textField.setText(newValue.description);
            });

            // Each keystroke creates a new FieldDescription that keeps the current position. A
            // value must already be set before the user types.
            textField.textProperty().addListener((observableValue, oldText, newText) -> {
                descriptionProperty.set(
                        new FieldDescription(newText, descriptionProperty.get().descriptionPos));
            });
        }

        private void openPositionMenu(ActionEvent actionEvent, Node button) {
            // high nibble: visibility mode (0 - all, 0x10 - edit only, 0x20 - view only), low nibble: position
            int pos = descriptionProperty.get().descriptionPos;
            //mode chooser
            ToggleGroup modeToggleGroup = new ToggleGroup();
            RadioMenuItem allModeMenuItem = new RadioMenuItem(CommonStrings.getString("field.property.description.all"));
            // When both mode bits are 0, "all" is checked.
            allModeMenuItem.setSelected((pos & 0xf0) == 0);
            allModeMenuItem.setToggleGroup(modeToggleGroup);

            RadioMenuItem viewModeMenuItem = new RadioMenuItem(CommonStrings.getString("field.property.description.view"));
            viewModeMenuItem.setToggleGroup(modeToggleGroup);
            viewModeMenuItem.setSelected((pos & 0xf0) == FieldControllerBase.FIELD_DESC_POSITION_VIEW);

            RadioMenuItem editModeMenuItem = new RadioMenuItem(CommonStrings.getString("field.property.description.edit"));
            editModeMenuItem.setSelected((pos & 0xf0) == FieldControllerBase.FIELD_DESC_POSITION_EDIT);
            editModeMenuItem.setToggleGroup(modeToggleGroup);
            modeToggleGroup.selectedToggleProperty().addListener((observableValue, oldToggle, newToggle) -> {
                // Keeps the position bits and ORs in the chosen mode. Choosing "all" leaves the
                // mode bits at zero. For example, a value with position bits 2 stays at 2 in the
                // low nibble whatever mode is picked.
                int newPos = descriptionProperty.get().descriptionPos & 0xf;
                if (newToggle.equals(viewModeMenuItem)){
                    newPos = newPos | FieldControllerBase.FIELD_DESC_POSITION_VIEW;
                } else if (newToggle.equals(editModeMenuItem)){
                    newPos = newPos | FieldControllerBase.FIELD_DESC_POSITION_EDIT;
                }
                descriptionProperty.set(new FieldDescription(descriptionProperty.get().description, newPos));
            });
            //alignment
            ToggleGroup posToggleGroup = new ToggleGroup();

            RadioMenuItem topMenuItem = new RadioMenuItem(CommonStrings.getString("charts.legend.top"));
            topMenuItem.setSelected((pos & 0xf) == FieldControllerBase.FIELD_DESC_POSITION_TOP);
            topMenuItem.setToggleGroup(posToggleGroup);

            RadioMenuItem bottomMenuItem = new RadioMenuItem(CommonStrings.getString("charts.legend.bottom"));
            bottomMenuItem.setSelected((pos & 0xf) == FieldControllerBase.FIELD_DESC_POSITION_BOTTOM);
            bottomMenuItem.setToggleGroup(posToggleGroup);

            RadioMenuItem middleMenuItem = new RadioMenuItem(CommonStrings.getString("field.property.description.middle"));
            middleMenuItem.setSelected((pos & 0xf) == FieldControllerBase.FIELD_DESC_POSITION_MIDDLE);
            middleMenuItem.setToggleGroup(posToggleGroup);

            posToggleGroup.selectedToggleProperty().addListener((observableValue, oldToggle, newToggle) -> {
                // Keeps the mode bits and ORs in the chosen position, so changing the alignment
                // never resets the visibility mode.
                int newPos = descriptionProperty.get().descriptionPos & 0xf0;
                if (newToggle.equals(topMenuItem)){
                    newPos = newPos | FieldControllerBase.FIELD_DESC_POSITION_TOP;
                } else if (newToggle.equals(bottomMenuItem)){
                    newPos = newPos | FieldControllerBase.FIELD_DESC_POSITION_BOTTOM;
                } else if (newToggle.equals(middleMenuItem)){
                    newPos = newPos | FieldControllerBase.FIELD_DESC_POSITION_MIDDLE;
                }
                descriptionProperty.set(new FieldDescription(descriptionProperty.get().description, newPos));
            });

            ContextMenu contextMenu = new ContextMenu();
            contextMenu.getItems().addAll(allModeMenuItem, viewModeMenuItem, editModeMenuItem, new SeparatorMenuItem(),
                    topMenuItem, bottomMenuItem, middleMenuItem);
            // The menu opens below the button with no offset.
            contextMenu.show(button, Side.BOTTOM, 0, 0);
        }
    }


    /**
     * Plain holder for the text and the packed mode and position. The second constructor copies
     * both from a field's JSON options.
     */
    public static class FieldDescription {
        public String description;
        public int descriptionPos;

        public FieldDescription(String description, int descriptionPos) {
            this.description = description;
            this.descriptionPos = descriptionPos;
        }

        public FieldDescription(FieldControllerBase.FieldJsonOptionBase jsonOptionBase){
            this.description = jsonOptionBase.description;
            this.descriptionPos = jsonOptionBase.descriptionPos;
        }

    }
}
