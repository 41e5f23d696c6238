/*
 * Adds an optional date pattern to text column settings, saved under the date_pattern JSON key and
 * edited through a property sheet item.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

/**
 * A text column of dates with an optional date pattern (SimpleDateFormat); empty keeps the
 * default format.
 */
public class DateColumnProperties extends TextColumnProperties {
    /**
     * Empty by default, which keeps the default format.
     */
    private String datePattern = "";

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    @Override
    public JSONObject toJson() {
        return super.toJson().put("date_pattern", datePattern);
    }

    @Override
    protected void parseJson(JSONObject json) {
        super.parseJson(json);
        // JSON without the key reads as empty, keeping the default format.
        datePattern = json.optString("date_pattern", "");
    }

    public boolean hasDatePattern() {
        // A pattern of only whitespace counts as none.
        return StringUtils.isNotBlank(datePattern);
    }

    @Override
    public List<PropertySheet.Item> createPropertySheetItems() {
        List<PropertySheet.Item> items = super.createPropertySheetItems();
        // Appended after the inherited items.
        items.add(BeanUtils.createBeanProperty(this, "datePattern", CommonStrings.getString("csv.date_format")));
        return items;
    }
}
