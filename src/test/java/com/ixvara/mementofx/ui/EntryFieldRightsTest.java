/*
 * Sets up a three-field library whose shared user may read and write but has field rights for
 * fields 2 and 3, fills all fields, then builds an edit form and a view card on the FX thread.
 * getFieldNode is the probe: a disabled node means the field is locked, null means the builder
 * left the field out. Field 1 stays editable, field 2 is locked in the form yet shown on the card,
 * field 3 is missing from both.
 */
package com.ixvara.mementofx.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.FxTestSupport;

import org.junit.jupiter.api.Test;

/** A shared user's field rights: the form and the card leave out hidden fields, the form locks read-only ones. */
class EntryFieldRightsTest {

    @Test
    void formAndCardFollowTheFieldRights() throws Exception {
        LibraryFixture.start();
        LocalLibrary library = LibraryFixture.library("Shop");
        LibraryFixture.save(library, LibraryFixture.field(library, 1, "Name", "ft_string"),
                LibraryFixture.field(library, 2, "Price", "ft_string"), LibraryFixture.field(library, 3, "Note", "ft_string"));
        LibraryRightModel3 right = new LibraryRightModel3();
        right.mRead = 1;
        right.mWrite = 1;
        // Field number then its right: in this test 1 leaves field 2 read-only and 0 hides field
        // 3, as the asserts below expect.
        right.mFields.add(new FieldRightModel3(2, 1));
        right.mFields.add(new FieldRightModel3(3, 0));
        library.setRight(right);
        Entry entry = LibraryFixture.entry(library);
        // Fields are looked up by number 1 to 3, matching the numbers given to
        // LibraryFixture.field above.
        for (int i = 1; i <= 3; i++) entry.getField(i).getContent().setStringContent("v" + i);

        FxTestSupport.fx(() -> {
            // Unlike EntryLayoutBuilderTest, this constructor takes the library, from whose right
            // the field rights are read; the field builder decides between form and card.
            EntryLayoutBuilder form = new EntryLayoutBuilder(library, new EntryLayoutBuilder.EditEntryFieldBuilder(), null, "");
            form.build(entry);
            assertFalse(form.getFieldNode(entry.getField(1)).isDisabled());
            assertTrue(form.getFieldNode(entry.getField(2)).isDisabled());
            assertNull(form.getFieldNode(entry.getField(3)));

            EntryLayoutBuilder card = new EntryLayoutBuilder(library, new EntryLayoutBuilder.ViewEntryFieldBuilder(), null, "");
            card.build(entry);
            // The card still shows a read-only field; only a hidden one is absent.
            assertTrue(card.getFieldNode(entry.getField(2)) != null);
            assertNull(card.getFieldNode(entry.getField(3)));
            return null;
        });
    }
}
