/*
 * Lays out one entry page: setEntry filters the entry's sorted fields and turns each into a row of
 * a title node and a value node made by the supplied field builder. A subheader field opens a
 * nested section, and the following fields go into it until the next subheader, tracked by
 * currentPane. In bulk-edit mode titles become check boxes whose selected properties are kept per
 * template uuid for the caller. The entry comes from a function of a boolean, called with false
 * for layout and true from a card supervisor's callback.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class ViewEntryPageController extends AnchorPane {
    public static final int _TITLE_LABEL_WIDTH = 100;
    public static final int _TITLE_LABEL_SPACE = 20;
    /**
     * 100 + 20 = 120, the default title width plus the gap before the value.
     */
    public static final int VALUE_LABEL_LEFT_MARGIN = 100 + _TITLE_LABEL_SPACE ;

    @FXML
    VBox fieldsContainer;

    private EntryLayoutBuilder.IEntryFieldBuilder fieldBuilder;

    private Function<Boolean, Entry> entry;
    private boolean bulkEdit;
    /**
     * Filled only in bulk-edit mode and cleared on each setEntry.
     */
    private Map<String, BooleanProperty> bulkIncludeFields = new HashMap<>();

    /**
     * Either fieldsContainer or the content pane of the last subheader's TitledPane.
     */
    private Pane currentPane;
    private int titleLabelWidth = _TITLE_LABEL_WIDTH;
    /**
     * Not reassigned in this class, so the gap between title and value is always 20.
     */
    private int titleLabelSpace = _TITLE_LABEL_SPACE;

    /**
     * Returns template uuid to value node for each field shown; a field is kept only if the
     * builder accepts it, it is visible, it supports bulk edit when bulkEdit is set, and its
     * template number is listed in the page when a page is given. The sequential stream runs
     * addField in sorted order, which the subheader nesting depends on, and toMap throws if two
     * shown fields share a uuid.
     */
    public Map<String, Node> setEntry(Function<Boolean, Entry> entry, EntryPages.EntryPage page, EntryLayoutBuilder.IEntryFieldBuilder fieldBuilder, boolean bulkEdit, int titleLabelWidth) {
        this.bulkEdit = bulkEdit;
        this.titleLabelWidth = titleLabelWidth;

        this.entry = entry;
        this.fieldBuilder = fieldBuilder;
        // Resets all layout state so a repeated call does not append to the previous layout.
        bulkIncludeFields.clear();
        fieldsContainer.getChildren().clear();
        currentPane = fieldsContainer;

        return entry.apply(false).getSortedFields().stream()
                .filter(field -> fieldBuilder.iBuildField(field)
                        && field.getTemplate().getController().isVisible(field)
                        && (!bulkEdit || field.getController().isSupportBulkEdit())
                        && (page == null || page._fieldIndexes.contains(field.getTemplate().getNumber()))) //apply filter to showed fields
                .collect(Collectors.toMap(f->f.getTemplate().getUuid(), this::addField));
    }

    /**
     * Needs setEntry to have run first, since entry is read here; the section is appended to the
     * top-level container, after any subheader section.
     */
    public void addRelatedEntries(LocalLibrary library, FieldTemplate masterField, boolean multiple, EntryPages.EntryPage page) {
        FXMLLoaderHelper<RelatedEntriesController> loader = new FXMLLoaderHelper<>("/views/related_entries.fxml");
        loader.getController().init(library, entry.apply(false), masterField, multiple, page);
        fieldsContainer.getChildren().add(loader.getLayout());
    }

    private Node addField(EntryField field) {
        // A subheader closes the previous section, so it is itself added at the top level.
        if (field.getTemplate().getController() instanceof SubheaderFieldController) {
            currentPane = fieldsContainer;
        }

        Node fieldTitleLabel = createFieldTitleNode(field);
        FieldControllerBase fieldController = field.getTemplate().getController();
        Node fieldValueNode = fieldBuilder.createField(fieldController, field, currentPane);
        Pane fieldPane = createFieldPane(field, fieldTitleLabel, fieldController, fieldValueNode);
        FieldControllerBase.FieldJsonOptionBase jsonOptions = field.getTemplate().getController().getJsonOptions(field.getTemplate());
        if (fieldBuilder.isShowFieldDescription(jsonOptions)) {
            // The description goes above or below the field row depending on the template's
            // options.
            fieldPane = jsonOptions.isShowDescriptionAtBottom() ?  new VBox(5, fieldPane, createFieldDescriptionNode(jsonOptions.description)) : new VBox(5, createFieldDescriptionNode(jsonOptions.description), fieldPane);
        }
        currentPane.getChildren().add(fieldPane);

        // Hiding the row also hides the value node.
        fieldValueNode.visibleProperty().bind(fieldPane.visibleProperty());

        if (field.getTemplate().getController() instanceof SubheaderFieldController) {
            // Requires the subheader's value node to be a TitledPane whose content is a Pane;
            // following fields are added there.
            currentPane = (Pane) ((TitledPane)fieldValueNode).getContent();
        } else if (field.getTemplate().getController() instanceof EntryLayoutBuilder.IEntryFieldCardSupervisor) {
            ((EntryLayoutBuilder.IEntryFieldCardSupervisor)field.getTemplate().getController()).supervisorEntryFieldView(currentPane, fieldValueNode, field, ()->entry.apply(true));
        }

        //add context menu
        if (!fieldBuilder.isEditable() && field.getController().isDefaultViewCopyValue()) {
            // Only builders that are not editable offer the copy menu, and only for fields that
            // ask for it.
            addCopyContextMenu(fieldValueNode, field);
        }

        return fieldValueNode;
    }

    private void addCopyContextMenu(Node node, EntryField field) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem copyItem = new MenuItem(CommonStrings.getString("copy"));
        copyItem.setOnAction(event -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            // The value is read when the item is clicked, not when the menu is built.
            content.putString(field.getStringValue());
            clipboard.setContent(content);
        });
        contextMenu.getItems().add(copyItem);
        // Controls take the menu directly; other nodes show it from a context-menu request
        // handler.
        if (node instanceof Control control) {
            control.setContextMenu(contextMenu);
        } else {
            node.setOnContextMenuRequested(e-> {
                contextMenu.show(node, e.getSceneX(), e.getSceneY());
            });
        }
    }

    /**
     * True when no field passed the filter and no related entries were added.
     */
    public boolean isEmpty() {
        return fieldsContainer.getChildren().isEmpty();
    }

    private Pane createFieldPane(EntryField field, Node fieldTitleLabel, FieldControllerBase fieldController, Node fieldValueNode) {
        // Any position not handled here puts the value node alone in a VBox without a title.
        switch (fieldBuilder.getTitlePosition(fieldController, field)) {
            case LEFT: {
                HBox hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.BASELINE_LEFT);
                return hBox;
            }
            case LEFT_TOP: {
                HBox hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.TOP_LEFT);
                return hBox;
            }
            case LEFT_CENTER: {
                HBox hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.CENTER_LEFT);
                return hBox;
            }
            case ABOVE:
                return new VBox(5, fieldTitleLabel, fieldValueNode);
            case INVISIBLE_LEFT: {
                HBox hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.BASELINE_LEFT);
                // An invisible node still takes layout space, so the value lines up with titled
                // rows.
                fieldTitleLabel.setVisible(false);
                return hBox;
            }
        }
        return new VBox(fieldValueNode);
    }

    private Node createFieldDescriptionNode(String description) {
        Label label = new Label(description);
        label.setWrapText(true);
        label.setStyle("-fx-font-size:1.0em; -fx-font-style: italic;");
        return label;
    }

    private Node createFieldTitleNode(EntryField field) {
        Labeled fieldTitleLabel;
        if (bulkEdit) {
            fieldTitleLabel = new CheckBox();
            // The check box's selected property tells the caller whether to include this field in
            // the bulk edit.
            bulkIncludeFields.put(field.getTemplate().getUuid(), ((CheckBox)fieldTitleLabel).selectedProperty());
        } else {
            fieldTitleLabel = new Label();
            fieldTitleLabel.setAlignment(Pos.BASELINE_LEFT);
            fieldTitleLabel.setWrapText(true);
        }

        fieldTitleLabel.setText(field.getTemplate().getTitle());
        fieldTitleLabel.setStyle("-fx-font-size:1.0em; -fx-text-fill: #777777");



        // With the required mark, the width goes to the HBox, so label and star share
        // titleLabelWidth; bulk mode never shows the mark.
        if (fieldBuilder.isShowRequiredMark() && field.getTemplate().isRequired() && !bulkEdit) {
            Label requiredLabel = new Label("*");
            requiredLabel.setStyle("-fx-font-size:0.8em; -fx-text-fill: #FF0000");
            HBox hBox = new HBox(5, fieldTitleLabel, requiredLabel);
            hBox.setPrefWidth(titleLabelWidth);
            hBox.setMinWidth(titleLabelWidth);
            return hBox;
        } else {
            fieldTitleLabel.setPrefWidth(titleLabelWidth);
            fieldTitleLabel.setMinWidth(titleLabelWidth);
            return fieldTitleLabel;
        }

    }

    /**
     * The live map, which the next setEntry clears and refills.
     */
    public Map<String, BooleanProperty> getBulkIncludeFields() {
        return bulkIncludeFields;
    }
}
