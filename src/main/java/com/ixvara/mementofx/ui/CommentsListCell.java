/*
 * List cell for entry comments, which builds a fresh FXML-backed CommentsListCellView for each
 * update, showing avatar, author name, message, edit time and optionally the entry title, and
 * attaches an edit/delete context menu. Both menu actions end in changeCommentMessage, which
 * updates the model, starts a cloud edit command and posts a ChangeCommentEvent. Deleting does not
 * remove the comment; it replaces the message with "%deleted%".
 */
package com.ixvara.mementofx.ui;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.TextAreaDialog;
import com.ixvara.mementofx.events.ChangeCommentEvent;
import com.ixvara.mementofx.ui.controls.UserAvatarView;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;
import org.ocpsoft.prettytime.PrettyTime;

public class CommentsListCell extends ListCell<EntryCommentModel3> {

    /**
     * Its result is used without a null check, since avatar.load and getDisplayName are called on
     * it, so it has to return a profile for every author.
     */
    private Function<String, UserProfileModel3> userProfileProvider;
    private String libraryId;
    /**
     * Off by default. When on, libraryId is passed to the view, which is what enables the entry
     * title label.
     */
    private boolean showEntryTitle = false;

    public CommentsListCell(Function<String, UserProfileModel3> userProfileProvider, String libraryId) {
        this.userProfileProvider = userProfileProvider;
        this.libraryId = libraryId;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public CommentsListCell showEntryTitle(boolean showEntryTitle) {
        this.showEntryTitle = showEntryTitle;
        return this;
    }

    @Override
    protected void updateItem(final EntryCommentModel3 item, boolean empty) {
        super.updateItem(item, empty);
        // A null item clears both the graphic and the menu, so a reused cell does not keep an old
        // comment's actions.
        if(item != null) {
            setGraphic(new CommentsListCellView(item, userProfileProvider.apply(item.author),
                    (showEntryTitle ? libraryId : null)).listCell);
            setContextMenu(createContextMenu(item));
        } else {
            setContextMenu(null);
            setGraphic(null);
        }
    }

    private ContextMenu createContextMenu(final EntryCommentModel3 item) {
        MenuItem editMenuItem = new MenuItem(CommonStrings.getString("edit"));
        editMenuItem.setOnAction(event -> onEditComment(item));
        // Both actions are disabled unless the current user name equals the comment's author.
        editMenuItem.setDisable(!MementoAPI.GET.getUserName().equals(item.author));

        MenuItem deleteMenuItem = new MenuItem(CommonStrings.getString("delete"));
        deleteMenuItem.setOnAction(event -> onDeleteComment(item));
        deleteMenuItem.setDisable(!MementoAPI.GET.getUserName().equals(item.author));

        return new ContextMenu(editMenuItem, deleteMenuItem);
    }

    private void onDeleteComment(EntryCommentModel3 item) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(CommonStrings.getString("comments.delete.confirmation"));

        final Optional<ButtonType> buttonType = alert.showAndWait();
        // Only OK changes anything.
        if(buttonType.get() == ButtonType.OK) {
            changeCommentMessage(item, "%deleted%");
        }
    }

    private void onEditComment(final EntryCommentModel3 item) {
        TextAreaDialog dialog = new TextAreaDialog(item.message);
        dialog.setTitle(CommonStrings.getString("edit"));
        UIUtils.setDialogIcon(dialog, "/images/toolbar/Comments5-16.png");

        Optional<String> result = dialog.showAndWait();
        // A cancelled dialog yields an empty Optional and leaves the comment as it was.
        result.ifPresent(s -> changeCommentMessage(item, s));
    }

    private void changeCommentMessage(final EntryCommentModel3 item, final String s) {
        // The model is changed and the event is posted in this method itself, so listeners get the
        // new text without depending on the cloud command's outcome.
        item.message = s;
        new CloudCommandService<>(()-> MementoAPI.GET.editComment(libraryId, item.id, s)).start();
        //update UI in current library
        MementoApp.app.getEventBus().post(new ChangeCommentEvent(libraryId, item)).now();
    }

    public static class CommentsListCellView {
        @FXML
        HBox listCell;
        @FXML
        Label user;
        @FXML
        Label message;
        @FXML
        Label time;
        @FXML
        UserAvatarView avatar;
        @FXML
        Label entryTitle;

        public CommentsListCellView(final EntryCommentModel3 comment, final UserProfileModel3 authorProfile, final String libraryId) {
            // Loading the FXML with this as controller fills the @FXML fields, so it must come
            // before any use of them.
            new FXMLLoaderHelper<>("/views/comment_list_cell.fxml", this);

            avatar.load(authorProfile);
            user.setText(authorProfile.getDisplayName());
            message.setText(comment.message);
            time.setText(new SmartTimeFormatter().format(new Date(comment.editTime)));

            //entry title
            entryTitle.setVisible(StringUtils.isNotEmpty(libraryId) && !"root".equals(comment.entryId));
            // Tying managed to visible makes a hidden label take no layout space.
            entryTitle.setManaged(entryTitle.isVisible());
            if(entryTitle.isVisible()) {
                final Entry entry = ModelUtils.getEntry(libraryId, comment.entryId);
                // An entry that cannot be found leaves the label text null.
                entryTitle.setText(entry != null ? entry.getTitle() : null);
                entryTitle.setPadding(new Insets(0, 5, 0, 5));
                entryTitle.setBackground(new Background(new BackgroundFill(Color.GREEN, new CornerRadii(4), Insets.EMPTY)));
                entryTitle.setTextFill(ColorUtils.getReadableTextColor(Color.GREEN));
                // Dropping the "label" style class means stylesheet rules selecting .label no
                // longer match this node.
                entryTitle.getStyleClass().remove("label");
            }
        }
    }

    /**
     * Gives relative text through PrettyTime for times up to 24 hours old, and a medium date with
     * short time beyond that. Something edited 3 hours ago gets relative text, 30 hours ago gets a
     * date. Future times have a negative diff and stay relative.
     */
    private static class SmartTimeFormatter {
        private final PrettyTime prettyTime = new PrettyTime();
        /**
         * 24 hours is 86,400,000 ms.
         */
        private final long maxRelativeTime = TimeUnit.HOURS.toMillis(24);

        public SmartTimeFormatter() {
        }

        public String format(final Date date) {
            long diff = System.currentTimeMillis() - date.getTime();
            if (diff > maxRelativeTime) {
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
            }
            return prettyTime.format(date);
        }
    }
}
