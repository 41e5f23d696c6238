/*
 * Base for column settings of graphic cells, holding a width and a height that subclasses preset
 * through the constructor, that are saved to JSON and that are edited in a property sheet.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

/**
 * Column properties of graphic cells: the column width and the cell height, in points.
 */
abstract class SizedColumnProperties extends ColumnPropertiesBase {
    private int width;
    private int height;

    /**
     * Only subclasses in this package call this; each supplies its defaults from a public
     * no-argument constructor, which fromJson needs.
     */
    SizedColumnProperties(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public JSONObject toJson() {
        return super.toJson().put("width", width).put("height", height);
    }

    @Override
    protected void parseJson(JSONObject json) {
        super.parseJson(json);
        // optInt falls back to the current value, so a missing key keeps the subclass default; for
        // example, image settings saved without a height stay at 80.
        width = json.optInt("width", width);
        height = json.optInt("height", height);
    }

    @Override
    public List<PropertySheet.Item> createPropertySheetItems() {
        List<PropertySheet.Item> items = super.createPropertySheetItems();
        items.add(BeanUtils.createBeanProperty(this, "width", CommonStrings.getString("report.property.column.width")));
        items.add(BeanUtils.createBeanProperty(this, "height", CommonStrings.getString("report.property.image.max_height")));
        return items;
    }
}
