/*
 * Checks the EmbeddedObject built for a new item from a single name template. It must report an
 * empty title and convert to an Entry that has a UUID and one field value in its model.
 * TestLibrary.start prepares the store and locale first.
 */
package com.ixvara.mementofx.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;

import org.junit.jupiter.api.Test;

class EmbeddedObjectTest {

    /** A new object in an entry form has an empty name and an entry whose model can be rebuilt on each edit. */
    @Test
    void newObjectGivesAnEditableEntry() throws Exception {
        TestLibrary.start();
        FieldTemplate name = new FieldTemplate("t-name", "Name", FieldControllerBase.getController("ft_string"), "lib");
        name.setUsage(FieldUsage.EMBEDDED_OBJECT_NAME);
        EmbeddedObjectFieldController.EmbeddedObject object = new EmbeddedObjectFieldController.EmbeddedObject(List.of(name));
        assertEquals("", object.getTitle());
        Entry entry = object.toEntry();
        assertNotNull(entry.getUUID());
        assertEquals(1, entry.createModel().mFieldValues.size());
    }
}
