/*
 * Opens the AI assistant settings form from its FXML view and fills its controller with the
 * current settings. The controller's result is returned only when OK is pressed.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.ai.AiAssistantSettings;
import com.ixvara.mementofx.controllers.AIAssistantSettingsController;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

/**
 * Edits the AI assistant's per-job instructions; the result is the new settings on OK.
 */
public class AIAssistantSettingsDialog extends DialogFXMLBase<AiAssistantSettings, AIAssistantSettingsController> {

    public AIAssistantSettingsDialog(AiAssistantSettings settings) {
        super("/views/ai_assistant_settings.fxml");
        setTitle(CommonStrings.getString("ai_assistant.settings"));
        setResizable(true);
        getController().init(settings);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // Any other button yields null, so showAndWait returns an empty Optional.
        setResultConverter(b -> b == ButtonType.OK ? getController().getResult() : null);
    }
}
