/*
 * Edits a Font property through a button that names the chosen font and opens the ControlsFX font
 * selector on click. The chosen font replaces the local value that the sheet reads.
 */
package com.ixvara.mementofx.fields.properties;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.text.Font;

import org.controlsfx.dialog.FontSelectorDialog;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * A font property; the editor is a button showing the font that opens a font chooser.
 */
public class FontPropertyItem extends FieldPropertyItem<Font> implements IPropertyEditorCreater {

    public FontPropertyItem(String name, Font value, Consumer<Font> saver) {
        super(name, Font.class, value, saver);
    }

    @Override
    public PropertyEditor<?> createEditor() {
        SimpleObjectProperty<Font> font = new SimpleObjectProperty<>((Font) getValue());
        Button button = new Button();
        button.setMaxWidth(Double.MAX_VALUE);
        // The size is cut to an int, so a 13.7 point font shows its family followed by ", 13";
        // null shows an empty label.
        button.textProperty().bind(Bindings.createStringBinding(() -> font.get() == null ? ""
                : font.get().getFamily() + ", " + (int) font.get().getSize(), font));
        // Cancelling the dialog keeps the current font.
        button.setOnAction(e -> new FontSelectorDialog(font.get()).showAndWait().ifPresent(font::set));
        return new AbstractPropertyEditor<Font, Button>(this, button) {
            @Override
            protected ObservableValue<Font> getObservableValue() {
                return font;
            }

            @Override
            public void setValue(Font value) {
                font.set(value);
            }
        };
    }
}
