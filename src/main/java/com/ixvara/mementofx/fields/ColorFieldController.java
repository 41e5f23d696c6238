/*
 * Edits, displays, imports and tabulates a colour field whose value is kept as an integer in the
 * entry's content, with a null integer meaning "no colour". The card editor, the table column and
 * the default-value property all use transparent as the empty choice, and saving transparent
 * writes null back into the content. Values come in as web colour strings (CSV import or card-edit
 * values) and go out as "#RRGGBB" text or JavaFX colours converted with ColorUtils. New entries
 * start with the template's stored integer, when one is set.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.ui.table.ColorTableCell;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public class ColorFieldController extends FieldControllerBase implements IColoredField, IImportedField {
    @Override
    public String getCode() {
        return "ft_color";
    }

    /**
     * Masks off everything above the low 24 bits, so alpha is dropped and the result is always six
     * uppercase hex digits, e.g. 0xFF336699 gives "#336699".
     */
    private String getColorString(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    @Override
    public String getStringValue(EntryField field) {
        // Returns null for an empty field instead of formatting, so callers see no text rather
        // than a colour string.
        return field.getContent().getIntContent() != null ?
                    getColorString(field.getContent().getIntContent()) : null;
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return field.getContent().getIntContent() == null;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        final Label colorTitleLabel = new Label(getStringValue(field));
        colorTitleLabel.setTextAlignment(TextAlignment.JUSTIFY);
        colorTitleLabel.setStyle("-fx-font-size:14;");
        HBox hBox = new HBox(5, colorTitleLabel);
        // The colorize setting of the template decides how the label is tinted; the swatch below
        // is only added when colorize is off, so the colour is still visible.
        getFieldValueColorize(field.getTemplate()).setColor(field, colorTitleLabel);
        if( !getFieldValueColorize(field.getTemplate()).isEnabled() ) {
            Rectangle colorRect = new Rectangle();
            colorRect.setFill(getColorValue(field));
            colorRect.setWidth(16);
            colorRect.setHeight(16);
            // Inserted at index 0 so the 16x16 swatch sits to the left of the hex label.
            hBox.getChildren().add(0, colorRect);
        }
        hBox.setAlignment(Pos.CENTER_LEFT);
        return hBox;
    }

    @Override
    public int getFieldValueDefaultColor(EntryField field) {
        // An empty field reports transparent converted to an integer instead of reading null
        // content.
        return ColorUtils.colorToInt(isEmptyValue(field) ? Color.TRANSPARENT : getColorValue(field));
    }

    @Override
    public String getIconId() {
        return "mdi2p-palette-outline";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Color color = getColorValue(field);
        // An empty field opens the picker on transparent, which saveCardEdit later maps back to
        // null.
        final ColorPicker colorPicker = new ColorPicker(color != null ? color :Color.TRANSPARENT);
        setEditWidth(field, colorPicker);
        return colorPicker;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        Color color = ((ColorPicker)node).getValue();

        // Transparent is the picker's "no value" choice, so it clears the content rather than
        // storing a transparent integer.
        field.getContent().setIntContent( color.equals(Color.TRANSPARENT) ? null : ColorUtils.colorToInt(color));
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = super.createDefaultEmptyContent(template);
        // Only a default set on the template is copied; otherwise the content from the base class
        // is left unchanged.
        if( template.getContent().getIntContent() != null ) {
            content.setIntContent(template.getContent().getIntContent());
        }
        return content;
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        ColorPicker colorPicker = (ColorPicker)node;
        // The edit counts as valid only while the picked colour differs from transparent, which is
        // what the editor treats as empty.
        property.bind(Bindings.notEqual(Color.TRANSPARENT, colorPicker.valueProperty()));
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        ColorPicker colorPicker = (ColorPicker)node;
        colorPicker.valueProperty().addListener((observable, oldValue, newValue) -> {
            listener.call(field);
        });
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        final FieldPropertiesBuilder propertiesBuilder = new FieldPropertiesBuilder().addHint(template).addRequired(template).
                add("defaultValue", Color.class, template.getContent().getIntContent() != null ? ColorUtils.colorFromInt(template.getContent().getIntContent()) : Color.TRANSPARENT,
                        (c) -> template.getContent().setIntContent(c==null || c==Color.TRANSPARENT ? null : ColorUtils.colorToInt(c)));
        propertiesBuilder.addUnique(template).addReadonly(template).addDescription(template).addColorize(template);
        return propertiesBuilder.build();
    }

    public Color getColorValue(EntryField field) {
        // Returns null for empty content, so callers such as createCardEdit and the table cell
        // must handle a missing colour.
        return isEmptyValue(field) ? null : ColorUtils.colorFromInt(field.getContent().getIntContent());
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Every pair compares as equal, so sorting by this field leaves entries in their incoming
        // order only if the sort is stable.
        return 0;
    }

    @Override
    public String getTitle() {
        return "field.choice.color";
    }

    @Override
    public Integer getColor(EntryField field) {
        return field.getContent().getIntContent();
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        // Only string values are applied, parsed with Color.web; values of any other type are
        // ignored.
        if( value instanceof String ) {
            ((ColorPicker)node).setValue(Color.web(value.toString()));
        }
    }

    @Override
    public IFieldParser getFieldParser() {
        return (field, value, options) -> {
            try {
                // Null or empty import text clears the field instead of being parsed.
                if (StringUtils.isEmpty(value)) {
                    field.getContent().setIntContent(null);
                } else {
                    field.getContent().setIntContent(ColorUtils.colorToInt(Color.web(value)));
                }
            }catch (Exception e) {
                // Any failure from Color.web on malformed text is wrapped so the import reports it
                // as a field parse error.
                throw new IFieldParser.FieldParseException(e);
            }
        };
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Color> column = new FieldTableColumn<>(field);
        column.setCellFactory(param -> new ColorTableCell<>());
        // Looks up this template's field on the row's entry by UUID and shows its colour, which is
        // null when empty.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(getColorValue(param.getValue().getField(field.getUuid()))));
        // The same transparent-to-null rule as saveCardEdit applies to values committed from the
        // table.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (val, inst) -> inst.getContent().setIntContent(val.equals(Color.TRANSPARENT) ? null : ColorUtils.colorToInt(val))));
        return column;
    }
}
