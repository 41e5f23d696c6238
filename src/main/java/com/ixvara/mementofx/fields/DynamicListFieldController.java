/*
 * Implements a list field whose value is a JSON array of items, each holding text and a checked
 * flag; getItems decrypts and parses it for viewing, export, plain text and script access. The
 * template's list mode picks between checkable rows with check boxes and ordered rows with numbers
 * and drag handles. In edit mode a VBox holds one InputGroup row per item followed by an add
 * button that must stay the last child. Every index calculation, renumbering pass and the text
 * collected by getCardEditText skips that final child. Row edits, drag reordering and deletions
 * act directly on the VBox children, and changes to that child list notify the edit listener.
 */
package com.ixvara.mementofx.fields;

import atlantafx.base.controls.CustomTextField;
import atlantafx.base.layout.InputGroup;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.script.js.JSListItem;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.DynamicListFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.ui.theme.FontOptions;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.kordamp.ikonli.javafx.FontIcon;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class DynamicListFieldController extends StringFieldAdvController {

    /**
     * Gson writes the fields under the keys t and c, so stored values depend on those names, e.g.
     * {"t":"milk","c":true}.
     */
    public static class ListItem implements Serializable {
        @SerializedName("t")
        private String text;

        @SerializedName("c")
        private boolean checked;

        public ListItem(String text, boolean checked) {
            this.text = text;
            this.checked = checked;
        }

        public String getText() {
            return text;
        }

        public ListItem setText(String text) {
            this.text = text;
            return this;
        }

        public boolean isChecked() {
            return checked;
        }

        public ListItem setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        /**
         * Plain-text form used by getStringValue: a checked item "milk" becomes "* milk", an
         * unchecked one "- milk".
         */
        @Override
        public String toString() {
            return (checked ? "*" : "-") + " " + text;
        }
    }

    @Override
    public String getTitle() {
        return "field.type.dynamic_list";
    }

    @Override
    public String getCode() {
        return "ft_dynamic_list";
    }

    /**
     * Returns a new empty mutable list for empty content or malformed JSON. Otherwise
     * Arrays.asList gives a fixed-size list backed by the parsed array, so callers can replace
     * elements but not add or remove them.
     */
    public List<ListItem> getItems(EntryField field) {
        try {
            String str = getDecryptedStringContent(field);
            return CommonUtils.isEmpty(str) ? new ArrayList<>() :
                    Arrays.asList(ModelUtils.gson.fromJson(str, ListItem[].class));
        } catch (JsonSyntaxException exception) {
            return new ArrayList<>();
        }
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE};
    }

    /**
     * Read-only view. Checkable mode shows disabled check boxes, and the inline opacity of 1
     * overrides the dimmed look of disabled controls. Ordered mode numbers each label from the
     * current child count, so the third item reads "3. text".
     */
    @Override
    public Node createCardView(EntryField field, Pane parent) {
        VBox container = new VBox();
        var mode = getListMode(field.getTemplate());
        getItems(field).forEach(i -> {
            if (mode == ListMode.CHECKABLE) {
                CheckBox checkBox = new CheckBox();
                checkBox.setSelected(i.checked);
                checkBox.setDisable(true);
                checkBox.setText(i.text);
                checkBox.setStyle("-fx-font-size:14;-fx-opacity: 1");
                checkBox.setWrapText(true);
                container.getChildren().add(checkBox);
            } else {
                Label label = new Label();
                label.setText((container.getChildren().size() + 1) + ". " + i.text);
                label.setStyle("-fx-font-size:14;-fx-opacity: 1");
                label.setWrapText(true);
                container.getChildren().add(label);
            }
        });
        return container;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        VBox container = new VBox(5);
        var items = getItems(field);
        // An empty field still gets one blank row, so the editor always has a text box to type
        // into.
        if (items.isEmpty()) {
            container.getChildren().add(createListItemNode(container, field, new ListItem("", false), 0));
        } else {
            // The current child count is the row's zero-based position, which ordered mode turns
            // into its starting number.
            items.forEach(i -> container.getChildren().add(createListItemNode(container, field, i, container.getChildren().size())));
        }
        Button newListItemButton = new Button(CommonStrings.getString("list_item"), new FontIcon("fth-plus"));
        // Inserts just before the button, which is the last child, so new rows go to the end of
        // the list.
        newListItemButton.setOnAction(event -> addNewListItem(field, container, container.getChildren().size() - 1));
        newListItemButton.setMinWidth(110);
        container.getChildren().add(newListItemButton);

        setEditWidth(field, container);
        return container;
    }

    /**
     * Rebuilds the rows from a JSON string. Every child except the trailing add button is removed,
     * then each parsed item is inserted just before the button. A value that is not a String
     * leaves the editor with no rows. Malformed JSON is not caught here and throws
     * JsonSyntaxException.
     */
    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        VBox root = (VBox)node;
        while (root.getChildren().size() > 1) {
            root.getChildren().remove(0);
        }
        if (value instanceof String str) {
            for (ListItem item : ModelUtils.gson.fromJson(str, ListItem[].class)) {
                Node itemNode = createListItemNode(root, field, item, root.getChildren().size() - 1);
                root.getChildren().add(root.getChildren().size() - 1, itemNode);
            }
        }
    }

    @Override
    public IFieldExporter getInnerExporter() {
        return (field, options) -> {
            return ModelUtils.gson.toJson(getItems(field));
        };
    }

    /**
     * Collects every row except the trailing button, drops rows with empty text and serializes the
     * rest. With rows "a", "" and "b", only two items are written; if none remain, the result is
     * null rather than an empty array.
     */
    @Override
    protected String getCardEditText(Node node) {
        Pane root = (Pane) node;
        Object[] items = IntStream.range(0, root.getChildren().size() - 1)
                .mapToObj(i -> root.getChildren().get(i))
                .map(this::createFromNode)
                .filter(i -> StringUtils.isNotEmpty(i.text))
                .toArray();
        return items.length > 0 ? ModelUtils.gson.toJson(items) : null;
    }

    /**
     * Reads a row back through the text field's id. The checked flag is true only when the field's
     * left node is a selected check box, so ordered rows always come back unchecked.
     */
    private ListItem createFromNode(Node node) {
        CustomTextField textField = (CustomTextField) node.lookup("#text");
        boolean selected = textField.getLeft() instanceof CheckBox && ((CheckBox)textField.getLeft()).isSelected();
        return new ListItem(textField.getText(), selected);
    }

    private void addNewListItem(EntryField field, VBox container, int index) {
        Node node = createListItemNode(container, field, new ListItem("", false), index);
        container.getChildren().add(index, node);
        // Focus is deferred with runLater so the request runs after the new row has been added to
        // the scene.
        Platform.runLater(() -> node.lookup("#text").requestFocus());
    }

    /**
     * Rows can be dragged only by their handle, but any row accepts drops. The dragboard string
     * carries the source row's index after a fixed prefix, e.g. dragging_list_item_2, which the
     * drop handler parses back.
     */
    private void setupDragAndDrop(ImageView dragHandle, VBox parent, HBox hbox) {
        dragHandle.setOnDragDetected(event -> {
            Dragboard db = dragHandle.startDragAndDrop(TransferMode.MOVE);
            db.setDragView(hbox.snapshot(null, null));
            ClipboardContent content = new ClipboardContent();
            content.putString("dragging_list_item_" + parent.getChildren().indexOf(hbox));
            db.setContent(content);
            event.consume();
        });

        hbox.setOnDragOver(event -> {
            // Accepts only drags whose dragboard string has the list-item prefix, and never a row
            // hovering over itself.
            if (event.getGestureSource() != hbox
                    && event.getDragboard().hasString()
                    && event.getDragboard().getString().startsWith("dragging_list_item")) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        hbox.setOnDragEntered(event -> {
            if (event.getGestureSource() != hbox && event.getDragboard().hasString()) {
                hbox.setStyle("-fx-border-color: blue;");
            }
            event.consume();
        });

        hbox.setOnDragExited(event -> {
            // Clears the highlight set on entry; this also empties any other inline style on the
            // row.
            hbox.setStyle("");
            event.consume();
        });

        hbox.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasString() && event.getDragboard().getString().startsWith("dragging_list_item")) {
                // Skips the prefix plus the underscore separator, so dragging_list_item_2 yields
                // 2. The source is removed first and then inserted at the target's original index.
                // Moving index 0 onto index 2 turns A,B,C into B,C,A, leaving the dragged row at
                // index 2.
                int sourceIndex = Integer.parseInt(event.getDragboard().getString().substring("dragging_list_item".length() + 1));
                int targetIndex = parent.getChildren().indexOf(hbox);

                if (sourceIndex != targetIndex) {
                    Node source = parent.getChildren().remove(sourceIndex);
                    parent.getChildren().add(targetIndex, source);
                    reorderNodeLabels(parent);
                }
                success = true;
            }
            event.setDropCompleted(success);
            event.consume();
        });

        dragHandle.setOnDragDone(Event::consume);
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    /**
     * Renumbers rows 1..n from their positions, skipping the trailing button. Each row is cast to
     * HBox and must carry an order_label, which only ordered rows create, so callers run this only
     * in ordered mode.
     */
    private void reorderNodeLabels(VBox container) {
        for (int i = 0; i < container.getChildren().size() - 1; i++) {
            HBox node = (HBox) container.getChildren().get(i);
            Label orderlabel = (Label)node.lookup("#order_label");
            orderlabel.setText(String.valueOf(i + 1));
        }
    }

    /**
     * Builds one edit row. Checkable rows put a check box to the left of the text field; ordered
     * rows put a number label there and a drag handle in front. The index only sets the initial
     * number, and later moves rely on reorderNodeLabels. The original item is kept as user data,
     * while the saved value is read from the controls.
     */
    private Node createListItemNode(VBox container, EntryField field, ListItem item, int index) {
        var mode = getListMode(field.getTemplate());
        HBox hbox = new InputGroup();
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setUserData(item);

        CustomTextField customTextField = new CustomTextField();
        if (mode == ListMode.CHECKABLE) {
            CheckBox checkBox = new CheckBox();
            checkBox.setSelected(item.checked);
            checkBox.setFocusTraversable(false);
            checkBox.setCursor(Cursor.HAND);
            checkBox.setTooltip(new Tooltip("Ctrl + Enter"));
            customTextField.setLeft(checkBox);
        } else {
            Label orderlabel = new Label();
            orderlabel.setId("order_label");
            orderlabel.setPadding(new Insets(0, 5, 0, 5));
            orderlabel.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, new CornerRadii(4), Insets.EMPTY)));
            orderlabel.setText(String.valueOf(index + 1));
            customTextField.setLeft(orderlabel);

            ImageView dragHandle = new ImageView("/images/ui/drag_vertical_grey600_18dp.png");
            dragHandle.setCursor(Cursor.MOVE);
            dragHandle.setFitHeight(16);
            dragHandle.setFitWidth(24);
            hbox.getChildren().add(dragHandle);

            setupDragAndDrop(dragHandle, container, hbox);
        }

        customTextField.setId("text");
        customTextField.setText(item.text);
        customTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Ctrl+Enter toggles the check box in checkable mode. Any other Enter, including
                // Ctrl+Enter in ordered mode, inserts a focused blank row right after this one and
                // renumbers in ordered mode.
                if (event.isControlDown() && customTextField.getLeft() instanceof CheckBox checkBox) {
                    checkBox.setSelected(!checkBox.isSelected());
                } else {
                    addNewListItem(field, container, container.getChildren().indexOf(hbox) + 1);
                    if (mode == ListMode.ORDERED) {
                        reorderNodeLabels(container);
                    }
                }
            }
        });
        hbox.getChildren().add(customTextField);
        HBox.setHgrow(customTextField, Priority.ALWAYS);

        Button deleteButton = new Button("1", new FontIcon("fth-delete"));
        deleteButton.getStyleClass().addAll("last", "button-next-text-field", "button-icon");
        deleteButton.setOnAction(event -> {
            deleteListItem(hbox);
            if (mode == ListMode.ORDERED) {
                reorderNodeLabels(container);
            }
        });
        deleteButton.setFocusTraversable(false);
        hbox.getChildren().add(deleteButton);
        setEditWidth(field, hbox);
        return hbox;
    }

    private void deleteListItem(HBox listItemNode) {
        Pane parent = (Pane) listItemNode.getParent();
        int index = parent.getChildren().indexOf(listItemNode);

        parent.getChildren().remove(index);
        //place focus to the element that took the removed one's place, or to the first one
        parent.getChildren().get(index < parent.getChildren().size() ? index : 0).requestFocus();
    }

    /**
     * Fires the listener on every change to the container's child list: rows added, removed, moved
     * or rebuilt by setCardEditValue. Typing into an existing row does not change that list.
     */
    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        ((VBox)node).getChildren().addListener((ListChangeListener<Object>) c -> listener.call(field));
    }

    /**
     * Valid whenever at least one row exists besides the add button, even if its text is empty.
     */
    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        property.bind(Bindings.size(((VBox)node).getChildren()).greaterThan(1));
        return true;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }


    /**
     * Joins the item lines with newlines, e.g. "* milk" and "- eggs" on two lines.
     */
    @Override
    public String getStringValue(EntryField field) {
        return getItems(field).stream().map(ListItem::toString).collect(Collectors.joining("\n"));
    }

    /**
     * Wraps each item in a JSListItem holding its text and checked flag. Each one gets the scope's
     * prototype and parent, and the items are exposed to scripts as a ScriptableList.
     */
    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        return new ScriptableList(scope, getItems(field).stream().map(item -> {
            JSListItem jsItem = new JSListItem();
            jsItem.init(item.getText(), item.isChecked());
            ScriptRuntime.setObjectProtoAndParent(jsItem, scope);
            return jsItem;
        }).collect(Collectors.toList()));
    }

    @Override
    public IFieldParser getFieldParser() {
        return new DynamicListFieldParser();
    }

    @Override
    protected boolean isHaveDefaultValueOptions() {
        return false;
    }

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }

    /**
     * The list_mode choice writes the selected mode back into the template's JSON options as its
     * ordinal. Labels come from the list_mode_checkable and list_mode_ordered strings.
     */
    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        FieldPropertiesBuilder builder = new FieldPropertiesBuilder().addHint(template).addReadonly(template);

        addValidationProperty(builder, template);
        builder.addDescription(template);

        builder.add(new SingleChoiceFieldPropertyItem("list_mode",
                ListMode.class,
                getListMode(template),
                m -> saveJsonOptions(template, getListJsonOptions(template).setMode(m)),
                FXCollections.observableArrayList(Arrays.asList(ListMode.values())),
                TextUtils.creteStringConverter(m -> CommonStrings.getString("list_mode_" + m.name().toLowerCase()))));

        return builder.build();
    }

    /**
     * Maps the stored ordinal to a mode. 0, which is also the value of an unset int, is CHECKABLE,
     * and any out-of-range number such as 5 or -1 also falls back to CHECKABLE.
     */
    public ListMode getListMode(FieldTemplate template) {
        int mode = getListJsonOptions(template).mode;
        return mode >= 0 && mode < ListMode.values().length ? ListMode.values()[mode] : ListMode.CHECKABLE;
    }

    /**
     * The cast holds when the template's controller is this class, whose getJsonOptionsClass names
     * ListJsonOptions.
     */
    private ListJsonOptions getListJsonOptions(FieldTemplate template) {
        return (ListJsonOptions) template.getController().getJsonOptions(template);
    }

    enum ListMode {
        CHECKABLE,
        ORDERED
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return ListJsonOptions.class;
    }

    /**
     * mode stores a ListMode ordinal. MODE_CHECKABLE and MODE_ORDERED equal the ordinals of
     * CHECKABLE and ORDERED, so reordering the enum would change the meaning of saved options.
     */
    public static class ListJsonOptions extends StringFieldController.StringFieldJsonOptions {
        public static final int MODE_CHECKABLE = 0;
        public static final int MODE_ORDERED = 1;

        public int editOptions;
        public FontOptions checkedFont;
        public int mode;

        public ListJsonOptions setMode(ListMode mode) {
            this.mode = mode.ordinal();
            return this;
        }
    }

    @Override
    protected boolean isAllowMask() {
        return false;
    }

    @Override
    public String getIconId() {
        return "mdi2f-format-list-checks";
    }
}
