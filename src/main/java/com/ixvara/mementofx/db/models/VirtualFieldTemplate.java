/*
 * Read-only column template: passes "column_" plus the key, and the key itself, to FieldTemplate;
 * number and order are the column index; usage is NOT_USAGE.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;

public class VirtualFieldTemplate extends FieldTemplate {
    public VirtualFieldTemplate(String key, int index, FieldControllerBase type) {
        super("column_" + key , key, type, null);
        setNumber(index);
        setOrder(index);
        setUsage(FieldUsage.NOT_USAGE);
        setReadonly(true);
    }
}
