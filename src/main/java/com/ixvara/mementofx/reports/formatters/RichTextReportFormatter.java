/*
 * Converts a field's markdown text to HTML for the report and marks both the table column and the
 * card component as HTML markup, so the tags render as formatting instead of being printed. The
 * value stays a string, as in the text formatter.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.markdown.core.FlexmarkProcessor;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.FieldBuilder;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.constant.Markup;

/**
 * Rich text rendered to HTML, which the report shows with its simple HTML markup.
 */
public class RichTextReportFormatter extends TextReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        // Empty fields give null; a new processor is made for every value formatted.
        return field.isEmptyValue() ? null : new FlexmarkProcessor().markdownToHtml(field.getStringValue());
    }

    @Override
    public ColumnBuilder<?, ?> createColumn(String title, FieldBuilder<?> field) {
        return DynamicReports.col.column(title, field).setStyle(DynamicReports.stl.style().setMarkup(Markup.HTML));
    }

    @Override
    public ComponentBuilder<?, ?> createComponent(FieldBuilder<?> field) {
        return DynamicReports.cmp.text(field).setMarkup(Markup.HTML);
    }
}
