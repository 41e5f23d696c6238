/*
 * Limits which items of a choice field are offered: the slave field's own items become the states
 * that a master can gate.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;

/**
 * Each item of the slave choice field is offered only while its master holds one of the checked
 * values.
 */
public class ChoiceContentDependType implements IFieldDependType {
    public static final String CODE = "choice_content";

    @Override
    public String getCode() {
        return CODE;
    }

    /**
     * The slave states are the items of the slave field.
     */
    @Override
    public List<DependValue> getSlaveStateValues(FieldTemplate slave) {
        // The cast requires the slave's controller to be a dependency master; any other controller
        // throws ClassCastException.
        return ((IDependMasterField) slave.getController()).getDependMasterValues(slave);
    }
}
