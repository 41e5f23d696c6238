/*
 * Pairs a display title with the code that dependency rules store and compare. toString gives the
 * title, so the value appears as its title wherever it is shown as text.
 */
package com.ixvara.mementofx.depends;

/**
 * One state of a master or slave field in a dependency: a shown title and a stored code.
 */
public class DependValue {
    private final String title;
    private final String code;

    public DependValue(String title, String code) {
        this.title = title;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return title;
    }
}
