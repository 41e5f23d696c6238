/*
 * Puts numeric fields into a report as rounded Integer values, declared with the integer data
 * type.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

/**
 * Whole numbers, rounded half up; numeric so they can be summed in subtotals.
 */
public class IntReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        Double value = field.isEmptyValue() ? null : ((IFieldDoubleValue) field.getTemplate().getController()).getDoubleValue(field);
        // Math.round rounds halves toward positive infinity, so 2.5 becomes 3 and -2.5 becomes -2;
        // an empty field or a null value stays null.
        return value != null ? (int) Math.round(value) : null;
    }

    @Override
    public DRIDataType<?, ?> getDataType() {
        return DynamicReports.type.integerType();
    }
}
