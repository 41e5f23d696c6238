/*
 * Chart fields that aren't library fields. Each has a title key and a calculation over a group of
 * entries: NONE always gives 0, and COUNT gives the group's size, so three entries give 3.
 */
package com.ixvara.mementofx.charts;

import com.ixvara.mementofx.db.models.Entry;

import java.util.List;

/**
 * Chart fields that are no library field: no series, and the number of entries as a value.
 */
public enum CustomChartFields {
    NONE("none", items -> 0),
    COUNT("charts.count", List::size);

    public interface ICustomFieldCalc {
        double calc(List<Entry> items);
    }

    private final String title;
    private final ICustomFieldCalc calc;

    CustomChartFields(String title, ICustomFieldCalc calc) {
        this.title = title;
        this.calc = calc;
    }

    /**
     * The string key of the title.
     */
    public String getTitle() {
        return title;
    }

    public ICustomFieldCalc getCalc() {
        return calc;
    }
}
