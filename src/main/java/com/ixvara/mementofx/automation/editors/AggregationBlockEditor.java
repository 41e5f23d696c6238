/*
 * Edits an aggregation block, a loop block that also reduces the looped items with a chosen
 * function over a value expression. The view model reuses the loop view model for the source, item
 * class, alias and sort, and adds its own aggregation type, value, output and filter. createBlock
 * copies the inherited loop state first and the aggregation state after it. createProperties binds
 * the type to a combo box and wires the source picker, so that choosing a new source updates the
 * item class and the filter's field set and clears the structured filter.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.AutoVariable;
import com.ixvara.auto.model.FilterBlock;
import com.ixvara.auto.model.actions.AggregationBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockSingleValueField;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.automation.picker.DefaultAutoBlockValuesSource;
import com.ixvara.mementofx.automation.picker.LoopItemsAutoPickerValuesSource;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;

public class AggregationBlockEditor implements IBlockEditor<AggregationBlock, AggregationBlockEditor.AggregationBlockViewModel> {

    public static class AggregationBlockViewModel extends AutoLoopEditor.AutoLoopViewModel implements AutoBlockOutputEditor.IOutputVariableHost {
        private final StringProperty description = new SimpleStringProperty();
        private final ObjectProperty<AggregationBlock.AggregationType> aggregationType;
        private final SimpleStringProperty value;
        private final AutoBlockOutputEditor.AutoBlockOutputViewModel result;
        /**
         * Filter of this block; it is separate from the inherited loop filter and is the one
         * written to the block's condition.
         */
        private final AutoFilterEditor.AutoFilterViewModel filter;

        public AggregationBlockViewModel(AggregationBlock block, String libUUID) {
            super(block, libUUID);
            aggregationType = new SimpleObjectProperty<>(block.getAggregationType());
            value = new SimpleStringProperty(block.getValue());
            result = new AutoBlockOutputEditor.AutoBlockOutputViewModel(block.getBlockOutput());
            // The field map comes from the Base64-decoded each-parent id when one is stored, else
            // from the rule's library UUID.
            filter = new AutoFilterEditor.AutoFilterViewModel(block.getCondition() != null ? block.getCondition() : new FilterBlock(),
                    Optional.ofNullable(block.getEachParentId()).map(TextUtils::decodeBase64).orElse(libUUID));
            // The summary joins the formatted loop source with a localized title built from the
            // function name and the value. It recomputes whenever the type, the source or the
            // value changes; for a type constant X the function name is read from the key
            // aggregation.function.x.
            description.bind(Bindings.createStringBinding(() -> {
                return new LoopItemsAutoPickerValuesSource(libUUID, null, null).format(loopEachProperty().get()) + ", " +
                        String.format(CommonStrings.getString("aggregation.item.title"),
                                CommonStrings.getString("aggregation.function." + aggregationType.get().name().toLowerCase(Locale.ROOT)),
                                value.get());
            }, aggregationType, loopEachProperty(), value));
        }

        @Override
        public AggregationBlock createBlock() {
            var block = new AggregationBlock();
            // updateBlock also sets the condition from the inherited loop filter, so the
            // setCondition call below must stay after it to let this block's own filter win.
            updateBlock(block);
            block.setAggregationType(aggregationType.get());
            block.setValue(value.get());
            block.setBlockOutput(result.createOutput());
            block.setCondition(filter.createBlock());
            return block;
        }

        @Override
        public StringProperty description() {
            return description;
        }

        @Override
        public AutoVariable createOutputVariable() {
            return new AutoVariable(result.createOutput().getAlias());
        }

        @Override
        public boolean isGlobalOutputVariable() {
            return result.shareProperty().get();
        }

    }

    @Override
    public List<Node> createProperties(AggregationBlockViewModel block, AutoBlockContext blockContext) {

        ComboBox<AggregationBlock.AggregationType> typeComboBox = new ComboBox<>(FXCollections.observableArrayList(AggregationBlock.AggregationType.values()));
        typeComboBox.getSelectionModel().select(block.aggregationType.get());
        typeComboBox.setMaxWidth(Integer.MAX_VALUE);
        // Shows each type by its localized function name instead of the enum constant.
        typeComboBox.setConverter(TextUtils.creteStringConverter(t -> CommonStrings.getString("aggregation.function." + t.name().toLowerCase(Locale.ROOT))));

        block.aggregationType.unbind();
        block.aggregationType.bind(typeComboBox.getSelectionModel().selectedItemProperty());

        // The values source is a supplier, so the aggregation item variable is rebuilt from the
        // view model's current state each time values are requested.
        var filterEditor = new AutoFilterEditor("filter", block.filter, () -> new DefaultAutoBlockValuesSource(blockContext).addContextVariable(createAggregationItemVariable(block)));
        var loopSource = new AutoBlockSingleValueField("auto.aggregation.source", block.loopEachProperty(),
                () -> new LoopItemsAutoPickerValuesSource(blockContext.library.getUuid(), blockContext.event, blockContext.moment)) {
            @Override
            protected void onSelectValue(AutoBlockValueField.AutoBlockValueItem valueItem) {
                super.onSelectValue(valueItem);
                // eachClass is set before createBlock is called below, so the parent id read from
                // the fresh block reflects the new selection.
                block.eachClassProperty().set(valueItem.extra);
                // Only an extra tag starting with entry yields a field map, taken from the decoded
                // parent id or else the library UUID; any other source leaves the filter with no
                // field map. The old structured filter is then cleared because its fields may no
                // longer apply.
                block.filter.setFields(valueItem.extra != null && valueItem.extra.startsWith("entry") ?
                        Optional.ofNullable(TextUtils.decodeBase64(block.createBlock().getEachParentId())).orElse(blockContext.library.getUuid()) : null);
                block.filter.clear();
            }
        };
        var valueField = new AutoBlockValueField("auto.aggregation.value", block.value, () -> new DefaultAutoBlockValuesSource(blockContext)
                .addContextVariable(createAggregationItemVariable(block)), true);
        var outputEditor = new AutoBlockOutputEditor(block.result);

        return List.of(loopSource, filterEditor, new Label(CommonStrings.getString("report.aggregation.function")),
                typeComboBox, valueField, new Separator(Orientation.HORIZONTAL), outputEditor);
    }

    @Override
    public AggregationBlockViewModel createViewModel(AggregationBlock block, AutoEditorController.RuleViewModel rule) {
        return new AggregationBlockViewModel(block, rule.getLibUUID());
    }

    /**
     * Builds the per-item variable offered to the filter and value pickers from a fresh block: it
     * carries the loop alias, item class and parent id, has a localized display name and is marked
     * expandable.
     */
    private AutoVariable createAggregationItemVariable(AggregationBlockViewModel model) {
        AggregationBlock block = model.createBlock();
        return new AutoVariable(block.getAlias(), block.getEachClassName(), block.getEachParentId()).setDisplayName(CommonStrings.getString("auto.aggregation.variable")).setExpand(true);
    }

}
