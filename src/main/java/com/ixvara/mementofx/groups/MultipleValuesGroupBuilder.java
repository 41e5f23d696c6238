/*
 * Uses each distinct string value of a multiple-values field as a group key, so an entry lands in
 * as many groups as it has values.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IMultipleValuesFieldType;

import java.util.List;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Groups entries by each value of a multiple-values field (choices, tags, links): an entry is in
 * the group of every value it holds. There is no option.
 */
public class MultipleValuesGroupBuilder implements IFieldGroupBuilder {

    @Override
    public Node createGroupOptionNode(String option, Consumer<String> saver) {
        // An empty pane, because this grouping takes no option.
        return new Pane();
    }

    @Override
    public List<String> getGroupKeys(EntryField field, String option) {
        // distinct stops an entry from entering one group twice when a value repeats.
        return ((IMultipleValuesFieldType) field.getController()).getStringValues(field).stream().distinct().toList();
    }
}
