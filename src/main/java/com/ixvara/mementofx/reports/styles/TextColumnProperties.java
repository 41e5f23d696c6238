/*
 * Holds the settings of one text column in a report on top of what ColumnPropertiesBase keeps:
 * width, horizontal and vertical cell alignment, cell font and an optional font color. toJson and
 * parseJson round-trip these under fixed keys. createPropertySheetItems exposes them as editable
 * rows in a ControlsFX PropertySheet, and the rows write back through this object's setters.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.fields.properties.FontPropertyItem;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.JsonUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.VerticalTextAlignment;

import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

public class TextColumnProperties extends ColumnPropertiesBase {

    /**
     * Defaults to 10, the same fallback parseJson uses when "width" is missing.
     */
    private int width = 10;

    private HorizontalTextAlignment horizontalCellAlignment = HorizontalTextAlignment.LEFT;
    private VerticalTextAlignment verticalCellAlignment = VerticalTextAlignment.TOP;

    private Font cellFont = Font.font("Roboto", FontWeight.NORMAL, 12);

    /**
     * A null value means no explicit cell color. toJson then puts null, which org.json treats as
     * removing "cell_font_color", so parseJson restores null.
     */
    private Color cellFontColor = null;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public HorizontalTextAlignment getHorizontalCellAlignment() {
        return horizontalCellAlignment;
    }

    public void setHorizontalCellAlignment(HorizontalTextAlignment horizontalCellAlignment) {
        this.horizontalCellAlignment = horizontalCellAlignment;
    }

    public Font getCellFont() {
        return cellFont;
    }

    public void setCellFont(Font cellFont) {
        this.cellFont = cellFont;
    }

    public Color getCellFontColor() {
        return cellFontColor;
    }

    public void setCellFontColor(Color cellFontColor) {
        this.cellFontColor = cellFontColor;
    }

    public VerticalTextAlignment getVerticalCellAlignment() {
        return verticalCellAlignment;
    }

    public void setVerticalCellAlignment(VerticalTextAlignment verticalCellAlignment) {
        this.verticalCellAlignment = verticalCellAlignment;
    }

    @Override
    public JSONObject toJson() {
        // Alignments are stored by enum name, and the color is stored as the integer that
        // ColorUtils produces.
        return super.toJson()
                .put("width", getWidth())
                .put("horizontal_alignment", horizontalCellAlignment.name())
                .put("vertical_alignment", verticalCellAlignment.name())
                .put("cell_font", JsonUtils.fontToJson(cellFont))
                .put("cell_font_color", cellFontColor != null ? ColorUtils.colorToInt(cellFontColor) : null);
    }

    @Override
    protected void parseJson(JSONObject json) {
        super.parseJson(json);

        // Only the width has a default. The alignment and font keys are required: getString and
        // getJSONObject throw when they are absent.
        this.width = json.optInt("width", 10);
        // valueOf throws IllegalArgumentException for a name that is not a constant of the enum,
        // for example a misspelled "LEFTT".
        this.horizontalCellAlignment = HorizontalTextAlignment.valueOf(json.getString("horizontal_alignment"));
        this.verticalCellAlignment = VerticalTextAlignment.valueOf(json.getString("vertical_alignment"));

        this.cellFont = JsonUtils.jsonToFont(json.getJSONObject("cell_font"));

        // The color is read only when its key exists, which matches toJson leaving the key out for
        // a null color.
        this.cellFontColor = json.keySet().contains("cell_font_color") ? ColorUtils.colorFromInt(json.getInt("cell_font_color")) : null;
    }

    @Override
    public List<PropertySheet.Item> createPropertySheetItems() {
        List<PropertySheet.Item> items = super.createPropertySheetItems();
        // The property names given here match this class's getter and setter names. The font row
        // instead takes the current font and a setter reference.
        items.add(BeanUtils.createBeanProperty(this, "width", CommonStrings.getString("report.property.column.width")));
        items.add(new FontPropertyItem("font", getCellFont(), this::setCellFont));
        items.add(BeanUtils.createBeanProperty(this, "cellFontColor", CommonStrings.getString("report.property.color")));
        items.add(BeanUtils.createBeanProperty(this, "horizontalCellAlignment", CommonStrings.getString("report.property.horizontalAlignment")));
        items.add(BeanUtils.createBeanProperty(this, "verticalCellAlignment", CommonStrings.getString("report.property.verticalAlignment")));
        return items;
    }
}
