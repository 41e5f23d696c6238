/*
 * The chart types. Each holds a title resource key and one builder instance, created when the enum
 * loads, so every use of a type shares that builder.
 */
package com.ixvara.mementofx.charts;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.charts.builders.NColumnsChartOptionsBuilder;
import com.ixvara.mementofx.charts.builders.PieChartOptionsBuilder;
import com.ixvara.resources.CommonStrings;

/**
 * The chart types, each with the builder of its options and data.
 */
public enum ChartTypes implements ITitledObject {
    PIE("charts.type.pie", new PieChartOptionsBuilder()),
    COLUMN("charts.type.column", new NColumnsChartOptionsBuilder());

    private final String titleCode;
    /**
     * A wildcard type, because each type's builder uses its own options class.
     */
    private final ChartOptionsBuilderBase<?> builder;

    ChartTypes(String titleCode, ChartOptionsBuilderBase<?> builder) {
        this.titleCode = titleCode;
        this.builder = builder;
    }

    public ChartOptionsBuilderBase<?> builder() {
        return builder;
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleCode);
    }
}
