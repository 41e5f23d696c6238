/*
 * Edits one automation value as free text, optionally headed by a label, with a button that opens
 * a popover tree of ready-made expressions. The caller's string property is bound to the text
 * control, so edits and insertions show up in that property. The popover asks the supplier for a
 * fresh item list each time it opens, and choosing a leaf calls onSelectValue, which subclasses
 * override to change how a choice is applied.
 */
package com.ixvara.mementofx.automation;

import atlantafx.base.controls.Popover;

import com.ixvara.auto.model.ExpressionTransformer;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.ui.controls.SimpleChoiceItemsTreeView;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.function.Supplier;

import javafx.beans.property.StringProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;

import org.kordamp.ikonli.javafx.FontIcon;

public class AutoBlockValueField extends VBox {

    private final TextInputControl customTextField;
    private final Supplier<IAutoBlockValuesSource> valuesSource;
    private final String name;
    private final HBox hBox;
    private final Button insertButton;
    private final VBox buttonsBox;


    public AutoBlockValueField(String name,
                               StringProperty value,
                               Supplier<IAutoBlockValuesSource> valuesSource,
                               boolean singleLine) {
        // The value 5 is the vertical spacing between the label and the input row.
        super(5d);
        this.valuesSource = valuesSource;
        this.name = name;

        insertButton = new Button("", new FontIcon("fth-plus-square"));
        insertButton.setOnAction(actionEvent -> showBlockValuesPopup(insertButton));
        // Single-line values get a TextField; other values get a wrapping TextArea three rows
        // high.
        customTextField = singleLine ? new TextField(value.getValue()) : new TextArea(value.getValue());
        if (customTextField instanceof TextArea textArea){
            textArea.setWrapText(true);
            textArea.setPrefRowCount(3);
        }

        /**
         * bind lifetime is same as custom text field.
         * time magic: double bind: first call unbind & bind for parameter changes event,
         *  and second bind for this class internal changes
         */
        value.unbind();
        value.bind(customTextField.textProperty());
        HBox.setHgrow(customTextField, Priority.ALWAYS);

        buttonsBox = new VBox(5, insertButton);
        hBox = new HBox(5, customTextField, buttonsBox);

        // With a null name, neither the label here nor the popover title is set.
        if (name != null) {
            getChildren().add(new Label(CommonStrings.getString(name)));
        }
        getChildren().add(hBox);
    }

    public HBox getBox() {
        return hBox;
    }

    public Button getInsertButton() {
        return insertButton;
    }

    public VBox getButtonsBox() {
        return buttonsBox;
    }

    public TextInputControl getCustomTextField() {
        return customTextField;
    }

    /**
     * Builds the popover around the given anchor node, normally the insert button.
     */
    private void showBlockValuesPopup(Node node) {
        List<AutoBlockValueItem> valueItems = valuesSource.get().buildValues();
        SimpleChoiceItemsTreeView itemsTreeView = new SimpleChoiceItemsTreeView((List) valueItems);
        VBox.setMargin(itemsTreeView, new Insets(5, 5, 5, 5));
        VBox vbox = new VBox(5, itemsTreeView);
        Popover popup = new Popover(vbox);
        if (name != null) {
            popup.setTitle(CommonStrings.getString(name));
        }
        // Only leaf nodes are applied, so clicking a folder just expands it and leaves the popover
        // open.
        itemsTreeView.getSelectionModel().selectedItemProperty().addListener((observableValue, choiceItemTreeItem, newItem) -> {
            if (newItem != null && newItem.isLeaf()) {
                AutoBlockValueItem valueItem = (AutoBlockValueItem)newItem.getValue();
                onSelectValue(valueItem);
                popup.hide();
            }
        });

        Bounds bounds = node.getBoundsInLocal();
        Bounds screenBounds = node.localToScreen(bounds);

        // The arrow points up when the anchor's top edge is in the upper half of the primary
        // screen, so the popover opens below it. On a 1080-pixel-high screen, an anchor at y=300
        // gets TOP_LEFT and one at y=800 gets BOTTOM_LEFT.
        popup.setArrowLocation(screenBounds.getMinY() < Screen.getPrimary().getBounds().getHeight()/2 ?
                Popover.ArrowLocation.TOP_LEFT:
                Popover.ArrowLocation.BOTTOM_LEFT);
        popup.setCloseButtonEnabled(true);
        popup.setHeaderAlwaysVisible(true);
        popup.show(node);
    }

    /**
     * Inserts the expression at the caret, or over the selection, then makes sure the text starts
     * with "=". For the text "abc" with the caret at 3, inserting "#{x}" gives "abc#{x}" with the
     * caret at 7, and the prepended "=" gives "=abc#{x}" with the caret moved to 8. Empty text
     * becomes "=#{x}".
     */
    protected void onSelectValue(AutoBlockValueItem valueItem) {
        customTextField.replaceSelection(valueItem.getExpression());
        int pos = customTextField.getCaretPosition();
        if (!customTextField.getText().startsWith("=")) {
            customTextField.insertText(0, "=");
            customTextField.positionCaret(pos + 1);
        }
    }

    /**
     * Tree node for the values popover. Leaf items carry the expression to insert; folder items
     * carry only a code and a title.
     */
    public static class AutoBlockValueItem extends ChoiceFieldControllerBase.ChoiceItem {

        public String expression;
        public String extra;
        public boolean expand;

        public static AutoBlockValueItem field(int code, FieldTemplate template) {
            return field(code, template, null);
        }

        /**
         * Wraps the encoded field title in #{...}, prefixed with "prefix." when a prefix is given.
         * For prefix p and encoded title N, the expression is "#{p.N}". The item title stays the
         * raw template title.
         */
        public static AutoBlockValueItem field(int code, FieldTemplate template, String prefix) {
            String expression = ExpressionTransformer.encodeFieldName(template.getTitle());
            if (prefix != null) {
                expression = prefix + "." + expression;
            }
            return value(code, template.getTitle(), "#{" + expression + "}");
        }

        /**
         * Uses the title as both the label and the variable expression.
         */
        public static AutoBlockValueItem variable(int code, String title) {
            return variable(code, title, title);
        }

        public static AutoBlockValueItem variable(int code, String title, String expression) {
            AutoBlockValueItem item = new AutoBlockValueItem();
            item.expression = "#{" + expression + "}";
            item.code = code;
            item.title = title;
            return item;
        }

        /**
         * Stores the expression as given, without the #{...} wrapping that field and variable
         * items get.
         */
        public static AutoBlockValueItem value(int code, String title, String expression) {
            AutoBlockValueItem item = new AutoBlockValueItem();
            item.expression = expression;
            item.code = code;
            item.title = title;
            return item;
        }

        public static AutoBlockValueItem folder(int code, String title) {
            AutoBlockValueItem item = new AutoBlockValueItem();
            item.code = code;
            item.title = title;
            item.folder = true;
            return item;
        }

        /**
         * Returns this, so calls can be chained to build a folder's children.
         */
        public AutoBlockValueItem add(AutoBlockValueItem item) {
            getChildren().add(item);
            return this;
        }

        public String getExpression() {
            return expression;
        }

        public String getExtra() {
            return extra;
        }

        public AutoBlockValueItem setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public AutoBlockValueItem setExpand(boolean expand) {
            this.expand = expand;
            return this;
        }

        public boolean isExpand() {
            return expand;
        }

    }

    /**
     * Turns a stored expression into the text shown in a single-value field.
     */
    public interface IAutoBlockValuesFormatter {
        String format(String text);
    }

    /**
     * Called each time the popover opens, so the list can reflect the current state.
     */
    public interface IAutoBlockValuesSource {
        List<AutoBlockValueItem> buildValues();
    }
}
