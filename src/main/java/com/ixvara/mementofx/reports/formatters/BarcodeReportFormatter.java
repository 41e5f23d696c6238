/*
 * Draws a field's text as a Code 128 barcode in table columns and card components; the stored
 * value and its string type come from the text formatter.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.reports.ReportFieldExpression;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.FieldBuilder;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;

/**
 * The field text drawn as a Code 128 barcode.
 */
public class BarcodeReportFormatter extends TextReportFormatter {
    @Override
    public ColumnBuilder<?, ?> createColumn(String title, FieldBuilder<?> field) {
        // A component column is needed so the cell draws the barcode.
        return DynamicReports.col.componentColumn(title, createComponent(field));
    }

    @Override
    public ComponentBuilder<?, ?> createComponent(FieldBuilder<?> field) {
        // A null value is encoded as an empty string.
        return DynamicReports.bcode.code128(new ReportFieldExpression<Object, String>(field, v -> v == null ? "" : v.toString())).setFixedHeight(40);
    }
}
