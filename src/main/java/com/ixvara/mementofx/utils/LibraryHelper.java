/*
 * Finds a field template's library by looking up the template's library UUID among the database's
 * libraries.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

public class LibraryHelper {
    public static LocalLibrary getLocalLibrary(FieldTemplate template) {
        return Database.DB.libraries().get(template.getLibUUID());
    }
}
