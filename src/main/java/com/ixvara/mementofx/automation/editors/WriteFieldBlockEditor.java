/*
 * Builds the editor for a block that writes a value into one field of an entry. The view model
 * keeps the chosen entry source, the field template, and either a plain value or a content value.
 * createProperties binds those properties to two combo boxes and a FieldValueEditor. The
 * constructor uses WriteFieldBlock.isContentValue to split the stored value into value or content,
 * and createBlock joins them back according to editFieldMode. Whenever the entry-source selection
 * changes, the list of offered fields is rebuilt for the library that source points at.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.actions.WriteFieldBlock;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.automation.picker.EntrySourceAutoPickerValueSource;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.kordamp.ikonli.javafx.FontIcon;

public class WriteFieldBlockEditor implements IBlockEditor<WriteFieldBlock, WriteFieldBlockEditor.WriteFieldBlockViewModel> {

    public static class WriteFieldBlockViewModel extends AutoEditorController.BlockViewModelBase {

        private final ObjectProperty<FieldTemplate> field;
        private final StringProperty entrySource;
        private final StringProperty value;
        private final StringProperty content;
        /**
         * Chooses which of value or content createBlock writes and which one the description
         * shows. It starts true exactly when the stored value is a content value.
         */
        private final BooleanProperty editFieldMode;
        /**
         * Bound in the constructor, so it is read-only in practice. It is null while no field is
         * chosen, otherwise "field title = shown value".
         */
        private final StringProperty description = new SimpleStringProperty();

        public WriteFieldBlockViewModel(WriteFieldBlock block, String libUUID) {
            super(block);

            // The stored value lands in exactly one of value or content, and the other starts as
            // an empty string.
            value = new SimpleStringProperty(!WriteFieldBlock.isContentValue(block.getValue()) ? block.getValue() : "");
            content = new SimpleStringProperty(WriteFieldBlock.isContentValue(block.getValue()) ? block.getValue() : "");
            entrySource = new SimpleStringProperty(block.getEntrySource());
            // The field id is kept base64-encoded in the block and is decoded before the lookup. A
            // null id leaves field null.
            field = new SimpleObjectProperty<>(block.getFieldId() != null ? getFieldTemplate(libUUID, TextUtils.decodeBase64(block.getFieldId())) : null);
            editFieldMode = new SimpleBooleanProperty(WriteFieldBlock.isContentValue(block.getValue()));

            // In edit mode the first character of content is dropped, the rest is turned into an
            // EntryField for the chosen field, and its string value is shown. Otherwise value is
            // shown as typed. All four properties are listed as dependencies so the text
            // recomputes when any of them changes.
            description.bind(Bindings.createStringBinding(() -> field.get() == null ? null :  field.get().getTitle() + " = " +
                    (editFieldMode.get() && field.get() != null ? EntryField.create(field.get(), content.getValue() != null ? content.getValue().substring(1) : null).getStringValue() : value.getValue()),
                    editFieldMode, value, content, field));
        }

        /**
         * Looks the id up among the given library's fields first, then by id alone across the
         * database, and returns null when neither finds it.
         */
        private FieldTemplate getFieldTemplate(String defaultLibraryId, String fieldId) {
            FieldTemplateModel3 fieldModel = Database.DB.fields(defaultLibraryId).get(fieldId);
            if (fieldModel != null) {
                return FieldTemplate.create(ModelUtils.gson, fieldModel);
            } else {
                return Database.DB.field(fieldId).map(tm -> FieldTemplate.create(ModelUtils.gson, tm)).orElse(null);
            }
        }

        @Override
        public WriteFieldBlock createBlock() {
            // A block with no field chosen is written with the literal field id "none".
            return new WriteFieldBlock(entrySource.get(), field.get() != null ? field.get().getUuidBase64() : "none",
                    editFieldMode.get() ? content.getValue() : value.get());
        }

        @Override
        public StringProperty description() {
            return description;
        }

        public StringProperty valueProperty() {
            return value;
        }

        public StringProperty contentProperty() {
            return content;
        }

        public ObjectProperty<FieldTemplate> fieldProperty() {
            return field;
        }

        public BooleanProperty editFieldModeProperty() {
            return editFieldMode;
        }
    }

    /**
     * Offers only fields whose controller supports prefill and also implements IImportedField.
     */
    private ObservableList<FieldTemplate> availableFields(String libUUID) {
        return FXCollections.observableArrayList(ModelUtils.getFields(libUUID).stream()
                .filter(t -> t.getController().isSupportPrefill() && t.getController() instanceof IImportedField)
                .toList());
    }

    @Override
    public List<Node> createProperties(WriteFieldBlockViewModel block, AutoBlockContext blockContext) {
        var entrySourcesBuilder = new EntrySourceAutoPickerValueSource(blockContext);
        var entrySource = new ComboBox<String>(FXCollections.observableArrayList(entrySourcesBuilder.buildValues().stream().map(AutoBlockValueField.AutoBlockValueItem::getExpression).toList()));
        // The combo shows expressions from EntrySourceAutoPickerValueSource, and its converter
        // displays each one by its title.
        entrySource.getSelectionModel().select(block.entrySource.get());
        entrySource.setMaxWidth(Integer.MAX_VALUE);
        entrySource.setConverter(TextUtils.creteStringConverter(entrySourcesBuilder::format));
        // Drops any binding left from an earlier call, so the view model follows this combo box's
        // selection from here on.
        block.entrySource.unbind();
        block.entrySource.bind(entrySource.getSelectionModel().selectedItemProperty());

        // The field list comes from the library the stored entry source resolves to: a context
        // variable's own library, or else the rule's library.
        var fieldComboBox = new ComboBox<>(availableFields(entrySourcesBuilder.getLibraryIdByValue(block.entrySource.get())));
        fieldComboBox.setMaxWidth(Integer.MAX_VALUE);
        fieldComboBox.setConverter(TextUtils.creteStringConverter((t) -> t != null ? t.getTitle() : CommonStrings.getString("none")));
        fieldComboBox.getSelectionModel().select(block.field.get());

        // Picking another entry source replaces the field items with that source library's fields.
        entrySource.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
            var libId = entrySourcesBuilder.getLibraryIdByValue(newValue);
            fieldComboBox.setItems(availableFields(libId));
        });

        block.field.unbind();
        // Bound to the selection, so clearing the selection sets field to null and the description
        // to null.
        block.field.bind(fieldComboBox.getSelectionModel().selectedItemProperty());

        HBox.setHgrow(fieldComboBox, Priority.ALWAYS);
        var editFielValueButton = new Button("", new FontIcon("fth-edit"));
        var editFieldExpressionButton = new Button("", new FontIcon("fltfal-autosum-24"));
        var fieldValueEditor = new FieldValueEditor(editFielValueButton, editFieldExpressionButton, block, blockContext, false);
        // The value editor is visible only while a field is selected. managed follows visible, so
        // the hidden editor takes no room in the layout.
        fieldValueEditor.visibleProperty().bind(fieldComboBox.getSelectionModel().selectedItemProperty().isNotNull());
        fieldValueEditor.managedProperty().bind(fieldValueEditor.visibleProperty());
        // Hands each newly selected template to the value editor so it can rebuild its input for
        // that field.
        fieldComboBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldTemplate, newTemplate) -> {
            fieldValueEditor.setField(block, newTemplate);
        });

        // Returns, in order, the entry-source combo, a row with the field combo and both buttons,
        // and then the value editor.
        return List.of(entrySource, new HBox(5, fieldComboBox, editFielValueButton, editFieldExpressionButton), fieldValueEditor);
    }

    @Override
    public WriteFieldBlockViewModel createViewModel(WriteFieldBlock block, AutoEditorController.RuleViewModel rule) {
        // Passes the rule's library id, which is used first when resolving the stored field id.
        return new WriteFieldBlockViewModel(block, rule.getLibUUID());
    }
}
