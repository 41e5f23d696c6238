/*
 * Checks that a Pages field is shown only while a Kind choice field holds a given item code. The
 * test builds a two-item choice field and saves a visibility rule on Pages that names Kind by
 * number. It asks two entries whether Pages is hidden, then repeats with the rule limited to
 * editing and tests the static check against supplied master values.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.TestLibrary;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VisibleFieldDependTypeTest {

    @Test
    void fieldIsHiddenUnlessMasterHoldsCheckedValue() throws Exception {
        TestLibrary.start();
        TestLibrary lib = new TestLibrary();
        FieldTemplate kind = lib.field("ft_str_list", "Kind", FieldUsage.NOT_USAGE);
        ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
        items.create("Book");
        items.create("Film");
        ((ChoiceFieldControllerBase) kind.getController()).saveItems(kind, items.list(), false, false);
        FieldTemplate pages = lib.field("ft_int", "Pages", FieldUsage.NOT_USAGE);

        // Pages is shown only for books (item code 0).
        FieldDependOptions.FieldDependOptionItem rule = new FieldDependOptions.FieldDependOptionItem(kind.getNumber(), VisibleFieldDependType.CODE);
        rule.set(VisibleFieldDependType.CODE, "0", true);
        // The rule is saved onto Pages here and saved again after it changes below.
        new FieldDependOptions(List.of(rule)).save(pages);

        // Kind's content holds the chosen item code: 0 for the book and 1 for the film.
        Entry book = lib.entry(e -> e.getField(kind.getUuid()).getContent().setIntContent(0));
        Entry film = lib.entry(e -> e.getField(kind.getUuid()).getContent().setIntContent(1));
        assertFalse(book.isInvisibleBecauseDependence(book.getField(pages.getUuid())));
        assertTrue(film.isInvisibleBecauseDependence(film.getField(pages.getUuid())));

        // A rule that applies only while editing leaves the field shown on the card.
        rule.setOnlyWhenEdit(true);
        new FieldDependOptions(List.of(rule)).save(pages);
        // Once the rule applies only while editing, the film entry no longer hides Pages.
        assertFalse(film.isInvisibleBecauseDependence(film.getField(pages.getUuid())));
        // With editing true, the static check reads the master's values from the given function:
        // code 0 shows Pages and code 1 hides it.
        assertTrue(VisibleFieldDependType.isVisibleField(pages, true, n -> java.util.Set.of("0")));
        assertFalse(VisibleFieldDependType.isVisibleField(pages, true, n -> java.util.Set.of("1")));
    }
}
