/*
 * Abstract base for chart builders that turns a field template list into chart settings and chart
 * data. prepareChartProperties fills a property sheet whose items write the user's choices
 * straight into the public fields of a ChartOptions object, calling refresh when a choice changes
 * which items should appear. loadDataForChart parses those options from JSON, resolves the chosen
 * field ids, then loads, filters, calculates and sorts the library's entries. It hands them to the
 * renderer that the chart engine returns for getChartType(). Subclasses supply the candidate
 * category, value and series fields and the chart type.
 */
package com.ixvara.mementofx.charts;

import com.google.gson.Gson;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.functions.AvgAggrFunction;
import com.ixvara.mementofx.aggr.functions.DoubleAccumulator2;
import com.ixvara.mementofx.aggr.functions.DoubleAggrFunctionBase;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.aggr.functions.MaxAggrFunction;
import com.ixvara.mementofx.aggr.functions.MinAggrFunction;
import com.ixvara.mementofx.aggr.functions.SumAggrFunction;
import com.ixvara.mementofx.charts.engine.ChartEngineBase;
import com.ixvara.mementofx.charts.engine.IChartRenderer;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.CalcFieldController;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.groups.IFieldGroupEnumeratedBuilder;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.ui.controls.UserAvatarView;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.layout.Pane;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public abstract class ChartOptionsBuilderBase<T extends ChartOptionsBuilderBase.ChartOptions> {
    private static final Logger log = Logger.getLogger(ChartOptionsBuilderBase.class.getName());

    /**
     * Chart settings stored as JSON through Gson, so the public field names are the stored keys,
     * and renaming one stops saved options from reading back.
     */
    public static class ChartOptions implements Serializable {
        public static final int LEGEND_POSITION_AUTO = 0;
        public static final int LEGEND_POSITION_LEFT = 1;
        public static final int LEGEND_POSITION_TOP = 2;
        public static final int LEGEND_POSITION_RIGHT = 3;
        public static final int LEGEND_POSITION_BOTTOM = 4;

        public static final int LEGEND_ALIGN_START = 0;
        public static final int LEGEND_ALIGN_CENTER = 1;
        public static final int LEGEND_ALIGN_END = 2;

        public boolean _displayLegent = true;
        public String _catFieldId;
        public String _catFieldGroup;
        public boolean _catDiscrete;
        public String _valFieldId;
        public String _valFieldFunction;
        public String _valFieldGroup;
        public String _seriesFieldId;
        public String _seriesFieldGroup;
        /**
         * Holds the chosen ChartLegendPosition ordinal minus one, so the first enum value is
         * stored as -1 and hides the legend; 2 and above are TOP, RIGHT and BOTTOM per the
         * constants above.
         */
        public int _legendPosition;
        public int _legendAlign = LEGEND_ALIGN_CENTER;

        public String toJson() {
            return new Gson().toJson(this);
        }

        public static <P extends ChartOptions> P parse(String json, Class<P> clazz) {
            return new Gson().fromJson(json, clazz);
        }

        /**
         * A series is used only when an id is set and it is not the name of
         * CustomChartFields.NONE.
         */
        public boolean isHaveSeries() {
            return _seriesFieldId!=null && !StringUtils.equals(CustomChartFields.NONE.name(), _seriesFieldId);
        }

        /**
         * Inverse view of _catDiscrete, read and written through the bean property "catContinues"
         * created in prepareChartProperties.
         */
        public boolean isCatContinues() {
            return !_catDiscrete;
        }

        public void setCatContinues(boolean v) {
            _catDiscrete = !v;
        }
    }

    private Class<T> _optionClass;
    private String _categoryFieldTitleId;
    private String _valueFieldTitleId;

    protected ChartOptionsBuilderBase(String categoryFieldTitleId, String valueFieldTitleId, Class<T> optionClass) {
        _categoryFieldTitleId = categoryFieldTitleId;
        _valueFieldTitleId = valueFieldTitleId;
        _optionClass = optionClass;
    }

    /**
     * Uses reflection, so every options class needs an accessible no-argument constructor; any
     * failure is rethrown unchecked.
     */
    public T createChartOptionsInstance() {
        try {
            return _optionClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Subclasses return true to offer a continuous category axis; while this is false, the
     * continuous checkbox is never shown and loadDataForChart always asks for discrete data.
     */
    protected boolean isCanBeCategoryFieldContinues() {
        return false;
    }

    /**
     * Choices for the value aggregate; the first entry (sum) is preselected when the stored code
     * matches none of them.
     */
    private final static List<IAggrFunction> chartValueFunctions = Arrays.asList(new SumAggrFunction(),
            new MaxAggrFunction(), new MinAggrFunction(), new AvgAggrFunction());

    /**
     * Empty field ids are filled with the first candidate before they are looked up, so a new
     * chart starts with a usable choice; when a candidate list is empty the id stays null, and the
     * items that depend on that field are skipped.
     */
    public void prepareChartProperties(SimplePropertySheet properties, List<FieldTemplate> templates, ChartOptions options, Runnable refresh) {
        List<ChartFieldWrapper> catFields = getCategoryFields(templates);
        if (StringUtils.isEmpty(options._catFieldId)) {
            options._catFieldId = catFields.stream().map(ChartFieldWrapper::getUuid).findFirst().orElse(null);
        }
        ChartFieldWrapper catField = catFields.stream().filter(f -> f.getUuid().equals(options._catFieldId)).findFirst().orElse(null);

        properties.getItems().add(new SingleChoiceFieldPropertyItem(_categoryFieldTitleId,
                ChartFieldWrapper.class, catField,
                t -> {
                    // Category changes refresh the sheet because the date grouping and continuous
                    // items depend on the chosen field.
                    options._catFieldId = t.getUuid();
                    refresh.run();
                }, FXCollections.observableArrayList(catFields), new TitledObjectStringConverter<>()));

        // Date category fields get a grouping choice; the cast relies on date controllers
        // returning an enumerated group builder.
        if (catField!=null && catField.getTemplate().getController() instanceof DateBaseFieldController) {
            IFieldGroupEnumeratedBuilder groupBuilder = (IFieldGroupEnumeratedBuilder) catField.getTemplate().getController().getGroupBuilder();
            if (groupBuilder!=null) {
                // The stored group code is upper case while the choices are lower case, so it is
                // lower-cased to preselect and upper-cased on save; an empty code shows as "none",
                // and picking "none" stores "NONE".
                properties.getItems().add(new SingleChoiceFieldPropertyItem(null,
                        String.class,
                        StringUtils.isEmpty(options._catFieldGroup) ? "none" : options._catFieldGroup.toLowerCase(),
                        s -> options._catFieldGroup = s.toUpperCase(), FXCollections.observableArrayList(groupBuilder.getGroupTypesWithEmpty()),
                        groupBuilder.createGroupTypesStringConverter()));
            }
        }
        // The continuous option needs both the subclass and the chosen field to allow it.
        if (catField!=null && isCanBeCategoryFieldContinues() && catField.isCanBeContinuesType()) {
            properties.getItems().add(BeanUtils.createBeanProperty(options, "catContinues", CommonStrings.getString("charts.catContinues")));
        }

        List<ChartFieldWrapper> valFields = getValueFields(templates);
        if (StringUtils.isEmpty(options._valFieldId)) {
            options._valFieldId = valFields.stream().map(ChartFieldWrapper::getUuid).findFirst().orElse(null);
        }
        ChartFieldWrapper valField = valFields.stream().filter(f -> f.getUuid().equals(options._valFieldId)).findFirst().orElse(null);
        // No refresh here, since no other item depends on the value field or the aggregate.
        properties.getItems().add(new SingleChoiceFieldPropertyItem(_valueFieldTitleId,
                ChartFieldWrapper.class, valField,
                t -> options._valFieldId = t.getUuid(), FXCollections.observableArrayList(valFields), new TitledObjectStringConverter<>()));

        properties.getItems().add(new SingleChoiceFieldPropertyItem("charts.values.function",
                IAggrFunction.class, chartValueFunctions.stream().filter(f->f.getCode().equals(options._valFieldFunction)).findFirst().orElse(chartValueFunctions.get(0)),
                f -> options._valFieldFunction = f.getCode(), FXCollections.observableArrayList(chartValueFunctions), new TitledObjectStringConverter<>()));

        List<ChartFieldWrapper> series = getSeriesFields(templates);
        // The series section appears only when the subclass offers series fields.
        if (series.size() > 0)  {
            if (StringUtils.isEmpty(options._seriesFieldId)) {
                options._seriesFieldId = series.stream().map(ChartFieldWrapper::getUuid).findFirst().orElse(null);
            }
            ChartFieldWrapper seriesField = series.stream().filter(f -> f.getUuid().equals(options._seriesFieldId)).findFirst().orElse(null);

            properties.getItems().add(new SingleChoiceFieldPropertyItem("charts.series",
                    ChartFieldWrapper.class, seriesField,
                    t -> {
                        options._seriesFieldId = t.getUuid();
                        refresh.run();
                    }, FXCollections.observableArrayList(series), new TitledObjectStringConverter<>()));
            // Only template-backed date series fields get a grouping choice, handled the same way
            // as the category grouping above.
            if (seriesField!=null && seriesField.isTemplate() && seriesField.getTemplate().getController() instanceof DateBaseFieldController) {
                IFieldGroupEnumeratedBuilder groupBuilder = (IFieldGroupEnumeratedBuilder) seriesField.getTemplate().getController().getGroupBuilder();
                if (groupBuilder!=null) {
                    properties.getItems().add(new SingleChoiceFieldPropertyItem(null, String.class,
                            StringUtils.isEmpty(options._seriesFieldGroup) ? "none" : options._seriesFieldGroup.toLowerCase(),
                            s -> options._seriesFieldGroup = s.toUpperCase(),
                            FXCollections.observableArrayList(groupBuilder.getGroupTypesWithEmpty()), groupBuilder.createGroupTypesStringConverter()));
                }
            }
        }

        // Maps the stored position to the enum by adding one: a shown legend at position 0 selects
        // values()[1], while a hidden legend or a negative position selects NONE.
        properties.getItems().add(new SingleChoiceFieldPropertyItem("charts.legend", ChartLegendPosition.class,
                options._displayLegent && (options._legendPosition>=0 && options._legendPosition<ChartLegendPosition.values().length) ?
                        ChartLegendPosition.values()[options._legendPosition+1] : ChartLegendPosition.NONE, l -> {
                    // Saving subtracts one again, so the first enum value gives -1 and turns the
                    // legend off, while any other value turns it on.
                    options._legendPosition = l.ordinal()-1;
                    options._displayLegent = options._legendPosition>=0;
                    refresh.run();
                }, FXCollections.observableArrayList(ChartLegendPosition.values()), new TitledObjectStringConverter<>()));

        // Alignment is offered only for positions above LEFT (TOP, RIGHT, BOTTOM). The legend
        // choice refreshes the sheet, so this item appears or disappears with it, and the stored
        // alignment is used directly as an enum index.
        if (options._legendPosition>1) {
            properties.getItems().add(new SingleChoiceFieldPropertyItem(null, ChartLegendAlignment.class,
                    ChartLegendAlignment.values()[options._legendAlign], l -> options._legendAlign = l.ordinal(),
                    FXCollections.observableArrayList(ChartLegendAlignment.values()), new TitledObjectStringConverter<>()));
        }
    }

    /**
     * Builds the view from data already produced by loadDataForChart, using the renderer for this
     * builder's chart type.
     */
    public final Pane createChartView(ChartEngineBase chartEngine, String libraryUUID, List<FieldTemplate> templates, Object loadedData, ChartOptions options) {
        return chartEngine.getChartRenderer(getChartType()).createChartView(templates, options, loadedData);
    }

    protected abstract List<ChartFieldWrapper> getCategoryFields(List<FieldTemplate> templates);
    protected abstract List<ChartFieldWrapper> getValueFields(List<FieldTemplate> templates);
    protected abstract List<ChartFieldWrapper> getSeriesFields(List<FieldTemplate> templates);

    public Class<T> getChartOptionsClass() {
        return _optionClass;
    }

    /**
     * The calc check comes first, so a calc field is kept only for a numeric result, whatever else
     * its controller implements; other double-valued fields are kept, and date fields only when
     * includeDateFields is true.
     */
    protected List<FieldTemplate> listNumericFields(List<FieldTemplate> templates, boolean includeDateFields) {
        List<FieldTemplate> result = new ArrayList<>();
        for (FieldTemplate t : templates) {
            if (t.getController() instanceof CalcFieldController) {
                if (((CalcFieldController) t.getController()).isNumericResult(t)) {
                    result.add(t);
                }
            } else if (t.getController() instanceof IFieldDoubleValue) {
                if (includeDateFields) {
                    result.add(t);
                } else if (!(t.getController() instanceof DateBaseFieldController)) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    protected List<FieldTemplate> listGroupedFields(List<FieldTemplate> templates) {
        List<FieldTemplate> result = new ArrayList<>();
        for (FieldTemplate t : templates) {
            if (t.getController().isGrouped()) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Custom fields come first, then one wrapper per template in order, so the first-candidate
     * default in prepareChartProperties picks a custom field when any is given.
     */
    protected List<ChartFieldWrapper> toWrappers(List<FieldTemplate> templates, ChartFieldWrapper ... customFields) {
        List<ChartFieldWrapper> result = new ArrayList<>(Arrays.asList(customFields));
        for (FieldTemplate t : templates) {
            result.add(new ChartFieldWrapper(t));
        }
        return result;
    }

    /**
     * Resolves an id as a CustomChartFields constant name first; valueOf throws
     * IllegalArgumentException for any other string, which falls through to a template lookup by
     * UUID. An empty id gives null, and an unknown one gives a ChartConfigException with a
     * localized message.
     */
    protected ChartFieldWrapper getFieldWrapperByUUID(String uuid, List<FieldTemplate> templates) throws ChartConfigException {
        if (StringUtils.isEmpty(uuid)) {
            return null;
        }
        try {
            CustomChartFields customField = CustomChartFields.valueOf(uuid);
            return new ChartFieldWrapper(CommonStrings.getString(customField.getTitle()), customField);
        } catch (IllegalArgumentException e1) {
            FieldTemplate template = templates.stream().filter(t -> t.getUuid().equals(uuid)).findFirst().orElse(null);
            if (template == null) {
                throw new ChartConfigException(CommonStrings.getString("chart_field_missing"));
            }
            return new ChartFieldWrapper(template);
        }
    }

    /**
     * Reads all stored entries of the library and converts them with the library's field
     * templates.
     */
    protected List<Entry> loadItems(String libraryUUID) {
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(libraryUUID);
        return ModelUtils.entriesFromModels(Database.DB.entries(libraryUUID).values(), fields.values(), 0, libraryUUID);
    }

    public static class ChartConfigException extends Exception {
        public ChartConfigException(String message) {
            super(message);
        }
    }

    /**
     * @return object what can be passed to chart
     */
    public Object loadDataForChart(ChartEngineBase chartEngine,
                                   List<FieldTemplate> templates, String jsonOptions, String libraryUUID, LibraryFilter filter) throws ChartConfigException {
        T options = ChartOptions.parse(jsonOptions, getChartOptionsClass());
        ChartCategoryField category = new ChartCategoryField(getFieldWrapperByUUID(options._catFieldId, templates), options._catFieldGroup, options._catDiscrete);
        ChartValueField value = new ChartValueField(getFieldWrapperByUUID(options._valFieldId, templates), options._valFieldFunction, options._valFieldGroup);
        // The series is always built as discrete, whatever the category setting.
        ChartCategoryField series = options.isHaveSeries() ? new ChartCategoryField(getFieldWrapperByUUID(options._seriesFieldId, templates), options._seriesFieldGroup, true) : null;

        List<Entry> items = loadItems(libraryUUID);
        if (filter!=null) {
            items = filter.filter(items);
        }
        // The filter runs before the emptiness check, so a filter that removes every entry also
        // yields null instead of chart data.
        if (items.isEmpty()) {
            return null;
        }
        // Scripted calculations run on the filtered entries only, before sorting and before the
        // data reaches the renderer.
        new ScriptHelper().calc(items);
        //сортировка данных
        SortOptions sort = new SortOptions();
        // Sort keys are series, then category, both with direction 1, so entries are grouped by
        // series and ordered by category within each group.
        if (series!=null) {
            sort.getSort().add(new Pair<>(series._field.getTemplate().getUuid(), 1));
        }
        sort.getSort().add(new Pair<>(category._field.getTemplate().getUuid(), 1));
        // The comparator gets the first entry and a UUID-to-template map; Collectors.toMap throws
        // IllegalStateException if two templates share a UUID.
        items.sort(sort.createComparator(items.get(0), templates.stream().collect(Collectors.toMap(FieldTemplate::getUuid, t->t))));

        //сконвертировать в нужный объект
        IChartRenderer<?> renderer = chartEngine.getChartRenderer(getChartType());
        try {
            // The last argument is the discrete flag. It is false only when the subclass allows
            // continuous categories, the field can be continuous and _catDiscrete is false; any
            // other combination asks for discrete data.
            return renderer.createChartData(items, category, value, series,
                    !isCanBeCategoryFieldContinues() || !category._field.isCanBeContinuesType() || options._catDiscrete);
        } catch (Exception e) {
            // Failures are logged and rethrown unchanged to the caller.
            log.log(Level.WARNING, "Can't create chart data", e);
            throw e;
        }
    }

    public abstract ChartTypes getChartType();

    /**
     * Resolved category or series settings; the private constructor means instances are created by
     * the enclosing builder, as in loadDataForChart.
     */
    public static class ChartCategoryField {
        public ChartFieldWrapper _field;
        public String _groupCode;
        public boolean _discrete;

        private ChartCategoryField(ChartFieldWrapper field, String groupCode, boolean discrete) {
            _groupCode = groupCode;
            _field = field;
            _discrete = discrete;
        }

        /**
         * For choice fields, a category's color is the color of the choice item with that title,
         * or a generated material color for titles without an item; other fields return null.
         */
        public Function<String, Integer> getColorFunction() {
            if (_field.isTemplate() && _field.getTemplate()!=null) {
                if (_field.getTemplate().getController() instanceof ChoiceFieldControllerBase) {
                    ChoiceFieldControllerBase.ChoiceItems items = ((ChoiceFieldControllerBase) _field.getTemplate().getController()).listItems(_field.getTemplate());
                    return v -> Optional.ofNullable(items.findByTitle(v)).map(i -> i.color)
                            .orElseGet(() -> UserAvatarView.ColorGenerator.MATERIAL.getColor(v));
                }
            }
            return null;
        }
    }

    public static class ChartValueField {
        public ChartFieldWrapper _field;
        public DoubleAggrFunctionBase _function;
        public String _groupCode;

        private ChartValueField(ChartFieldWrapper field, String functionCode, String groupCode) {
            _field = field;
            _groupCode = groupCode;
            // The aggregate is looked up by code and cast to DoubleAggrFunctionBase;
            // functionByTemplate falls back to sum when the lookup left it null.
            _function = (DoubleAggrFunctionBase) AggrBuilder.getFunctionByCode(functionCode);
        }

        public double function(List<Entry> items) {
            // Custom fields such as COUNT compute their own value from the entries; template
            // fields are aggregated with the chosen function.
            return _field.isTemplate() ? functionByTemplate(items) : _field.getCustomField().getCalc().calc(items);
        }

        private double functionByTemplate(List<Entry> items) {
            // The fallback is stored in the field, so later calls reuse sum without another
            // lookup.
            if (_function==null) {
                _function = (DoubleAggrFunctionBase) AggrBuilder.getFunctionByCode("sum");
            }
            // Each call uses a fresh accumulator fed with every entry's value for this field; with
            // sum and values 2, 3 and 5 the result is 10.
            DoubleAccumulator2 accumObject = _function.createAccumulateObject(null);
            items.forEach(e -> _function.accumulate(accumObject, e.getField(_field.getUuid())));
            return accumObject.doubleValue();
        }

        /**
         * Double-valued template fields use their own text format, falling back to plain text when
         * reading the format throws JSONException. COUNT drops the fraction, so 3.0 prints as 3,
         * and anything else prints as, for example, 3.0.
         */
        public String format(double value) {
            if (_field.isTemplate() && _field.getTemplate().getController() instanceof IFieldDoubleValue) {
                try {
                    Format formatter = ((IFieldDoubleValue) _field.getTemplate().getController()).getDoubleValueTextFormat(_field.getTemplate());
                    return formatter.format(value);
                } catch (JSONException ignored) {
                    return String.valueOf(value);
                }
            } else if (_field.getCustomField() == CustomChartFields.COUNT ) {
                return String.valueOf((int)value);
            }
            return String.valueOf(value);
        }
    }

    /**
     * No compatible chart types by default; subclasses may list others.
     */
    public List<ChartTypes> listCompatibleTypes() {
        return Collections.emptyList();
    }

    public boolean validate(ChartOptions options) {
        // Valid when both the category and value ids are set; a series is optional.
        return !StringUtils.isEmpty(options._catFieldId) && !StringUtils.isEmpty(options._valFieldId);
    }
}
