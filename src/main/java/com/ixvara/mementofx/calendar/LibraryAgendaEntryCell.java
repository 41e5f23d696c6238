/*
 * Agenda cell that draws each entry as a small circle. The circle is styled first by its
 * calendar's style class, and then, when the supplied color function returns a color, by an inline
 * fill and stroke in that color.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.model.Entry;
import com.calendarfx.view.AgendaView;
import com.ixvara.mementofx.utils.ColorUtils;

import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class LibraryAgendaEntryCell extends AgendaView.AgendaEntryCell {
    private Function<com.calendarfx.model.Entry<?>, Color> colorGetter;

    public LibraryAgendaEntryCell(AgendaView view, Function<com.calendarfx.model.Entry<?>, Color> colorGetter) {
        super(view);
        this.colorGetter = colorGetter;
    }

    @Override
    protected Node createEntryGraphic(com.calendarfx.model.Entry<?> entry) {
        Circle calIcon = new Circle(4);
        if (entry.getCalendar() != null) {
            calIcon.getStyleClass().add(entry.getCalendar().getStyle() + "-icon");
        }
        // The inline style overrides the class style; a null color keeps only the class styling.
        Color color = colorGetter.apply(entry);
        if (color!=null) {
            String colorHex = "#" + ColorUtils.getHexString(color);
            calIcon.setStyle("-fx-fill:" + colorHex + ";-fx-stroke:" + colorHex);
        }
        return calIcon;
    }
}
