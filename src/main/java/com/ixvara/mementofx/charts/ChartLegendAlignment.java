/*
 * The ways a legend can be aligned. Each carries a resource key for its title, and getChartCode
 * gives the constant name in lower case (start, center or end) for the chart options.
 */
package com.ixvara.mementofx.charts;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * Alignment of a legend along its side; the options store the ordinal.
 */
public enum ChartLegendAlignment implements ITitledObject {
    START("charts.legend.start"), CENTER("charts.legend.center"), END("charts.legend.end");

    private final String titleCode;

    ChartLegendAlignment(String titleCode) {
        this.titleCode = titleCode;
    }

    public String getChartCode() {
        return name().toLowerCase();
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleCode);
    }
}
