/*
 * Provides the editor for aggregation widgets. createWidgetEditModel loads the saved options into
 * a model of orientations, fonts and colours. customizeViewProperties exposes that model on a
 * property sheet, and createWidgetMainOptionsNode builds the function-list editor from an FXML
 * view. save reads both back into AggregationWidgetOptions and stores them on the widget as JSON.
 * It expects the main tab to hold a ListView with id aggrList and a model made by
 * createWidgetEditModel.
 */
package com.ixvara.mementofx.widgets.options;

import com.ixvara.mementofx.aggr.AggrBuilder.FieldAggrItem;
import com.ixvara.mementofx.controllers.EditFieldAggregationsController;
import com.ixvara.mementofx.controllers.EditWidgetDialogController;
import com.ixvara.mementofx.controllers.EditWidgetDialogController.WidgetEditModel;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.fields.properties.FontPropertyItem;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.ui.theme.FontOptions;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.widgets.AggregationWidgetBuilder;
import com.ixvara.mementofx.widgets.AggregationWidgetBuilder.AggregationWidgetItem;
import com.ixvara.mementofx.widgets.AggregationWidgetBuilder.AggregationWidgetOptions;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class AggregationWidgetOptionsBuilder implements IWidgetOptionsBuilder {
    @Override
    public String getMainOptionsTabTitle() {
        return "functions";
    }

    @Override
    public Node createWidgetMainOptionsNode(Widget widget, EditWidgetDialogController.WidgetEditModel editModel) {
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(widget.getLibraryUUID());
        AggregationWidgetBuilder.AggregationWidgetOptions options = AggregationWidgetBuilder.AggregationWidgetOptions.get(widget);
        // Functions whose field no longer exists in the library are dropped here, so the next save
        // removes them from the options.
        List<FieldAggrItem> items = options.functions.stream()
            .filter(f -> fields.containsKey(f.getFieldId()))
            .map(f -> new FieldAggrItem(f.getAggrItem(), fields.get(f.getFieldId())))
            .collect(Collectors.toList());

        FXMLLoaderHelper<EditFieldAggregationsController> loader = new FXMLLoaderHelper<>("/views/edit_field_aggregations.fxml");
        // The editor receives a copy of the field list, so changes it makes to that list don't
        // touch the map.
        loader.getController().init(new ArrayList<>(fields.values()), items, false);
        return new AnchorPane(loader.getLayout());
    }

    @Override
    public void customizeViewProperties(SimplePropertySheet viewProperties, WidgetEditModel widgetEditModel) {
        // The cast requires the model made by createWidgetEditModel; any other WidgetEditModel
        // subtype throws ClassCastException.
        AggregationWidgetEditModel aggEditModel = (AggregationWidgetEditModel) widgetEditModel;
        // Each property name matches a getter/setter pair in AggregationWidgetEditModel, for
        // example getFunctionsOrientation and setFunctionsOrientation.
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "functionsOrientation", CommonStrings.getString("widget.property.functionsOrientation")));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "valueOrientation", CommonStrings.getString("widget.property.valueOrientation")));

        // Fonts are written back through the setter method reference, while each colour beside
        // them is edited as a bean property by name.
        viewProperties.getItems().add(new FontPropertyItem("widget.titleFont", aggEditModel.getTitleFont(), aggEditModel::setTitleFont));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "titleColor", CommonStrings.getString("widget.property.titleColor")));

        viewProperties.getItems().add(new FontPropertyItem("widget.valueFont", aggEditModel.getValueFont(), aggEditModel::setValueFont));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "valueColor", CommonStrings.getString("widget.property.valueColor")));

        viewProperties.getItems().add(new FontPropertyItem("widget.postfixFont", aggEditModel.getPostfixFont(), aggEditModel::setPostfixFont));
        viewProperties.getItems().add(BeanUtils.createBeanProperty(widgetEditModel, "postfixColor", CommonStrings.getString("widget.property.postfixColor")));
    }

    @Override
    public WidgetEditModel createWidgetEditModel(Widget widget) {
        return new AggregationWidgetEditModel(widget);
    }

    @Override
    public void save(Widget widget, Tab mainTab, WidgetEditModel widgetEditModel) {
        AggregationWidgetOptions options = AggregationWidgetOptions.get(widget);
        // lookup returns null when the content has no node with id aggrList, and the next line
        // would then throw.
        ListView<FieldAggrItem> itemListView = (ListView<FieldAggrItem>) mainTab.getContent().lookup("#aggrList");
        // The whole function list is replaced by the list view's current items, in their displayed
        // order.
        options.functions = itemListView.getItems().stream().map(AggregationWidgetItem::new).collect(Collectors.toList());

        AggregationWidgetEditModel aggrWidgetModel = (AggregationWidgetEditModel) widgetEditModel;
        // Orientations are stored as ordinals, and the edit model turns them back through
        // values()[...]. Reordering or inserting enum constants therefore changes how saved
        // widgets load.
        options.functionsOrientation = aggrWidgetModel.functionsOrientation.ordinal();
        options.valueOrientation = aggrWidgetModel.valueOrientation.ordinal();
        // Each colour is saved inside its font's options, so it is kept only when the matching
        // font is non-null.
        options.titleFont = aggrWidgetModel.titleFont != null ? FontOptions.fromFont(aggrWidgetModel.titleFont, aggrWidgetModel.titleColor): null;
        options.valueFont = aggrWidgetModel.valueFont != null ? FontOptions.fromFont(aggrWidgetModel.valueFont, aggrWidgetModel.valueColor): null;
        options.postfixFont = aggrWidgetModel.postfixFont != null ? FontOptions.fromFont(aggrWidgetModel.postfixFont, aggrWidgetModel.postfixColor): null;

        widget.setOptions(ModelUtils.gson.toJson(options));
    }

    public static class AggregationWidgetEditModel extends WidgetEditModel {
        /**
         * The ordinals are persisted: HORIZONTAL is 0, VERTICAL is 1 and PAGES is 2.
         */
        enum FunctionsOrientation {HORIZONTAL, VERTICAL, PAGES}
        public Orientation valueOrientation;
        public FunctionsOrientation functionsOrientation;
        public Font titleFont;
        public Font valueFont;
        public Font postfixFont;
        public Color titleColor, valueColor, postfixColor;

        public AggregationWidgetEditModel(Widget widget) {
            super(widget);
            AggregationWidgetOptions options = AggregationWidgetOptions.get(widget);
            // A stored ordinal of 1 maps to Orientation.VERTICAL, and an ordinal outside the
            // enum's range throws ArrayIndexOutOfBoundsException.
            valueOrientation = Orientation.values()[options.valueOrientation];
            functionsOrientation = FunctionsOrientation.values()[options.functionsOrientation];

            // A missing font falls back to the default font while its colour stays null. After one
            // save, the options then hold that default font explicitly, with a null colour.
            titleFont = options.titleFont != null ? options.titleFont.toFont() : Font.getDefault();
            valueFont = options.valueFont != null ? options.valueFont.toFont() : Font.getDefault();
            postfixFont = options.postfixFont != null ? options.postfixFont.toFont() : Font.getDefault();

            titleColor = options.titleFont != null ? options.titleFont.getFxColor() : null;
            valueColor = options.valueFont != null ? options.valueFont.getFxColor() : null;
            postfixColor = options.postfixFont != null ? options.postfixFont.getFxColor() : null;
        }

        /**
         * These accessors back the bean properties added in customizeViewProperties, while save
         * reads the fields directly.
         */
        public Orientation getValueOrientation() {
            return valueOrientation;
        }

        public void setValueOrientation(Orientation valueOrientation) {
            this.valueOrientation = valueOrientation;
        }

        public FunctionsOrientation getFunctionsOrientation() {
            return functionsOrientation;
        }

        public void setFunctionsOrientation(FunctionsOrientation functionsOrientation) {
            this.functionsOrientation = functionsOrientation;
        }

        public Font getTitleFont() {
            return titleFont;
        }

        public void setTitleFont(Font titleFont) {
            this.titleFont = titleFont;
        }

        public Font getValueFont() {
            return valueFont;
        }

        public void setValueFont(Font valueFont) {
            this.valueFont = valueFont;
        }

        public Font getPostfixFont() {
            return postfixFont;
        }

        public void setPostfixFont(Font postfixFont) {
            this.postfixFont = postfixFont;
        }

        /**
         * Colours have no FontPropertyItem of their own; the sheet edits them through these
         * accessors.
         */
        public Color getTitleColor() {
            return titleColor;
        }

        public void setTitleColor(Color titleColor) {
            this.titleColor = titleColor;
        }

        public Color getValueColor() {
            return valueColor;
        }

        public void setValueColor(Color valueColor) {
            this.valueColor = valueColor;
        }

        public Color getPostfixColor() {
            return postfixColor;
        }

        public void setPostfixColor(Color postfixColor) {
            this.postfixColor = postfixColor;
        }
    }
}
