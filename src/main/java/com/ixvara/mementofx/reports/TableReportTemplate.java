/*
 * Builds a tabular report: one detail row per entry, one column per chosen field, optional
 * grouping by further fields, and subtotals placed in chosen bands. createReportBuilder first
 * makes one report field for each field that getReportFieldStream returns, named the way
 * createDataSource names its keys. It then builds columns for the shown fields, then groups, then
 * subtotals that refer to those columns. Per-column look comes from columnPropertiesMap, keyed by
 * field number, and its properties class must match the column kind to take effect. All settings
 * round-trip through toJson and parseJson on top of the base keys.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.controllers.SimpleReportTableConfigController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.styles.BarcodeColumnProperties;
import com.ixvara.mementofx.reports.styles.ColorColumnProperties;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;
import com.ixvara.mementofx.reports.styles.DateColumnProperties;
import com.ixvara.mementofx.reports.styles.ImageColumnProperties;
import com.ixvara.mementofx.reports.styles.TextColumnProperties;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.FieldBuilder;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.column.ComponentColumnBuilder;
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.dynamicreports.report.builder.column.ValueColumnBuilder;
import net.sf.dynamicreports.report.builder.component.ImageBuilder;
import net.sf.dynamicreports.report.builder.group.ColumnGroupBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.builder.subtotal.SubtotalBuilder;
import net.sf.dynamicreports.report.constant.Calculation;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.ImageScale;
import net.sf.dynamicreports.report.constant.LineStyle;
import net.sf.dynamicreports.report.constant.SubtotalPosition;
import net.sf.dynamicreports.report.constant.VerticalTextAlignment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A report with one row per entry and one column per chosen field, optionally grouped by fields
 * and with aggregations (subtotals) of columns.
 */
public class TableReportTemplate extends SimpleReportTemplateBase {

    /**
     * A subtotal of one field's column: the calculation and where it is printed.
     */
    public static class AggregationItem {
        /**
         * Field number of the column to aggregate; items whose field is not a shown value column
         * are skipped when the report is built.
         */
        private final int fieldNumber;
        private final String title;
        private Calculation calculation;
        private SubtotalPosition position;

        public AggregationItem(int fieldNumber, String title, Calculation calculation, SubtotalPosition position) {
            this.fieldNumber = fieldNumber;
            this.title = title;
            this.calculation = calculation;
            this.position = position;
        }

        public int getFieldNumber() {
            return fieldNumber;
        }

        public String getTitle() {
            return title;
        }

        public Calculation getCalculation() {
            return calculation;
        }

        public void setCalculation(Calculation calculation) {
            this.calculation = calculation;
        }

        public SubtotalPosition getPosition() {
            return position;
        }

        public void setPosition(SubtotalPosition position) {
            this.position = position;
        }

        JSONObject toJson() {
            return new JSONObject().put("field", fieldNumber).put("title", title)
                    .put("calculation", calculation.name()).put("position", position.name());
        }

        /**
         * Field, calculation and position are required and throw JSONException when missing, and
         * valueOf throws IllegalArgumentException on an unknown name; the title defaults to an
         * empty string.
         */
        static AggregationItem fromJson(JSONObject json) {
            return new AggregationItem(json.getInt("field"), json.optString("title"),
                    Calculation.valueOf(json.getString("calculation")), SubtotalPosition.valueOf(json.getString("position")));
        }
    }

    /**
     * Grouping field numbers, applied as groups in this order; they need not be among the shown
     * fields.
     */
    private List<Integer> groupsFields = new ArrayList<>();
    private Font columnTitleFont = Font.font("Roboto", FontWeight.BOLD, 12);
    private Color columnTitleColor = Color.BLACK;
    private Color columnTitleBackground = Color.web("#E0E0E0");
    /**
     * Line style of the 0.5-wide pen drawn around title, cell and subtotal boxes.
     */
    private LineStyle borderStyle = LineStyle.SOLID;
    private HorizontalTextAlignment horizontalColumnTitleAlignment = HorizontalTextAlignment.CENTER;
    private VerticalTextAlignment verticalColumnTitleAlignment = VerticalTextAlignment.MIDDLE;
    private Font cellFont = Font.font("Roboto", FontWeight.NORMAL, 11);
    private Color cellColor = Color.BLACK;
    /**
     * When set, every even detail row gets evenRowColor as its background.
     */
    private boolean highlightEvenRows = true;
    private Color evenRowColor = Color.web("#F5F5F5");
    /**
     * Per-column properties keyed by field number; entries are looked up by number only, so
     * properties of fields that are not shown have no effect.
     */
    private final ObservableMap<Integer, ColumnPropertiesBase> columnPropertiesMap = FXCollections.observableHashMap();
    /**
     * Final, so parseJson refills it and callers edit it in place.
     */
    private final List<AggregationItem> aggregationItems = new ArrayList<>();

    public TableReportTemplate() {
    }

    public TableReportTemplate(String title, boolean favorites, List<Integer> fields) {
        super(title, favorites, fields);
    }

    public List<Integer> getGroupsFields() {
        return groupsFields;
    }

    public ObservableMap<Integer, ColumnPropertiesBase> getColumnPropertiesMap() {
        return columnPropertiesMap;
    }

    /**
     * The properties of the field's column when they are of the given class; otherwise, with
     * create set, new properties of that class replace them.
     */
    public ColumnPropertiesBase getColumnProperty(Class<? extends ColumnPropertiesBase> propertiesClass, FieldTemplate field, boolean create) {
        // Only an exact class match counts, not a subclass. For example, with TextColumnProperties
        // stored for a field, asking for DateColumnProperties returns null when create is false;
        // with create true, new default DateColumnProperties replace the stored ones.
        ColumnPropertiesBase properties = columnPropertiesMap.get(field.getNumber());
        if ((properties == null || properties.getClass() != propertiesClass) && create) {
            try {
                // The properties class needs an accessible no-argument constructor; a reflection
                // failure becomes IllegalStateException.
                properties = propertiesClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            columnPropertiesMap.put(field.getNumber(), properties);
        }
        return properties != null && properties.getClass() == propertiesClass ? properties : null;
    }

    public List<AggregationItem> getAggregationItems() {
        return aggregationItems;
    }

    public Font getColumnTitleFont() { return columnTitleFont; }
    public void setColumnTitleFont(Font columnTitleFont) { this.columnTitleFont = columnTitleFont; }
    public Color getColumnTitleColor() { return columnTitleColor; }
    public void setColumnTitleColor(Color columnTitleColor) { this.columnTitleColor = columnTitleColor; }
    public Color getColumnTitleBackground() { return columnTitleBackground; }
    public void setColumnTitleBackground(Color columnTitleBackground) { this.columnTitleBackground = columnTitleBackground; }
    public LineStyle getBorderStyle() { return borderStyle; }
    public void setBorderStyle(LineStyle borderStyle) { this.borderStyle = borderStyle; }
    public HorizontalTextAlignment getHorizontalColumnTitleAlignment() { return horizontalColumnTitleAlignment; }
    public void setHorizontalColumnTitleAlignment(HorizontalTextAlignment a) { this.horizontalColumnTitleAlignment = a; }
    public VerticalTextAlignment getVerticalColumnTitleAlignment() { return verticalColumnTitleAlignment; }
    public void setVerticalColumnTitleAlignment(VerticalTextAlignment a) { this.verticalColumnTitleAlignment = a; }
    public Font getCellFont() { return cellFont; }
    public void setCellFont(Font cellFont) { this.cellFont = cellFont; }
    public Color getCellColor() { return cellColor; }
    public void setCellColor(Color cellColor) { this.cellColor = cellColor; }
    public boolean isHighlightEvenRows() { return highlightEvenRows; }
    public void setHighlightEvenRows(boolean highlightEvenRows) { this.highlightEvenRows = highlightEvenRows; }
    public Color getEvenRowColor() { return evenRowColor; }
    public void setEvenRowColor(Color evenRowColor) { this.evenRowColor = evenRowColor; }

    @Override
    public Node createReportConfigNode(LocalLibrary library, Scene scene) {
        // The settings view is loaded from its FXML, and its controller is given the library and
        // this template.
        FXMLLoaderHelper<SimpleReportTableConfigController> helper = new FXMLLoaderHelper<>("/views/report_table.fxml");
        helper.getController().init(library, this);
        return new AnchorPane(helper.getLayout());
    }

    /**
     * The shown fields followed by the grouping fields that are not shown.
     */
    @Override
    public Stream<FieldTemplate> getReportFieldStream(LocalLibrary library) {
        // A LinkedHashSet keeps the shown fields first and drops repeats; for example, fields [1,
        // 3] with groups [3, 5] give 1, 3, 5.
        Set<Integer> numbers = new LinkedHashSet<>(getFields());
        numbers.addAll(groupsFields);
        return templatesByNumbers(library, new ArrayList<>(numbers)).stream();
    }

    @Override
    public JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries) {
        // One border style is the parent of the column title, cell and subtotal styles, so all
        // boxes share the pen and the 2-pixel padding.
        StyleBuilder border = DynamicReports.stl.style().setBorder(DynamicReports.stl.pen(0.5f, borderStyle)).setPadding(2);
        // Subtotals use the cell font and colour, in bold.
        JasperReportBuilder report = createBaseReport()
                .setColumnTitleStyle(ReportStyleHelper.createStyle(columnTitleFont, columnTitleColor)
                        .setParentStyle(border)
                        .setBackgroundColor(ReportStyleHelper.toAwtColor(columnTitleBackground))
                        .setHorizontalTextAlignment(horizontalColumnTitleAlignment)
                        .setVerticalTextAlignment(verticalColumnTitleAlignment))
                .setColumnStyle(ReportStyleHelper.createStyle(cellFont, cellColor).setParentStyle(border))
                .setSubtotalStyle(ReportStyleHelper.createStyle(cellFont, cellColor).setParentStyle(border).setBold(true));
        if (highlightEvenRows) {
            // Even detail rows get the configured background; odd rows keep the column style.
            report.highlightDetailEvenRows().setDetailEvenRowStyle(DynamicReports.stl.simpleStyle()
                    .setBackgroundColor(ReportStyleHelper.toAwtColor(evenRowColor)));
        }

        Map<Integer, FieldBuilder<?>> reportFields = new HashMap<>();
        // One report field per reported field, hidden grouping fields included, created by the
        // field type's formatter and named fieldName(t) so that it reads the "f" key of each row
        // from createDataSource.
        getReportFieldStream(library).forEach(t -> reportFields.put(t.getNumber(),
                t.getController().getReportFormatter(t).createField(fieldName(t))));
        Map<Integer, ColumnBuilder<?, ?>> columns = new HashMap<>();
        // Columns are made only for shown fields that still exist, in the chosen order; their
        // builders are kept by number so groups and subtotals can reuse them.
        for (FieldTemplate t : templatesByNumbers(library, getFields())) {
            ColumnBuilder<?, ?> column = createColumn(t, reportFields.get(t.getNumber()));
            columns.put(t.getNumber(), column);
            report.addColumn(column);
        }
        ColumnGroupBuilder firstGroup = null;
        ColumnGroupBuilder lastGroup = null;
        for (FieldTemplate t : templatesByNumbers(library, groupsFields)) {
            ColumnBuilder<?, ?> column = columns.get(t.getNumber());
            // A grouping field without a value column of its own, either because it is not shown
            // or because it is shown as a component such as an image, gets a plain column built
            // from its report field, which the group needs as a ValueColumnBuilder.
            if (!(column instanceof ValueColumnBuilder)) {
                column = DynamicReports.col.column(t.getTitle(), reportFields.get(t.getNumber()));
            }
            ColumnGroupBuilder group = DynamicReports.grp.group((ValueColumnBuilder<?, ?>) column);
            // Rows are sorted ascending by each grouping field in turn, so equal values sit
            // together and each group forms one run.
            report.groupBy(group).sortBy(DynamicReports.asc(reportFields.get(t.getNumber())));
            // firstGroup and lastGroup stay null when there is no grouping field, which sends
            // group-band subtotals to the summary.
            if (firstGroup == null) firstGroup = group;
            lastGroup = group;
        }
        for (AggregationItem a : aggregationItems) {
            // Only aggregations on shown value columns are added; a field that is not shown, or
            // that is shown as a component column, gets no subtotal.
            if (columns.get(a.getFieldNumber()) instanceof ValueColumnBuilder<?, ?> column) {
                // LAST_GROUP_HEADER and LAST_GROUP_FOOTER attach to the last group; every other
                // group position, FIRST_GROUP_* and GROUP_* alike, attaches to the first. With
                // groups on fields 2 then 7, a LAST_GROUP_FOOTER sum goes below each group of
                // field 7.
                boolean atLastGroup = a.getPosition() == SubtotalPosition.LAST_GROUP_HEADER || a.getPosition() == SubtotalPosition.LAST_GROUP_FOOTER;
                addSubtotal(report, a.getPosition(), atLastGroup ? lastGroup : firstGroup, DynamicReports.sbt.aggregate(column, a.getCalculation()));
            }
        }
        return report;
    }

    private static void addSubtotal(JasperReportBuilder report, SubtotalPosition position, ColumnGroupBuilder group, SubtotalBuilder<?, ?> subtotal) {
        // Each band maps to its DynamicReports call; group bands without a group, and any position
        // not listed, fall back to the summary band.
        switch (position) {
            case TITLE -> report.addSubtotalAtTitle(subtotal);
            case PAGE_HEADER -> report.addSubtotalAtPageHeader(subtotal);
            case PAGE_FOOTER -> report.addSubtotalAtPageFooter(subtotal);
            case COLUMN_HEADER -> report.addSubtotalAtColumnHeader(subtotal);
            case COLUMN_FOOTER -> report.addSubtotalAtColumnFooter(subtotal);
            case LAST_PAGE_FOOTER -> report.addSubtotalAtLastPageFooter(subtotal);
            case GROUP_HEADER, FIRST_GROUP_HEADER, LAST_GROUP_HEADER -> {
                if (group != null) report.addSubtotalAtGroupHeader(group, subtotal); else report.addSubtotalAtSummary(subtotal);
            }
            case GROUP_FOOTER, FIRST_GROUP_FOOTER, LAST_GROUP_FOOTER -> {
                if (group != null) report.addSubtotalAtGroupFooter(group, subtotal); else report.addSubtotalAtSummary(subtotal);
            }
            default -> report.addSubtotalAtSummary(subtotal);
        }
    }

    /**
     * Column look depends on both the formatter's column kind and the stored properties;
     * properties of a kind that does not fit the column are ignored.
     */
    private ColumnBuilder<?, ?> createColumn(FieldTemplate t, FieldBuilder<?> field) {
        IFieldReportFormatter formatter = t.getController().getReportFormatter(t);
        ColumnPropertiesBase properties = columnPropertiesMap.get(t.getNumber());
        if (properties instanceof ColorColumnProperties color) {
            // The swatch expression reads the field value as a String.
            ImageBuilder swatch = DynamicReports.cmp.image(new ReportFieldExpression<>(field, TableReportTemplate::colorSwatch)).setImageScale(ImageScale.FILL_FRAME)
                    .setFixedDimension(color.getWidth(), color.getHeight());
            return DynamicReports.col.componentColumn(t.getTitle(), swatch).setFixedWidth(color.getWidth());
        }
        ColumnBuilder<?, ?> column = formatter.createColumn(t.getTitle(), field);
        if (column instanceof ComponentColumnBuilder c) {
            // Image and barcode properties fix the component's width and height.
            if (properties instanceof ImageColumnProperties p) c.setFixedWidth(p.getWidth()).setFixedHeight(p.getHeight());
            if (properties instanceof BarcodeColumnProperties p) c.setFixedWidth(p.getWidth()).setFixedHeight(p.getHeight());
        } else if (column instanceof TextColumnBuilder<?> c && properties instanceof TextColumnProperties p) {
            // Text properties set the width and a style built from their font, colour and
            // alignments.
            c.setWidth(p.getWidth()).setStyle(ReportStyleHelper.createStyle(p.getCellFont(), p.getCellFontColor())
                    .setHorizontalTextAlignment(p.getHorizontalCellAlignment()).setVerticalTextAlignment(p.getVerticalCellAlignment()));
            // A date pattern is applied only when the date properties carry one; otherwise the
            // formatter's formatting stays.
            if (p instanceof DateColumnProperties d && d.hasDatePattern()) c.setPattern(d.getDatePattern());
        }
        return column;
    }

    /**
     * A one-pixel image of the colour of a "#RRGGBB" value, stretched over the cell; none for an
     * empty value.
     */
    private static java.awt.Image colorSwatch(String value) {
        // Values that do not start with "#" give no image; Color.decode then reads the hex, so
        // "#FF8000" gives orange.
        if (value == null || !value.startsWith("#")) return null;
        // One pixel is enough because the image is stretched to fill its frame.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, java.awt.Color.decode(value).getRGB());
        return image;
    }

    @Override
    public JSONObject toJson() {
        // Enums are stored by name and colours as ints, mirroring parseJson.
        JSONObject json = super.toJson().put("groups", new JSONArray(groupsFields))
                .put("border", borderStyle.name())
                .put("column_title_h_align", horizontalColumnTitleAlignment.name())
                .put("column_title_v_align", verticalColumnTitleAlignment.name())
                .put("column_title_background", com.ixvara.mementofx.utils.ColorUtils.colorToInt(columnTitleBackground))
                .put("highlight_even_rows", highlightEvenRows)
                .put("even_row_color", com.ixvara.mementofx.utils.ColorUtils.colorToInt(evenRowColor));
        // Stored as column_title_font and column_title_color, and as cell_font and cell_color.
        putStyle(json, "column_title", columnTitleFont, columnTitleColor);
        putStyle(json, "cell", cellFont, cellColor);
        JSONObject columns = new JSONObject();
        // JSON keys must be strings, so field numbers are written as text and parsed back with
        // Integer.valueOf.
        columnPropertiesMap.forEach((n, p) -> columns.put(String.valueOf(n), p.toJson()));
        json.put("columns", columns);
        json.put("aggregations", new JSONArray(aggregationItems.stream().map(AggregationItem::toJson).collect(Collectors.toList())));
        return json;
    }

    @Override
    protected void parseJson(JSONObject json) throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        super.parseJson(json);
        // Every key is optional; missing ones keep the defaults from the field initialisers.
        groupsFields = intList(json.optJSONArray("groups"));
        borderStyle = LineStyle.valueOf(json.optString("border", borderStyle.name()));
        horizontalColumnTitleAlignment = HorizontalTextAlignment.valueOf(json.optString("column_title_h_align", horizontalColumnTitleAlignment.name()));
        verticalColumnTitleAlignment = VerticalTextAlignment.valueOf(json.optString("column_title_v_align", verticalColumnTitleAlignment.name()));
        if (json.has("column_title_background")) columnTitleBackground = com.ixvara.mementofx.utils.ColorUtils.colorFromInt(json.getInt("column_title_background"));
        highlightEvenRows = json.optBoolean("highlight_even_rows", highlightEvenRows);
        if (json.has("even_row_color")) evenRowColor = com.ixvara.mementofx.utils.ColorUtils.colorFromInt(json.getInt("even_row_color"));
        columnTitleFont = readFont(json, "column_title", columnTitleFont);
        columnTitleColor = readColor(json, "column_title", columnTitleColor);
        cellFont = readFont(json, "cell", cellFont);
        cellColor = readColor(json, "cell", cellColor);
        // The map and list are final, so they are cleared and refilled; stored properties replace
        // any already present.
        columnPropertiesMap.clear();
        JSONObject columns = json.optJSONObject("columns");
        if (columns != null) {
            for (String key : columns.keySet()) {
                // A key that is not a number throws NumberFormatException, which load in the
                // storage catches as an IllegalArgumentException.
                columnPropertiesMap.put(Integer.valueOf(key), ColumnPropertiesBase.fromJson(columns.getJSONObject(key)));
            }
        }
        aggregationItems.clear();
        JSONArray aggregations = json.optJSONArray("aggregations");
        if (aggregations != null) {
            // Aggregations keep their stored order.
            for (int i = 0; i < aggregations.length(); i++) aggregationItems.add(AggregationItem.fromJson(aggregations.getJSONObject(i)));
        }
    }

    @Override
    public String getIconId() {
        return "bi-table";
    }
}
