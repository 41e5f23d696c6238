/*
 * Text-entry control for a list of free-form string tags, backed by its own observable list. When
 * the field's colorize setting is on, each tag's color comes from a temporary EntryField that
 * pairs the field template with the tag text. The color is applied either as a background with
 * white text or as the text color. Typed text becomes a tag unchanged.
 */
package com.ixvara.mementofx.ui.controls;

import com.dlsc.gemsfx.TagsField;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldValueColorize;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;

public class TagsInput extends TagsField<String> {
    /**
     * Handed to the base control through setTags, so removing a string from this list removes that
     * tag from the field.
     */
    private final ObservableList<String> tags = FXCollections.observableArrayList();
    private final FieldValueColorize colorize;
    private final FieldTemplate template;

    private class Tag extends HBox {

        /**
         * Builds a tag chip with a remove button. Colors are chosen the same way as in the view
         * factory below, and a colored background switches to the white close icon to match the
         * white label text.
         */
        public Tag(String tag) {
            getStyleClass().setAll("tag");
            Button removeButton = new Button();
            removeButton.setOnAction(evt -> tags.remove(tag));
            removeButton.setFocusTraversable(false);
            removeButton.getStyleClass().add("transparent-button");
            removeButton.setGraphic(new ImageView("/images/toolbar/bootstrap/close_grey_18dp.png"));

            Label text = new Label(tag);
            HBox.setMargin(text, new Insets(0, 0, 0, 0));
            getChildren().addAll(text, removeButton);

            if (colorize.isEnabled()) {
                FieldContent tagContent = new FieldContent();
                tagContent.setStringContent(tag);
                if (colorize.getColorTarget() == FieldValueColorize.COLOR_TARGET_BACKGROUND) {
                    colorize.setColorStyle(new EntryField(template, tagContent), this);
                    text.setTextFill(Color.WHITE);
                    removeButton.setGraphic(new ImageView("/images/toolbar/bootstrap/close_white_18dp.png"));
                } else if (colorize.getColorTarget() == FieldValueColorize.COLOR_TARGET_TEXT) {
                    colorize.setColor(new EntryField(template, tagContent), text);
                }
            }
        }
    }

    public TagsInput(FieldValueColorize colorize, FieldTemplate template) {
        this.colorize = colorize;
        this.template = template;
        setTags(tags);
        // Without colorize, the base control's default tag view is kept.
        if (colorize.isEnabled()) {
            setTagViewFactory(tag -> {
                var tagLabel = new Label();
                tagLabel.setGraphic(new FontIcon("bi-check"));
                tagLabel.setText(tag);
                // Each tag is wrapped in a throwaway FieldContent and EntryField so the colorize
                // rules, which work on entry fields, can pick its color.
                FieldContent tagContent = new FieldContent();
                tagContent.setStringContent(tag);
                if (colorize.getColorTarget() == FieldValueColorize.COLOR_TARGET_BACKGROUND) {
                    colorize.setColorStyle(new EntryField(template, tagContent), tagLabel);
                    tagLabel.setTextFill(Color.WHITE);
                } else if (colorize.getColorTarget() == FieldValueColorize.COLOR_TARGET_TEXT) {
                    // In text mode the label gets a transparent background and the default border,
                    // so only the text color marks the value.
                    tagLabel.setStyle(" -fx-background-color: transparent; -fx-border-color: -color-border-default;");
                    colorize.setColor(new EntryField(template, tagContent), tagLabel);
                }
                return tagLabel;
            });
        }
        setShowSearchIcon(false);
        // The identity producer turns typed text directly into the tag string.
        setNewItemProducer(s -> s);
    }
}
