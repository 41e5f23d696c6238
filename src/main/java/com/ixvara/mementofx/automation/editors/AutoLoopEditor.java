/*
 * Edits a loop block: its type, the items to loop over, the item alias, a sort and a filter
 * condition. The view model wraps these in properties and writes them back through updateBlock,
 * which subclasses reuse to fill their own loop-based blocks. The editor binds the type to a combo
 * box and shows the source, alias, sort and filter controls only for the EACH type. Picking a new
 * source refreshes the field sets that the filter and sort offer.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.FilterBlock;
import com.ixvara.auto.model.LoopBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockSingleValueField;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.picker.DefaultAutoBlockValuesSource;
import com.ixvara.mementofx.automation.picker.LoopItemsAutoPickerValuesSource;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Optional;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class AutoLoopEditor extends VBox {

    public static class AutoLoopViewModel extends AutoEditorController.BlockViewModelBase {
        private final StringProperty description = new SimpleStringProperty();
        private final ObjectProperty<LoopBlock.LoopType> loopTypeProperty;
        private final StringProperty itemAlias;
        private final StringProperty loopEach;
        private final StringProperty eachClass;
        private final AutoFilterEditor.AutoFilterViewModel loopFilter;
        private final AutoSortEditor.AutoSortViewModel sortViewModel;

        public AutoLoopViewModel(LoopBlock block, String libUUID) {
            super(block);
            loopTypeProperty = new SimpleObjectProperty<>(block.getLoopType());
            itemAlias = new SimpleStringProperty(block.getAlias());
            loopEach = new SimpleStringProperty(block.getEach());
            eachClass = new SimpleStringProperty(block.getEachClass());
            // Sort and filter both take their field map from the Base64-decoded each-parent id
            // when one is stored, else from the rule's library UUID.
            sortViewModel = new AutoSortEditor.AutoSortViewModel(block.getSort(),
                    Optional.ofNullable(block.getEachParentId()).map(TextUtils::decodeBase64).orElse(libUUID));
            loopFilter = new AutoFilterEditor.AutoFilterViewModel(block.getCondition() != null ? block.getCondition() : new FilterBlock(),
                    Optional.ofNullable(block.getEachParentId()).map(TextUtils::decodeBase64).orElse(libUUID));
            // The summary is the raw enum name of the loop type.
            description.bind(Bindings.createStringBinding(() -> loopTypeProperty.get().name(), loopTypeProperty));
        }

        @Override
        public LoopBlock createBlock() {
            LoopBlock loopBlock = new LoopBlock();
            updateBlock(loopBlock);
            return loopBlock;
        }

        /**
         * Copies every loop setting into an existing block, so a subclass can call it on its own
         * block type before adding its own fields.
         */
        protected void updateBlock(LoopBlock loopBlock) {
            loopBlock.setLoopType(loopTypeProperty.get());
            loopBlock.setAlias(itemAlias.get());
            loopBlock.setEach(loopEach.get());
            loopBlock.setEachClass(eachClass.get());
            loopBlock.setCondition(loopFilter.createBlock());
            loopBlock.setSort(sortViewModel.getSortJson());
        }

        @Override
        public StringProperty description() {
            return description;
        }

        /**
         * True while the loop type is ONE, and updates as the type changes.
         */
        public BooleanBinding isRunOnce() {
            return loopTypeProperty.isEqualTo(LoopBlock.LoopType.ONE);
        }

        public ObjectProperty<LoopBlock.LoopType> loopTypeProperty() {
            return loopTypeProperty;
        }

        public StringProperty itemAliasProperty() {
            return itemAlias;
        }

        public StringProperty eachClassProperty() {
            return eachClass;
        }

        public StringProperty loopEachProperty() {
            return loopEach;
        }
    }

    public AutoLoopEditor(AutoLoopViewModel loop, Supplier<AutoBlockContext> blockContextSupplier) {
        super(5);
        ComboBox<LoopBlock.LoopType> loopTypeComboBox = new ComboBox<>(FXCollections.observableArrayList(LoopBlock.LoopType.values()));
        loopTypeComboBox.getSelectionModel().select(loop.loopTypeProperty.get());
        loopTypeComboBox.setMaxWidth(Integer.MAX_VALUE);
        // Labels each type with the localized string under auto.rule.loop. followed by its
        // lowercased name.
        loopTypeComboBox.setConverter(TextUtils.creteStringConverter(loopType -> CommonStrings.getString("auto.rule.loop." + loopType.name().toLowerCase())));
        loop.loopTypeProperty.unbind();
        loop.loopTypeProperty.bind(loopTypeComboBox.getSelectionModel().selectedItemProperty());

        // The context is read once here for the items picker, while the filter's values source
        // below calls the supplier again on every use.
        var blockContext = blockContextSupplier.get();

        var eachSource = new AutoBlockSingleValueField("auto.rule.loop.items", loop.loopEach,
                () -> new LoopItemsAutoPickerValuesSource(blockContext.library.getUuid(), blockContext.event, blockContext.moment)) {
            @Override
            protected void onSelectValue(AutoBlockValueField.AutoBlockValueItem valueItem) {
                super.onSelectValue(valueItem);
                // eachClass must be set before createBlock runs below, so the parent id read from
                // the fresh block follows the new selection.
                loop.eachClass.set(valueItem.extra);
                // Only an item class starting with entry yields a field map, from the decoded
                // parent id or else the library UUID; for any other source the filter and sort get
                // a null id. Unlike the aggregation editor, the existing filter is not cleared
                // here.
                String parentId = valueItem.extra != null && valueItem.extra.startsWith("entry") ? Optional.ofNullable(TextUtils.decodeBase64(loop.createBlock()
                                .getEachParentId()))
                        .orElse(blockContext.library.getUuid()) : null;
                loop.loopFilter.setFields(parentId);
                loop.sortViewModel.setFields(parentId);
            }
        };
        // The source picker appears only for the EACH type; managed follows visible so hidden
        // controls leave no gap.
        eachSource.visibleProperty().bind(loopTypeComboBox.getSelectionModel().selectedItemProperty().isEqualTo(LoopBlock.LoopType.EACH));
        eachSource.managedProperty().bind(eachSource.visibleProperty());

        TextField aliasField = new TextField(loop.itemAlias.get());
        // The alias, its label, the sort and the filter all chain off this visibility, so they too
        // show only for EACH.
        aliasField.visibleProperty().bind(eachSource.visibleProperty());
        aliasField.managedProperty().bind(aliasField.visibleProperty());
        loop.itemAlias.unbind();
        // Unbinding first detaches the alias from an earlier editor's field before this field
        // takes over.
        loop.itemAlias.bind(aliasField.textProperty());

        Label aliasLabel = new Label(CommonStrings.getString("auto.rule.loop.alias"));
        aliasLabel.visibleProperty().bind(aliasField.visibleProperty());
        aliasLabel.managedProperty().bind(aliasField.visibleProperty());

        var loopSortEditor = new AutoSortEditor(loop.sortViewModel);
        loopSortEditor.visibleProperty().bind(aliasField.visibleProperty());
        loopSortEditor.managedProperty().bind(aliasField.visibleProperty());

        var loopFilter = new AutoFilterEditor("auto.rule.loop.condition", loop.loopFilter, () -> new DefaultAutoBlockValuesSource(blockContextSupplier.get()));
        loopFilter.visibleProperty().bind(aliasField.visibleProperty());
        loopFilter.managedProperty().bind(aliasField.visibleProperty());

        getChildren().addAll(
                new Label(CommonStrings.getString("auto.rule.loop")),
                loopTypeComboBox,
                eachSource,
                aliasLabel, aliasField, loopSortEditor, loopFilter);
    }

}
