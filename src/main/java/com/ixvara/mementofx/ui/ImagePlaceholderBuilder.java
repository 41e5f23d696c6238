/*
 * Builds a square placeholder image for an entry: white letters over a colored circle, square or
 * rounded square. The letters are either fixed text from the settings or the leading characters of
 * a chosen field's value, and the background is that field's own color when it has one, otherwise
 * a color derived from the letters.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldValueColorize;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.utils.ColorUtils;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;

public class ImagePlaceholderBuilder {
    private final ImageFieldController.PlaceholderSettings settings;
    /**
     * Side length of the shape in pixels; the circle radius is half of it.
     */
    private int size = 36;

    public ImagePlaceholderBuilder(ImageFieldController.PlaceholderSettings settings) {
        this.settings = settings;
    }

    public Node build(Entry item) {
        StackPane placeholder = new StackPane();
        placeholder.setStyle("-fx-background-color: transparent;");

        String letters;
        if (settings.type == ImageFieldController.PlaceholderSettings.PLACEHOLDER_TYPE_LETTERS) {
            letters = settings.letters;
        } else {
            letters = item.getFieldOptional(settings.field).
                    filter(f -> !f.isEmptyValue()).
                    map(f -> StringUtils.truncate(f.getStringValue(), settings.fieldMaxLength).toUpperCase()).
                    orElse(" ");
        }
        // A single space stands in for empty letters, so the text is never empty and the font
        // index below is never negative.
        if (StringUtils.isEmpty(letters)) {
            letters = " ";
        }

        // In field mode, a non-empty field whose controller gives a color supplies the background;
        // a non-colored controller maps to null, which empties the Optional and falls back to the
        // color derived from the letters.
        Color backgroundColor = ColorUtils.colorFromInt(settings.type == ImageFieldController.PlaceholderSettings.PLACEHOLDER_TYPE_FIELD ? item.getFieldOptional(settings.field).
                filter(f -> !f.isEmptyValue()).
                map(f -> {
                    FieldControllerBase controller = f.getController();
                    return (controller instanceof IColoredField) ? ((IColoredField) controller).getColor(f) : null;
                }).
                orElse(FieldValueColorize.randomColor(letters)) : FieldValueColorize.randomColor(letters));

        if (settings.shape == ImageFieldController.PlaceholderSettings.PLACEHOLDER_SHAPE_ROUND) {
            Circle circle = new Circle(size / 2.0);
            circle.setFill(backgroundColor);
            placeholder.getChildren().add(circle);
        } else if (settings.shape == ImageFieldController.PlaceholderSettings.PLACEHOLDER_SHAPE_RECT) {
            Rectangle rectangle = new Rectangle(size, size);
            rectangle.setFill(backgroundColor);
            placeholder.getChildren().add(rectangle);
        } else if (settings.shape == ImageFieldController.PlaceholderSettings.PLACEHOLDER_SHAPE_ROUND_RECT) {
            Rectangle roundRect = new Rectangle(size, size, backgroundColor);
            roundRect.setArcWidth(10);
            roundRect.setArcHeight(10);
            placeholder.getChildren().add(roundRect);
        } else return null;

        Text text = new Text(letters);
        text.setFill(Color.WHITE);
        // Font size shrinks with text length: lengths 1 to 4 take entries 0 to 3, for example 2
        // letters get 18, and length 5 or more takes the last size, 8.
        text.setFont(Font.font(FONT_SIZES[letters.length() < FONT_SIZES.length ? letters.length() - 1 : FONT_SIZES.length - 1]));
        placeholder.getChildren().add(text);

        return placeholder;
    }

    private static final double[] FONT_SIZES = new double[]{26, 18, 13, 9, 8};
}
