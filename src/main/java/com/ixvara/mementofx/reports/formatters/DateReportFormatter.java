/*
 * Puts date fields into a report as date values taken from the field's date controller, and leaves
 * the display format to the data type chosen by whoever builds the formatter.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

/**
 * Dates as Date values, shown by the given data type (date only, or date and time).
 */
public class DateReportFormatter implements IFieldReportFormatter {
    private final DRIDataType<?, ?> dataType;

    public DateReportFormatter(DRIDataType<?, ?> dataType) {
        this.dataType = dataType;
    }

    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        // Empty fields give null; otherwise the field's controller must be a
        // DateBaseFieldController, or the cast fails.
        return field.isEmptyValue() ? null : ((DateBaseFieldController<?>) field.getTemplate().getController()).getDateValue(field);
    }

    @Override
    public DRIDataType<?, ?> getDataType() {
        return dataType;
    }
}
