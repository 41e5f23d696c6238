/*
 * Shared base of the templates built in code rather than from a design: it holds the chosen field
 * numbers, the page format and the title style, and gives subclasses a report that already carries
 * these. Field numbers are resolved against the library's current fields each time, so deleted
 * fields drop out silently. toJson and parseJson extend the base JSON. The putStyle, readFont and
 * readColor helpers let subclasses store further font and colour pairs under a key prefix.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.PageOrientation;
import net.sf.dynamicreports.report.constant.PageType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A report built by the program from chosen fields (by number), with page format and a styled
 * title.
 */
public abstract class SimpleReportTemplateBase extends ReportTemplateBase {
    /**
     * Field numbers, not templates, in report order; numbers of deleted fields may remain here.
     */
    private List<Integer> fields = new ArrayList<>();
    /**
     * New templates take the program's default page type.
     */
    private PageType pageType = ReportGenerator.getDefaultPageType();
    private PageOrientation pageOrientation = PageOrientation.PORTRAIT;
    private Font titleFont = Font.font("Roboto", FontWeight.BOLD, 18);
    private Color titleColor = Color.BLACK;
    private HorizontalTextAlignment titleAlignment = HorizontalTextAlignment.CENTER;

    public SimpleReportTemplateBase() {
    }

    public SimpleReportTemplateBase(String title, boolean favorites, List<Integer> fields) {
        super(title, favorites);
        // Copied, so later changes to the caller's list do not reach the template.
        this.fields = new ArrayList<>(fields);
    }

    public List<Integer> getFields() {
        // Returns the live list, so changes made through it are saved with the template.
        return fields;
    }

    public PageType getPageType() {
        return pageType;
    }

    public void setPageType(PageType pageType) {
        this.pageType = pageType;
    }

    public PageOrientation getPageOrientation() {
        return pageOrientation;
    }

    public void setPageOrientation(PageOrientation pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(Color titleColor) {
        this.titleColor = titleColor;
    }

    public HorizontalTextAlignment getTitleAlignment() {
        return titleAlignment;
    }

    public void setTitleAlignment(HorizontalTextAlignment titleAlignment) {
        this.titleAlignment = titleAlignment;
    }

    /**
     * The chosen fields that still exist, in the chosen order.
     */
    @Override
    public Stream<FieldTemplate> getReportFieldStream(LocalLibrary library) {
        return templatesByNumbers(library, fields).stream();
    }

    protected static List<FieldTemplate> templatesByNumbers(LocalLibrary library, List<Integer> numbers) {
        // If two fields share a number, the merge function keeps the first instead of throwing.
        Map<Integer, FieldTemplate> byNumber = ModelUtils.getFields(library.getUuid()).stream()
                .collect(Collectors.toMap(FieldTemplate::getNumber, Function.identity(), (a, b) -> a));
        // Keeps the order and any repeats of numbers and drops numbers with no field; for example,
        // numbers [5, 2, 9] with no field 9 give the templates of 5 and 2.
        return numbers.stream().map(byNumber::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * A report with the page format and the title band.
     */
    protected JasperReportBuilder createBaseReport() {
        // Title band: the template title styled by its font, colour and alignment, followed by a
        // vertical gap of 10.
        return DynamicReports.report()
                .setPageFormat(pageType, pageOrientation)
                .title(DynamicReports.cmp.text(getTitle())
                        .setStyle(ReportStyleHelper.createStyle(titleFont, titleColor).setHorizontalTextAlignment(titleAlignment)),
                        DynamicReports.cmp.verticalGap(10));
    }

    @Override
    public JSONObject toJson() {
        // Enums are stored by name and the colour as an int, which parseJson reads back with
        // valueOf and colorFromInt.
        return super.toJson().put("fields", new JSONArray(fields))
                .put("page_type", pageType.name()).put("page_orientation", pageOrientation.name())
                .put("title_font", JsonUtils.fontToJson(titleFont))
                .put("title_color", ColorUtils.colorToInt(titleColor))
                .put("title_alignment", titleAlignment.name());
    }

    @Override
    protected void parseJson(JSONObject json) throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        super.parseJson(json);
        // A missing array gives no fields.
        fields = intList(json.optJSONArray("fields"));
        // Missing keys keep the defaults; an unknown name makes valueOf throw
        // IllegalArgumentException.
        pageType = PageType.valueOf(json.optString("page_type", pageType.name()));
        pageOrientation = PageOrientation.valueOf(json.optString("page_orientation", pageOrientation.name()));
        // The font and colour are replaced only when present.
        if (json.has("title_font")) titleFont = JsonUtils.jsonToFont(json.getJSONObject("title_font"));
        if (json.has("title_color")) titleColor = ColorUtils.colorFromInt(json.getInt("title_color"));
        titleAlignment = HorizontalTextAlignment.valueOf(json.optString("title_alignment", titleAlignment.name()));
    }

    protected static List<Integer> intList(JSONArray array) {
        List<Integer> result = new ArrayList<>();
        if (array != null) {
            // getInt throws JSONException for an entry that is not a number.
            for (int i = 0; i < array.length(); i++) result.add(array.getInt(i));
        }
        return result;
    }

    protected static JSONObject putStyle(JSONObject json, String key, Font font, Color color) {
        // The font is always written; a null colour is left out, so reading it back gives the
        // caller's default.
        json.put(key + "_font", JsonUtils.fontToJson(font));
        if (color != null) json.put(key + "_color", ColorUtils.colorToInt(color));
        return json;
    }

    /**
     * Keys are the prefix plus "_font" or "_color", for example "cell_font", matching putStyle.
     */
    protected static Font readFont(JSONObject json, String key, Font def) {
        return json.has(key + "_font") ? JsonUtils.jsonToFont(json.getJSONObject(key + "_font")) : def;
    }

    protected static Color readColor(JSONObject json, String key, Color def) {
        return json.has(key + "_color") ? ColorUtils.colorFromInt(json.getInt(key + "_color")) : def;
    }
}
