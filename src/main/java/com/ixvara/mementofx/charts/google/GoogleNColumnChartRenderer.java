/*
 * Turns a list of entries into a ChartDataTable for column-style charts and fills in axis and
 * color options. createChartData always writes the category as the first column. After it comes
 * either one aggregated value column, or one number column per series group where each
 * category-by-series bucket is reduced by the value field's function. The category and value axis
 * titles are stored as a Pair in the table's custom user data, and createChartOptionsMap casts
 * that Pair back. Options must therefore be built from a table this class created. Subclasses can
 * rename the axis option keys by overriding the two key getters.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.builders.NColumnsChartOptionsBuilder;
import com.ixvara.mementofx.db.models.Entry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class GoogleNColumnChartRenderer extends GoogleChartRendererBase {

    @Override
    protected Map<String, Object> createChartOptionsMap(ChartOptionsBuilderBase.ChartOptions chartOptions, ChartDataTable dataTable) {
        Map<String, Object> options = super.createChartOptionsMap(chartOptions, dataTable);
        // Assumes options came from NColumnsChartOptionsBuilder; any other options type throws
        // ClassCastException here.
        NColumnsChartOptionsBuilder.NColumnsChartOptions ncOptions = (NColumnsChartOptionsBuilder.NColumnsChartOptions) chartOptions;

        // The key is the category title and the value is the values title, as set in
        // createChartData.
        var axisNames = (Pair<String,String>) dataTable.getCustomUserData();

        options.put(getCategoryAxisOptionKey(), createAxisOptions(axisNames.getKey(), ncOptions));
        options.put(getValuesAxisOptionKey(), createAxisOptions(axisNames.getValue(), ncOptions));

        if(dataTable.getColors() != null) {
            // The mask keeps the low 24 bits, dropping alpha, and prints six uppercase hex digits,
            // so 0xFF336699 becomes "#336699".
            options.put("colors", new JSONArray(dataTable.getColors().stream().map(color -> String.format("#%06X", 0xFFFFFF & color)).toList()));
        }
        return options;
    }

    protected String getCategoryAxisOptionKey(){
        return "hAxis";
    }

    protected String getValuesAxisOptionKey(){
        return "vAxis";
    }

    /**
     * When neither flag is set this returns an empty map, so the axis key is still emitted with no
     * settings.
     */
    private Map<String,Object> createAxisOptions(String axisTitle, NColumnsChartOptionsBuilder.NColumnsChartOptions lineOptions) throws JSONException {
        Map<String, Object> hAxis = new HashMap<>();
        if(lineOptions._displayAxisTitles) {
            hAxis.put("title", axisTitle);
        }
        if(lineOptions._rotateAxisLabels) {
            hAxis.put("slantedText", true);
        }
        return hAxis;
    }

    /**
     * Discrete categories become string columns because they are grouped by their string form.
     * Otherwise the type follows the field.
     */
    protected ChartDataTable.ChartDataType getCategoryGoogleColumnType(ChartOptionsBuilderBase.ChartCategoryField category, boolean discrete){
        return discrete ? ChartDataTable.ChartDataType.string : getDataTypeByField(category._field);
    }

    @Override
    public ChartDataTable createChartData(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category, ChartOptionsBuilderBase.ChartValueField value, ChartOptionsBuilderBase.ChartCategoryField series, boolean discrete) {
        String valuesAxisTitle = value._field.getTitle();
        String categoryAxisTitle = category._field.getTitle();
        ChartDataTable data = new ChartDataTable();
        data.addCol(categoryAxisTitle, getCategoryGoogleColumnType(category, discrete));
        data.setCustomUserData(new Pair<>(categoryAxisTitle, valuesAxisTitle));

        if(series != null){
            Map<String, List<Entry>> itemsBySeries = groupItemByCategoryString(items, series);
            // Series columns follow the map's key order, and the colors list below maps the same
            // list, so column i and color i line up.
            var cols = new ArrayList<>(itemsBySeries.keySet());
            // UUID sets let each category bucket be filtered with constant-time lookups instead of
            // scanning every series list.
            List<Set<String>> itemsIdsBySeries = new ArrayList<>(); //to optimize performance

            for (String col : cols) {
                data.addCol(col, ChartDataTable.ChartDataType.number);
                itemsIdsBySeries.add(new HashSet<>(itemsBySeries.get(col).stream().map(Entry::getUUID).collect(Collectors.toList())));
            }

            Map<? extends Object, List<Entry>> itemsByX = discrete ? groupItemByCategoryString(items, category) : groupItemByCategoryRaw(items, category);
            // One array is reused for every row. addRow reads its elements into new JSON objects,
            // so overwriting them for the next row leaves earlier rows unchanged.
            Object[] rowValues = new Object[cols.size() + 1];

            for(Map.Entry<? extends Object, List<Entry>> e : itemsByX.entrySet()){
                rowValues[0] = e.getKey();

                for(int i = 0; i < cols.size(); i++) {
                    var seriesItemIds = itemsIdsBySeries.get(i);
                    // Entries in this category that also belong to series i, matched by UUID.
                    var catAndSeriesItems = e.getValue().stream().filter(item -> seriesItemIds.contains(item.getUUID())).collect(Collectors.toList());
                    if(catAndSeriesItems.size() > 0) {
                        double functionValue = value.function(catAndSeriesItems);
                        rowValues[i + 1] = functionValue;
                    }
                    else {
                        // An empty bucket gets a null cell rather than an aggregate over nothing.
                        // Because the array is reused, this reset also stops the previous row's
                        // value leaking in.
                        rowValues[i + 1] = null;
                    }
                }
                data.addRow(rowValues);
            }

            Function<String, Integer> colorFunction = series.getColorFunction();
            if(colorFunction != null) {
                data.setColors(cols.stream().map(colorFunction).toList());
            }
        }
        else {
            // With no series there is a single number column, titled after the value field.
            data.addCol(valuesAxisTitle, ChartDataTable.ChartDataType.number);
            Map<? extends Object, List<Entry>> itemsByX = discrete ? groupItemByCategoryString(items, category) : groupItemByCategoryRaw(items, category);
            for(Map.Entry<? extends Object, List<Entry>> e : itemsByX.entrySet()){
                double functionValue = value.function(e.getValue());
                data.addRow(e.getKey(), functionValue);
            }
        }

        return data;
    }
}
