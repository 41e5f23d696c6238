/*
 * Builds the property panel and view model for an AI ask block. createViewModel wraps the stored
 * block in observable properties, and createProperties binds those properties to a prompt field, a
 * chat-model combo box and an output editor. createBlock then reads them back into a new block.
 * Because the model property is bound to the combo box, the view model follows the user's
 * selection from then on.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.AutoVariable;
import com.ixvara.auto.model.actions.AIAskBlock;
import com.ixvara.mementofx.ai.MementoAIAssistantEndpoint;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.automation.picker.DefaultAutoBlockValuesSource;
import com.ixvara.mementofx.controllers.AutoEditorController;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Separator;

public class AIAskBlockEditor implements IBlockEditor<AIAskBlock, AIAskBlockEditor.AIAskBlockViewModel> {

    /**
     * Model preselected in the combo box when the block has no model stored yet.
     */
    private static final String DEFAULT_MODEL = "gpt-4o-mini";

    public AIAskBlockEditor() {
    }

    @Override
    public List<Node> createProperties(AIAskBlockViewModel block, AutoBlockContext blockContext) {
        List<Node> properties = new ArrayList<>();
        properties.add(new AutoBlockValueField("prompt", block.prompt, () -> new DefaultAutoBlockValuesSource(blockContext), false));
        ComboBox<String> modelComboBox = new ComboBox<>(FXCollections.observableArrayList(MementoAIAssistantEndpoint.chatModels));
        // A null model also counts as empty here, because the string isEmpty binding treats null
        // as an empty string; otherwise the stored model is preselected.
        modelComboBox.getSelectionModel().select(block.model.isEmpty().get() ? DEFAULT_MODEL : block.model.get());
        modelComboBox.setMaxWidth(Integer.MAX_VALUE);
        // Unbinding first detaches the property from a combo box left over from an earlier call,
        // so only the newest editor drives it; once bound, createBlock reads the current
        // selection.
        block.model.unbind();
        block.model.bind(modelComboBox.getSelectionModel().selectedItemProperty());
        properties.add(modelComboBox);
        properties.add(new Separator(Orientation.HORIZONTAL));
        properties.add(new AutoBlockOutputEditor(block.result));
        return properties;
    }

    @Override
    public AIAskBlockViewModel createViewModel(AIAskBlock block, AutoEditorController.RuleViewModel rule) {
        return new AIAskBlockViewModel(block);
    }

    public static class AIAskBlockViewModel extends AutoEditorController.BlockViewModelBase implements AutoBlockOutputEditor.IOutputVariableHost {

        private final StringProperty prompt;
        private final StringProperty model;
        private final AutoBlockOutputEditor.AutoBlockOutputViewModel result;

        public AIAskBlockViewModel(AIAskBlock block) {
            super(block);
            this.result = new AutoBlockOutputEditor.AutoBlockOutputViewModel(block.getBlockOutput());
            this.prompt = new SimpleStringProperty(block.getPrompt());
            this.model = new SimpleStringProperty(block.getModel());
        }

        @Override
        public AIAskBlock createBlock() {
            return new AIAskBlock(model.get(), prompt.get(), result.createOutput());
        }

        @Override
        public AutoVariable createOutputVariable() {
            // A fresh output snapshot is taken on each call, so the variable carries the alias
            // currently typed in the output editor.
            return new AutoVariable(result.createOutput().getAlias());
        }

        @Override
        public boolean isGlobalOutputVariable() {
            return result.shareProperty().get();
        }

        @Override
        public StringProperty description() {
            // The prompt itself serves as the block's description, so any edit to it updates the
            // summary text directly.
            return prompt;
        }
    }
}
