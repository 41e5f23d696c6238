/*
 * Edits the per-job AI system-message instructions. init builds one model per job from the saved
 * settings, shows the four jobs in a list, and binds the checkbox and text area to whichever job
 * is selected. Each model holds a use-default flag and a message text. Selecting a job detaches
 * the controls from the previous model and binds them two-way to the new one, so edits land in
 * that job's model. getResult collects only the jobs whose flag is off into a new settings object,
 * so jobs left on default are omitted.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.ai.AiJob;
import com.ixvara.mementofx.ai.AiAssistantSettings;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.TextFieldListCell;

@SuppressWarnings("unused")
public class AIAssistantSettingsController {

    public ListView<AiJob> jobsList;
    public CheckBox defaultInstructions;
    public TextArea systemMessage;

    /**
     * One model per job, filled by addInstruction before the selection listener is attached, so
     * lookups for the four listed jobs find a model.
     */
    private final Map<AiJob, AiJobInstructionModel> instructionModelMap = new HashMap<>();

    public Label instructionsLabel;

    public void init(AiAssistantSettings opts) {

        addInstruction(opts, AiJob.CREATE_ENTRIES);
        addInstruction(opts, AiJob.EDIT_ENTRY);
        addInstruction(opts, AiJob.ANALYZE_ENTRY);
        addInstruction(opts, AiJob.FIND_ENTRIES);

        jobsList.getItems().addAll(Arrays.asList(AiJob.CREATE_ENTRIES, AiJob.EDIT_ENTRY, AiJob.ANALYZE_ENTRY, AiJob.FIND_ENTRIES));
        jobsList.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter((value) -> CommonStrings.getString("ai_job_"+value.getCode()))));
        jobsList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            bindInstruction(instructionModelMap.get(oldValue), instructionModelMap.get(newValue));
        });
        // The text area is disabled while the default checkbox is ticked, so a job using default
        // instructions cannot have its text edited.
        systemMessage.disableProperty().bind(defaultInstructions.selectedProperty());
        // Selecting last fires the listener with a null oldValue, which skips the unbinding and
        // performs the first binding.
        jobsList.getSelectionModel().select(AiJob.CREATE_ENTRIES);
    }

    private void addInstruction(AiAssistantSettings opts, AiJob job) {
        // A job with no saved entry under its code starts on its built-in system message with
        // default ticked. A saved entry starts with its own text and default unticked.
        AiAssistantSettings.AiJobInstruction ins = opts.instructions().get(job.getCode());
        if (ins == null)
            instructionModelMap.put(job, new AiJobInstructionModel(job.getSystemMessage(), true));
        else
            instructionModelMap.put(job, new AiJobInstructionModel(ins.systemMessage(), false));
    }

    private void bindInstruction(AiJobInstructionModel oldModel, AiJobInstructionModel newModel) {
        if (oldModel != null) {
            defaultInstructions.selectedProperty().unbindBidirectional(oldModel.useDefault);
            systemMessage.textProperty().unbindBidirectional(oldModel.systemMessage);
        }
        // On a two-way binding the control first takes the model's current value, so switching
        // jobs shows that job's stored flag and text.
        defaultInstructions.selectedProperty().bindBidirectional(newModel.useDefault);
        systemMessage.textProperty().bindBidirectional(newModel.systemMessage);
    }

    public static class AiJobInstructionModel {
        public BooleanProperty useDefault = new SimpleBooleanProperty();
        public StringProperty systemMessage = new SimpleStringProperty();

        public AiJobInstructionModel(String systemMessage, boolean useDefault) {
            this.useDefault.set(useDefault);
            this.systemMessage.set(systemMessage);
        }

        public AiAssistantSettings.AiJobInstruction toDB() {
            return new AiAssistantSettings.AiJobInstruction(this.systemMessage.get());
        }
    }

    public AiAssistantSettings getResult() {
        HashMap<String, AiAssistantSettings.AiJobInstruction> instructions = new HashMap<>();
        for (Map.Entry<AiJob, AiJobInstructionModel> e : instructionModelMap.entrySet()) {
            // For example, if only EDIT_ENTRY has default unticked, the result map holds a single
            // entry keyed by its code.
            if (!e.getValue().useDefault.get())
                instructions.put(e.getKey().getCode(), e.getValue().toDB());
        }
        return new AiAssistantSettings(instructions);
    }
}
