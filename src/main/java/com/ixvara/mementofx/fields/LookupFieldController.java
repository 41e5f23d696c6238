/*
 * Computes a field's value by collecting one target field from entries of a related library that
 * are linked to the entry being evaluated. Both directions count: links held by this entry, and
 * link fields in the related library that reference this entry. createEvaluator resolves the JSON
 * options stored on the template into a LookupEvaluator. The evaluator gathers the linked values,
 * optionally narrows them with a library filter, then either aggregates them into a number and
 * text or joins their text. It writes both results into this field's content, where the
 * comparison, value and export methods read them.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.functions.DoubleAccumulator2;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.controllers.LookupFieldPropertiesController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.ScriptFieldFilter;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.DoubleAccumulator;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.util.Pair;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

public class LookupFieldController extends ScriptFieldControllerBase implements IFieldPropertiesEx, ICalcValue, IFieldDoubleValue {

    /**
     * Any of the related library, target field, aggregate function or filter may be null, because
     * createEvaluator passes null for empty option ids.
     */
    public static class LookupEvaluator implements IScriptEvaluator {

        private final LocalLibrary relatedLibrary;
        private final FieldTemplate lookupTemplate;
        private final FieldTemplate targetField;
        private final IAggrFunction function;
        private final LibraryFilter filter;

        public LookupEvaluator(FieldTemplate lookupTemplate, LocalLibrary relatedLibrary, FieldTemplate targetField, IAggrFunction function, LibraryFilter filter) {
            this.relatedLibrary = relatedLibrary;
            this.lookupTemplate = lookupTemplate;
            this.targetField = targetField;
            this.function = function;
            this.filter = filter;
        }

        /**
         * Expands every link field on the entry that points at the related library and pairs each
         * linked entry's target field with that entry's UUID. If two link fields reach the same
         * entry, that entry is listed twice.
         */
        private List<Pair<EntryField, String>> directFields(Entry entry) {
            return entry.getFields().stream()
                    .filter(f -> f.getController() instanceof LinkToEntryFieldController)
                    .filter(f -> relatedLibrary.getUuid().equals(LinkToEntryFieldController.getSlaveLibraryUUID(f.getTemplate())))
                    .flatMap(f -> ((LinkToEntryFieldController)f.getController()).getEntries(f, relatedLibrary.getUuid()).stream().map(e -> (new Pair<EntryField, String>(e.getField(targetField.getUuid()), e.getUUID()))))
                    .collect(Collectors.toList());
        }

        /**
         * First finds the link templates in the related library whose slave library is the
         * evaluated entry's library. When there are none it skips the scan. Otherwise it scans all
         * related entries in parallel, keeping only those with status 0 that reference this entry.
         * It builds the target field from the raw stored field model.
         */
        private List<Pair<EntryField, String>> reverseFields(Entry entry) {
            List<FieldTemplate> masterTemplates = ModelUtils.getFields(relatedLibrary.getUuid()).stream()
                    .filter(f -> f.getController() instanceof LinkToEntryFieldController)
                    .filter(f -> entry.getLibUUID().equals(LinkToEntryFieldController.getSlaveLibraryUUID(f)))
                    .collect(Collectors.toList());

            if(masterTemplates.isEmpty()) {
                return Collections.emptyList();
            } else {
                return Database.DB.entries(relatedLibrary.getUuid()).values().parallelStream()
                        .filter(e -> e.getStatus() == 0)
                        .filter(e -> isHaveLink(masterTemplates, e, entry))
                        .map(e -> new Pair<>(EntryField.create(targetField, e.getFieldByNumber(targetField.getNumber())), e.getUUID()))
                        .collect(Collectors.toList());
            }
        }

        /**
         * Decodes each master field's JSON content and returns true on the first refs list that
         * contains the target UUID. Entries lacking that field, or with null refs, are skipped.
         */
        private boolean isHaveLink(List<FieldTemplate> masterFields, EntryModel3 from, Entry to) {
            for(FieldTemplate masterField : masterFields) {
                FieldValueModel3 fieldModel = from.getFieldByNumber(masterField.getNumber());
                if(fieldModel == null) continue;
                List<String> refs = ModelUtils.gson.fromJson(fieldModel.mContent, FieldContent.class).getRefs();
                if(refs != null && refs.contains(to.getUUID())) return true;
            }

            return false;
        }


        /**
         * Missing configuration is reported as a text message with no number. Otherwise direct
         * links are gathered before reverse links, then filtered, then reduced.
         */
        @Override
        public void evaluate(Entry e) {
            if(relatedLibrary == null) {
                setEvaluateResult(e, null, CommonStrings.getString("lookup.no_library"));
            } else if (targetField == null) {
                setEvaluateResult(e, null, CommonStrings.getString("lookup.no_field"));
            } else {
                List<Pair<EntryField, String>> fieldsPairs = new ArrayList<>(directFields(e));
                fieldsPairs.addAll(reverseFields(e));
                // Each collected pair is re-resolved by UUID into a full Entry of the related
                // library and passed to the filter as a one-element list. The pair survives only
                // if that single entry comes back.
                if (filter != null) {
                    Map<String, EntryModel3> entriesMap = Database.DB.entries(relatedLibrary.getUuid());
                    Collection<FieldTemplate> relatedTemplates = ModelUtils.getFields(relatedLibrary.getUuid());
                    fieldsPairs = fieldsPairs.stream()
                            .filter(f -> filter.filter(Collections.singletonList(Entry.create(entriesMap.get(f.getValue()), relatedTemplates, relatedLibrary.getUuid()))).size() == 1)
                            .collect(Collectors.toList());
                }

                List<EntryField> fields = fieldsPairs.stream().map(Pair::getKey).collect(Collectors.toList());

                // Aggregation runs only when a function is configured and the target field exposes
                // double values. Any other case falls through to plain text joining.
                if (function != null && targetField.getController() instanceof IFieldDoubleValue) {
                    Object accumObject = function.createAccumulateObject(null);
                    fields.forEach(f -> function.accumulate(accumObject, f));
                    Double resultDouble = null;
                    // A numeric result is produced only from an accumulator of this type that
                    // actually received values. An empty set of values therefore yields a null
                    // number while the function still supplies the text.
                    if (accumObject instanceof DoubleAccumulator2) {
                        DoubleAccumulator2 doubleAccumulator = (DoubleAccumulator2) accumObject;
                        if (doubleAccumulator.isAccumulated()) {
                            resultDouble = ((DoubleAccumulator) accumObject).doubleValue();
                        }
                    }
                    setEvaluateResult(e, resultDouble, function.getTextResult(accumObject, targetField, null));
                } else {
                    // Empty target values are dropped before joining, so linked values "A", empty
                    // and "B" give "A, B".
                    setEvaluateResult(e, null, fields.stream().filter(f -> !f.isEmptyValue()).map(EntryField::getStringValue).collect(Collectors.joining(", ")));
                }
            }
        }

        /**
         * Overwrites both slots every time, so a previous number is cleared whenever the new
         * result is text only.
         */
        protected void setEvaluateResult(Entry entry, Double numberResult, String strResult) {
            final EntryField field = entry.getField(lookupTemplate.getUuid());
            field.getContent().setRealContent(numberResult);
            field.getContent().setStringContent(strResult);
        }
    }

    @Override
    public String getCode() {
        return "ft_lookup";
    }

    @Override
    public String getStringValue(EntryField field) {
        return field.getContent().getStringContent();
    }

    /**
     * Numbers compare first, with null before any value. On a tie, the text is compared with a
     * collator.
     */
    @Override
    public int compare(EntryField field1, EntryField field2) {
        int c = ObjectUtils.compare(field1.getContent().getRealContent(), field2.getContent().getRealContent());
        if(c == 0) {
            c = TextUtils.compareWithCollator(field1.getContent().getStringContent(), field2.getContent().getStringContent());
        }
        return c;
    }

    @Override
    public String getTitle() {
        return "field.type.lookup";
    }

    /**
     * Empty option strings turn into nulls, which evaluate reports as messages. The field id is
     * looked up in the field map of the configured library id.
     */
    @Override
    public IScriptEvaluator createEvaluator(FieldTemplate template) {
        final LookupFieldJsonOptions options = getLookupJsonOptions(template);
        return new LookupEvaluator(template,
                StringUtils.isEmpty(options.libraryId) ? null : Database.DB.libraries().get(options.libraryId),
                StringUtils.isEmpty(options.fieldId) ? null : ModelUtils.getFieldsMap(options.libraryId).get(options.fieldId),
                StringUtils.isEmpty(options.function) ? null : AggrBuilder.getFunctionByCode(options.function),
                LibraryFilter.lookupFilter(options)
        );
    }

    /**
     * Any link field counts as referenced, whatever the expression contains.
     */
    @Override
    public boolean isPresentTemplateInScript(String expression, FieldTemplate template) {
        return template.getController() instanceof LinkToEntryFieldController;
    }

    @Override
    public Class<? extends FieldControllerBase.FieldJsonOptionBase> getJsonOptionsClass() {
        return LookupFieldJsonOptions.class;
    }

    private LookupFieldJsonOptions getLookupJsonOptions(FieldTemplate template) {
        return (LookupFieldJsonOptions) getJsonOptions(template);
    }

    /**
     * Unlike a fresh CalcOptions, this starts from the base class defaults and only overrides the
     * result type.
     */
    @Override
    protected CalcOptions createDefaultCalcOptions() {
        CalcOptions calcOptions = super.createDefaultCalcOptions();
        calcOptions.setResultType(4);
        return calcOptions;
    }

    @Override
    public String getPropertiesExTitle() {
        return "lookup.parameters";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        final FXMLLoaderHelper<LookupFieldPropertiesController> loader = new FXMLLoaderHelper<LookupFieldPropertiesController>("/views/lookup_field_properties.fxml",
                new LookupFieldPropertiesController());

        loader.getController().init(getLookupJsonOptions(template), template, fieldsGetter);
        return loader.getLayout();
    }

    /**
     * The options are stored with the template's JSON options. libraryId and fieldId are the keys
     * that createEvaluator resolves, function is an aggregate function code, and filter feeds
     * LibraryFilter.lookupFilter.
     */
    public static class LookupFieldJsonOptions extends NumberFieldController.NumberFieldJsonOptions {
        public String libraryId;
        public String fieldId;
        public String function;
        public String filter;
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        return field.getContent().getRealContent();
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        return DecimalFormat.getInstance();
    }

    /**
     * Scripts receive the number when one exists and the text otherwise.
     */
    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        return field.getContent().getRealContent() != null ? getDoubleValue(field) : field.getContent().getStringContent();
    }

    @Override
    public String getIconId() {
        return "mdi2n-note-search-outline";
    }

    /**
     * When a number is present, its Double string form is returned, so 3 becomes "3.0".
     */
    @Override
    public String getRawStringValue(EntryField field) {
        if(field.getContent().getRealContent() != null) return field.getContent().getRealContent().toString();
        return field.getContent().getStringContent();
    }

    @Override
    public IFieldFilter getFilter() {
        return new ScriptFieldFilter();
    }

    /**
     * Every aggregate function is accepted, since lookup results may be numeric or text.
     */
    @Override
    public boolean isSupportAggregation(IAggrFunction<?> function) {
        return true;
    }

    @Override
    public Object getObjectValue(EntryField field) {
        return field.getContent().getRealContent() != null ? field.getContent().getRealContent() : field.getContent().getStringContent();
    }

    @Override
    public ChartDataTable.ChartDataType getChartDataType(FieldTemplate template) {
        return ChartDataTable.ChartDataType.number;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        return new FieldPropertiesBuilder()
                .addDescription(template)
                .addColorize(template)
                .build();
    }

    @Override
    public String getShadowType(FieldTemplate template) {
        return null;
    }

}
