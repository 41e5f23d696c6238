/*
 * Drives the AI chat prompt. init wires the job selector, the model selector, Ctrl+Enter sending
 * and the button state. onSendPrompt builds a new request service for each send, with a system
 * message made from the selected job, the stored instructions and the first context entry. Each
 * user request and its reply are appended to the history inherited from the base class, and the
 * listener is told when a request starts, succeeds or fails. When a reply carries tool calls, a
 * matching registered function runs; its tool result is either sent back on the same service, or a
 * chat message it returns goes to the listener.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.ai.AiChatException;
import com.ixvara.ai.AiChatMessage;
import com.ixvara.ai.AiJob;
import com.ixvara.memento.client3.MementoAIRequestCommand3;
import com.ixvara.mementofx.ai.AIPromptBuilder;
import com.ixvara.mementofx.ai.AiAssistantSettings;
import com.ixvara.mementofx.ai.AiRequestService;
import com.ixvara.mementofx.ai.IAiAssistantEndpoint;
import com.ixvara.mementofx.ai.MementoAIAssistantEndpoint;
import com.ixvara.mementofx.ai.tools.AIToolFunctionResult;
import com.ixvara.mementofx.ai.tools.IAIToolFunction;
import com.ixvara.mementofx.ai.ui.AIChatMessageModel;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.FileUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class AIChatPromptController extends AIControllerBase {
    private static final Logger log = Logger.getLogger(AIChatPromptController.class.getName());

    /**
     * Snapshot taken at send time of the job and a copy of the context entries, so later changes
     * to the selection or the entry list don't alter what a result is attributed to.
     */
    public record RequestContext(AiJob job, List<Entry> entries) {}

    /**
     * Called from the service's success and failure handlers. onAIResult also receives the
     * remaining token count reported with the answer.
     */
    public interface IAIControllerListener {
        void onAIBeginRequest(AiChatMessage userPrompt);
        void onAIResult(AiChatMessage result, RequestContext requestContext, long tokensLeft);
        void onAIError(Throwable e);
    }

    public ChoiceBox<AiJob> jobType;
    public TextArea promptTextArea;
    public ProgressIndicator sendProgress;
    public Button sendButton;
    public ChoiceBox<String> models;

    private LocalLibrary library;
    private AiAssistantSettings settings;
    private ObservableList<Entry> contextEntries;
    private IAIControllerListener listener;

    /**
     * Ctrl+Enter in the prompt area sends, matched by the key filter set in init.
     */
    private static final KeyCombination sendCommentKeyComb = new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN);


    public AIChatPromptController init(List<AiJob> avilableJobs,
                                       LocalLibrary library,
                                       AiAssistantSettings settings,
                                       ObservableList<Entry> contextEntries,
                                       IAIControllerListener listener) {
        this.library = library;
        this.settings = settings;
        this.contextEntries = contextEntries;
        this.listener = listener;

        jobType.setItems(FXCollections.observableList(avilableJobs));
        // Restores the job last saved for this library, falling back to the name of the first
        // available job. valueOf throws if the stored name is not an AiJob constant.
        jobType.getSelectionModel().select(AiJob.valueOf(Database.DB.libraryOptionsString(library.getUuid()).getOrDefault("library_ai_job", avilableJobs.get(0).name())));
        jobType.setConverter(TextUtils.creteStringConverter((value) -> CommonStrings.getString("ai_job_"+value.getCode())));
        jobType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Each new selection is written back under the same key, so the next init for this
            // library starts on it.
            Database.DB.libraryOptionsString(library.getUuid()).put("library_ai_job", newValue.name());
        });

        setupModelSelector(models, MementoAIAssistantEndpoint.chatModels);

        promptTextArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // An event filter runs before the text area handles the key, and it sends only when
            // there is text.
            if (!promptTextArea.getText().isEmpty() && sendCommentKeyComb.match(event)) {
                onSendPrompt(null);
            }
        });

        // The send button is hidden while the progress indicator is visible and disabled while the
        // prompt is empty.
        sendButton.visibleProperty().bind(sendProgress.visibleProperty().not());
        sendButton.disableProperty().bind(promptTextArea.textProperty().isEmpty());

        return this;
    }

    public void restoreHistory(List<AIChatMessageModel> restoreMessages) {
        // Copies the original messages into history. If the last restored message is from the
        // user, its text goes back into the prompt area and it is removed from both lists, so it
        // can be resent rather than kept as an unanswered turn.
        history.addAll(restoreMessages.stream().map(m -> m.getOriginal()).toList());
        if (!restoreMessages.isEmpty() && restoreMessages.get(restoreMessages.size()-1).isUser()) {
            promptTextArea.setText(restoreMessages.get(restoreMessages.size()-1).getOriginal().getContent());
            history.remove(restoreMessages.size()-1);
            restoreMessages.remove(restoreMessages.size() - 1);
        }
    }

    /**
     * Maps a tool function's name to the function. Registering another function with the same name
     * replaces the first.
     */
    private Map<String, IAIToolFunction> toolFunctionMap = new HashMap<>();

    public AIChatPromptController registerToolFunction(IAIToolFunction fn) {
        this.toolFunctionMap.put(fn.getName(), fn);
        return this;
    }

    public AIChatPromptController setSettings(AiAssistantSettings settings) {
        this.settings = settings;
        return this;
    }

    private String getValidationFailSystemMessage(AiJob job) {
        // Editing with no context entry yields a fixed validation message, which is used as the
        // system message in place of the job instructions.
        if (job == AiJob.EDIT_ENTRY && contextEntries.isEmpty()) {
            return CommonStrings.getString("ai.job.validation.edit_entry.empty");
        }
        return null;
    }

    private String getSystemMessage() {
        AiJob job = getJob();
        String valiateFailMessage = getValidationFailSystemMessage(job);
        if (valiateFailMessage != null)
            return valiateFailMessage;

        // Stored instructions under the job's code override the job's built-in system message. The
        // prompt builder then adds the library and the first context entry, or null when there is
        // none.
        String instructionsText = settings.instructions().containsKey(job.getCode()) ? settings.instructions().get(job.getCode()).systemMessage() : job.getSystemMessage();
        return new AIPromptBuilder(instructionsText).setLibrary(library).setEntry(!contextEntries.isEmpty() ? contextEntries.get(0) : null).build();
    }

    public void focusPromptArea() {
        promptTextArea.requestFocus();
    }

    public void onSendPrompt(ActionEvent actionEvent) {
        // A fresh service is made for each send, using the current default model and a temperature
        // of 0.5. Tools are attached only for jobs that getTools returns a definition for.
        AiRequestService requestService = new AiRequestService(getDefaultModel(), 0.5f, new MementoAIAssistantEndpoint(), getSystemMessage());
        requestService.setTools( getTools(getJob(), getDefaultModel()) );

        RequestContext requestContext = new RequestContext(jobType.getSelectionModel().getSelectedItem(), new ArrayList<>(contextEntries));

        requestService.setOnSucceeded(event -> {
            String response = requestService.getValue().answer;
            sendProgress.setVisible(false);
            // A null answer ends the request with no history update and no listener call.
            if (response == null)
                return;
            try {
                AiChatMessage chatResponse = new AiChatMessage("assistant", response, null, requestService.getValue().tools_calls);
                // The user request enters history only once a reply arrives, so a failed send
                // leaves history unchanged.
                history.add(requestService.getRequest().getUserRequest());
                history.add(chatResponse);
                // When there are tool calls the listener is not called here; toolsCalls decides
                // whether to report the result or send a follow-up.
                if (requestService.getValue().tools_calls != null) {
                    toolsCalls(requestService, requestContext, requestService.getValue());
                } else {
                    listener.onAIResult(chatResponse, requestContext, requestService.getValue().leftTokens);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't parse AI response", e);
                listener.onAIError(new AiChatException(e.getLocalizedMessage(), e, new AiChatMessage("assistant", response)));
            }
        });
        requestService.setOnFailed(workerStateEvent -> {
            sendProgress.setVisible(false);
            listener.onAIError(requestService.getException());
        });
        AiChatMessage userPromt = new AiChatMessage("user", promptTextArea.getText());
        listener.onAIBeginRequest(userPromt);
        // The request carries the prompt, the current history and the job. The prompt area is then
        // cleared and the progress indicator shown.
        requestService.send(new AiRequestService.AIRequest(userPromt, history, getJob()));
        promptTextArea.clear();
        sendProgress.setVisible(true);
    }

    private void toolsCalls(AiRequestService requestService,
                            RequestContext requestContext,
                            IAiAssistantEndpoint.AIAnswer answer) throws Exception {

        // A null result, meaning no call matched, satisfies neither branch, so nothing is reported
        // or sent.
        Object result = executeFunctions(answer.tools_calls);
        // A chat message from the function ends the exchange. A tool entry tied to the first
        // call's id and an assistant entry are added to history, and the message goes to the
        // listener.
        if (result instanceof AiChatMessage sendResult) {
            history.add(new AiChatMessage("tool", "SQL executed successfully", null).setToolCallId(answer.tools_calls.get(0).id));
            history.add(new AiChatMessage("assistant", "OK", null));
            listener.onAIResult(sendResult, requestContext, answer.leftTokens);
        } else if (result instanceof AIToolFunctionResult functionResult) {
            // A function result is sent back on the same service so the model can continue from
            // it. Progress is shown again because the success handler hid it.
            sendFunctionResult(requestService, functionResult);
            sendProgress.setVisible(true);
        }
    }

    private AiJob getJob() {
        return jobType.getSelectionModel().getSelectedItem();
    }

    private void sendFunctionResult(AiRequestService requestService,
                                    AIToolFunctionResult functionResult) throws Exception {
        AiChatMessage prompt = new AiChatMessage(
                "tool",
                functionResult.result,
                null
        ).setToolCallId(functionResult.id);
        // The tool message carries the result text and the call id, so the follow-up reply can be
        // matched to the call.
        requestService.send(new AiRequestService.AIRequest(prompt, history, getJob()));
    }

    protected Object executeFunctions(List<MementoAIRequestCommand3.AIToolsCall> toolsCalls) throws Exception {
        // Only the first call that is a function with a registered name runs, and later calls are
        // ignored. An exception is turned into an error result that is sent back as tool output.
        for (MementoAIRequestCommand3.AIToolsCall call : toolsCalls) {
            if (call.type.equals("function") && call.function != null && toolFunctionMap.containsKey(call.function.name)) {
                 try {
                     return toolFunctionMap.get(call.function.name).executeFunction(call.id, call.function.name, new JSONObject(call.function.arguments));
                 } catch (Exception ex) {
                     return new AIToolFunctionResult(call.id, "Error: " + ex.getMessage());
                 }
            }
        }
        return null;
    }

    /**
     * Shared by all instances: tool JSON text keyed by resource file name, loaded lazily on first
     * use.
     */
    private static final Map<String, String> tools = new HashMap<>();

    private String getTools(AiJob job, String model) {
        if (tools.isEmpty()) {
            loadToolJson("ai_openai_select_sql.json"); //openai
            loadToolJson("ai_claude_select_sql.json"); //claude
        }

        if (job == AiJob.FIND_ENTRIES) {
            // Only FIND_ENTRIES gets tools, and the definition is chosen by a substring test on
            // the model name. If that resource did not load, get returns null and no tools are
            // sent.
            return tools.get(model.contains("claude") ? "ai_claude_select_sql.json" : "ai_openai_select_sql.json");
        }
        return null;
    }

    private void loadToolJson(String resourcePath) {
        // A resource that cannot be read is skipped and leaves no key.
        FileUtils.readFromResources("/ai_tools/" + resourcePath).ifPresent(json ->
                tools.put(resourcePath, json));
    }

    public void clearHistory() {
        this.history.clear();
    }
}
