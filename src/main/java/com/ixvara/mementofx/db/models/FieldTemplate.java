/*
 * Describes one field of a library, persisted as JSON under the short keys given by its Gson
 * annotations and converted to and from the client's FieldTemplateModel3. Loading through create
 * parses the JSON and then attaches a FieldControllerBase looked up by typeCode; the controller is
 * excluded from the JSON, and getChartDataType and filter code call it. The usage value decides
 * whether the field supplies an entry's title, hint, status or icon, or is hidden. The class also
 * sorts by order, shows its title in JavaFX controls and derives an XML tag name from that title.
 */
package com.ixvara.mementofx.db.models;

import com.google.api.client.util.Base64;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;

import java.util.Arrays;
import java.util.List;

import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;

public class FieldTemplate implements Comparable<FieldTemplate>, ITitledObject, ChartDataTable.IGoogleChartDataTypeOwner {
    @SerializedName("u")
    private String uuid;

    @SerializedName("tt")
    private String title;

    @SerializedName("hint")
    private String hint;

    @SerializedName("type")
    private String typeCode;

    @SerializedName("usg")
    private FieldUsage usage;

    /**
     * Field number; LibraryFilter.toExpr builds the script variable name "field_" + number from
     * it.
     */
    @SerializedName("num")
    private int  number;

    @SerializedName("order")
    private int order;

    @SerializedName("lib")
    private String libUUID;

    @SerializedName("r")
    private boolean required;

    @SerializedName("stats")
    private String aggrJson;

    @SerializedName("depend")
    private String dependJson;

    @SerializedName("disp_title")
    private boolean displayTitle;

    @SerializedName("entry_color")
    private boolean entryColor;

    @SerializedName("show_in_table")
    private boolean showInTable;

    @SerializedName("column_width")
    private int tableColumnWidth;

    /**
     * Index into CalendarRoles.values(); getCalendarRole maps it to a role.
     */
    @SerializedName("week_event")
    private int weekEventTime;

    @SerializedName("autofill")
    private String autofillJson;

    @SerializedName("card_align")
    private int cardAlign;

    @SerializedName("json_options")
    private String optionsJson;

    /**
     * Content blocks of the field; getContent reads only the first one.
     */
    @SerializedName("cnt")
    private List<TemplateContent> content;

    @SerializedName("unique")
    private boolean unique;

    @SerializedName("readonly")
    private boolean readonly;

    /**
     * Transient, so Gson's default settings neither write nor read it; it must be set after
     * deserialization, as create and setController do.
     */
    transient private FieldControllerBase controller;


    /**
     * Leaves every field at its Java default; this is also the constructor Gson uses when parsing.
     */
    public FieldTemplate() {}
    public FieldTemplate(String uuid, String title){
        this.uuid = uuid;
        this.title = title;
    }
    /**
     * Builds a new field from its controller: the type code and a single default content block
     * come from the controller, usage starts as NOT_USAGE, and the title is shown with a table
     * column 100 wide. The content list comes from Arrays.asList, so it is fixed-size: adding to
     * it throws, and setContents replaces it instead.
     */
    public FieldTemplate(String uuid, String title, FieldControllerBase controller, String libUUID){
        this.uuid = uuid;
        this.title = title;
        this.controller = controller;
        this.typeCode = controller.getCode();
        this.content = Arrays.asList(new TemplateContent[]{controller.createDefaultTemplateContent(uuid)});

        this.usage = FieldUsage.NOT_USAGE;

        this.libUUID = libUUID;

        displayTitle = true;
        showInTable = true;
        tableColumnWidth = 100;
    }

    /**
     * Re-resolves the controller from the current typeCode; call it after setTypeCode so the two
     * stay in step.
     */
    public void setController() {
        this.setController(FieldControllerBase.getController(this.getTypeCode()));
    }

    public void setController(FieldControllerBase controller) {
        this.controller = controller;
    }

    public static FieldTemplate create(Gson gson, FieldTemplateModel3 model) {
        return create(gson, model.mJsonModel);
    }

    /**
     * Gson fills only the serialized fields, so the controller is looked up from typeCode straight
     * afterwards; without it getChartDataType would dereference null.
     */
    public static FieldTemplate create(Gson gson, String json) {
        FieldTemplate template = gson.fromJson(json, FieldTemplate.class);
        template.controller = FieldControllerBase.getController(template.typeCode);
        return template;
    }

    /**
     * Uses the shared ModelUtils.gson, not the Gson passed to create, so both must use the same
     * field mapping for a round trip to hold.
     */
    public String toJson(){
        return ModelUtils.gson.toJson(this);
    }

    public FieldTemplateModel3 createModel(){
        return new FieldTemplateModel3(getUuid(), toJson());
    }

    public String getUuid() {
        return uuid;
    }
    /**
     * URL-safe Base64 of the UUID string's bytes in the platform default charset; null when no
     * UUID is set.
     */
    public String getUuidBase64(){
        return uuid != null ? Base64.encodeBase64URLSafeString(uuid.getBytes()) : null;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * Boxes the primitive number, so the result is never null.
     */
    public Integer getNumber() { return number; }
    public void setNumber(int number) {
        this.number = number;
    }

    public int getOrder() {
        return order;
    }
    public void setOrder(int order) {
        this.order = order;
    }

    public String getLibUUID() {
        return libUUID;
    }
    public void setLibUUID(String libUUID) { this.libUUID = libUUID; }

    public boolean isRequired() {
        return required;
    }
    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getAggrJson() {
        return aggrJson;
    }
    public void setAggrJson(String aggrJson) { this.aggrJson = aggrJson; }

    public String getDependJson() {
        return dependJson;
    }
    /**
     * True only when the dependency JSON is neither null nor empty.
     */
    public boolean isHaveDepend(){ return !StringUtils.isEmpty(dependJson); }
    public void setDependJson(String dependJson) { this.dependJson = dependJson; }

    public boolean isDisplayTitle() {
        return displayTitle;
    }
    public void setDisplayTitle(boolean displayTitle) {
        this.displayTitle = displayTitle;
    }

    public boolean isEntryColor() { return entryColor; }
    public void setEntryColor(boolean entryColor) {
        this.entryColor = entryColor;
    }

    public boolean isShowInTable() { return showInTable; }
    public void setShowInTable(boolean showInTable) { this.showInTable = showInTable; }

    public int getTableColumnWidth() { return tableColumnWidth; }
    public void setTableColumnWidth(int tableColumnWidth) { this.tableColumnWidth = tableColumnWidth; }

    public int getWeekEventTime() {
        return weekEventTime;
    }

    public void setWeekEventTime(int weekEventTime) {
        this.weekEventTime = weekEventTime;
    }

    public String getAutofillJson() {
        return autofillJson;
    }
    public void setAutofillJson(String autofillJson) { this.autofillJson = autofillJson; }

    public int getCardAlign() {
        return cardAlign;
    }

    public void setCardAlign(int cardAlign) {
        this.cardAlign = cardAlign;
    }

    public String getOptionsJson() {
        return optionsJson;
    }

    public void setOptionsJson(String optionsJson) {
        this.optionsJson = optionsJson;
    }

    /**
     * Returns the first content block, so at least one must be present.
     */
    public TemplateContent getContent() {
        return content.get(0);
    }
    public List<TemplateContent> getContents(){
        return content;
    }
    public void setContents(List<TemplateContent> content){
        this.content = content;
    }


    public FieldControllerBase getController() {
        return controller;
    }

    public FieldUsage getUsage() {
        return usage;
    }

    public void setUsage(FieldUsage usage) {
        this.usage = usage;
    }

    public boolean isTitle(){
        return usage == FieldUsage.USAGE_IN_TITLE;
    }
    public boolean isHint(){
        return usage == FieldUsage.USAGE_IN_HINT;
    }
    public boolean isStatus(){
        return usage == FieldUsage.USAGE_IN_STATUS;
    }
    public boolean isIcon() { return usage == FieldUsage.USAGE_IN_ICON; }

    /**
     * Sorts ascending by order; for example order 3 against order 5 gives -2, so the first field
     * comes first.
     */
    @Override
    public int compareTo(FieldTemplate fieldTemplate) {
        return this.order - fieldTemplate.getOrder();
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType() {
        return this.controller.getChartDataType(this);
    }

    /**
     * Supports display only: a template shows as its title (null for a null template), and text
     * never converts back, since fromString always returns null.
     */
    public static class FieldTemplateStringConverter extends StringConverter<FieldTemplate> {
        @Override
        public String toString(FieldTemplate object) {
            return object != null ? object.getTitle() : null;
        }

        @Override
        public FieldTemplate fromString(String string) {
            return null;
        }
    }

    public final static FieldTemplateStringConverter stringConverter = new FieldTemplateStringConverter();

    /**
     * Any index outside the enum's range falls back to NONE; for example weekEventTime -1, or one
     * equal to the number of roles, yields NONE.
     */
    public CalendarRoles getCalendarRole() {
        return weekEventTime >= 0 && weekEventTime < CalendarRoles.values().length?
                CalendarRoles.values()[weekEventTime]:CalendarRoles.NONE;
    }

    public boolean isHidden() {
        return usage == FieldUsage.HIDDEN;
    }

    public boolean isUnique() {
        return unique;
    }

    /**
     * Returns this so calls can be chained.
     */
    public FieldTemplate setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getFullTitle(){
        return title;
    }

    /**
     * Whitespace becomes underscores, and then any character other than a letter, digit,
     * underscore, hyphen, colon or dot is dropped. A leading underscore is added when the result
     * is empty or starts with neither a letter nor an underscore, and the tag is lower-cased.
     * Example: "2 Due Date!" gives "2_Due_Date!", then "2_Due_Date", then "_2_Due_Date", and
     * finally "_2_due_date"; an empty title gives "_".
     */
    public String getXMLTag() {
        String tag = title.replaceAll("\\s", "_");
        tag = tag.replaceAll("[^\\p{L}0-9_\\-:.]", "");
        if(tag.isEmpty() || (!Character.isLetter(tag.charAt(0)) && tag.charAt(0) != '_')) {
            tag = "_" + tag;
        }
        return tag.toLowerCase();
    }
}
