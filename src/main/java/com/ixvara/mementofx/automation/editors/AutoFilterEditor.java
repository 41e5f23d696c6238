/*
 * Edits a filter condition that is either a free-text expression or a structured library filter.
 * The view model keeps both, and createBlock prefers the structured filter when one is set. The
 * editor shows the expression row while no structured filter exists, and a read-only summary row
 * with edit and clear buttons once one does. The field map loaded by setFields supplies the fields
 * that the filter dialog and the filter parser work with.
 */
package com.ixvara.mementofx.automation.editors;

import atlantafx.base.controls.CustomTextField;

import com.ixvara.auto.model.FilterBlock;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.Map;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.kordamp.ikonli.javafx.FontIcon;

public class AutoFilterEditor extends VBox {

    private final Button editFilterButton;
    private final Button clearFilterButton;
    private final Button createFilterButton;
    private AutoBlockValueField expressionField;
    private CustomTextField filterField;

    public static final class AutoFilterViewModel extends AutoEditorController.BlockViewModelBase {

        private final SimpleObjectProperty<LibraryFilter> filter;
        private final StringProperty expression;
        private Map<String, FieldTemplate> fields;
        private final StringProperty description = new SimpleStringProperty();

        public AutoFilterViewModel(FilterBlock block, String libUUID) {
            super(block);
            expression = new SimpleStringProperty(block.getExpression());
            // Fields must be loaded before the filter is parsed on the next line, since autoFilter
            // receives the map.
            setFields(libUUID);
            // Only an expression that FilterBlock.isFilter accepts becomes a structured filter;
            // any other text stays a plain expression.
            filter = new SimpleObjectProperty<>(FilterBlock.isFilter(block.getExpression()) ? LibraryFilter.autoFilter(block, fields) : null);
            // The summary shows the expression text, or, for a structured filter, a pluralized
            // count of the root group's direct children.
            description.bind(Bindings.createStringBinding(() -> filter.get() == null ? expression.get() :
                    TextUtils.plural("fields.count", filter.get().getRootGroup().getChilds().size()), filter, expression));
        }

        @Override
        public FilterBlock createBlock() {
            // A structured filter is stored as @ followed by its script JSON. Without one, an
            // empty or null expression yields null so no condition is written, and any other text
            // is stored as is.
            return filter.isNotNull().get() ? new FilterBlock("@" + filter.get().toScriptFilterJSON()) : StringUtils.isEmpty(expression.get()) ?
                    null : new FilterBlock(expression.get());
        }

        @Override
        public StringProperty description() {
            return description;
        }

        public void showDialog() {
            FilterDialog filterDialog = new FilterDialog(filter.get() != null ? filter.get() : LibraryFilter.create(), fields);
            filterDialog.getController().hideFilterName();
            filterDialog.showAndWait().ifPresent(lf -> {
                // A dialog result that uses no fields clears the structured filter; cancelling the
                // dialog leaves it unchanged.
                filter.set(lf.getUsedFieldUUIDs().isEmpty() ? null : lf);
            });
        }

        public void setFields(String libUUID) {
            // Affects later dialogs; the current structured filter is not rebuilt here.
            this.fields = ModelUtils.getFieldsMap(libUUID);
        }

        public void clear() {
            // Drops only the structured filter; the expression text is left as it is.
            filter.set(null);
        }
    }

    public AutoFilterEditor(String name, AutoFilterViewModel filter, Supplier<AutoBlockValueField.IAutoBlockValuesSource> valuesSource) {
        super(5);
        expressionField = new AutoBlockValueField(name, filter.expression, valuesSource, true);
        filterField = new CustomTextField();
        filterField.setDisable(true);
        filterField.textProperty().bind(filter.description());
        HBox.setHgrow(filterField, Priority.ALWAYS);
        editFilterButton = new Button("", new FontIcon("fth-filter"));
        editFilterButton.setOnAction(actionEvent -> {
            filter.showDialog();
        });
        createFilterButton = new Button("", new FontIcon("fth-filter"));
        createFilterButton.setOnAction(actionEvent -> {
            filter.showDialog();
        });
        clearFilterButton = new Button("", new FontIcon("fth-delete"));
        clearFilterButton.setOnAction(actionEvent -> {
            // Clears both sources so that neither a leftover expression nor a structured filter
            // survives.
            expressionField.getCustomTextField().clear();
            filter.clear();
        });
        this.expressionField.getBox().getChildren().add(createFilterButton);
        var filterHBox = new HBox(5, filterField, editFilterButton, clearFilterButton);
        // Exactly one of the two rows is visible and takes layout space, switching as soon as the
        // structured filter is set or cleared.
        this.expressionField.getBox().visibleProperty().bind(filter.filter.isNull());
        this.expressionField.getBox().managedProperty().bind(filter.filter.isNull());
        filterHBox.visibleProperty().bind(filter.filter.isNotNull());
        filterHBox.managedProperty().bind(filter.filter.isNotNull());
        getChildren().addAll(expressionField, filterHBox);
    }

}
