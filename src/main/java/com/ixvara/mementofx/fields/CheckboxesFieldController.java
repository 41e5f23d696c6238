/*
 * Multi-choice field shown as a group of check boxes, one per choice item, laid out as a vertical
 * column or a wrapping row depending on an option bit in the template. Each box keeps its
 * ChoiceItem as user data. The checked-codes stream, the check helper and the change listeners
 * read that data and cast every child of the edit node to CheckBox. Setting a value clears all
 * boxes, parses comma-separated text, checks the items it matches and appends a box for each item
 * the parser reports as added.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.CheckBoxesContentDependType;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.PropertySheet;

public class CheckboxesFieldController extends MultiChoiceFieldController  {

    @Override
    public String getTitle() {
        return "field.type.checkboxes";
    }

    @Override
    public String getCode() {
        return "ft_checkboxes";
    }

    public Orientation getOrientation(FieldTemplate template){
        // Ex-option bit 16 set means horizontal; unset, including for new templates, means
        // vertical.
        return isExOptionSet(template, 16)
                ? Orientation.HORIZONTAL
                : Orientation.VERTICAL;
    }

    private void setOrientation(FieldTemplate template, Orientation value){
        setExOptionValue(template, 16, value == Orientation.HORIZONTAL);
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        ChoiceItems items = listItems(field.getTemplate());

        Pane group;
        if(getOrientation(field.getTemplate()) == Orientation.VERTICAL){
            group = new VBox();
        }
        else{
            // The row wraps at the field's default edit width, with 5-pixel gaps between boxes in
            // both directions.
            group = new FlowPane(Orientation.HORIZONTAL, 5, 5);
            ((FlowPane)group).setPrefWrapLength(getEditWidthDefault(field));
        }

        Set<Integer> selectedCodes = getSelectedItemCodes(field);

        items.list().forEach(i -> addCheckBox(group, i, selectedCodes));
        return group;
    }

    private void addCheckBox(Pane group, ChoiceItem i, Set<Integer> selectedCodes) {
        CheckBox checkBox = new CheckBox(i.title);
        checkBox.setUserData(i);
        checkBox.setSelected(selectedCodes.contains(i.code));
        group.getChildren().add(checkBox);
    }

    @Override
    public boolean bindEditValidator(Node editNode, BooleanProperty validator) {
        // The validator is true while at least one box is checked. It starts from a constant false
        // and ORs in each box's selected property, so an empty group stays false.
        BooleanBinding binding = BindingUtils.createConstantBooleanBinding(false);
        for (Node child : ((Pane) editNode).getChildren()) {
            binding = Bindings.or(binding, ((CheckBox)child).selectedProperty());
        }
        validator.bind(binding);
        return true;
    }

    @Override
    protected Stream<String> getCheckedItemCodes(Node editNode) {
        // Yields the codes of the checked boxes as strings, in child order.
        return ((Pane)editNode).getChildren().stream().filter(t -> ((CheckBox)t).isSelected()).map(t -> String.valueOf(((ChoiceItem)t.getUserData()).code));
    }

    @Override
    public void setEditFieldChangeListener(Node editView, EntryField entryField, Callback<EntryField, Void> listener) {
        ((Pane) editView).getChildren().stream().forEach(t -> ((CheckBox)t).selectedProperty().addListener(observable -> listener.call(entryField)));
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(), new CheckBoxesContentDependType());
    }

    private void clearChecked(Node editNode) {
        ((Pane)editNode).getChildren().forEach(t -> ((CheckBox)t).setSelected(false));
    }

    private void check(Node editNode, ChoiceItem item) {
        ((Pane)editNode).getChildren().stream().filter(t -> ((ChoiceItem)t.getUserData()).code == item.code).forEach(t -> ((CheckBox)t).setSelected(true));
    }

    @Override
    public void setCardEditValue(EntryField field, Node editView, Object rawValue) {
        // Boxes are cleared first so that checks from an earlier value never remain; a null value
        // leaves every box unchecked.
        clearChecked(editView);

        if(rawValue == null) return;

        try {
            // The parser's result callback checks each parsed item, and its add listener appends a
            // box for a new item that starts out selected.
            new ChoiceFieldParser(true, (entryField, items) -> items.forEach(i -> check(editView, i)))
                    .setItemAddListener(item -> addCheckBox((Pane)editView, item, Collections.singleton(item.code)))
                    .parse(field, rawValue.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            // On a parse failure the trace is printed and the boxes stay as they were left, which
            // is cleared or partly checked.
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isSupportCreateNewItemWhenEditEntry() {
        return false;
    }

    @Override
    public String getIconId() {
        return "bi-ui-checks-grid";
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        List<PropertySheet.Item> properties = super.getFieldProperties(template, controller);
        // Labels are looked up by enum ordinal, so HORIZONTAL reads "field.property.orientation.0"
        // and VERTICAL reads "field.property.orientation.1".
        properties.add(new SingleChoiceFieldPropertyItem("orientation",
                Orientation.class,
                getOrientation(template),
                o -> setOrientation(template, o),
                FXCollections.observableArrayList(Orientation.HORIZONTAL, Orientation.VERTICAL),
                TextUtils.creteStringConverter(s-> CommonStrings.getString("field.property.orientation." + s.ordinal()))));
        return properties;
    }
}
