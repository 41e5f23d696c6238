/*
 * Base class for field types, plus a static registry that maps each type's code to one shared
 * controller instance, filled once during class initialization and looked up with getController.
 * Each controller supplies a set of overridable hooks with defaults: card view and edit nodes,
 * sorting, export and AI text conversion, type conversion, table columns, and the SQL shadow
 * column value. Per-template options are stored as JSON on the FieldTemplate and read back through
 * one shared Gson instance into the class returned by getJsonOptionsClass. Value colorizing
 * objects are built from those options and cached per library, keyed by template UUID.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.csv.exporters.DefaultFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.TextReportFormatter;
import com.ixvara.mementofx.stages.IEditEntryLayoutBuilderStage;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.theme.FontOptions;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

public abstract class FieldControllerBase {
    /**
     * A LinkedHashMap keeps registration order, so listTypes returns the types in the order given
     * in the static block; re-putting an existing code replaces the value but keeps its original
     * position.
     */
    private static final Map<String, FieldControllerBase> controllersMap = new LinkedHashMap<String, FieldControllerBase>();

    /**
     * Shared by the options and attributes methods for both reading and writing JSON; it is
     * assigned right after the registry is filled.
     */
    private static Gson gson;
    static {
        register(new StringFieldController(),
                new IntFieldController(),      new RealFieldController(),
                new MoneyFieldController(),
                new ImageFieldController(),
                new DateFieldController(),     new DateTimeFieldController(),       new TimeFieldController(),  new DurationFieldController(),
                new BooleanFieldController(),
                new SingleChoiceFieldController(), new MultiChoiceFieldController(), new RadioFieldController(), new CheckboxesFieldController(), new TreeFieldController(), new DynamicListFieldController(), new TagsFieldController(),
                new FileFieldController(),
                new RatingFieldController(),
                new PasswordFieldController(),
                new PhoneFieldController(), new URLFieldController(), new EmailFieldController(),
                new LinkToEntryFieldController(),
                new LookupFieldController(),
                new EmbeddedObjectFieldController(),
                new ContactFieldController(),
                new BarcodeFieldController(),
                new IntListFieldController(),
                new AudioFieldController(),
                new PaintFieldController(),
                new MapFieldController(),
                new CalcFieldController(),
                new JavaScriptFieldController(),
                new ButtonFieldController(),
                new RichTextFieldController(),
                new SubheaderFieldController(),
                new ColorFieldController(),
                new UserFieldController()
        );
        gson = new Gson();
    }

    /**
     * Returns the map's live values view, not a copy, ordered as registered.
     */
    public static Collection<FieldControllerBase> listTypes(){
        return controllersMap.values();
    }

    private static void register(FieldControllerBase... controllers){
        for (FieldControllerBase controller : controllers) {
            // The key comes from each controller's own getCode, so two controllers reporting the
            // same code leave only the later one registered.
            controllersMap.put(controller.getCode(), controller);
        }
    }

    public static FieldControllerBase getController(String code){
        // Returns null for a code that no controller registered.
        return controllersMap.get(code);
    }

    public abstract String getCode();
    public abstract String getStringValue(EntryField field);
    public abstract boolean isEmptyValue(EntryField field);

    /**
     * Default read-only card node: a wrapping, justified label of getStringValue, coloured by the
     * template's cached colorize rules.
     */
    public Node createCardView(EntryField field, Pane parent){
        Label label = new Label(getStringValue(field));
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.JUSTIFY);
        label.setStyle("-fx-font-size:1.0em;");
        getFieldValueColorize(field.getTemplate()).setColor(field, label);
        return label;
    }

    public Node createCardEdit(EntryField field, Pane parent){
        // Types without their own editor show the same read-only label in edit mode.
        return createCardView(field, parent);
    }
    public void setCardEditValue(EntryField field, Node editNode, Object attr){};

    /**
     * Validate edit field before save.
     * */
    public boolean bindEditValidator(Node editNode, BooleanProperty bindValid){
        // The default binds nothing and returns false; subclasses with real editors override it to
        // drive the bound valid flag.
        return false;
    }

    public void saveCardEdit(Node editNode, EntryField field){};

    public static enum FieldTitlePosition {
        NONE, ABOVE, LEFT, LEFT_TOP, LEFT_CENTER, INVISIBLE_LEFT
    }

    public FieldTitlePosition getViewFieldTitlePosition(EntryField field){
        return FieldTitlePosition.LEFT;
    }

    public FieldTitlePosition getEditFieldTitlePosition(EntryField field){
        // The edit position follows the view position, so overriding only the view method changes
        // both.
        return getViewFieldTitlePosition(field);
    }

    public boolean isSorted(){
        return true;
    }
    public abstract int compare(EntryField field1, EntryField field2);

    public boolean isGrouped(){
        return true;
    }

    /**
     * Exports via the type's exporter, passing the formatter's default options, or null when the
     * exporter has no formatter, and trims the result; empty values or a missing exporter give "".
     */
    public String getAIValue(EntryField field){
        IFieldExporter exporter = getExporter();
        if ((exporter != null) && !isEmptyValue(field)){
            IFieldFormatter formatter = exporter.getFieldFormatter();
            return StringUtils.trimToEmpty(exporter.format(field, formatter != null ? formatter.getDefaultFormatterOptions() : null));
        }
        return "";
    }

    public void parseFromAI(EntryField field, String value) throws IFieldParser.FieldParseException {
        // Only types implementing IImportedField with a non-null parser parse AI text; for any
        // other type the value is ignored and the field is left unchanged.
        if ((this instanceof IImportedField) && (((IImportedField)this).getFieldParser() != null)){
            IImportedField ii = (IImportedField)this;
            ii.getFieldParser().parse(field, value, ii.getFieldParser().getDefaultParserOptions());
        }
    }

    public String getListThumbURI(EntryField field){
        return null;
    }

    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass(){
        return FieldJsonOptionBase.class;
    }

    protected FieldJsonOptionBase createDefaultFieldJsonOption() throws IllegalAccessException, InstantiationException {
        // Uses reflection, so the options class must have an accessible no-argument constructor;
        // the reflective exceptions are passed on to the caller.
        return getJsonOptionsClass().newInstance();
    }

    public FieldJsonOptionBase getJsonOptions(FieldTemplate template){
        try {
            // Null or empty options JSON yields fresh defaults; otherwise Gson fills the type's
            // own options class. Any failure is rethrown unchecked, so callers never see a checked
            // exception.
            return StringUtils.isEmpty(template.getOptionsJson()) ? createDefaultFieldJsonOption() : gson.fromJson(template.getOptionsJson(), getJsonOptionsClass());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void saveJsonOptions(FieldTemplate template, FieldJsonOptionBase options){
        // Replaces the template's whole options JSON with the serialized object; the caller must
        // still persist the template.
        template.setOptionsJson(gson.toJson(options));
    }

    /**
     * Plain options object that Gson maps field by field, so its public field names are the JSON
     * keys and renaming one breaks reading stored options.
     */
    public static class FieldJsonOptionBase {
        public FontOptions font;
        public String fieldDelimiter;
        public String validation;
        public int fieldColorTarget;
        public String description;
        /**
         * Default 0x11 is bottom position (low nibble 1) and edit-only mode (high nibble 0x10).
         */
        public int    descriptionPos = FIELD_DESC_POSITION_BOTTOM | FIELD_DESC_POSITION_EDIT;
        public int    directEdit;
        public boolean textDrawable;
        public String colorizeRules;

        public FieldJsonOptionBase() {
        }

        public FieldJsonOptionBase setFieldDelimiter(String fieldDelimiter) {
            this.fieldDelimiter = fieldDelimiter;
            return this;
        }

        public FieldJsonOptionBase setValidation(String validation) {
            this.validation = validation;
            return this;
        }

        public boolean isShowDescriptionInView(){
            // The high nibble selects the mode: 0 shows the description in both view and edit,
            // 0x20 only in view. Example: 0x11 has high nibble 0x10, so this returns false and
            // only the edit check passes.
            return StringUtils.isNotEmpty(description) && ((descriptionPos & 0xF0) == 0 || (descriptionPos & 0xF0) == FIELD_DESC_POSITION_VIEW);
        }
        public boolean isShowDescriptionInEdit(){
            return StringUtils.isNotEmpty(description) && ((descriptionPos & 0xF0) == 0 || (descriptionPos & 0xF0) == FIELD_DESC_POSITION_EDIT);
        }
        public boolean isShowDescriptionAtTop(){
            // The low nibble holds the position, so both 0x00 and 0x20 count as top.
            return (descriptionPos & 0xF) == FIELD_DESC_POSITION_TOP;
        }
        public boolean isShowDescriptionAtBottom(){
            return (descriptionPos & 0xF) == FIELD_DESC_POSITION_BOTTOM;
        }
    }

    /**
     * Position codes, stored in the low nibble of descriptionPos.
     */
    public static final int FIELD_DESC_POSITION_TOP    = 0;
    public static final int FIELD_DESC_POSITION_BOTTOM = 1;
    public static final int FIELD_DESC_POSITION_MIDDLE = 2;

    /**
     * Mode flags, stored in the high nibble of descriptionPos and combined with a position code by
     * OR.
     */
    public static final int FIELD_DESC_POSITION_EDIT = 0x10;
    public static final int FIELD_DESC_POSITION_VIEW = 0x20;

    /**
     * Returns field value colorize object, cached in the library cache.
     * */
    public FieldValueColorize getFieldValueColorize(FieldTemplate template){
        return getFieldValueColorize(template, true);
    }
    public FieldValueColorize getFieldValueColorize(FieldTemplate template, boolean fromCache){
        // The cache is scoped per library UUID and the entry key adds the template UUID, so
        // templates in different libraries never share an entry.
        ConcurrentMap<String, Object> libCache = LibraryCommonCache.GET.get(template.getLibUUID()).asMap();
        // With fromCache false the cache is neither read nor written, so a fresh object is built
        // without replacing the cached one.
        FieldValueColorize fieldValueColorize = fromCache ? (FieldValueColorize) libCache.get("field_value_colorize_" + template.getUuid()) : null;
        if (fieldValueColorize == null) {
            // Options are read through the template's own controller, so the rules come from that
            // type's options class. When parsing gives null, a default colorize object is used
            // instead.
            fieldValueColorize = FieldValueColorize.fromJson(template, template.getController().getJsonOptions(template).colorizeRules);
            if (fieldValueColorize == null) {
                fieldValueColorize = createDefaultFieldValueColorize();
            }
            if (fromCache) {
                // Once stored, this object is returned for the template until the entry leaves the
                // library cache, even if its rules JSON changes.
                libCache.put("field_value_colorize_" + template.getUuid(), fieldValueColorize);
            }
        }
        return fieldValueColorize;
    }

    /**
     * Create default field value colorize object, used when no colorize rules are parsed from JSON
     * */
    public FieldValueColorize createDefaultFieldValueColorize(){
        return new FieldValueColorize();
    }

    public int getFieldValueDefaultColor(EntryField field){
        // The default colour is derived from the entry field's string value, so equal values get
        // the same colour.
        return FieldValueColorize.randomColor(field.getStringValue());
    }

    public Node createListStatusView(EntryField field){
        // Uses getStringValueAsListStatus, which subclasses can override to shorten list text,
        // right-aligned at a smaller font.
        Label label = new Label(getStringValueAsListStatus(field));
        label.setTextAlignment(TextAlignment.RIGHT);
        label.setStyle("-fx-font-size:0.8em;");
        getFieldValueColorize(field.getTemplate()).setColor(field, label);
        return label;
    }

    protected int getEditWidthDefault(EntryField entryField){
        // Base width 263; a title placed above the editor adds 120, giving 383.
        int width = 263;
        if (getEditFieldTitlePosition(entryField) == FieldTitlePosition.ABOVE) width += 120;
        return width;
    }

    protected void setEditWidth(EntryField entryField, Region region){
        // The entry field is not used here; a minimum width of 100 with unbounded preferred and
        // maximum widths lets the editor fill the space its parent offers.
        region.setMinWidth(100); region.setPrefWidth(Integer.MAX_VALUE); region.setMaxWidth(Integer.MAX_VALUE);
    }

    protected String getStringValueAsListStatus(EntryField field){
        return getStringValue(field);
    }

    public FieldContent createDefaultEmptyContent(FieldTemplate template){
        return new FieldContent();
    }

    public TemplateContent createDefaultTemplateContent(String templateUUID){
        // The template UUID serves as both field and owner UUID for the default content.
        TemplateContent tc = new TemplateContent();
        tc.setFieldUUID(templateUUID);
        tc.setOwnerUUID(templateUUID);
        return tc;
    }

    public IFieldFilter getFilter(){
        return null;
    }

    public String getRawStringValue(EntryField field){
        return getStringValue(field);
    }

    public Object getObjectValue(EntryField entryField) {
        return getStringValue(entryField);
    }

    public Object getJavaScriptValue(EntryField entryField, Scriptable scriptable){
        // Passes the entry field's own string value to scripts, not this controller's
        // getStringValue, and ignores the scriptable.
        return entryField.getStringValue();
    }

    public boolean isVisible(EntryField entryField) {
        return true;
    }

    public IFieldExporter getExporter(){
        // A new exporter is created on every call, and most methods here depend on this exporter.
        return new DefaultFieldExporter();
    }

    //return exporter that same string value representation as ::getRawStringValue
    public IFieldExporter getInnerExporter(){
        // By default the inner exporter is the normal exporter, so the two give the same string
        // unless a subclass separates them.
        return getExporter();
    }

    public boolean isSupportInnerExportValueFrom(FieldControllerBase controller) {
        // Requires the exact same runtime class; a subclass of this controller does not match.
        return controller.getClass().equals(this.getClass());
    }

    /**
     * Check if field inner export value can used for field conversion.
     * By default, we use inner export for conversion for field of same type.
     * */
    public boolean isSupportConversionFrom(FieldControllerBase controller){
        return isSupportInnerExportValueFrom(controller);
    }

    public boolean isTemplateContentCompatible(FieldControllerBase controller){
        // Template content is reused only between controllers of the exact same class.
        return controller.getClass().equals(this.getClass());
    }

    public Pair<String, Object> getConversionValue(EntryField entryField){
        IFieldExporter exporter = getExporter();
        // The left value is the exported text using the exporter's default parser options; the
        // right value is the type-specific original, null unless overridden.
        return Pair.of(exporter.format(entryField, exporter.getDefaultParserOptions()), getConversionOriginalValue(entryField));
    }

    /**
     * Get original field value for conversion. Override for custom field type, by default - returns null.
     * */
    protected Object getConversionOriginalValue(EntryField entryField){
        return null;
    }

    public void onConversion(FieldTemplate convertTo, FieldTemplate convertFrom){
    }

    public abstract String getIconId();
    public abstract String getTitle();

    public List<PropertySheet.Item> getFieldProperties(FieldTemplate field, ILibraryFieldsGetter controller){
        return Collections.emptyList();
    }

    /**
     * Returns supported field usages for field
     * */
    public FieldUsage[] listRoles(){
        // By default the field can be unused or shown in title, hint or status.
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_TITLE, FieldUsage.USAGE_IN_HINT, FieldUsage.USAGE_IN_STATUS};
    }

    /**
     * Returns supported template dependencies for field.
      * */
    public List<IFieldDependType> getSupportDepends(){
        // Only the visibility dependency is offered; a new fixed-size list is built on each call.
        return Arrays.asList((IFieldDependType)new VisibleFieldDependType());
    }

    protected EntryLayoutBuilder getEditEntryLayoutBuilder(Node parent){
        // The node must already be in a scene with a window; if that window is not an edit-entry
        // stage, null is returned.
        javafx.stage.Window parentStage = parent.getScene().getWindow();
        return (parentStage instanceof IEditEntryLayoutBuilderStage) ? ((IEditEntryLayoutBuilderStage)parentStage).getEntryLayoutBuilder() : null;
    }

    protected Class<?> getAttributesClass(){
        return null;
    }

    /**
     * Get field attributes.
     * */
    @Nullable
    public Object getAttributes(FieldContent content) {
        // Attributes are parsed only when the subclass names a class and the stored attr string is
        // non-empty; otherwise the result is null.
        if ((getAttributesClass() != null) && !CommonUtils.isEmpty(content.getAttr())) {
            return gson.fromJson(content.getAttr(), ((Class)getAttributesClass()));
        }
        return null;
    }

    public void setAttributes(FieldContent content, Object attr){
        // Passing null clears the stored attributes rather than writing the JSON text "null".
        content.setAttr(attr != null ? gson.toJson(attr) : null);
    }

    public boolean isCanHaveValue() {
        return true;
    }

    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new TextReportFormatter();
    }

    public IFieldGroupBuilder getGroupBuilder(){
        return null;
    }

    /**
     * Bind field change listener to field editor control
     * */
    public void setEditFieldChangeListener(Node menuEditField, final EntryField field, Callback<EntryField, Void> callback) {
    }

    public boolean isCanBeUnique() {
        return true;
    }

    /**
     * Returns table column for field, and value factory
     * */
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library){
        FieldTableColumn<String> column = new FieldTableColumn<>(field);
        // Each row looks up this field by template UUID and shows its string value, so the column
        // sorts and displays as plain text.
        column.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getField(field.getUuid()).getStringValue()));
        return column;
    }

    /**
     * Check if field can have readonly mode in card editor
     * */
    public boolean isCanBeReadonly() {
        return true;
    }

    public boolean isSupportPrefill() {
        return true;
    }

    public boolean isSupportBulkEdit() {
        return true;
    }

    public boolean isSupportAggregation(IAggrFunction<?> aggrFunction){
        return false;
    }

    public boolean isSupportAggregationResultFormat() {
        return false;
    }

    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate field) {
        return ChartDataTable.ChartDataType.string;
    }

    /**
     * Used in library setting (fields list) to generate correct field templates
     * */
    public void onChangeTemplate(LocalLibrary library, List<FieldTemplate> editFields, FieldTemplate field){
    }

    public boolean isSupportDescription() {
        return true;
    }

    public String getShadowType(FieldTemplate template) {
        // The shadow column defaults to TEXT, matching the string written by setShadowValue.
        return "TEXT";
    }

    public String getShadowTypeComment(FieldTemplate template) {
        return null;
    }

    /*
     * Set string value to shadow sql table. PreparedStatement column index starts from 1
     * */
    public void setShadowValue(int columnIndex, PreparedStatement update, EntryField instance) throws SQLException {
        // Writes the display string from getStringValue, not a typed value.
        update.setString(columnIndex, getStringValue(instance));
    }

    public void parseSQLValue(EntryField instance, Object value) throws IFieldParser.FieldParseException {
        // Only String values for importable types are parsed, with null parser options; values of
        // any other type leave the field unchanged.
        if ((this instanceof IImportedField) && (value instanceof String)) {
            ((IImportedField)this).getFieldParser().parse(instance, (String)value, null);
        }
    }

    public boolean isDefaultViewCopyValue() {
        // Copying in view mode is enabled exactly when the type can hold a value.
        return isCanHaveValue();
    }

    public boolean isCanBeInExpression() {
        return true;
    }
}
