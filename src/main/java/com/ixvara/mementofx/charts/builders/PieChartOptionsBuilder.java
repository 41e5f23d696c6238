/*
 * Supplies the pie chart's field choices to the shared builder base. Categories come only from
 * grouped fields, and values from numeric fields plus an entry count. A pie takes no series. The
 * constructor passes pie-specific title keys and the pie options class.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.mementofx.charts.ChartFieldWrapper;
import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.ChartTypes;
import com.ixvara.mementofx.charts.CustomChartFields;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.Collections;
import java.util.List;

/**
 * A pie of a value (or the entry count) per category of a grouped field.
 */
public class PieChartOptionsBuilder extends ChartOptionsBuilderBase<PieChartOptionsBuilder.PieChartOptions> {

    public static class PieChartOptions extends ChartOptionsBuilderBase.ChartOptions {
        public boolean _3d;
        /**
         * "percentage" (default when empty), "value", "label" or "none".
         */
        public String _pieSliceText;
    }

    public PieChartOptionsBuilder() {
        super("charts.pie.category", "charts.pie.value", PieChartOptions.class);
    }

    @Override
    protected List<ChartFieldWrapper> getCategoryFields(List<FieldTemplate> templates) {
        return toWrappers(listGroupedFields(templates));
    }

    @Override
    protected List<ChartFieldWrapper> getValueFields(List<FieldTemplate> templates) {
        // The count choice follows the numeric fields, with its title read from its resource key
        // each time the list is built.
        return toWrappers(listNumericFields(templates, false),
                new ChartFieldWrapper(CommonStrings.getString(CustomChartFields.COUNT.getTitle()), CustomChartFields.COUNT));
    }

    @Override
    protected List<ChartFieldWrapper> getSeriesFields(List<FieldTemplate> templates) {
        // No choices at all, not even the none entry the column builder offers.
        return Collections.emptyList();
    }

    @Override
    public ChartTypes getChartType() {
        return ChartTypes.PIE;
    }
}
