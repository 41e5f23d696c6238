/*
 * Reads and writes an action script's argument field templates as Gson JSON in the trigger's
 * attribute string; get always returns an object with a non-null list.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extra settings of an action script, kept as JSON in the trigger: the argument fields asked for
 * before the action runs.
 */
public class ActionScriptAttributes {
    private List<FieldTemplate> arguments = new ArrayList<>();

    public static ActionScriptAttributes get(Trigger trigger) {
        ActionScriptAttributes attr = trigger.getAttrJson() == null ? null
                : ModelUtils.gson.fromJson(trigger.getAttrJson(), ActionScriptAttributes.class);
        // No stored JSON, or JSON that parses to null, yields an empty instance.
        if (attr == null) {
            attr = new ActionScriptAttributes();
        }
        if (attr.arguments == null) {
            attr.arguments = new ArrayList<>();
        }
        attr.arguments.forEach(FieldTemplate::setController);
        return attr;
    }

    public List<FieldTemplate> getArgumentsTemplates() {
        // Returns the live list, so changes to it are written by the next save.
        return arguments;
    }

    public ActionScriptAttributes setArgumentsTemplates(List<FieldTemplate> arguments) {
        // Copies the list, so later changes to the caller's list are not stored.
        this.arguments = new ArrayList<>(arguments);
        return this;
    }

    public boolean isHaveArguments() {
        return !arguments.isEmpty();
    }

    public void save(Trigger trigger) {
        trigger.setAttrJson(ModelUtils.gson.toJson(this));
    }
}
