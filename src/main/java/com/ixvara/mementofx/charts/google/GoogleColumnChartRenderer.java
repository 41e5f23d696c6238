/*
 * The column chart renderer: the shared column logic drawn with the column page template.
 */
package com.ixvara.mementofx.charts.google;

public class GoogleColumnChartRenderer extends GoogleNColumnChartRenderer {
    @Override
    protected String getChartTemplateFileName() {
        return "/html/chart_column.html";
    }
}
