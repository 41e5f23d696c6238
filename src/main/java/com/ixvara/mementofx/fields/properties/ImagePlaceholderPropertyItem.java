/*
 * Provides a property row for an image field's placeholder settings, edited through a composite
 * control. The item's value starts as a PlaceholderSettings object even when null is passed in.
 * The editor puts a type combo with shape, letters and character-limit controls in a first row and
 * a field selector in a second row, and shows or hides them by the selected type. Changing any
 * control updates the settings and republishes a clone through the editor's property, which
 * AbstractPropertyEditor forwards to the item and its saver; settings pushed from the item go the
 * other way and refresh the controls.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.SerializationUtils;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class ImagePlaceholderPropertyItem extends FieldPropertyItem<ImageFieldController.PlaceholderSettings> implements IPropertyEditorCreater {

    /**
     * Supplies the library's fields, which the editor offers as placeholder sources.
     */
    private ILibraryFieldsGetter controller;

    public ImagePlaceholderPropertyItem(String name, ILibraryFieldsGetter controller,
                                        final ImageFieldController.PlaceholderSettings value, final Consumer<ImageFieldController.PlaceholderSettings> saver) {
        // A null value is replaced with default-constructed settings, so the row starts with a
        // real settings object.
        super(name, ImageFieldController.PlaceholderSettings.class, value != null ? value : new ImageFieldController.PlaceholderSettings(), saver);
        this.controller = controller;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<ImageFieldController.PlaceholderSettings, ImagePlaceholderPropertyEditor>(this, new ImagePlaceholderPropertyEditor(controller)) {
            @Override protected ObservableValue<ImageFieldController.PlaceholderSettings> getObservableValue() {
                return getEditor().property;
            }
            @Override public void setValue(ImageFieldController.PlaceholderSettings value) {
                getEditor().property.set(value);
            }
        };
    }

    public static class ImagePlaceholderPropertyEditor extends VBox {
        /**
         * Holds the settings shown by the editor; its listener refreshes the controls, and
         * AbstractPropertyEditor watches it to pass edits back to the item.
         */
        private final SimpleObjectProperty<ImageFieldController.PlaceholderSettings> property = new SimpleObjectProperty<>();
        private ILibraryFieldsGetter controller;

        public ImagePlaceholderPropertyEditor(ILibraryFieldsGetter controller) {
            super(5);
            this.controller = controller;

            HBox hBox1 = new HBox(5);
            hBox1.setAlignment(Pos.CENTER_LEFT);
            hBox1.setMaxWidth(Integer.MAX_VALUE);

            HBox hBox2 = new HBox(5);
            hBox2.setAlignment(Pos.CENTER_LEFT);

            getChildren().addAll(hBox1, hBox2);

            ComboBox<Integer> typeComboBox = new ComboBox<>(FXCollections.observableArrayList(
                    ImageFieldController.PlaceholderSettings.PLACEHOLDER_TYPE_DEFAULT,
                    ImageFieldController.PlaceholderSettings.PLACEHOLDER_TYPE_FIELD,
                    ImageFieldController.PlaceholderSettings.PLACEHOLDER_TYPE_LETTERS));
            // Labels are chosen by comparing against the constants: the default type and the field
            // type have their own keys, and any other value falls to placeholder.letters.
            typeComboBox.setConverter(TextUtils.creteStringConverter(type -> CommonStrings.getString(
                    type == ImageFieldController.PlaceholderSettings.PLACEHOLDER_TYPE_DEFAULT ? "csv.preset.Default" :
                            (type == ImageFieldController.PlaceholderSettings.PLACEHOLDER_TYPE_FIELD ? "report.property.group.field.value" :"placeholder.letters"))));
            typeComboBox.setMaxWidth(Integer.MAX_VALUE);
            HBox.setHgrow(typeComboBox, Priority.ALWAYS);

            ComboBox<Integer> shapeComboBox = new ComboBox<>(FXCollections.observableArrayList(
                    ImageFieldController.PlaceholderSettings.PLACEHOLDER_SHAPE_ROUND,
                    ImageFieldController.PlaceholderSettings.PLACEHOLDER_SHAPE_RECT,
                    ImageFieldController.PlaceholderSettings.PLACEHOLDER_SHAPE_ROUND_RECT));
            shapeComboBox.setConverter(TextUtils.creteStringConverter(shape -> CommonStrings.getString(
                    shape == ImageFieldController.PlaceholderSettings.PLACEHOLDER_SHAPE_ROUND ? "placeholder.shape.round" :
                            (shape == ImageFieldController.PlaceholderSettings.PLACEHOLDER_SHAPE_RECT ? "placeholder.shape.rect" :"placeholder.shape.round_rect"))));
            // Shape is hidden only for the default type; binding managed to visible removes hidden
            // controls from the HBox layout instead of leaving gaps.
            shapeComboBox.visibleProperty().bind(typeComboBox.getSelectionModel().selectedItemProperty().isNotEqualTo(ImageFieldController.PlaceholderSettings.PLACEHOLDER_TYPE_DEFAULT));
            shapeComboBox.managedProperty().bind(shapeComboBox.visibleProperty());
            shapeComboBox.setMaxWidth(Integer.MAX_VALUE);
            HBox.setHgrow(shapeComboBox, Priority.ALWAYS);

            TextField textField = new TextField();
            textField.setMaxWidth(Integer.MAX_VALUE);
            HBox.setHgrow(textField, Priority.ALWAYS);
            textField.visibleProperty().bind(typeComboBox.getSelectionModel().selectedItemProperty().isEqualTo(ImageFieldController.PlaceholderSettings.PLACEHOLDER_TYPE_LETTERS));
            textField.managedProperty().bind(textField.visibleProperty());

            // observableArrayList copies the field list once here, so fields added to the library
            // later do not appear in this combo.
            ComboBox<FieldTemplate> fieldComboBox = new ComboBox<>(FXCollections.observableArrayList(controller.getFields()));
            fieldComboBox.setConverter(new TitledObjectStringConverter<>());
            fieldComboBox.setMaxWidth(Integer.MAX_VALUE);
            HBox.setHgrow(fieldComboBox, Priority.ALWAYS);
            fieldComboBox.visibleProperty().bind(typeComboBox.getSelectionModel().selectedItemProperty().isEqualTo(ImageFieldController.PlaceholderSettings.PLACEHOLDER_TYPE_FIELD));
            fieldComboBox.managedProperty().bind(fieldComboBox.visibleProperty());

            // Offers limits 1 to 5, since IntStream.range excludes its end. Item and index differ
            // by one, so a fieldMaxLength of 3 sits at index 2, which is why the listener below
            // selects by value.
            ComboBox<Integer> limitComboBox = new ComboBox<>(FXCollections.observableArrayList(
                    IntStream.range(1, 6).boxed().toList()));
            limitComboBox.setConverter(TextUtils.creteStringConverter(t -> TextUtils.plural("characters", t)));
            limitComboBox.setMaxWidth(Integer.MAX_VALUE);
            HBox.setHgrow(limitComboBox, Priority.ALWAYS);
            // The limit combo follows the field selector, so it appears only for the field type.
            limitComboBox.visibleProperty().bind(fieldComboBox.visibleProperty());
            limitComboBox.managedProperty().bind(limitComboBox.visibleProperty());

            property.addListener((observableValue, placeholderSettings, newSettings) -> {
                typeComboBox.getSelectionModel().select(newSettings.type);
                shapeComboBox.getSelectionModel().select(newSettings.shape);
                textField.setText(newSettings.letters);
                // Selects the field whose number equals the saved field number; if none matches,
                // the first library field is chosen, or nothing when the library has no fields.
                fieldComboBox.getSelectionModel().select(controller.getFields().stream().filter(f ->
                        newSettings.field == f.getNumber()).findFirst().orElse(controller.getFields().stream().findFirst().orElse(null)));
                // select by item value, not by index
                limitComboBox.getSelectionModel().select(Integer.valueOf(newSettings.fieldMaxLength));
            });
            typeComboBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
                // Each control listener writes into the current settings object and then sets a
                // deep copy made by SerializationUtils.clone. The property thus receives a
                // different object instead of the one it already holds, which it would not report
                // as a change.
                property.get().type = newValue;
                property.set(SerializationUtils.clone(property.get()));
                // Changing the type shows or hides controls in the first row, so its layout is
                // requested again.
                hBox1.requestLayout();
            });
            shapeComboBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
                property.get().shape = newValue;
                property.set(SerializationUtils.clone(property.get()));
            });
            textField.textProperty().addListener((observableValue, oldValue, newValue) -> {
                property.get().letters = newValue;
                property.set(SerializationUtils.clone(property.get()));
            });
            fieldComboBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldTemplate, newTemplate) -> {
                property.get().field = newTemplate.getNumber();
                property.set(SerializationUtils.clone(property.get()));
            });
            limitComboBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
                property.get().fieldMaxLength = newValue;
                property.set(SerializationUtils.clone(property.get()));
            });

            // The second row holds only the field selector and shares its visibility rule.
            hBox2.visibleProperty().bind(typeComboBox.getSelectionModel().selectedItemProperty().isEqualTo(ImageFieldController.PlaceholderSettings.PLACEHOLDER_TYPE_FIELD));
            hBox2.managedProperty().bind(hBox2.visibleProperty());

            hBox1.getChildren().addAll(typeComboBox, shapeComboBox, textField, limitComboBox);

            hBox2.getChildren().addAll(fieldComboBox);
        }

    }
}
