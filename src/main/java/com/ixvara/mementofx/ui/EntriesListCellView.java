/*
 * Builds the visual row for one entry in a list. The constructor loads the row layout from FXML
 * with this object as controller, then fills or removes each part (title, hint, one or two
 * thumbnails, library and trash icons, status views, comment count, color swatch, inline editors,
 * drag handle) according to a VisibleOptions value. Parts that are switched off are taken out of
 * their parent pane or made unmanaged, so they take no space. The row node is reached through
 * getRoot, and initDragHandler must be called separately before the drag handle can start a move
 * drag. Thumbnails are fetched asynchronously through the shared image loader instance with one
 * static set of display options.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.reactfx.util.Tuple2;

public class EntriesListCellView extends EntriesCellBase {
    public static final int THUMB_IMAGE_SIZE = 96;

    /**
     * Chainable settings for which parts of a row are shown. Fields default to false and 0, and
     * editableFields to an empty list, so a bare instance shows a single-line title with no
     * thumbnails, icons, editors or drag handle.
     */
    public static class VisibleOptions {
        public boolean thumb;
        public boolean secondThumb;
        public boolean placeIcon;
        public boolean color;
        public List<Integer> editableFields = new ArrayList<>();
        public boolean draggable;
        /**
         * Values of 0 or 1 leave the label unwrapped; only values above 1 turn on wrapping with a
         * height cap.
         */
        public int maxNameLines;
        public int maxDescLines;

        public VisibleOptions setThumb(boolean thumb) {
            this.thumb = thumb;
            return this;
        }

        public VisibleOptions setSecondThumb(boolean secondThumb) {
            this.secondThumb = secondThumb;
            return this;
        }

        public VisibleOptions setPlaceIcon(boolean placeIcon) {
            this.placeIcon = placeIcon;
            return this;
        }

        public VisibleOptions setColor(boolean color) {
            this.color = color;
            return this;
        }

        public VisibleOptions setEditableFields(List<Integer> editableFields) {
            this.editableFields = editableFields;
            return this;
        }

        public VisibleOptions setDraggable(boolean draggable) {
            this.draggable = draggable;
            return this;
        }

        public VisibleOptions setMaxNameLines(int maxNameLines) {
            this.maxNameLines = maxNameLines;
            return this;
        }

        public VisibleOptions setMaxDescLines(int maxDescLines) {
            this.maxDescLines = maxDescLines;
            return this;
        }
    }

    @FXML
    HBox listCell;
    @FXML
    Label title;
    @FXML
    Label hint;
    @FXML
    ImageView thumb;
    @FXML
    StackPane thumbContainer;
    @FXML
    ImageView secondThumb;
    @FXML
    StackPane secondThumbContainer;
    @FXML
    VBox statusLayout;
    @FXML
    VBox titlesLayout;
    @FXML
    Label colorLabel;
    /**
     * Not annotated, but being public it is still injected by FXMLLoader when the layout has a
     * node with this fx:id.
     */
    public HBox editLayout;
    @FXML
    StackPane dragHandlerContainer;
    @FXML
    HBox actionsLayout;

    public EntriesListCellView(Entry entry, VisibleOptions visibleOptions, boolean favorite, Tuple2<Integer, Boolean> countComments) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/library_list_cell.fxml"));
        // The loader must use this instance as controller so the @FXML fields are injected before
        // the constructor reads them below; a missing layout is rethrown unchecked.
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        title.setText(entry.getTitle());
        if (visibleOptions.maxNameLines > 1) {
            title.setWrapText(true);
            // Caps the label at the chosen number of lines, each line counted as the text height
            // plus 10 pixels; for example a 16-pixel height and 2 lines give a cap of 52.
            title.setMaxHeight((UIUtils.getTextHeight(entry.getTitle(), title.getFont()) + 10) * visibleOptions.maxNameLines);
        }
        if (favorite) {
            title.setContentDisplay(ContentDisplay.RIGHT);
            title.setGraphic(new ImageView("/images/controls/star-filled-16.png"));
        }

        boolean hintEmpty = StringUtils.isEmpty(entry.getHint());
        // An empty or null hint is removed from its parent rather than hidden, so the title takes
        // the full height; this assumes the parent is a Pane.
        if (hintEmpty) {
            ((Pane) hint.getParent()).getChildren().remove(hint);
        } else {
            hint.setText(entry.getHint());
            if (visibleOptions.maxDescLines > 1) {
                hint.setWrapText(true);
                hint.setWrapText(true);
                hint.setMaxHeight(UIUtils.getTextHeight(entry.getTitle(), hint.getFont()) * visibleOptions.maxDescLines);
            }
        }

        // Thumbnails load asynchronously at 96 by 96; an empty URI or a failed load shows the
        // placeholder image from thumbsDisplayOptions.
        if (visibleOptions.thumb) {
            entry.getIconField().ifPresent(iconField ->
                    ImageLoader.getInstance().displayImage(iconField.getController().getListThumbURI(iconField), new ImageAware(thumb),
                            thumbsDisplayOptions, new ImageSize(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE),
                            ImageFieldController.createImageLoaderListener(thumbContainer, entry, iconField.getTemplate()), null));

            // The second thumbnail is only considered when the first is enabled; otherwise both
            // containers are removed.
            if (visibleOptions.secondThumb) {
                entry.getSecondIconField().ifPresent(field ->
                        ImageLoader.getInstance().displayImage(field.getController().getListThumbURI(field), new ImageAware(secondThumb),
                                thumbsDisplayOptions, new ImageSize(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE),
                                ImageFieldController.createImageLoaderListener(secondThumbContainer, entry, field.getTemplate()), null));
            } else {
                ((Pane) secondThumbContainer.getParent()).getChildren().remove(secondThumbContainer);
            }

        } else {
            ((Pane) thumbContainer.getParent()).getChildren().remove(thumbContainer);
            ((Pane) secondThumbContainer.getParent()).getChildren().remove(secondThumbContainer);
        }

        if (visibleOptions.placeIcon) {
            VBox placeIcons = new VBox(5);
            placeIcons.setAlignment(Pos.CENTER_LEFT);
            placeIcons.prefWidth(16);
            // Looks up the entry's library by its UUID to load a 16-pixel icon for it.
            ImageView libraryIcon = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(entry.getLibUUID()), 16));
            libraryIcon.setFitWidth(16);
            libraryIcon.setFitHeight(16);
            placeIcons.getChildren().add(libraryIcon);

            // status 1 marks an entry in the trash
            if (entry.getStatus() == 1) {
                ImageView trashIcon = new ImageView("/images/toolbar/trash-16.png");
                placeIcons.getChildren().add(trashIcon);
            }

            placeIcons.setPadding(new Insets(4, 0, 4, 0));
            // Index 0 puts the icon column before every part loaded from FXML, at the left edge of
            // the row.
            listCell.getChildren().add(0, placeIcons);
        }

        // Each status field adds the view built by its own template controller, unless the entry
        // hides that field through a dependence on another field.
        entry.getStatusFields().stream().
                filter(field -> !entry.isInvisibleBecauseDependence(field)).
                forEach(s -> statusLayout.getChildren().add(s.getTemplate().getController().createListStatusView(s)));

        // A null count or a count of zero adds no comment label.
        if (countComments != null && countComments.get1() > 0) {
            statusLayout.getChildren().add(createCommentsLabelNode(countComments.get1(), countComments.get2()));
        }
        // Visibility follows the child list live, and managed follows visibility, so an empty
        // status column collapses and reappears once a child is added.
        statusLayout.visibleProperty().bind(Bindings.isNotEmpty(statusLayout.getChildren()));
        statusLayout.managedProperty().bind(statusLayout.visibleProperty());

        Integer color = entry.getColor();
        if (color != null) {
            colorLabel.setBackground(new Background(new BackgroundFill(ColorUtils.colorFromInt(color), CornerRadii.EMPTY, Insets.EMPTY)));
            colorLabel.setVisible(true);
            colorLabel.setManaged(true);
        } else {
            // With no entry color the swatch is hidden, but it stays managed when colors are
            // enabled, so its space is still reserved in this row.
            colorLabel.setVisible(false);
            colorLabel.setManaged(visibleOptions.color);
        }

        editLayout.setVisible(!visibleOptions.editableFields.isEmpty());
        // Each number is looked up as a field of the entry; that field's controller must implement
        // IFieldListEditable, or the cast fails.
        visibleOptions.editableFields.forEach(number -> {
            EntryField field = entry.getField(number);
            editLayout.getChildren().add(((IFieldListEditable) field.getTemplate().getController()).createEditInList(entry, field));
        });

        dragHandlerContainer.setVisible(visibleOptions.draggable);
        dragHandlerContainer.setManaged(visibleOptions.draggable);

        // The base class fills actionsLayout for this entry.
        optionScriptActions(entry, actionsLayout);
    }

    /**
     * Makes only the drag handle start a MOVE drag. A press on the handle does not select the row,
     * since the selection redraws the cell and drops the pressed handle before the drag starts.
     */
    public void initDragHandler(Entry entry, Node entriesHost) {
        dragHandlerContainer.setOnMousePressed(MouseEvent::consume);
        dragHandlerContainer.setOnDragDetected(event -> {
            // Only the handle starts the drag, and only in MOVE mode.
            Dragboard dragboard = dragHandlerContainer.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            // tags the drag with the identity of the host node
            content.putString("drag_and_drop_host_" + System.identityHashCode(entriesHost));
            // The entry UUID travels in the URL slot of the clipboard content, beside the host tag
            // in the string slot.
            content.putUrl(entry.getUUID());
            dragboard.setContent(content);
            // The drag image is a snapshot of the whole row, not only the handle.
            dragboard.setDragView(getRoot().snapshot(null, null));
            event.consume();
        });
    }

    /**
     * Shows the comment count with a comment icon to its right, in 12-point text that is bold when
     * the comments are unread.
     */
    private Node createCommentsLabelNode(int commentCount, boolean unread) {
        Label label = new Label(String.valueOf(commentCount));
        label.setGraphic(new ImageView("/images/toolbar/Comments5-16.png"));
        label.setContentDisplay(ContentDisplay.RIGHT);
        label.setStyle("-fx-font-size:12;" +
                (unread ? "-fx-font-weight: bold;" : ""));
        return label;
    }

    /**
     * One static option set is shared by every row: both caches are on, and the same empty image
     * stands in for an empty URI and for a failed load.
     */
    public static DisplayImageOptions thumbsDisplayOptions =
            new DisplayImageOptions.Builder().showImageForEmptyUri(new javafx.scene.image.Image("/images/controls/empty-image.png"))
                    .showImageOnFail(new javafx.scene.image.Image("/images/controls/empty-image.png"))
                    .cacheOnDisk(true).cacheInMemory(true).build();

    /**
     * The HBox loaded from FXML, including any place-icon column added by the constructor.
     */
    public Node getRoot() {
        return listCell;
    }
}
