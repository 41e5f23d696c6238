/*
 * Gives scripts named lookups of values from one object.
 */
package com.ixvara.droidbase.script.js;

/**
 * A script object whose values can be read by name, as rule expressions do with obtain('name').
 */
public interface IJsObtain {
    Object obtain(String name);
}
