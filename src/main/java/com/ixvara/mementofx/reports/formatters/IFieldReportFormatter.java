/*
 * Describes how one kind of entry field enters a report: format gives the data source value,
 * getDataType gives its type, and the create methods give the field, table column and card
 * component that read it. The defaults show plain text; overrides draw barcodes, images or HTML.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.FieldBuilder;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

/**
 * How a field type appears in a report: the value put in the data source, its data type, and the
 * column (table report) or component (card report) that shows the value of a data source field.
 * A report declares each data source field once, so its columns and components share one field
 * builder.
 */
public interface IFieldReportFormatter {

    Object format(EntryField field, ReportTemplateBase reportTemplate);

    DRIDataType<?, ?> getDataType();

    default FieldBuilder<?> createField(String fieldName) {
        // The field's declared type comes from getDataType, so format must return values of that
        // type.
        return DynamicReports.field(fieldName, getDataType());
    }

    default ColumnBuilder<?, ?> createColumn(String title, FieldBuilder<?> field) {
        return DynamicReports.col.column(title, field);
    }

    default ComponentBuilder<?, ?> createComponent(FieldBuilder<?> field) {
        return DynamicReports.cmp.text(field);
    }
}
