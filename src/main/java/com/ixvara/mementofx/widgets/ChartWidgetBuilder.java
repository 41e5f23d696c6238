/*
 * Draws a pie or column chart of a library through GoogleChartEngine, with the chart type and its
 * options stored as JSON in the widget. createData validates the options and loads the chart data
 * in the background, returning either that data or a ChartConfigException. createView shows the
 * exception's message as gray text, or passes the data to the type's builder to draw.
 * ChartWidgetOptionsBuilder edits the type and its property sheet and writes both back into the
 * widget.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;
import com.ixvara.mementofx.charts.ChartTypes;
import com.ixvara.mementofx.charts.google.GoogleChartEngine;
import com.ixvara.mementofx.controllers.EditWidgetDialogController.WidgetEditModel;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

/**
 * A chart (pie or columns) of the library's entries.
 */
public class ChartWidgetBuilder implements IWidgetBuilder {

    /**
     * Stored form of the options: the ChartTypes name and the type-specific options as a nested
     * JSON string.
     */
    public static class ChartWidgetOptions {
        public String chartType = ChartTypes.PIE.name();
        public String chartOptions;

        /**
         * Empty options or JSON that is the literal "null" give a pie chart with default options.
         */
        public static ChartWidgetOptions get(Widget widget) {
            ChartWidgetOptions options = StringUtils.isEmpty(widget.getOptions()) ? null :
                    ModelUtils.gson.fromJson(widget.getOptions(), ChartWidgetOptions.class);
            return options != null ? options : new ChartWidgetOptions();
        }

        public ChartTypes type() {
            try {
                // An unknown name throws IllegalArgumentException and a null one
                // NullPointerException; both fall back to a pie chart.
                return ChartTypes.valueOf(chartType);
            } catch (RuntimeException e) {
                return ChartTypes.PIE;
            }
        }

        /**
         * The stored chart options, or the defaults of the chart type.
         */
        public String optionsJson() {
            // Default options are made fresh on each call and are not stored back.
            return StringUtils.isEmpty(chartOptions) ? type().builder().createChartOptionsInstance().toJson() : chartOptions;
        }
    }

    /**
     * The chart data, or the ChartConfigException that explains why there is none.
     */
    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        ChartWidgetOptions options = ChartWidgetOptions.get(widget);
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());
        // The type decides both how the options JSON is parsed and how the data is loaded.
        ChartOptionsBuilderBase<?> builder = options.type().builder();
        String optionsJson = options.optionsJson();
        // A chart whose category or value was never chosen cannot be drawn.
        if (!builder.validate(ChartOptionsBuilderBase.ChartOptions.parse(optionsJson, builder.getChartOptionsClass()))) {
            // Returned, not thrown, so the message reaches createView as data.
            return new ChartOptionsBuilderBase.ChartConfigException(CommonStrings.getString("chart_field_missing"));
        }
        try {
            // The raw options JSON and the widget filter go to the builder, which loads the
            // entries itself instead of using loadEntries.
            return builder.loadDataForChart(GoogleChartEngine.INSTANCE, new ArrayList<>(fields.values()),
                    optionsJson, library.getUuid(), LibraryFilter.widgetFilter(widget, fields));
        } catch (ChartOptionsBuilderBase.ChartConfigException e) {
            // A configuration problem found while loading becomes the widget's data in the same
            // way as a failed validation.
            return e;
        }
    }

    @Override
    public Node createView(Pane parent, Widget widget, Object data) {
        // Any Exception here comes from createData, which returns it in place of chart data.
        if (data instanceof Exception e) {
            Label label = new Label(e.getMessage());
            label.setStyle("-fx-text-fill: #777777");
            return label;
        }
        ChartWidgetOptions options = ChartWidgetOptions.get(widget);
        ChartOptionsBuilderBase<?> builder = options.type().builder();
        // The fields are read again here instead of being carried in the data.
        List<FieldTemplate> templates = new ArrayList<>(ModelUtils.getFields(widget.getLibraryUUID()));
        // The options are parsed again from the widget, so they match what createData used unless
        // the widget changed in between.
        return builder.createChartView(GoogleChartEngine.INSTANCE, widget.getLibraryUUID(), templates, data,
                ChartOptionsBuilderBase.ChartOptions.parse(options.optionsJson(), builder.getChartOptionsClass()));
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new ChartWidgetOptionsBuilder();
    }

    /**
     * The chart type and the chart's property sheet; the sheet is rebuilt when a choice changes
     * which properties apply.
     */
    static class ChartWidgetOptionsBuilder implements IWidgetOptionsBuilder {
        /**
         * Set by createWidgetMainOptionsNode and read by save, so save needs that call first on
         * the same instance.
         */
        private ChartTypes type;
        private ChartOptionsBuilderBase.ChartOptions chartOptions;

        @Override
        public String getMainOptionsTabTitle() {
            return "dashboard_widget_chart";
        }

        @Override
        public Node createWidgetMainOptionsNode(Widget widget, WidgetEditModel editModel) {
            ChartWidgetOptions options = ChartWidgetOptions.get(widget);
            List<FieldTemplate> templates = new ArrayList<>(ModelUtils.getFields(widget.getLibraryUUID()));
            type = options.type();
            chartOptions = ChartOptionsBuilderBase.ChartOptions.parse(options.optionsJson(), type.builder().getChartOptionsClass());
            // Lists every ChartTypes value, titled through ITitledObject.
            ChoiceBox<ChartTypes> types = new ChoiceBox<>(FXCollections.observableArrayList(ChartTypes.values()));
            types.setConverter(new TitledObjectStringConverter<>());
            types.setValue(type);
            SimplePropertySheet sheet = new SimplePropertySheet();
            // A one-element array lets the lambda pass itself to prepareChartProperties, so the
            // builder can rebuild the sheet after a property change.
            Runnable[] refresh = new Runnable[1];
            refresh[0] = () -> {
                // The sheet is cleared first so a rebuild does not append a second copy of the
                // properties.
                sheet.getItems().clear();
                type.builder().prepareChartProperties(sheet, templates, chartOptions, refresh[0]);
            };
            types.valueProperty().addListener((o, old, n) -> {
                type = n;
                // Changing the type throws away the edited options and starts from the new type's
                // defaults, since option classes differ between types.
                chartOptions = n.builder().createChartOptionsInstance();
                refresh[0].run();
            });
            // The first run fills the sheet for the stored type before the node is shown.
            refresh[0].run();
            return new VBox(8, types, sheet);
        }

        @Override
        public void save(Widget widget, Tab mainTab, WidgetEditModel widgetEditModel) {
            ChartWidgetOptions options = new ChartWidgetOptions();
            // A new options object, so only the type and the chart options are written.
            options.chartType = type.name();
            options.chartOptions = chartOptions.toJson();
            widget.setOptions(ModelUtils.gson.toJson(options));
        }
    }
}
