/*
 * Checks that widgets sort by their order value: widgets with orders 3, 1 and 2 sort as b, c, a.
 */
package com.ixvara.mementofx.db.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class WidgetOrderTest {

    @Test
    void libraryWidgetsSortByOrder() {
        Widget a = new Widget(), b = new Widget(), c = new Widget();
        a.setOrder(3);
        b.setOrder(1);
        c.setOrder(2);
        // LibraryController.loadWidgets sorts the stored widgets by their natural order.
        assertEquals(List.of(b, c, a), Stream.of(a, b, c).sorted().toList());
    }
}
