/*
 * Base for picker sources that need the rule's library id, whether an entry is in context, and the
 * context variables. The context constructor fills all three. The string constructor sets only the
 * library id, leaving currentEntry false and the variable list empty until addContextVariable is
 * called.
 */
package com.ixvara.mementofx.automation.picker;

import com.ixvara.auto.model.AutoVariable;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.AutoBlockValueField;

import java.util.ArrayList;

public abstract class ContextAutoBlockValuesSource implements AutoBlockValueField.IAutoBlockValuesSource {

    protected boolean currentEntry;
    protected String libraryId;
    protected final ArrayList<AutoVariable> contextVariables = new ArrayList<>();

    public ContextAutoBlockValuesSource(AutoBlockContext blockContext) {
        libraryId = blockContext.library.getUuid();
        currentEntry = blockContext.isEntryContext();
        contextVariables.addAll(blockContext.getContextVariables());
    }

    public ContextAutoBlockValuesSource(String libraryId) {
        this.libraryId = libraryId;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ContextAutoBlockValuesSource addContextVariable(AutoVariable variable) {
        contextVariables.add(variable);
        return this;
    }
}
