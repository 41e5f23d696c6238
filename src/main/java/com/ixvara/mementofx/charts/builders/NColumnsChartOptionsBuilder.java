/*
 * Supplies the column chart's field choices to the shared builder base. Categories are the grouped
 * fields followed by any numeric fields not already listed. Values are the numeric fields plus an
 * entry count, and series are the grouped fields plus a none choice. The constructor gives the
 * base the title keys for category and value and the options class to create.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.mementofx.charts.ChartFieldWrapper;
import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.ChartTypes;
import com.ixvara.mementofx.charts.CustomChartFields;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * Columns of a value (or the entry count) per category, optionally split into series by a second
 * field. Number and date categories may lie on a continuous axis.
 */
public class NColumnsChartOptionsBuilder extends ChartOptionsBuilderBase<NColumnsChartOptionsBuilder.NColumnsChartOptions> {

    public static class NColumnsChartOptions extends ChartOptionsBuilderBase.ChartOptions {
        /**
         * Axis titles are shown unless turned off; label rotation starts off.
         */
        public boolean _displayAxisTitles = true;
        public boolean _rotateAxisLabels;
    }

    public NColumnsChartOptionsBuilder() {
        super("charts.category", "charts.value", NColumnsChartOptions.class);
    }

    @Override
    protected boolean isCanBeCategoryFieldContinues() {
        // Lets the base lay number and date categories on a continuous axis.
        return true;
    }

    @Override
    protected List<ChartFieldWrapper> getCategoryFields(List<FieldTemplate> templates) {
        List<FieldTemplate> fields = new ArrayList<>(listGroupedFields(templates));
        // The contains check keeps a field that is both grouped and numeric from appearing twice.
        // listNumericFields gets true here but false for the value list.
        listNumericFields(templates, true).stream().filter(t -> !fields.contains(t)).forEach(fields::add);
        return toWrappers(fields);
    }

    @Override
    protected List<ChartFieldWrapper> getValueFields(List<FieldTemplate> templates) {
        // The count choice is added after the numeric fields, with its title looked up from its
        // resource key when the list is built.
        return toWrappers(listNumericFields(templates, false),
                new ChartFieldWrapper(CommonStrings.getString(CustomChartFields.COUNT.getTitle()), CustomChartFields.COUNT));
    }

    @Override
    protected List<ChartFieldWrapper> getSeriesFields(List<FieldTemplate> templates) {
        // The none choice lets a chart have no series.
        return toWrappers(listGroupedFields(templates),
                new ChartFieldWrapper(CommonStrings.getString(CustomChartFields.NONE.getTitle()), CustomChartFields.NONE));
    }

    @Override
    public ChartTypes getChartType() {
        return ChartTypes.COLUMN;
    }
}
