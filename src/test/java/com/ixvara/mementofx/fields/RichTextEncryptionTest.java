/*
 * Checks that rich text typed into a field of an encrypted library is stored without its plain
 * text and can still be read back through the controller. The library gets a key item and is
 * handed to LibraryCryptManager before its rich-text template is created and saved. The edit then
 * runs on the FX thread through the card editor, because that editor is a JavaFX control.
 */
package com.ixvara.mementofx.fields;

import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.ScriptFixture;

import java.util.Base64;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

class RichTextEncryptionTest {
    @Test
    void richTextOfEncryptedLibraryIsSavedEncrypted() throws Exception {
        ScriptFixture.start();
        LocalLibrary library = LibraryFixture.library("Safe");
        library.setLibKey(LibraryKeyItem.create("hash$salt$key$" + Base64.getEncoder().encodeToString(new byte[32])));
        // This is set before the edit below, so the encryptor for this library is in place when
        // saveCardEdit stores the text.
        LibraryCryptManager.INSTANCE.setEncryptor(library);
        FieldTemplate notes = LibraryFixture.field(library, 1, "Notes", "ft_rich_text");
        LibraryFixture.save(library, notes);
        Entry entry = LibraryFixture.entry(library);
        EntryField field = entry.getField(notes.getUuid());
        RichTextFieldController controller = (RichTextFieldController) notes.getController();

        fx(() -> {
            Node editor = controller.createCardEdit(field, new VBox());
            controller.setCardEditValue(field, editor, "<p>Front door: 4711</p>");
            controller.saveCardEdit(editor, field);
            return null;
        });

        // The stored content must not contain the typed digits, while getDecryptedStringContent
        // must return the sentence. Together they show that the save went through encryption and
        // did not simply drop the value.
        assertFalse(field.getContent().getStringContent().contains("4711"));
        assertTrue(controller.getDecryptedStringContent(field).contains("Front door: 4711"));
    }
}
