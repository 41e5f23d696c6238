/*
 * Lets the user draw on a canvas sized and coloured from the field's paint options, and returns a
 * snapshot of the canvas. The stroke colour, width and round caps are set once on the canvas's
 * graphics context and stay for the whole session, because clearing only changes the fill. A press
 * starts a path, each drag extends it and strokes it again, and the first drag enables OK. The
 * Clear button repaints the background and disables OK again.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.fields.PaintFieldController;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;

/**
 * A drawing surface of the field's size, colours and brush. The result is the drawing on OK;
 * OK stays disabled until something is drawn.
 */
public class PaintDialog extends Dialog<WritableImage> {

    public PaintDialog(PaintFieldController.PaintOptions options) {
        Canvas canvas = new Canvas(options._width, options._height);
        GraphicsContext g = canvas.getGraphicsContext2D();
        Color background = ColorUtils.colorFromInt(options._backgroundColor);
        clear(g, canvas, background);
        g.setStroke(ColorUtils.colorFromInt(options._paintColor));
        g.setLineWidth(options._paintWidth);
        g.setLineCap(StrokeLineCap.ROUND);
        getDialogPane().setContent(canvas);
        ButtonType clearButton = new ButtonType(CommonStrings.getString("paint.clear"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().addAll(clearButton, ButtonType.CANCEL, ButtonType.OK);
        // OK starts disabled so that an untouched canvas can't be returned; only a drag enables
        // it.
        getDialogPane().lookupButton(ButtonType.OK).setDisable(true);
        canvas.setOnMousePressed(e -> {
            g.beginPath();
            g.moveTo(e.getX(), e.getY());
            // A press alone never enables OK, so a click without a drag doesn't count as drawing.
            g.stroke();
        });
        canvas.setOnMouseDragged(e -> {
            // Each drag adds a segment to the path begun on the press and strokes the whole path
            // again, so the line follows the pointer without gaps.
            g.lineTo(e.getX(), e.getY());
            g.stroke();
            getDialogPane().lookupButton(ButtonType.OK).setDisable(false);
        });
        getDialogPane().lookupButton(clearButton).addEventFilter(ActionEvent.ACTION, e -> {
            // Consuming the action keeps the dialog open, since a button-type button would
            // otherwise close it; the drawing is then covered with the background.
            e.consume();
            clear(g, canvas, background);
            getDialogPane().lookupButton(ButtonType.OK).setDisable(true);
        });
        // The snapshot is taken when the result is asked for, so it holds everything drawn since
        // the last Clear; Cancel or closing the window gives null.
        setResultConverter(b -> b == ButtonType.OK ? canvas.snapshot(null, null) : null);
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
    }

    private static void clear(GraphicsContext g, Canvas canvas, Color background) {
        // Fills the whole canvas with the background, which also sets the context's fill; the
        // stroke settings stay as they were.
        g.setFill(background);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }
}
