/*
 * Gives a display title; enum constants and currencies implement it.
 */
package com.ixvara.droidbase.utils;

public interface ITitledObject {
    String getTitle();
}
