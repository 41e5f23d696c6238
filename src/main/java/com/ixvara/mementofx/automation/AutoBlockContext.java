/*
 * Bundles the values an automation block editor reads while building its UI: the library, the
 * trigger event and moment, the context variables and the demanded rule pairs. Editors receive one
 * instance through the block editor interface and read it through the getters.
 */
package com.ixvara.mementofx.automation;

import com.ixvara.auto.model.AutoVariable;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class AutoBlockContext {

    public TriggerEvents event;
    public TriggerMoments moment;
    private final List<AutoVariable> variables;
    private final List<Pair<String, String>> demandedRules;
    public final LocalLibrary library;

    public AutoBlockContext(LocalLibrary library,
                            TriggerEvents event,
                            TriggerMoments moment,
                            List<AutoVariable> variables,
                            List<Pair<String, String>> demandedRules) {
        this.library = library;
        this.event = event;
        this.moment = moment;
        this.variables = variables;
        this.demandedRules = demandedRules;
    }

    /**
     * Returns false when the event is OPEN_LIBRARY or the moment is LIBRARY_CONTEXT, and true in
     * every other case, including when either field is null.
     */
    public boolean isEntryContext(){
        if ((event == TriggerEvents.OPEN_LIBRARY) || (moment == TriggerMoments.LIBRARY_CONTEXT)){
            return false;
        }
        return true;
    }

    public TriggerEvents getEvent() {
        return event;
    }

    public TriggerMoments getMoment() {
        return moment;
    }

    public List<AutoVariable> getContextVariables() {
        return variables;
    }

    public List<Pair<String,String>> getDemandedRules(){
        return demandedRules;
    }

    public LocalLibrary getLibrary() {
        return library;
    }
}
