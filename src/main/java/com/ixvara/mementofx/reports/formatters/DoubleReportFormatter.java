/*
 * Puts real-number fields into a report as Double values and shows them with thousands grouping
 * and up to a set number of fraction digits.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.datatype.DoubleType;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

/**
 * Real numbers shown with grouping and at most the given fraction digits.
 */
public class DoubleReportFormatter implements IFieldReportFormatter {
    private final int scale;

    public DoubleReportFormatter(int scale) {
        this.scale = scale;
    }

    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        // Empty fields give null; the controller must implement IFieldDoubleValue.
        return field.isEmptyValue() ? null : ((IFieldDoubleValue) field.getTemplate().getController()).getDoubleValue(field);
    }

    @Override
    public DRIDataType<?, ?> getDataType() {
        // The pattern is built from scale: 2 gives "#,##0.##", so 1234.5 shows as 1,234.5, while
        // zero or a negative scale gives "#,##0" with no fraction.
        final String pattern = "#,##0" + (scale > 0 ? "." + "#".repeat(scale) : "");
        return new DoubleType() {
            @Override
            public String getPattern() {
                return pattern;
            }
        };
    }
}
