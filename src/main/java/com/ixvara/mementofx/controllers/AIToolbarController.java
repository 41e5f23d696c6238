/*
 * Runs a one-line AI prompt toolbar. init creates a single request service, binds the buttons and
 * progress indicator to its running state, and passes parsed results to the caller's callback. The
 * prompt formatter turns the typed text into a first or follow-up prompt and parses the reply into
 * items. Each successful parse pushes a snapshot of the result and the history onto the undo stack
 * and clears the redo stack. Undo and redo move snapshots between the stacks and restore both the
 * result and the history. Credits are updated from the tokens left after each reply.
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.CustomTextField;

import com.ixvara.ai.AiChatException;
import com.ixvara.ai.AiChatMessage;
import com.ixvara.ai.AiJob;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.ai.AiRequestService;
import com.ixvara.mementofx.ai.IAiAssistantEndpoint;
import com.ixvara.mementofx.ai.MementoAIAssistantEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.tuple.Pair;

public class AIToolbarController extends AIControllerBase {
    private static final Logger log = Logger.getLogger(AIToolbarController.class.getName());

    /**
     * formatInitPrompt is used while history is empty and formatPrompt afterwards. parseAiResponse
     * may throw to signal a reply it cannot parse.
     */
    public interface IPromptFormatter<T> {
        String formatPrompt(String userPrompt);
        String formatInitPrompt(String userPrompt);
        List<T> parseAiResponse(String responseText) throws Exception;
        AiJob getJob();
    }

    public CustomTextField promptField;
    public Button generateButton;
    public ProgressIndicator promptProgress;
    public Button clearButton;
    public Button undoButton;
    public Button redoButton;
    public HBox creditsBox;
    public Label creditsLabel;
    public ChoiceBox<String> modelsChoiceBox;

    private AiRequestService requestService;
    private IPromptFormatter<?> promptFormatter;
    /**
     * Each pair is a parsed result plus a copy of the history after it. The top of undoResults is
     * the state currently shown.
     */
    private final ObservableList<Pair<List<?>, List<AiChatMessage>>> undoResults = FXCollections.observableArrayList();
    private final ObservableList<Pair<List<?>, List<AiChatMessage>>> redoResults = FXCollections.observableArrayList();

    public <T> void init(List<String> models,
                         IPromptFormatter<T> promptFormatter,
                         Consumer<List<T>> onResult,
                         Consumer<Throwable> onError) {
        this.promptFormatter = promptFormatter;
        this.requestService = new AiRequestService(getDefaultModel(), 0.5f, new MementoAIAssistantEndpoint(), promptFormatter.getJob().getSystemMessage());
        this.requestService.setOnSucceeded(event -> {
            String response = requestService.getValue().answer;
            if (response != null) {
                try {
                    history.add(requestService.getRequest().getUserRequest());
                    history.add(new AiChatMessage("assistant", response));
                    List<T> result = promptFormatter.parseAiResponse(response);
                    onResult.accept(result);
                    // History is copied so that later additions don't change this snapshot.
                    undoResults.add(Pair.of(result, new ArrayList<>(history)));
                    redoResults.clear();
                } catch (Exception e) {
                    log.log(Level.WARNING, "Can't parse AI response", e);
                    onError.accept(new AiChatException(e.getLocalizedMessage(), e, new AiChatMessage("assistant", response)));
                }
            }
            // Runs even for a null answer. Credits are the tokens left, integer-divided by 1000;
            // for example, 12500 tokens shows 12.
            setCreditsValue((int) (requestService.getValue().leftTokens / 1000));
            // Deferred to run after the current event handler completes.
            Platform.runLater(() -> {
                promptField.requestFocus();
                promptField.selectAll();
            });
        });
        this.requestService.setOnFailed(event -> onError.accept(requestService.getException()));
        // Generate is off while the prompt is empty or a request is running, and the field is
        // read-only while running.
        this.generateButton.disableProperty().bind(Bindings.or(promptField.textProperty().isEmpty(), requestService.runningProperty()));
        this.promptProgress.visibleProperty().bind(requestService.runningProperty());
        this.promptField.editableProperty().bind(requestService.runningProperty().not());
        this.clearButton.disableProperty().bind(Bindings.isEmpty(history));
        this.clearButton.setOnAction(event -> {
            this.promptField.clear();
            // Clearing sends an empty result to the callback and drops the history and both
            // stacks.
            onResult.accept(Collections.emptyList());
            this.history.clear();
            this.undoResults.clear();
            this.redoResults.clear();
        });
        // Undo needs at least two snapshots because it pops the current one and shows the one
        // beneath. With results A and B, it moves B to redo and shows A.
        this.undoButton.disableProperty().bind(Bindings.size(undoResults).lessThan(2));
        this.undoButton.setOnAction(event -> {
            redoResults.add(undoResults.remove(undoResults.size() - 1));
            onResult.accept((List<T>) undoResults.get(undoResults.size() - 1).getLeft());
            history.setAll(undoResults.get(undoResults.size() - 1).getRight());
        });
        this.redoButton.disableProperty().bind(Bindings.isEmpty(redoResults));
        this.redoButton.setOnAction(event -> {
            // Redo pops the most recently undone snapshot, shows it and puts it back on top of the
            // undo stack.
            Pair<List<?>, List<AiChatMessage>> redo = redoResults.remove(redoResults.size() - 1);
            onResult.accept((List<T>) redo.getLeft());
            undoResults.add(redo);
            history.setAll(redo.getRight());
        });
        setCreditsValue(MementoApp.app.getAiCredits());
        setupModelSelector(modelsChoiceBox, models);
    }

    @Override
    protected void onChangeModel(String newModel) {
        super.onChangeModel(newModel);
        // The service switches to the new model as well, so the next send uses it.
        requestService.setModel(newModel);
    }

    public void setCreditsValue(int credits) {
        creditsLabel.setText(String.valueOf(credits));
        MementoApp.app.setAiCredits(credits);
    }

    public void onGenerate(ActionEvent actionEvent) {
        // The request is tagged CREATE_LIBRARY. The formatter's job only selects the system
        // message, which was set in init.
        AiChatMessage prompt = new AiChatMessage("user", history.isEmpty() ? promptFormatter.formatInitPrompt(promptField.getText()) : promptFormatter.formatPrompt(promptField.getText()));
        this.requestService.send(new AiRequestService.AIRequest(prompt, history, AiJob.CREATE_LIBRARY));
    }

    public ReadOnlyBooleanProperty runningProperty() {
        return this.requestService.runningProperty();
    }
}
