/*
 * Turns a widget's stored list of field aggregations into label pairs. createData reads the
 * options, loads the filtered entries and computes each aggregation as a title, value and postfix.
 * createView later lays out those results on the FX thread, reading the same options again for
 * fonts and layout. The options are stored as JSON in the widget and edited by
 * AggregationWidgetOptionsBuilder.
 */
package com.ixvara.mementofx.widgets;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.ui.theme.FontOptions;
import com.ixvara.mementofx.widgets.options.AggregationWidgetOptionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows aggregations (sum, average, ...) of fields over the library's entries.
 */
public class AggregationWidgetBuilder implements IWidgetBuilder {
    /**
     * Values of functionsOrientation; 0, the default, lays the items out in a FlowPane.
     */
    private static final int FUNCTIONS_VERTICAL = 1;
    private static final int FUNCTIONS_PAGES = 2;

    /**
     * One configured aggregation as stored in the JSON: the field's uuid under "field" and the
     * function settings under "aggr".
     */
    public static class AggregationWidgetItem {
        @SerializedName("field")
        private String fieldId;
        @SerializedName("aggr")
        private AggrBuilder.AggrItem aggrItem;

        /**
         * Keeps only the template's uuid, so a renamed field still matches; createData looks the
         * template up again.
         */
        public AggregationWidgetItem(AggrBuilder.FieldAggrItem item) {
            this.fieldId = item.getTemplate().getUuid();
            this.aggrItem = item.getAggrItem();
        }

        public String getFieldId() {
            return fieldId;
        }

        public AggrBuilder.AggrItem getAggrItem() {
            return aggrItem;
        }
    }

    public static class AggregationWidgetOptions {
        public List<AggregationWidgetItem> functions = new ArrayList<>();
        /**
         * Ordinal of horizontal, vertical or pages.
         */
        public int functionsOrientation;
        /**
         * Ordinal of javafx Orientation: the title beside (0) or above (1) the value.
         */
        public int valueOrientation = Orientation.VERTICAL.ordinal();
        public FontOptions titleFont;
        public FontOptions valueFont;
        public FontOptions postfixFont;

        /**
         * Empty options, or JSON that is the literal "null", give a default instance, so callers
         * never see null.
         */
        public static AggregationWidgetOptions get(Widget widget) {
            AggregationWidgetOptions options = StringUtils.isEmpty(widget.getOptions()) ? null :
                    ModelUtils.gson.fromJson(widget.getOptions(), AggregationWidgetOptions.class);
            return options != null ? options : new AggregationWidgetOptions();
        }
    }

    /**
     * One computed aggregation of the widget.
     */
    public record AggregationResult(String title, String value, String postfix) {
    }

    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        // Options are parsed again on every call, so an edit takes effect the next time the data
        // is loaded.
        AggregationWidgetOptions options = AggregationWidgetOptions.get(widget);
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());
        // The same filtered entries feed every aggregation of the widget.
        List<Entry> entries = LoadLibraryWidgetsService.loadEntries(widget, library, fields);
        List<AggregationResult> results = new ArrayList<>();
        for (AggregationWidgetItem item : options.functions) {
            FieldTemplate template = fields.get(item.getFieldId());
            // Items whose field was deleted, or whose function was never chosen, are left out
            // rather than shown empty.
            if (template == null || item.getAggrItem().getAggrFunction() == null) continue;
            AggrBuilder.FieldAggrItem fieldItem = new AggrBuilder.FieldAggrItem(item.getAggrItem(), template);
            // The field item's toString becomes the title; calc produces the value as a string
            // over all loaded entries.
            results.add(new AggregationResult(fieldItem.toString(), fieldItem.calc(entries), item.getAggrItem().getPostfix()));
        }
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Node createView(Pane parent, Widget widget, Object data) {
        AggregationWidgetOptions options = AggregationWidgetOptions.get(widget);
        List<Node> items = new ArrayList<>();
        // The data must be the list returned by createData.
        for (AggregationResult r : (List<AggregationResult>) data) {
            Label title = label(r.title(), options.titleFont);
            Label value = label(r.value(), options.valueFont);
            Label postfix = label(StringUtils.defaultString(r.postfix()), options.postfixFont);
            HBox valueBox = new HBox(4, value, postfix);
            valueBox.setAlignment(javafx.geometry.Pos.BASELINE_LEFT);
            // The title sits beside the value only for HORIZONTAL; any other stored value,
            // including the VERTICAL default, stacks it above.
            items.add(options.valueOrientation == Orientation.HORIZONTAL.ordinal() ? new HBox(8, title, valueBox) : new VBox(2, title, valueBox));
        }
        // With no results, pages mode falls through to the FlowPane, so no zero-page Pagination is
        // built.
        if (options.functionsOrientation == FUNCTIONS_PAGES && !items.isEmpty()) {
            Pagination pagination = new Pagination(items.size());
            // Page index i shows the i-th item, one aggregation per page.
            pagination.setPageFactory(items::get);
            return pagination;
        }
        if (options.functionsOrientation == FUNCTIONS_VERTICAL) {
            return new VBox(8, items.toArray(new Node[0]));
        }
        // The default layout: 16 px between items across, 8 px between wrapped rows.
        FlowPane flow = new FlowPane(16, 8);
        flow.getChildren().addAll(items);
        return flow;
    }

    /**
     * A null font leaves the label in the theme's default style.
     */
    private static Label label(String text, FontOptions font) {
        Label label = new Label(text);
        if (font != null) {
            font.apply(label);
        }
        return label;
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new AggregationWidgetOptionsBuilder();
    }
}
