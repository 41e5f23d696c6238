/*
 * Defines a dependency kind by its code and the slave states it gates. The title is looked up as a
 * resource string keyed by depends.type plus the code.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.List;

/**
 * A kind of dependency of a slave field on a master field. For each slave state the rule lists the
 * master values that allow it.
 */
public interface IFieldDependType extends ITitledObject {
    String getCode();

    List<DependValue> getSlaveStateValues(FieldTemplate slave);

    @Override
    default String getTitle() {
        return CommonStrings.getString("depends.type." + getCode());
    }
}
