/*
 * Contract for computing one script-driven field value of an entry in place.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.db.models.Entry;

/**
 * Computes one script field (calculation, JavaScript, lookup) of an entry and stores the result in
 * the entry's field.
 */
public interface IScriptEvaluator {
    void evaluate(Entry entry);
}
