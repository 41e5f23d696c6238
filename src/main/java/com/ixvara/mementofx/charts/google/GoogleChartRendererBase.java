/*
 * Common base of the web-page chart renderers. Subclasses name an HTML template and build a
 * ChartDataTable, and this class turns that table and the chosen options into a script that runs
 * in a WebView once the page has loaded. It also groups entries by category, either by display
 * text (with date periods and multi-value fields) or by raw number or date for continuous axes. It
 * maps a chart field to its column data type.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.charts.ChartFieldWrapper;
import com.ixvara.mementofx.charts.ChartLegendAlignment;
import com.ixvara.mementofx.charts.ChartLegendPosition;
import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.engine.IChartRenderer;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.IMultipleValuesFieldType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Worker;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Renders a chart data table in a WebView page (a template with a drawChart(data, options)
 * function), drawn again when the view is resized.
 */
public abstract class GoogleChartRendererBase implements IChartRenderer<ChartDataTable> {

    /**
     * A classpath resource path such as /html/chart_column.html, loaded as the page.
     */
    protected abstract String getChartTemplateFileName();

    /**
     * The legend: "none", or its position and alignment.
     */
    protected Map<String, Object> createChartOptionsMap(ChartOptionsBuilderBase.ChartOptions chartOptions, ChartDataTable dataTable) {
        // Subclasses can override this to add options. The position is stored as the ordinal minus
        // one, so 0 is AUTO and 3 gives values()[4], RIGHT, sent as right. A hidden legend, a
        // negative position or one at or past the last index all give none.
        Map<String, Object> options = new HashMap<>();
        int position = chartOptions._legendPosition;
        if (!chartOptions._displayLegent || position < 0 || position + 1 >= ChartLegendPosition.values().length) {
            options.put("legend", "none");
        } else {
            Map<String, Object> legend = new HashMap<>();
            legend.put("position", ChartLegendPosition.values()[position + 1].getChartCode());
            // An alignment out of range is left out, so no alignment option is sent.
            if (chartOptions._legendAlign >= 0 && chartOptions._legendAlign < ChartLegendAlignment.values().length) {
                legend.put("alignment", ChartLegendAlignment.values()[chartOptions._legendAlign].getChartCode());
            }
            options.put("legend", legend);
        }
        return options;
    }

    @Override
    public Pane createChartView(List<FieldTemplate> templates, ChartOptionsBuilderBase.ChartOptions options, Object data) {
        // Anything that isn't a table, null included, becomes an empty table, so the page still
        // gets data to draw.
        ChartDataTable table = data instanceof ChartDataTable ? (ChartDataTable) data : new ChartDataTable();
        // The page draws again on each resize; the first draw waits for the page's layout.
        String script = "(function(){var d=" + table + ",o=" + new JSONObject(createChartOptionsMap(options, table))
                + ";var draw=function(){drawChart(d,o);};window.addEventListener('resize',draw);setTimeout(draw,50);})()";
        WebView webView = new WebView();
        webView.setContextMenuEnabled(false);
        // The script can run only after the template has loaded and defined drawChart, so it waits
        // for SUCCEEDED; if the load fails, the script never runs.
        webView.getEngine().getLoadWorker().stateProperty().addListener((o, old, state) -> {
            if (state == Worker.State.SUCCEEDED) {
                webView.getEngine().executeScript(script);
            }
        });
        // getResource returns null for a missing template, and toExternalForm then throws a
        // NullPointerException.
        webView.getEngine().load(GoogleChartRendererBase.class.getResource(getChartTemplateFileName()).toExternalForm());
        StackPane pane = new StackPane(webView);
        // Only the starting size; the page draws again whenever the view is resized.
        pane.setPrefSize(360, 240);
        return pane;
    }

    /**
     * Entries by the text of their category value, in entry order. An entry with several values
     * (multiple choice) is in each of their groups; one with an empty value is left out. A date
     * category with a group code (YEAR, QUARTER, MONTH, WEEK, DAY) is grouped by that period.
     */
    protected Map<String, List<Entry>> groupItemByCategoryString(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category) {
        // A LinkedHashMap keeps groups in the order their key is first seen, so entries sorted by
        // date give groups in date order.
        Map<String, List<Entry>> result = new LinkedHashMap<>();
        for (Entry e : items) {
            // An entry with the values A and B is added under both keys, so it counts once in each
            // group.
            for (String key : categoryKeys(e, category)) {
                result.computeIfAbsent(key, k -> new ArrayList<>()).add(e);
            }
        }
        return result;
    }

    private static List<String> categoryKeys(Entry e, ChartOptionsBuilderBase.ChartCategoryField category) {
        ChartFieldWrapper wrapper = category._field;
        if (!wrapper.isTemplate()) {
            // A custom category puts every entry into one group named by the custom field's title.
            return Collections.singletonList(wrapper.getTitle());
        }
        EntryField field = e.getField(wrapper.getUuid());
        if (field == null || field.isEmptyValue()) {
            return Collections.emptyList();
        }
        // Only a date field with a group code gets a period key; any other field, or an unknown
        // code, falls to the text keys below.
        if (field.getController() instanceof DateBaseFieldController<?> dateController && StringUtils.isNotEmpty(category._groupCode)) {
            String pattern = switch (category._groupCode) {
                case "YEAR" -> "yyyy";
                // QUARTER has no date pattern, so null sends it to the calendar branch below. An
                // unknown code gives an empty pattern and is keyed by its plain text.
                case "QUARTER" -> null;
                case "MONTH" -> "yyyy-MM";
                // YYYY is the week-based year that goes with week ww, so the last days of a year
                // may read as week 1 of the next one; both follow the default locale's week rules.
                case "WEEK" -> "YYYY-'W'ww";
                case "DAY" -> "yyyy-MM-dd";
                default -> "";
            };
            Date date = dateController.getDateValue(field);
            if (pattern == null) {
                java.util.Calendar c = java.util.Calendar.getInstance();
                c.setTime(date);
                // Months count from 0, so May (month 4) gives 4 / 3 + 1 = 2, and the key is the
                // year followed by " Q2".
                return Collections.singletonList(c.get(java.util.Calendar.YEAR) + " Q" + (c.get(java.util.Calendar.MONTH) / 3 + 1));
            }
            if (!pattern.isEmpty()) {
                // A new formatter is made for each entry and uses the default time zone and
                // locale.
                return Collections.singletonList(new SimpleDateFormat(pattern).format(date));
            }
        }
        if (field.getController() instanceof IMultipleValuesFieldType multiple) {
            List<String> values = multiple.getStringValues(field);
            // A null list puts the entry in no group.
            return values == null ? Collections.emptyList() : values;
        }
        // Other fields group by their text value, and an empty text puts the entry in no group.
        return StringUtils.isEmpty(field.getStringValue()) ? Collections.emptyList() : Collections.singletonList(field.getStringValue());
    }

    /**
     * Entries by their raw category value (a number or date), for continuous axes; entries with no
     * value are left out.
     */
    protected Map<Object, List<Entry>> groupItemByCategoryRaw(List<Entry> items, ChartOptionsBuilderBase.ChartCategoryField category) {
        // No custom-field branch: the category's uuid is looked up as a field of each entry.
        Map<Object, List<Entry>> result = new LinkedHashMap<>();
        for (Entry e : items) {
            EntryField field = e.getField(category._field.getUuid());
            if (field == null || field.isEmptyValue()) continue;
            // Dates group by their Date value and other fields by the controller's object value.
            // Keys compare with equals, so two dates share a group only at the same millisecond.
            Object value = field.getController() instanceof DateBaseFieldController<?> d ? d.getDateValue(field) : field.getController().getObjectValue(field);
            if (value != null) {
                result.computeIfAbsent(value, k -> new ArrayList<>()).add(e);
            }
        }
        return result;
    }

    protected ChartDataTable.ChartDataType getDataTypeByField(ChartFieldWrapper field) {
        // Custom fields such as the count are always numbers.
        return field.isTemplate() ? field.getTemplate().getController().getChartDataType(field.getTemplate()) : ChartDataTable.ChartDataType.number;
    }
}
