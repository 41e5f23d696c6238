/*
 * Builds the data table and options for pie charts. Each distinct category string becomes one row
 * holding its label and the value field's aggregate over that category's entries. Colors from the
 * category's color function are stored on the table so createChartOptionsMap can emit them as hex
 * strings with the 3D and slice-text settings. The chart_pie.html template renders the result.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.builders.PieChartOptionsBuilder;
import com.ixvara.mementofx.db.models.Entry;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class GooglePieChartRenderer extends GoogleChartRendererBase {

    @Override
    public ChartDataTable createChartData(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category, ChartOptionsBuilderBase.ChartValueField value, ChartOptionsBuilderBase.ChartCategoryField series, boolean discrete) {
        ChartDataTable data = new ChartDataTable();
        data.addCol(category._field.getTitle(), ChartDataTable.ChartDataType.string);
        data.addCol(value._field.getTitle(), ChartDataTable.ChartDataType.number);

        // The discrete flag is not used; pie categories are always grouped by their string form.
        Map<String, List<Entry>> itemsByCategory = groupItemByCategoryString(items, category);

        for(Map.Entry<String, List<Entry>> e : itemsByCategory.entrySet()){
            double functionValue = value.function(e.getValue());
            data.addRow(e.getKey(), functionValue);
        }

        // Colors map the keySet of the same map the rows were built from, so slice i gets color i.
        Function<String, Integer> colorFunction = category.getColorFunction();
        if(colorFunction != null) {
            data.setColors(itemsByCategory.keySet().stream().map(colorFunction).toList());
        }

        return data;
    }

    @Override
    protected Map<String, Object> createChartOptionsMap(ChartOptionsBuilderBase.ChartOptions chartOptions, ChartDataTable dataTable) {
        Map<String, Object> options = super.createChartOptionsMap(chartOptions, dataTable);
        // Throws ClassCastException if the options were not built by PieChartOptionsBuilder.
        PieChartOptionsBuilder.PieChartOptions pieOptions = (PieChartOptionsBuilder.PieChartOptions) chartOptions;
        if(pieOptions._3d){
            options.put("is3D", true);
        }
        // isEmpty treats null and "" alike, and in both cases the option is left out.
        if(!StringUtils.isEmpty(pieOptions._pieSliceText)) {
            options.put("pieSliceText", pieOptions._pieSliceText);
        }
        if(dataTable.getColors() != null) {
            // The low 24 bits give six hex digits, so 0xFF336699 becomes "#336699".
            options.put("colors", new JSONArray(dataTable.getColors().stream().map(color -> String.format("#%06X", 0xFFFFFF & color)).toList()));
        }
        return options;
    }

    @Override
    protected String getChartTemplateFileName() {
        return "/html/chart_pie.html";
    }
}
