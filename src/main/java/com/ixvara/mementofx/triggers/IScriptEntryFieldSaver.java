/*
 * Implemented by callers that want to be handed each field a script changes.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.mementofx.db.models.EntryField;

/**
 * Takes over saving of the fields a script changes (e.g. into an open editor instead of the store).
 */
public interface IScriptEntryFieldSaver {
    void save(EntryField field);
}
