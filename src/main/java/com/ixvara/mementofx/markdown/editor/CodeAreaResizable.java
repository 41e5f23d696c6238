/*
 * A CodeArea that grows to fit its content rather than scrolling. It forwards scroll events to its
 * parent and reports its estimated content height, plus insets, as its preferred height.
 */
package com.ixvara.mementofx.markdown.editor;

import javafx.event.Event;
import javafx.scene.input.ScrollEvent;

import org.fxmisc.richtext.CodeArea;

public class CodeAreaResizable extends CodeArea {

    public CodeAreaResizable() {
        super();
        // Consumes the scroll before the area acts on it and re-fires a copy at the parent, so an
        // enclosing pane scrolls instead. With no parent, the scroll is dropped.
        addEventFilter(ScrollEvent.SCROLL, event -> {
            event.consume();
            if (getParent() != null) {
                Event newEvent = event.copyFor(event.getSource(), getParent());
                getParent().fireEvent(newEvent);
            }
        });
        setWrapText(true);
        // Each change of the height estimate requests layout, so computePrefHeight is read again.
        totalHeightEstimateProperty().addListener((obs, oldVal, newVal) -> requestLayout());
    }

    @Override
    protected double computePrefHeight(double width) {
        // Рассчитываем высоту размер + внутренние отступы
        double insetsHeight = getInsets().getTop() + getInsets().getBottom();
        double estimatedHeight = totalHeightEstimateProperty().getValue();
        double calculatedHeight = estimatedHeight + insetsHeight;
        return Math.max(calculatedHeight, getMinHeight());
    }
}
