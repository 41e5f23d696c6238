/*
 * Runs a library's AI chat panel: it restores saved messages, configures the prompt controller
 * with the jobs the user's permissions allow, and shows and stores every request, answer and
 * error. As the prompt controller's listener, it adds the user's message on request start and
 * turns errors into assistant messages. Answers are parsed differently per job. Assistant settings
 * live as JSON inside the library's entry-pages options, and only the owner sees the settings
 * button. init must run first, because library and settings are null until then.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.Gson;
import com.ixvara.ai.AiChatMessage;
import com.ixvara.ai.AiJob;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.ai.AiAssistantSettings;
import com.ixvara.mementofx.ai.tools.AIToolDisplaySQLFunction;
import com.ixvara.mementofx.ai.tools.AIToolSelectSQLFunction;
import com.ixvara.mementofx.ai.ui.AIChatMessageListCell;
import com.ixvara.mementofx.ai.ui.AIChatMessageModel;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.AIAssistantSettingsDialog;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.xml.XmlEntriesParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;

import static com.ixvara.ai.AiJob.ANALYZE_ENTRY;
import static com.ixvara.ai.AiJob.CREATE_ENTRIES;
import static com.ixvara.ai.AiJob.EDIT_ENTRY;
import static com.ixvara.ai.AiJob.FIND_ENTRIES;

public class LibraryAiAssistantController implements AIChatPromptController.IAIControllerListener {
    private static final Logger log = Logger.getLogger(LibraryAiAssistantController.class.getName());

    public AIChatPromptController aiSendPromptController;

    public ListView<AIChatMessageModel> aiChatListView;

    public Button clearButton;

    public Button settingsButton;

    private LocalLibrary library;
    private AiAssistantSettings settings;

    /**
     * Focuses the prompt each time the panel is opened.
     */
    public void onOpen() {
        aiSendPromptController.focusPromptArea();
    }

    public void init(LocalLibrary library, LibraryController libraryController, ObservableList<Entry> selectedEntries) {
        this.library = library;

        // AI settings are a JSON string nested in the entry-pages JSON. When absent, settings
        // built from an empty map are used.
        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        this.settings = pages.getAiSettings() != null ?
                new Gson().fromJson(pages.getAiSettings(), AiAssistantSettings.class) :
                new AiAssistantSettings(new HashMap<>());

        // Removing the selection model makes clicks on messages select nothing.
        aiChatListView.setSelectionModel(null);
        // Each cell gets the current user's profile and the assistant's profile, so it can render
        // either side of the chat.
        aiChatListView.setCellFactory(listView -> new AIChatMessageListCell(
                Database.DB.getUserProfile(MementoAPI.GET.getUserName()),
                Database.DB.getUserProfile("A I"),
                library
        ));

        LibraryAccessManager lac = new LibraryAccessManager(library);
        // Find and analyze are always offered. Create needs create permission and edit needs
        // permission to edit any entry, so a read-only user gets just the two base jobs.
        List<AiJob> jobs = new ArrayList<>(Arrays.asList(FIND_ENTRIES, ANALYZE_ENTRY));
        if(lac.canCreate().get()){
            jobs.add(CREATE_ENTRIES);
        }
        if(lac.canEditAny().get()){
            jobs.add(EDIT_ENTRY);
        }

        aiSendPromptController.init(jobs, library, settings, selectedEntries, this);

        // The registration calls return the prompt controller, so they chain; both tools are added
        // after init.
        aiSendPromptController.registerToolFunction(new AIToolSelectSQLFunction())
                              .registerToolFunction(new AIToolDisplaySQLFunction());

        // Saved messages for this library are sorted oldest first, so the last item is the newest
        // and is the scroll target.
        Database.DB.aiChatMessages(library.getUuid()).values()
                .stream().map(m -> new AIChatMessageModel(library, m))
                .sorted(Comparator.comparingLong(value -> value.time))
                .forEach(m -> aiChatListView.getItems().add(m));
        if(!aiChatListView.getItems().isEmpty()) {
            scrollToLastMessage();
            // History is restored only when there are saved messages, handing the prompt
            // controller the shown list.
            aiSendPromptController.restoreHistory(aiChatListView.getItems());
        }

        // Only the owner may change assistant settings; managed mirrors visible so the hidden
        // button takes no space.
        settingsButton.setVisible(new LibraryAccessManager(library).isOwner());
        settingsButton.setManaged(settingsButton.isVisible());
    }

    private void addChatMessage(AiChatMessage message) {
        addChatMessage(new AIChatMessageModel(message));
    }
    /**
     * An answer with no parsed entries is shown as plain text; otherwise the parsed items are
     * attached.
     */
    private void addChatMessage(AiChatMessage message, List<XmlEntriesParser.Item> items) {
        addChatMessage(
                items.isEmpty() ? new AIChatMessageModel(message) : new AIChatMessageModel(message, library, items)
        );
    }
    /**
     * Links the parsed item to the UUID of the entry being edited.
     */
    private void addChatMessage(AiChatMessage message, XmlEntriesParser.Item item, Entry editedItem) {
        addChatMessage(new AIChatMessageModel(message, library, editedItem.getUUID(), item));
    }

    /**
     * Every chat message goes through here: shown, stored under its id in this library's message
     * map and committed at once, so the chat outlives the session.
     */
    public void addChatMessage(AIChatMessageModel model) {
        aiChatListView.getItems().add(model);
        Database.DB.aiChatMessages(library.getUuid()).put(model.id, model.toDB());
        Database.DB.commit();
        scrollToLastMessage();
    }

    private void scrollToLastMessage() {
        // Callers only reach this with at least one item, so the index is never -1.
        aiChatListView.scrollTo(aiChatListView.getItems().size()-1);
    }

    @Override
    public void onAIBeginRequest(AiChatMessage message) {
        addChatMessage(message);
    }

    @Override
    public void onAIResult(AiChatMessage answer, AIChatPromptController.RequestContext requestContext, long leftTokens) {
        try {
            // Create answers are parsed as entry XML. Edit answers use only the first parsed item
            // and the first context entry, and fall back to plain text when either is missing.
            // Other jobs show the answer as is.
            if (requestContext.job() == CREATE_ENTRIES) {
                addChatMessage(answer, XmlEntriesParser.parse(answer.getContent()));
            } else if (requestContext.job() == EDIT_ENTRY) {
                List<XmlEntriesParser.Item> items = XmlEntriesParser.parse(answer.getContent());
                if (!items.isEmpty() && !requestContext.entries().isEmpty()) {
                    addChatMessage(answer, items.get(0), requestContext.entries().get(0));
                } else {
                    addChatMessage(answer);
                }
            } else {
                addChatMessage(answer);
            }
        }catch (Exception e){
            log.log(Level.WARNING, "Can't parse AI response:\n"+answer, e);
            addChatMessage(answer);
        }
    }

    @Override
    public void onAIError(Throwable error) {
        // The error text becomes an assistant-role message, stored like any other.
        addChatMessage(new AiChatMessage("assistant", error.getMessage()));
    }

    public void onClear(ActionEvent actionEvent) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(CommonStrings.getString("ai_chat.delete.message"));
        if(alert.showAndWait().get() == ButtonType.OK) {
            // Clears the view, the prompt history and the stored messages, then commits, so
            // nothing reappears on the next init.
            aiChatListView.getItems().clear();
            aiSendPromptController.clearHistory();
            Database.DB.aiChatMessages(library.getUuid()).clear();
            Database.DB.commit();
        }
    }

    public void onSettings(ActionEvent actionEvent) {
        // Settings are saved only when the dialog returns a value.
        new AIAssistantSettingsDialog(settings)
                .showAndWait()
                .ifPresent(this::saveAIAssistantSettings);
    }

    private void saveAIAssistantSettings(AiAssistantSettings settings) {
        this.settings = settings;
        aiSendPromptController.setSettings(settings);
        // Re-reads the current entry pages so other page settings are kept and only the AI
        // settings are replaced. The library is then saved locally and pushed.
        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        pages.setAiSettings(new Gson().toJson(settings));
        library.getOptions().mEntryPages = pages.toJsonString();
        library.persist();
        ModelUtils.pushLibraryModel(library);
    }
}
