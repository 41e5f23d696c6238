/*
 * A chart engine using the web-page renderers; its shared instance gives a new renderer on each
 * call.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartTypes;
import com.ixvara.mementofx.charts.engine.ChartEngineBase;
import com.ixvara.mementofx.charts.engine.IChartRenderer;

public class GoogleChartEngine extends ChartEngineBase {
    public static final GoogleChartEngine INSTANCE = new GoogleChartEngine();

    @Override
    public IChartRenderer<?> getChartRenderer(ChartTypes type) {
        // The switch covers every ChartTypes constant, so a new type won't compile without its own
        // case here.
        return switch (type) {
            case PIE -> new GooglePieChartRenderer();
            case COLUMN -> new GoogleColumnChartRenderer();
        };
    }
}
