package com.ixvara.mementofx.triggers.objects;

import com.ixvara.mementofx.script.RelationAttributesScriptSource;

import org.mozilla.javascript.ScriptableObject;

/**
 * Common base of the entry objects scripts see. An entry reached through a link field may carry
 * the link's attributes, read with attr().
 */
public abstract class JSEntryBase extends ScriptableObject {
    protected RelationAttributesScriptSource attributesScriptSource;

    public void setAttributesScriptSource(RelationAttributesScriptSource attributesScriptSource) {
        this.attributesScriptSource = attributesScriptSource;
    }
}
