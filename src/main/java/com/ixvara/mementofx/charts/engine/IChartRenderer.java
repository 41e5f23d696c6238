/*
 * A renderer works in two steps. createChartData turns entries and the chosen category, value and
 * series into data of type D, and createChartView builds a pane from that data, which it receives
 * as Object.
 */
package com.ixvara.mementofx.charts.engine;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;

import javafx.scene.layout.Pane;

/**
 * Draws one chart type: makes the chart data D from sorted entries, and the view from that data.
 */
public interface IChartRenderer<D> {
    D createChartData(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category, ChartOptionsBuilderBase.ChartValueField value,
                      ChartOptionsBuilderBase.ChartCategoryField series, boolean discrete);

    /**
     * Data may be null when no entry is left to chart.
     */
    Pane createChartView(List<FieldTemplate> templates, ChartOptionsBuilderBase.ChartOptions options, Object data);
}
