/*
 * Base of chart engines: maps each chart type to the renderer that draws it.
 */
package com.ixvara.mementofx.charts.engine;

import com.ixvara.mementofx.charts.ChartTypes;

/**
 * A chart technology: gives the renderer of each chart type.
 */
public abstract class ChartEngineBase {
    public abstract IChartRenderer<?> getChartRenderer(ChartTypes type);
}
