/*
 * Puts a field's stored string into the report as a string value; the other text-based formatters
 * build on it.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

/**
 * The field's display text.
 */
public class TextReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        // Empty fields give null rather than their stored string.
        return field.isEmptyValue() ? null : field.getStringValue();
    }

    @Override
    public DRIDataType<?, ?> getDataType() {
        return DynamicReports.type.stringType();
    }
}
