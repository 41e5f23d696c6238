/*
 * Offers a fixed choice of maximum value counts for the "maxObjects" property.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;

/**
 * Maximum number of values a field may hold. Integer.MAX_VALUE means no limit.
 */
public class MaximumObjectsFieldProperty extends SingleChoiceFieldPropertyItem {
    public MaximumObjectsFieldProperty(int value, Consumer<Integer> saver) {
        // The choices are 1 through 20 and then Integer.MAX_VALUE, 21 items in all. Null or
        // MAX_VALUE is shown as the localized unlimited text, and the others as their number.
        super("maxObjects", Integer.class, value, saver,
                FXCollections.observableArrayList(IntStream.concat(IntStream.rangeClosed(1, 20), IntStream.of(Integer.MAX_VALUE))
                        .boxed().collect(Collectors.toList())),
                TextUtils.creteStringConverter(v -> v == null || v == Integer.MAX_VALUE
                        ? CommonStrings.getString("field.property.maxObjects.unlimited") : String.valueOf(v)));
    }
}
