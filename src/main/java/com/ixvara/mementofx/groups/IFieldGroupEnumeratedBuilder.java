/*
 * Adds to a group builder a fixed list of lower-case group type codes and a converter that turns
 * each code into display text.
 */
package com.ixvara.mementofx.groups;

import java.util.List;

import javafx.util.StringConverter;

/**
 * A group builder whose option is one of a fixed set of group types (charts pick one of them).
 */
public interface IFieldGroupEnumeratedBuilder extends IFieldGroupBuilder {
    /**
     * Group type codes in lower case, starting with "none" (no grouping).
     */
    List<String> getGroupTypesWithEmpty();

    /**
     * Turns a group type code from getGroupTypesWithEmpty into the text shown for it.
     */
    StringConverter<String> createGroupTypesStringConverter();
}
