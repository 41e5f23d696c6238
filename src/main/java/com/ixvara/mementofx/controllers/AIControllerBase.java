/*
 * Shared base for the AI controllers. It keeps the chat history list and resolves, shows and
 * persists the chosen model in the user config under a key specific to each user.
 * setupModelSelector selects the stored model and routes later changes through onChangeModel,
 * which subclasses can extend.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.ai.AiChatMessage;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.ai.MementoAIAssistantEndpoint;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ChoiceBox;

public class AIControllerBase {
    protected final ObservableList<AiChatMessage> history = FXCollections.observableArrayList();

    protected String getDefaultModelPropertyKey() {
        return "default_ai_model_" + MementoAPI.GET.getUserName();
    }

    protected String getDefaultModel() {
        // The default depends on the app edition. A stored model that is not in the endpoint's
        // chat model list falls back to that default, so a stale config value never selects an
        // unknown model.
        String defaultModel = MementoApp.app.isLite() ? "gpt-5-mini" : "gpt-5.2";
        String mdl = MementoApp.app.getUserConfig().getProperty((getDefaultModelPropertyKey()), defaultModel);
        if (!MementoAIAssistantEndpoint.chatModels.contains(mdl)) {
            mdl = defaultModel;
        }
        return mdl;
    }

    protected void setupModelSelector(ChoiceBox<String> modelsChoiceBox, List<String> models) {
        modelsChoiceBox.setItems(FXCollections.observableList(models));
        modelsChoiceBox.getSelectionModel().select(getDefaultModel());
        modelsChoiceBox.getSelectionModel().selectedItemProperty().addListener((observableValue, s, newModel) -> {
            onChangeModel(newModel);
        });
        if (MementoApp.app.isLite()) {
            // In the lite edition, models that are not free get a PRO suffix in their label.
            modelsChoiceBox.setConverter(TextUtils.creteStringConverter((s) -> MementoAIAssistantEndpoint.isFreeModel(s) ? s : s + " | PRO"));
        }
    }

    protected void onChangeModel(String newModel) {
        MementoApp.app.getUserConfig().setProperty(getDefaultModelPropertyKey(), newModel);
        MementoApp.app.saveUserConfig();
    }
}
