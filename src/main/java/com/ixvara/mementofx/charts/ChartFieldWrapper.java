/*
 * Wraps either a library field template or a custom chart field, so that both kinds can be offered
 * as chart choices. The constructor chosen sets exactly one of the two, and isTemplate tells which
 * one is set.
 */
package com.ixvara.mementofx.charts;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.db.models.FieldTemplate;

/**
 * A chart category, value or series: a library field or one of the custom chart fields. Custom
 * fields are identified by their constant name.
 */
public class ChartFieldWrapper implements ITitledObject {
    private final FieldTemplate template;
    private final CustomChartFields customField;
    private final String title;

    public ChartFieldWrapper(FieldTemplate template) {
        this.template = template;
        this.customField = null;
        // The title is copied at construction; a later change to the template's title doesn't show
        // here.
        this.title = template.getTitle();
    }

    public ChartFieldWrapper(String title, CustomChartFields customField) {
        this.template = null;
        this.customField = customField;
        this.title = title;
    }

    public boolean isTemplate() {
        return template != null;
    }

    public FieldTemplate getTemplate() {
        return template;
    }

    public CustomChartFields getCustomField() {
        return customField;
    }

    public String getUuid() {
        // A template gives its own uuid and a custom field gives its constant name, such as COUNT,
        // so both kinds are identified by one string.
        return isTemplate() ? template.getUuid() : customField.name();
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Numbers, dates and times can be laid out on a continuous axis.
     */
    public boolean isCanBeContinuesType() {
        // A custom field is never continuous. A template is continuous when its controller reports
        // any chart data type other than string.
        return isTemplate() && template.getController().getChartDataType(template) != ChartDataTable.ChartDataType.string;
    }

    @Override
    public String toString() {
        return title;
    }
}
