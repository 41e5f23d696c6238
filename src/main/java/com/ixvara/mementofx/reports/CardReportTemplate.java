/*
 * Lays out a per-entry card report with DynamicReports. createReportBuilder declares one data
 * source field for each chosen field, plus one for the entry itself. It then fills a vertical list
 * with a label-and-value row per field, grouped under entry page titles when the library has
 * several pages. The list is the detail band, so it repeats for every entry row made by createRow.
 * Link fields can show a table subreport of the linked entries, whose data source is computed per
 * row from the stored entry. The settings travel through toJson and parseJson.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.controllers.SimpleReportCardConfigController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.FieldBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.builder.component.DimensionComponentBuilder;
import net.sf.dynamicreports.report.builder.component.ImageBuilder;
import net.sf.dynamicreports.report.builder.component.TextFieldBuilder;
import net.sf.dynamicreports.report.builder.component.VerticalListBuilder;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.ImageScale;
import net.sf.jasperreports.engine.JRDataSource;

import org.json.JSONObject;

/**
 * A report with one card per entry: each chosen field as a title and a value, grouped under the
 * entry page titles. A link field shows the linked entry names, nothing, or a table report of the
 * linked entries, as chosen per link field in the linked templates map (link field UUID to
 * "default", "names", "none" or a table report template id).
 */
public class CardReportTemplate extends SimpleReportTemplateBase {
    /**
     * Where each field's title goes: LEFT gives a horizontal row with a fixed-width label, ABOVE
     * stacks the title over the value, and NONE prints the value alone.
     */
    public enum FieldTitlePosition {LEFT, ABOVE, NONE}

    /**
     * NEW_PAGE puts a page break before every page title except the first one in a card.
     */
    public enum PagePosition {CONTINUE, NEW_PAGE}

    /**
     * Row key under which createRow stores the Entry object. It is declared as an Object report
     * field so subreport data sources can read it.
     */
    private static final String ENTRY_KEY = "__entry";

    private Font fieldLabelFont = Font.font("Roboto", FontWeight.BOLD, 11);
    private Color fieldLabelColor = Color.GRAY;
    private FieldTitlePosition fieldTitlePosition = FieldTitlePosition.LEFT;
    private Font fieldValueFont = Font.font("Roboto", FontWeight.NORMAL, 11);
    private Color fieldValueColor = Color.BLACK;
    private boolean displayEmptyFields;
    /**
     * Applies only to image field components, which then keep their shape within imageMaxWidth by
     * imageMaxHeight.
     */
    private boolean imageResize = true;
    private int imageMaxWidth = 200;
    private int imageMaxHeight = 150;
    private Font pageLabelFont = Font.font("Roboto", FontWeight.BOLD, 13);
    private Color pageLabelColor = Color.BLACK;
    private HorizontalTextAlignment pageTitleAlignment = HorizontalTextAlignment.LEFT;
    private boolean pageTitleUnderline;
    private PagePosition pagePosition = PagePosition.CONTINUE;
    /**
     * Final so the map handed out by getLinkedReportTemplates stays the one used here; parseJson
     * clears and refills it rather than replacing it.
     */
    private final Map<String, String> linkedReportTemplates = new HashMap<>();

    public CardReportTemplate() {
    }

    public CardReportTemplate(String title, boolean favorites, List<Integer> fields) {
        super(title, favorites, fields);
    }

    /**
     * Returns the live map, so changes made by the caller go straight into the template.
     */
    public Map<String, String> getLinkedReportTemplates() {
        return linkedReportTemplates;
    }

    public Font getFieldLabelFont() { return fieldLabelFont; }
    public void setFieldLabelFont(Font f) { this.fieldLabelFont = f; }
    public Color getFieldLabelColor() { return fieldLabelColor; }
    public void setFieldLabelColor(Color c) { this.fieldLabelColor = c; }
    public FieldTitlePosition getFieldTitlePosition() { return fieldTitlePosition; }
    public void setFieldTitlePosition(FieldTitlePosition p) { this.fieldTitlePosition = p; }
    public Font getFieldValueFont() { return fieldValueFont; }
    public void setFieldValueFont(Font f) { this.fieldValueFont = f; }
    public Color getFieldValueColor() { return fieldValueColor; }
    public void setFieldValueColor(Color c) { this.fieldValueColor = c; }
    public boolean isDisplayEmptyFields() { return displayEmptyFields; }
    public void setDisplayEmptyFields(boolean v) { this.displayEmptyFields = v; }
    public boolean isImageResize() { return imageResize; }
    public void setImageResize(boolean v) { this.imageResize = v; }
    public int getImageMaxWidth() { return imageMaxWidth; }
    public void setImageMaxWidth(int v) { this.imageMaxWidth = v; }
    public int getImageMaxHeight() { return imageMaxHeight; }
    public void setImageMaxHeight(int v) { this.imageMaxHeight = v; }
    public Font getPageLabelFont() { return pageLabelFont; }
    public void setPageLabelFont(Font f) { this.pageLabelFont = f; }
    public Color getPageLabelColor() { return pageLabelColor; }
    public void setPageLabelColor(Color c) { this.pageLabelColor = c; }
    public HorizontalTextAlignment getPageTitleAlignment() { return pageTitleAlignment; }
    public void setPageTitleAlignment(HorizontalTextAlignment a) { this.pageTitleAlignment = a; }
    public boolean isPageTitleUnderline() { return pageTitleUnderline; }
    public void setPageTitleUnderline(boolean v) { this.pageTitleUnderline = v; }
    public PagePosition getPagePosition() { return pagePosition; }
    public void setPagePosition(PagePosition p) { this.pagePosition = p; }

    @Override
    public Node createReportConfigNode(LocalLibrary library, Scene scene) {
        FXMLLoaderHelper<SimpleReportCardConfigController> helper = new FXMLLoaderHelper<>("/views/report_card.fxml");
        // Collects link fields from every library whose linked library is this one, that is, the
        // fields that point into this library, and passes them to the config controller.
        List<FieldTemplate> masterLinks = Database.DB.libraries().values().stream()
                .flatMap(l -> ModelUtils.getFields(l.getUuid()).stream())
                .filter(t -> t.getController() instanceof LinkToEntryFieldController
                        && library.getUuid().equals(LinkToEntryFieldController.getSlaveLibraryUUID(t)))
                .collect(Collectors.toList());
        helper.getController().init(library, this, masterLinks);
        return new AnchorPane(helper.getLayout());
    }

    /**
     * Each row also carries its entry, for the reports of linked entries.
     */
    @Override
    protected Map<String, Object> createRow(List<FieldTemplate> fields, Entry entry) {
        // The base row holds the field values. The entry is added for linkedEntries, which needs
        // the whole entry rather than one formatted value.
        Map<String, Object> row = super.createRow(fields, entry);
        row.put(ENTRY_KEY, entry);
        return row;
    }

    @Override
    public JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries) {
        JasperReportBuilder report = createBaseReport();
        List<FieldTemplate> chosen = templatesByNumbers(library, getFields());
        // Each data source field is declared once and shared by the components that read it.
        Map<String, FieldBuilder<?>> reportFields = new HashMap<>();
        // Each chosen field gets its report field from its own formatter. addField fetches it by
        // fieldName, both for the value component and for the print-when check.
        chosen.forEach(t -> reportFields.put(fieldName(t), t.getController().getReportFormatter(t).createField(fieldName(t))));
        // Without this declaration, the subreport data source expression would have no field from
        // which to read the entry.
        reportFields.put(ENTRY_KEY, DynamicReports.field(ENTRY_KEY, Object.class));
        VerticalListBuilder card = DynamicReports.cmp.verticalList();
        // Pages come from the library options. A single-page library gets its fields without any
        // page title.
        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        if (pages.isSinglePage()) {
            chosen.forEach(t -> addField(card, t, reportFields));
        } else {
            for (EntryPages.EntryPage page : pages.getPages()) {
                // A field shows under each page whose index list holds its number. Pages without
                // any chosen field are skipped, titles included.
                List<FieldTemplate> pageFields = chosen.stream().filter(t -> page._fieldIndexes.contains(t.getNumber())).collect(Collectors.toList());
                if (pageFields.isEmpty()) continue;
                // The size check keeps a page break off the top of the card, so only the second
                // and later page titles start a new report page.
                if (pagePosition == PagePosition.NEW_PAGE && card.getList().getListCells().size() > 0) {
                    card.add(DynamicReports.cmp.pageBreak());
                }
                card.add(DynamicReports.cmp.text(page.getTitle()).setStyle(ReportStyleHelper.createStyle(pageLabelFont, pageLabelColor)
                        .setHorizontalTextAlignment(pageTitleAlignment).setUnderline(pageTitleUnderline)));
                pageFields.forEach(t -> addField(card, t, reportFields));
            }
        }
        // A gap, a rule line and a gap close every card, separating one entry from the next.
        card.add(DynamicReports.cmp.verticalGap(6), DynamicReports.cmp.line(), DynamicReports.cmp.verticalGap(6));
        // The card becomes the detail band, printed once per data row, that is, once per entry.
        return report.detail(card);
    }

    private void addField(VerticalListBuilder card, FieldTemplate t, Map<String, FieldBuilder<?>> reportFields) {
        // A field without a stored setting counts as default. The mode matters only for link
        // fields; other fields ignore it.
        String mode = linkedReportTemplates.getOrDefault(t.getUuid(), "default");
        // A link field set to none adds no row at all.
        if (t.getController() instanceof LinkToEntryFieldController && "none".equals(mode)) return;
        FieldBuilder<?> field = reportFields.get(fieldName(t));
        ComponentBuilder<?, ?> value;
        // A table report is looked up only when the mode holds a template id. If the linked
        // library has no table template with that id, linkedTemplate stays null and the field
        // shows its usual value.
        TableReportTemplate linkedTemplate = t.getController() instanceof LinkToEntryFieldController && !"names".equals(mode) && !"default".equals(mode) ?
                findTableTemplate(LinkToEntryFieldController.getSlaveLibraryUUID(t), mode) : null;
        if (linkedTemplate != null) {
            LocalLibrary slave = Database.DB.libraries().get(LinkToEntryFieldController.getSlaveLibraryUUID(t));
            // The subreport layout is built once, from an empty entry list. Its rows come from the
            // data source, which is evaluated for each card from the entry stored under ENTRY_KEY.
            value = DynamicReports.cmp.subreport(linkedTemplate.createReportBuilder(slave, new ArrayList<>()))
                    .setDataSource(new ReportFieldExpression<Entry, JRDataSource>(reportFields.get(ENTRY_KEY), entry -> linkedEntries(entry, t, slave, linkedTemplate)));
        } else {
            value = t.getController().getReportFormatter(t).createComponent(field);
            if (value instanceof ImageBuilder image && imageResize && t.getController() instanceof ImageFieldController) {
                // RETAIN_SHAPE fits the image inside the fixed box without distorting it; other
                // image components keep their own size.
                image.setImageScale(ImageScale.RETAIN_SHAPE).setFixedDimension(imageMaxWidth, imageMaxHeight);
            }
            if (value instanceof TextFieldBuilder<?> text) {
                // Only text components take the value font and color.
                text.setStyle(ReportStyleHelper.createStyle(fieldValueFont, fieldValueColor));
            }
        }
        TextFieldBuilder<String> label = DynamicReports.cmp.text(t.getTitle()).setStyle(ReportStyleHelper.createStyle(fieldLabelFont, fieldLabelColor));
        DimensionComponentBuilder<?, ?> row = switch (fieldTitlePosition) {
            // The label keeps a fixed width of 140, so values line up from row to row.
            case LEFT -> DynamicReports.cmp.horizontalList(label.setFixedWidth(140), value);
            case ABOVE -> DynamicReports.cmp.verticalList(label, value);
            case NONE -> DynamicReports.cmp.verticalList(value);
        };
        if (!displayEmptyFields && linkedTemplate == null) {
            // Hides the whole row, label included, when the value is null or an empty string.
            // Subreport rows are always printed, since they have no single value to test.
            row.setPrintWhenExpression(new ReportFieldExpression<Object, Boolean>(field, v -> v != null && !"".equals(v)));
        }
        card.add(row);
    }

    /**
     * The data source of the entries linked by the card's entry.
     */
    private static JRDataSource linkedEntries(Entry entry, FieldTemplate linkTemplate, LocalLibrary slave, TableReportTemplate template) {
        EntryField field = entry.getField(linkTemplate.getUuid());
        // An entry without the link field gives an empty list, so the subreport prints no rows.
        List<Entry> linked = field == null ? new ArrayList<>() :
                ((LinkToEntryFieldController) linkTemplate.getController()).getEntries(field, slave.getUuid());
        // Rows are built from the linked library's report fields for the linked entries.
        return template.createDataSource(template.getReportFieldStream(slave).collect(Collectors.toList()), linked);
    }

    private static TableReportTemplate findTableTemplate(String libraryUUID, String id) {
        // Loads every report template stored for the linked library on each call, and returns the
        // first table template with the id, or null.
        return new ReportTemplatesStorage(libraryUUID).load().stream()
                .filter(r -> r instanceof TableReportTemplate && r.getId().equals(id))
                .map(r -> (TableReportTemplate) r).findFirst().orElse(null);
    }

    @Override
    public JSONObject toJson() {
        // Each setting is written under its own key. The linked templates map goes out as a nested
        // object keyed by link field UUID.
        JSONObject json = super.toJson()
                .put("field_title_position", fieldTitlePosition.name())
                .put("display_empty", displayEmptyFields)
                .put("image_resize", imageResize).put("image_max_width", imageMaxWidth).put("image_max_height", imageMaxHeight)
                .put("page_title_alignment", pageTitleAlignment.name()).put("page_title_underline", pageTitleUnderline)
                .put("page_position", pagePosition.name())
                .put("linked_templates", new JSONObject(linkedReportTemplates));
        // putStyle writes fonts and colors under each prefix; readFont and readColor in parseJson
        // read them back with the same prefixes.
        putStyle(json, "field_label", fieldLabelFont, fieldLabelColor);
        putStyle(json, "field_value", fieldValueFont, fieldValueColor);
        putStyle(json, "page_label", pageLabelFont, pageLabelColor);
        return json;
    }

    @Override
    protected void parseJson(JSONObject json) throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        // A missing key keeps the value the field already holds, so JSON without that key leaves
        // the default. An unknown enum name makes valueOf throw IllegalArgumentException.
        super.parseJson(json);
        fieldTitlePosition = FieldTitlePosition.valueOf(json.optString("field_title_position", fieldTitlePosition.name()));
        displayEmptyFields = json.optBoolean("display_empty", displayEmptyFields);
        imageResize = json.optBoolean("image_resize", imageResize);
        imageMaxWidth = json.optInt("image_max_width", imageMaxWidth);
        imageMaxHeight = json.optInt("image_max_height", imageMaxHeight);
        pageTitleAlignment = HorizontalTextAlignment.valueOf(json.optString("page_title_alignment", pageTitleAlignment.name()));
        pageTitleUnderline = json.optBoolean("page_title_underline", pageTitleUnderline);
        pagePosition = PagePosition.valueOf(json.optString("page_position", pagePosition.name()));
        // Cleared first so that entries from an earlier parse do not carry over into this one.
        linkedReportTemplates.clear();
        JSONObject linked = json.optJSONObject("linked_templates");
        if (linked != null) linked.keySet().forEach(k -> linkedReportTemplates.put(k, linked.getString(k)));
        fieldLabelFont = readFont(json, "field_label", fieldLabelFont);
        fieldLabelColor = readColor(json, "field_label", fieldLabelColor);
        fieldValueFont = readFont(json, "field_value", fieldValueFont);
        fieldValueColor = readColor(json, "field_value", fieldValueColor);
        pageLabelFont = readFont(json, "page_label", pageLabelFont);
        pageLabelColor = readColor(json, "page_label", pageLabelColor);
    }

    @Override
    public String getIconId() {
        return "bi-card-text";
    }
}
