/*
 * Implements a star rating field whose value is an integer in the entry content. The template's
 * real content holds the maximum number of stars, and its integer content holds the default value
 * that new entries copy. The card editor wraps a ControlsFX Rating in a VBox, and getRatingNode
 * unwraps it for saving, validation, change listening, validation decoration and setting a value,
 * so those methods depend on that layout. Read-only card and list views draw filled star icons
 * under the Atlanta theme and a disabled Rating otherwise. It also supplies a table column, CSV
 * and SQL parsing, an INTEGER shadow column and the property sheet entries.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.IntFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.NumberFieldFilter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.IntReportFormatter;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.RatingTableCell;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.UIUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.Rating;
import org.kordamp.ikonli.javafx.FontIcon;
import org.mozilla.javascript.Scriptable;

public class RatingFieldController extends FieldControllerBase
        implements IFieldDoubleValue, ICalcValue, IImportedField, IValidatedField {

    /**
     * Used when the template stores no maximum or one that is not positive.
     */
    public static final int DEFAULT_MAX_RATING = 5;

    public String getTitle(){
        return "field.type.rating";
    }

    @Override
    public String getCode() {
        return "ft_rating";
    }

    public int getMaxRating(FieldTemplate template){
        Double max = template.getContent().getRealContent();
        // The stored double is truncated: 7.0 gives 7, while null, 0.0 or 0.9 (which truncates to
        // 0) fall back to 5.
        return max != null && max.intValue() > 0? max.intValue():DEFAULT_MAX_RATING;
    }

    public void setMaxRating(FieldTemplate template, int value){
        // The property sheet offers only 2 through 10 here.
        template.getContent().setRealContent((double)value);
    }

    @Override
    public String getStringValue(EntryField field) {
        Integer value = field.getContent().getIntContent();
        // An empty string stands for no rating, which is kept apart from a stored 0.
        return value != null? String.valueOf(value):"";
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return field.getContent().getIntContent() == null;
    }

    private int getRating(EntryField field){
        // A missing rating counts as 0 for display and numeric use, even though isEmptyValue still
        // reports the field as empty.
        return field.getContent().getIntContent() != null? field.getContent().getIntContent():0;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        if(MementoTheme.isAtlanta()) {
            HBox pane = new HBox(3);
            pane.setAlignment(Pos.BASELINE_RIGHT);

            // Atlanta theme draws one filled star per point and no outline stars, so a rating of 0
            // gives an empty box and the maximum is not shown.
            for (int i = 0; i < getRating(field); ++i) {
                FontIcon icon = new FontIcon("bi-star-fill");
                icon.getStyleClass().add("ikonli-large-star-font-icon");
                pane.getChildren().add(icon);
            }
            return pane;
        }else {
            // Other themes show the full Rating control with the template's maximum, disabled so
            // it cannot be changed from the card view.
            Rating ratingNode = new Rating(getMaxRating(field.getTemplate()), getRating(field));
            ratingNode.setDisable(true);
            return new VBox(ratingNode);
        }
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Rating ratingNode = new Rating(getMaxRating(field.getTemplate()), getRating(field));

        ContextMenu popupMenu = new ContextMenu();
        // "clear" sets the rating to 0, which makes the validator false and saves 0 rather than
        // null.
        popupMenu.getItems().add(UIUtils.createMenuItem("clear", null, e -> ratingNode.setRating(0)));
        ratingNode.setContextMenu(popupMenu);

        return new VBox(ratingNode);
    }

    @Override
    public Control getControlForValidationDecorator(Node editNode) {
        return getRatingNode(editNode);
    }

    @Override
    public void saveCardEdit(Node editNode, EntryField field) {
        // Rating holds a double, so the cast truncates it; a cleared editor saves 0, so the field
        // is no longer empty afterwards.
        field.getContent().setIntContent((int)getRatingNode(editNode).getRating());
    }

    @Override
    public boolean bindEditValidator(Node editNode, BooleanProperty validProperty) {
        // Valid only when at least one star is selected.
        validProperty.bind(getRatingNode(editNode).ratingProperty().greaterThan(0));
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node editNode, EntryField field, Callback<EntryField, Void> callback) {
        getRatingNode(editNode).ratingProperty().addListener((val, o, n) -> callback.call(field));
    }

    private Rating getRatingNode(Node editNode){
        // Expects the VBox built by createCardEdit, with the Rating as its first child.
        return (Rating) ((VBox)editNode).getChildren().get(0);
    }

    @Override
    public Node createListStatusView(EntryField field) {
        if(MementoTheme.isAtlanta()) {
            HBox pane = new HBox(1);
            pane.setAlignment(Pos.BASELINE_RIGHT);

            for (int i = 0; i < getRating(field); ++i) {
                FontIcon icon = new FontIcon("bi-star-fill");
                icon.getStyleClass().add("ikonli-small-star-font-icon");
                pane.getChildren().add(icon);
            }

            return pane;
        }else{
            Rating ratingNode = new Rating(getMaxRating(field.getTemplate()), getRating(field));
            ratingNode.setDisable(true);
            // setAll replaces the control's own style classes, so only the small_rating styling
            // applies in lists.
            ratingNode.getStyleClass().setAll("small_rating");
            return ratingNode;
        }
    }

    @Override
    public int compare(EntryField lhs, EntryField rhs) {
        // ObjectUtils.compare puts a null rating before any number, so unrated entries sort first
        // in ascending order.
        return ObjectUtils.compare(lhs.getContent().getIntContent(), rhs.getContent().getIntContent());
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        // An unrated entry gives 0.0, so numeric consumers count it as zero.
        return (double) getRating(field);
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate fieldTemplate) {
        return DecimalFormat.getIntegerInstance();
    }

    @Override
    public IFieldFilter getFilter() {
        return new NumberFieldFilter();
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate field) {
        FieldContent c = new FieldContent();
        //copy default value
        c.setIntContent(field.getContent().getIntContent());
        return c;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Scripts get the same double as numeric consumers, 0.0 when unrated.
        return getDoubleValue(field);
    }

    @Override
    public IFieldParser getFieldParser() {
        return new IntFieldParser();
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_HINT, FieldUsage.USAGE_IN_STATUS};
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // The maximum offers 2 through 10 (the range end 11 is exclusive); the default value
        // offers 0 through 10 and writes straight into the template's integer content.
        FieldPropertiesBuilder propertiesBuilder = new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem("maxRating", Integer.class, getMaxRating(template),
                        o -> setMaxRating(template, o),
                        FXCollections.observableArrayList(IntStream.range(2,11).boxed().collect(Collectors.toList())),
                        new IntegerStringConverter()))
                .add(new SingleChoiceFieldPropertyItem("defaultValue", Integer.class,
                        template.getContent().getIntContent(),
                        o -> template.getContent().setIntContent(o),
                        FXCollections.observableArrayList(IntStream.range(0,11).boxed().collect(Collectors.toList())),
                        new IntegerStringConverter()))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template);

        // The validation entry comes after the required, unique and read-only flags and before the
        // description in the sheet.
        addValidationProperty(propertiesBuilder, template);

        propertiesBuilder.addDescription(template);
        return propertiesBuilder.build();
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent c = super.createDefaultTemplateContent(templateUUID);
        // New templates default to 0, so createDefaultEmptyContent copies 0 into new entries
        // instead of null.
        c.setIntContent(0);
        return c;
    }

    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object obj) {
        super.setCardEditValue(field, editNode, obj);
        if(obj != null){
            // Numbers are truncated (3.7 gives 3), and other values are parsed from their text,
            // where unparsable text such as "abc" gives 0.
            getRatingNode(editNode).setRating(obj instanceof Number? ((Number)obj).intValue():NumberUtils.toInt(obj.toString(), 0));
        }else{
            // A null value resets the editor to no stars.
            getRatingNode(editNode).setRating(0);
        }
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new IntReportFormatter();
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase controller) {
        // Accepts values exported from number, rating and script-based fields.
        return controller instanceof NumberFieldController || controller instanceof RatingFieldController ||
                controller instanceof ScriptFieldControllerBase;
    }

    @Override
    public String getIconId() {
        return "mdi2s-star-outline";
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Number> tableColumn = new FieldTableColumn<>(field);
        tableColumn.setCellValueFactory(param -> {
            // The cell shows the rating as a double, with 0 for a missing value, and the listener
            // writes edited values back as an int.
            SimpleDoubleProperty property = new SimpleDoubleProperty(getRating(param.getValue().getField(field.getUuid())));
            property.addListener(TableUtils.createOnChangeListener(library, param, field,
                    (value, entryField) -> entryField.getContent().setIntContent(value.intValue())));
            return property;
        });

        // Each cell draws the template's maximum number of stars.
        tableColumn.setCellFactory(param -> new RatingTableCell<>(getMaxRating(field)));

        return tableColumn;
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> func) {
        return true;
    }

    @Override
    public String getShadowType(FieldTemplate field) {
        return "INTEGER";
    }

    @Override
    public void setShadowValue(int index, PreparedStatement st, EntryField field) throws SQLException {
        // Writes the stored integer into the INTEGER shadow column at the given parameter index.
        st.setInt(index, field.getContent().getIntContent());
    }

    @Override
    public void parseSQLValue(EntryField field, Object object) throws IFieldParser.FieldParseException {
        // Values that are not numbers are ignored, so the content keeps its previous value.
        if(object instanceof Number){
            field.getContent().setIntContent(((Number)object).intValue());
        }
    }
}
