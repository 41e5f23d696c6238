/*
 * Lets callers step a numeric field by a delta without knowing whether it holds whole or decimal
 * numbers.
 */
package com.ixvara.mementofx.ui.controls;

/**
 * A text field holding a number that can be stepped up or down.
 */
public interface INumericTextField {
    void inc(double delta);
}
