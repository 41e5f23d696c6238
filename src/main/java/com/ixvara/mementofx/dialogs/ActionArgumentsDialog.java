/*
 * Reuses the link attributes editor for action arguments. It builds an empty entry from the
 * argument templates in the library, edits that entry's fields, and takes its title from the
 * action.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.List;

/**
 * Asks for the values of an action's arguments before it runs; the result is the filled argument
 * fields on OK.
 */
public class ActionArgumentsDialog extends LinkAttributesDialog {

    public ActionArgumentsDialog(LocalLibrary library, Trigger action, List<FieldTemplate> arguments) {
        super(library, Entry.createEmpty(arguments, library.getUuid()).getFields());
        setTitle(action.getTitle());
    }
}
