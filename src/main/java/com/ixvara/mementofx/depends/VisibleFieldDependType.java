/*
 * Decides whether a slave field is shown. The visibility kind has a single slave state coded
 * visible, and the field's rules are tested against that state. isVisibleFieldOnView feeds the
 * test with the saved entry's master values.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;

/**
 * The slave field is shown only while its master holds one of the checked values.
 */
public class VisibleFieldDependType implements IFieldDependType {
    public static final String CODE = "visible";

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public List<DependValue> getSlaveStateValues(FieldTemplate slave) {
        // The single state's code equals CODE, which is the slave code that isVisibleField tests.
        return Collections.singletonList(new DependValue(CommonStrings.getString("depends.visible"), CODE));
    }

    /**
     * masterValues gives the value codes of a master field by its number, or null when the entry
     * has no such field. Rules marked "only when edit" count only when edit is true.
     */
    public static boolean isVisibleField(FieldTemplate slave, boolean edit, IntFunction<Set<String>> masterValues) {
        // Fields without dependencies are visible without parsing any JSON.
        return !slave.isHaveDepend() || FieldDependOptions.fromTemplate(slave).test(CODE, true, edit, masterValues);
    }

    public static boolean isVisibleFieldOnView(Entry entry, EntryField field) {
        // edit is false here, so rules marked only when edit are ignored on view.
        return isVisibleField(field.getTemplate(), false, number -> FieldDependOptions.viewValues(entry, number));
    }
}
