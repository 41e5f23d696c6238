/*
 * Renders AI chat messages in a JavaFX ListView by picking one of three views per item: an SQL
 * result table, a card previewing proposed entries, or a plain text bubble with an avatar. Each
 * view loads an FXML layout through FXMLLoaderHelper with the view object as its second argument,
 * and its @FXML fields are used right after that call, so subclass constructors can touch them
 * only after the base constructor has run. The cell keeps the user profile, AI profile and library
 * it was built with, and rebuilds the graphic on every updateItem. Button and menu actions call
 * back into AIChatMessageModel, which persists entries or saves the message.
 */
package com.ixvara.mementofx.ai.ui;

import atlantafx.base.controls.Card;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.SQLTableChatMessageController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.EntriesListViewBuilder;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.controls.UserAvatarView;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;

public class AIChatMessageListCell extends ListCell<AIChatMessageModel> {

    /**
     * Shared by every view this cell builds: the SQL and entries views always show the AI profile,
     * and only plain messages switch to the user profile.
     */
    private final UserProfileModel3 userProfile;
    private final UserProfileModel3 aiProfile;
    private final LocalLibrary library;

    public AIChatMessageListCell(UserProfileModel3 userProfile, UserProfileModel3 aiProfile, LocalLibrary library) {
        this.userProfile = userProfile;
        this.aiProfile = aiProfile;
        this.library = library;
    }

    @Override
    protected void updateItem(AIChatMessageModel item, boolean empty) {
        super.updateItem(item, empty);

        // A non-null item gets a freshly built view each time. A null item, which is what empty
        // reused cells receive, clears the graphic, text and context menu.
        if (item != null) {
            // Order matters: an SQL message is shown as a table even if it also has entries, and
            // the entries view is chosen only for a non-empty list.
            if (item.isSQL()) {
                setGraphic(new AIChatSQLListCellView(item, aiProfile, library).listCell);
            } else if (item.entries != null && !item.entries.isEmpty()) {
                setGraphic(new AIChatEntriesListCellView(item, aiProfile).listCell);
            } else {
                setGraphic(new AIChatMessageListCellView(item, item.user ? userProfile : aiProfile).listCell);
            }
        } else {
            setContextMenu(null);
            setGraphic(null);
            setText(null);
        }
    }

    public static class AIChatMessageListCellView {

        @FXML
        HBox listCell;
        @FXML
        Label text;
        @FXML
        UserAvatarView avatar;

        @FXML
        VBox contentLayout;
        @FXML
        Card card;
        @FXML
        Button createAllEntriesButton;
        @FXML
        Button saveEntryButton;

        /**
         * The profile parameter gets the user profile for user messages when called from
         * updateItem. The copy action reads the text property when clicked, not when the view was
         * built.
         */
        public AIChatMessageListCellView(AIChatMessageModel item, UserProfileModel3 aiProfile) {
            new FXMLLoaderHelper("/views/ai_chat_message_list_cell.fxml", this);
            avatar.load(aiProfile);
            text.setText(item.text.get());
            // A new menu is built on each request and shown at the event's scene coordinates.
            text.setOnContextMenuRequested((ContextMenuEvent e) -> {
                final ContextMenu contextMenu = new ContextMenu();

                MenuItem copyMenuItem = new MenuItem(CommonStrings.getString("copy"));
                copyMenuItem.setOnAction((ActionEvent event) -> TextUtils.copyToClipboard(item.text.get()));
                contextMenu.getItems().add(copyMenuItem);
                contextMenu.show(text, e.getSceneX(), e.getSceneY());
            });
        }
    }

    public static class AIChatEntriesListCellView extends AIChatMessageListCellView {

        public AIChatEntriesListCellView(AIChatMessageModel item, UserProfileModel3 aiProfile) {
            super(item, aiProfile);

            // updateItem only builds this view for a non-empty list, so get(0) is safe here. All
            // entries from addItems share one library, so the first entry's library UUID stands
            // for all of them. One entry gets a full field layout; two or more get a preview list.
            if (item.entries.size() == 1) {
                var entryBuilder = new EntryLayoutBuilder(
                        Database.DB.libraries().get(item.entries.get(0).getLibUUID()),
                        new EntryLayoutBuilder.ViewEntryFieldBuilder(),
                        null, "");
                var layout = entryBuilder.build(item.entries.get(0));
                layout.setPadding(new Insets(10));
                card.setBody(layout);
            } else {
                var listView = new EntriesListViewBuilder(item.entries.get(0).getLibUUID(),
                        4,
                        LibraryAccessManager.get(item.entries.get(0).getLibUUID()))
                        .contextMenu(contextMenuBuilder(item))
                        .setPreview(true)
                        .build(item.entries);
                listView.getStyleClass().add("ai-chat-list-view");
                card.setBody(listView);
            }

            // The card replaces the text label; setting managed to false also frees the label's
            // layout space.
            card.setVisible(true);
            card.setManaged(true);
            text.setVisible(false);
            text.setManaged(false);
            // Exactly one button shows: "create all" for new entries when editedEntryId is empty,
            // "save" when editing an existing entry. Managed mirrors visibility, so the hidden
            // button takes no space.
            createAllEntriesButton.setVisible(StringUtils.isEmpty(item.editedEntryId));
            createAllEntriesButton.setManaged(createAllEntriesButton.isVisible());
            createAllEntriesButton.setOnAction(actionEvent -> {
                item.createEntries();
            });
            saveEntryButton.setVisible(StringUtils.isNotEmpty(item.editedEntryId));
            saveEntryButton.setManaged(saveEntryButton.isVisible());
            saveEntryButton.setOnAction(actionEvent -> {
               item.saveEntry();
            });
        }

        /**
         * Each list view gets its own menu with a "create" item bound to its selection. The
         * binding passed with the action is true while nothing is selected, and the action creates
         * only the selected entry, looked up by UUID.
         */
        private Callback<ListView<Entry>, ContextMenu> contextMenuBuilder(AIChatMessageModel item) {
            return listView -> {
                var contextMenu = new ContextMenu();
                contextMenu.getItems().add(UIUtils.createMenuItem("create", "fth-plus", null,
                        event -> {
                            item.createEntry(listView.getSelectionModel().getSelectedItem().getUUID());
                        }, listView.getSelectionModel().selectedItemProperty().isNull(), null));
                return contextMenu;
            };
        }
    }

    public static class AIChatSQLListCellView extends AIChatMessageListCellView {

        /**
         * The table layout comes from a second FXML whose controller is created by the loader (no
         * controller object is passed).
         */
        public AIChatSQLListCellView(AIChatMessageModel item, UserProfileModel3 aiProfile, LocalLibrary library) {
            super(item, aiProfile);
            var controllerLoader = new FXMLLoaderHelper<SQLTableChatMessageController>("/views/ai_chat_message_sql_table.fxml", null);
            // The listener is attached to the value setTableMode returns after the initial mode is
            // applied. Each later toggle is written back to the item and saved to the library at
            // once, so the mode survives reloading the chat.
            controllerLoader.getController()
                    .setTableMode(item.tableViewMode)
                    .addListener((observableValue, oldValue, newValue) -> {
                        item.tableViewMode = newValue;
                        item.save(library);
                    });
            controllerLoader.getController().init(library, item.getSQL());

            // Swaps the card for the table at the card's own index, keeping its place in the
            // layout. If the card were not a child of contentLayout, indexOf would return -1 and
            // set would throw.
            contentLayout.getChildren().set(
                    contentLayout.getChildren().indexOf(card),
                    controllerLoader.getLayout());
            text.setVisible(false);
            text.setManaged(false);
        }
    }
}
