/*
 * Edits a library filter property on a property sheet. The editor keeps the filter in a local
 * property. The edit button's text counts the root group's conditions, the dialog result replaces
 * the filter, and the clear button sets it to null. The sheet reads changes through the editor's
 * observable value.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.resources.CommonStrings;

import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A library filter property: one button opens the filter dialog, another clears the filter.
 */
public class FilterPropertyItem extends FieldPropertyItem<LibraryFilter> implements IPropertyEditorCreater {

    /**
     * Handed unchanged to FilterDialog.
     */
    private final Map<String, FieldTemplate> fields;

    public FilterPropertyItem(String name, LibraryFilter value, Map<String, FieldTemplate> fields, Consumer<LibraryFilter> saver) {
        super(name, LibraryFilter.class, value, saver);
        this.fields = fields;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        // Starts from the item's value. For a root group with three children, the button reads the
        // localized filter word followed by "(3)".
        SimpleObjectProperty<LibraryFilter> filter = new SimpleObjectProperty<>((LibraryFilter) getValue());
        Button edit = new Button();
        edit.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(edit, Priority.ALWAYS);
        // The button shows the number of conditions, or "no filter".
        edit.textProperty().bind(Bindings.createStringBinding(() -> filter.get() == null || filter.get().getRootGroup().getChilds().isEmpty()
                ? CommonStrings.getString("filter.no")
                : CommonStrings.getString("filter") + " (" + filter.get().getRootGroup().getChilds().size() + ")", filter));
        // With no filter set, a new one from LibraryFilter.create is opened; a cancelled dialog
        // leaves the value unchanged.
        edit.setOnAction(e -> new FilterDialog(filter.get() != null ? filter.get() : LibraryFilter.create(), fields)
                .showAndWait().ifPresent(filter::set));
        Button clear = new Button("", new FontIcon("fth-x"));
        // Disabled only when the value is null, so an empty filter can still be cleared.
        clear.disableProperty().bind(filter.isNull());
        clear.setOnAction(e -> filter.set(null));
        return new AbstractPropertyEditor<LibraryFilter, HBox>(this, new HBox(3, edit, clear)) {
            @Override
            protected ObservableValue<LibraryFilter> getObservableValue() {
                return filter;
            }

            @Override
            public void setValue(LibraryFilter value) {
                filter.set(value);
            }
        };
    }
}
