/*
 * Shows a file field's first image in a report: format reduces the field to the path of the first
 * image with a local copy, and the column and card component draw that path as a left-aligned
 * image of fixed height.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.mementofx.reports.ReportFieldExpression;
import com.ixvara.mementofx.reports.ReportTemplateBase;

import java.net.URI;
import java.util.Objects;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.FieldBuilder;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.constant.HorizontalImageAlignment;
import net.sf.dynamicreports.report.constant.ImageScale;

/**
 * The first image of the field that has a local copy, given to the report as its file path.
 */
public class ImageReportFormatter extends TextReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        FilesFieldControllerBase controller = (FilesFieldControllerBase) field.getTemplate().getController();
        // Each URI is mapped to its local copy and nulls are dropped, so the first image that has
        // a local copy wins; an empty list or no local copies give null.
        return controller.getListURI(field).stream().map(uri -> controller.getLocalCopyURISafe(field, uri))
                .filter(Objects::nonNull).map(URI::getPath).findFirst().orElse(null);
    }

    @Override
    public ColumnBuilder<?, ?> createColumn(String title, FieldBuilder<?> field) {
        return DynamicReports.col.componentColumn(title, createComponent(field));
    }

    @Override
    public ComponentBuilder<?, ?> createComponent(FieldBuilder<?> field) {
        // RETAIN_SHAPE keeps the aspect ratio inside the 80-point height.
        return DynamicReports.cmp.image(ReportFieldExpression.of(field))
                .setImageScale(ImageScale.RETAIN_SHAPE).setHorizontalImageAlignment(HorizontalImageAlignment.LEFT)
                .setFixedHeight(80);
    }
}
