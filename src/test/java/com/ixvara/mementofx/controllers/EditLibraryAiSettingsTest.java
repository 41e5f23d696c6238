/*
 * Stores AI settings in the library's entry pages options, opens the fields editor on the library,
 * runs the save service and reads the library back from the database. The test checks that the
 * settings string survives the structure save unchanged.
 */
package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.dialogs.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.ScriptFixture;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.List;

import org.junit.jupiter.api.Test;

class EditLibraryAiSettingsTest {
    @Test
    void structureSaveKeepsAiSettings() throws Exception {
        ScriptFixture.start();
        LocalLibrary library = LibraryFixture.library("Recipes");
        library.setModelVersion(1);
        // The AI settings are wrapped in an EntryPages object and stored as its JSON string in the
        // library options.
        library.getOptions().mEntryPages = new EntryPages().setAiSettings("{\"instructions\":\"Answer briefly\"}").toJsonString();
        library.persist();
        List<FieldTemplate> fields = LibraryFixture.save(library, LibraryFixture.field(library, 1, "Title", "ft_string"));
        // The editor is loaded and given the library on the FX thread; the save service below runs
        // outside that block.
        EditLibraryFieldsController editor = fx(() -> {
            EditLibraryFieldsController c = new FXMLLoaderHelper<EditLibraryFieldsController>("/views/edit_library_fields.fxml").getController();
            c.setLibrary(library, fields);
            return c;
        });

        LibraryFixture.run(new EditLibraryController.SaveLibraryService(editor, library, null));

        // The library is read again from Database.DB rather than from the object in memory, so the
        // check covers what was saved.
        assertEquals("{\"instructions\":\"Answer briefly\"}",
                EntryPages.fromJson(Database.DB.libraries().get(library.getUuid()).getOptions().mEntryPages).getAiSettings());
    }
}
