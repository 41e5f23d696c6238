/*
 * Attaches mouse filters to a region that turn strips along its right and bottom edges into resize
 * handles. Moving sets the cursor, a press inside a strip arms width and/or height dragging,
 * dragging sets the preferred size to the pointer position, and release disarms. Filters run
 * before the region's children see the events, so consuming them keeps an edge press from reaching
 * a child.
 */
package com.ixvara.mementofx.ui.controls;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * Lets the user resize a region by dragging its right and/or bottom edge.
 */
public class DragNodeResizer {
    /**
     * Width in pixels of the grab strip: for a region 200 px wide, x above 194 counts as the right
     * edge.
     */
    private static final int MARGIN = 6;

    private final Region region;
    private final boolean horizontal;
    private final boolean vertical;
    private boolean dragWidth;
    private boolean dragHeight;

    private DragNodeResizer(Region region, boolean horizontal, boolean vertical) {
        this.region = region;
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    /**
     * The resizer is reached only through the filters it registers, which keep it alive as long as
     * the region holds them.
     */
    public static void makeResizable(Region region, boolean horizontal, boolean vertical) {
        DragNodeResizer resizer = new DragNodeResizer(region, horizontal, vertical);
        region.addEventFilter(MouseEvent.MOUSE_MOVED, resizer::onMove);
        region.addEventFilter(MouseEvent.MOUSE_PRESSED, resizer::onPress);
        region.addEventFilter(MouseEvent.MOUSE_DRAGGED, resizer::onDrag);
        region.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> resizer.dragWidth = resizer.dragHeight = false);
    }

    private boolean nearRight(MouseEvent e) {
        return horizontal && e.getX() > region.getWidth() - MARGIN;
    }

    private boolean nearBottom(MouseEvent e) {
        return vertical && e.getY() > region.getHeight() - MARGIN;
    }

    private void onMove(MouseEvent e) {
        boolean right = nearRight(e);
        boolean bottom = nearBottom(e);
        region.setCursor(right && bottom ? Cursor.SE_RESIZE : right ? Cursor.E_RESIZE : bottom ? Cursor.S_RESIZE : Cursor.DEFAULT);
    }

    private void onPress(MouseEvent e) {
        // Decided only at press time, so a drag that wanders off the edge keeps resizing.
        dragWidth = nearRight(e);
        dragHeight = nearBottom(e);
        if (dragWidth || dragHeight) {
            e.consume();
        }
    }

    private void onDrag(MouseEvent e) {
        if (dragWidth) {
            // Local x is the distance from the region's left edge and so becomes the new width,
            // never below the computed minimum.
            region.setPrefWidth(Math.max(region.minWidth(-1), e.getX()));
        }
        if (dragHeight) {
            region.setPrefHeight(Math.max(region.minHeight(-1), e.getY()));
        }
        if (dragWidth || dragHeight) {
            e.consume();
        }
    }
}
