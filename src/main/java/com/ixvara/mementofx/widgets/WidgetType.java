/*
 * Lists the widget kinds. Each kind pairs a localized title key, one builder instance that creates
 * its data, view and options editor, and an icon code. Because each constant creates its builder
 * once, every widget of a type shares that builder.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;

public enum WidgetType implements ITitledObject {
    AGGREGATION("dashboard_widget_aggregation", new AggregationWidgetBuilder(), "mdi2s-sigma"),
    CHART("dashboard_widget_chart", new ChartWidgetBuilder(), "mdi2c-chart-box-outline"),
    LIST("dashboard_widget_list", new ListWidgetBuilder(),"mdal-list_alt"),
    SHORTCUTS("dashboard_widget_shortcuts", new ShortcutsWidgetBuilder(),"mdi2b-bookmark-multiple-outline"),
    SCRIPT("dashboard_widget_script", new ScriptWidgetBuilder(),"mdi2l-language-javascript"),
    UNKNOWN("dashboard_widget_unknown", new UnknownWidgetBuilder(),"mdi2f-file-question-outline");

    private final String titleCode;
    private final IWidgetBuilder builder;
    private final String iconCode;

    WidgetType(String titleCode, IWidgetBuilder builder, String iconCode) {
        this.titleCode = titleCode;
        this.builder = builder;
        this.iconCode = iconCode;
    }

    public String getIconCode() {
        return iconCode;
    }

    @Override
    public String getTitle() {
        // The title is looked up through CommonStrings on each call, so it follows the current
        // resources.
        return CommonStrings.getString(titleCode);
    }

    public String getTitleCode() {
        return titleCode;
    }

    public IWidgetBuilder builder() {
        return builder;
    }

    /**
     * UNKNOWN is left out, and the list keeps the order written here.
     */
    public static List<WidgetType> list() {
        return Arrays.asList(AGGREGATION, CHART, LIST, SHORTCUTS, SCRIPT);
    }
}
