/*
 * The legend positions. Each pairs a title resource key with its name in the chart options, and
 * AUTO maps to right.
 */
package com.ixvara.mementofx.charts;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * Legend positions; the options store ordinal - 1, so NONE is -1 and AUTO 0.
 */
public enum ChartLegendPosition implements ITitledObject {
    /**
     * Order matters: a stored value is the ordinal minus one, so inserting a constant shifts every
     * saved position after it.
     */
    NONE("none", "none"), AUTO("charts.legend.auto", "right"), LEFT("charts.legend.left", "left"),
    TOP("charts.legend.top", "top"), RIGHT("charts.legend.right", "right"), BOTTOM("charts.legend.bottom", "bottom");

    private final String titleCode;
    private final String chartCode;

    ChartLegendPosition(String titleCode, String chartCode) {
        this.titleCode = titleCode;
        this.chartCode = chartCode;
    }

    /**
     * The position's name in chart options.
     */
    public String getChartCode() {
        return chartCode;
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleCode);
    }
}
