/*
 * Records which entry changed and which of its field numbers were touched, for a later push. The
 * object is immutable in its fields, but the number array is kept and returned as given.
 */
package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A local entry change waiting to be pushed: the entry and the numbers of the fields it changed.
 */
public class EntryCommitItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entryUUID;
    private final Integer[] fieldNumbers;

    public EntryCommitItem(String entryUUID, Integer[] fieldNumbers) {
        this.entryUUID = entryUUID;
        this.fieldNumbers = fieldNumbers;
    }

    public String getEntryUUID() {
        return entryUUID;
    }

    public Integer[] getFieldNumbers() {
        return fieldNumbers;
    }

    public boolean hasFieldNumber(int number) {
        // A null array means no numbers, so the answer is false; the int is boxed and found by a
        // linear scan.
        return fieldNumbers != null && Arrays.asList(fieldNumbers).contains(number);
    }
}
