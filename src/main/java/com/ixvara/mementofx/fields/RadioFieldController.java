/*
 * Builds a single-choice field whose editor is a set of radio buttons, one per choice item of the
 * template. createCardEdit lays the buttons out in a VBox or a wrapping FlowPane, chosen by one
 * extended option bit, and stores their shared ToggleGroup as the pane's user data. The later edit
 * methods (validation, saving, dependency values, change listening and setting a value) get only
 * the Node, so they read that ToggleGroup back from its user data. Each button carries its
 * ChoiceItem as user data, and the selected item's integer code is what gets saved.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.RadioButtonsContentDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.PropertySheet;

public class RadioFieldController extends SingleChoiceFieldController {
    /**
     * Bit in the template's extended options: when set, the buttons flow horizontally, and when
     * clear (the default), they stack vertically.
     */
    public static final int GROUP_ORIENTATION_HORIZONTAL = 0x10;

    public String getTitle(){
        return "field.type.radio";
    }

    public String getCode(){
        return "ft_radiobutton";
    }

    public Orientation getOrientation(FieldTemplate template){
        return isExOptionSet(template, GROUP_ORIENTATION_HORIZONTAL)?Orientation.HORIZONTAL:Orientation.VERTICAL;
    }

    /**
     * Orientation is kept as that single bit, so any value other than HORIZONTAL clears it and
     * reads back as VERTICAL.
     */
    private void setOrientation(FieldTemplate template, Orientation value){
        setExOptionValue(template, GROUP_ORIENTATION_HORIZONTAL, value == Orientation.HORIZONTAL);
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        ChoiceFieldControllerBase.ChoiceItems items = listItems(field.getTemplate());

        Pane group;
        if(getOrientation(field.getTemplate()) == Orientation.VERTICAL) {
             group = new VBox();
        }else{
            // Horizontal layout uses 5 px gaps and wraps at the field's default edit width instead
            // of growing into one long row.
            group = new FlowPane(Orientation.HORIZONTAL, 5, 5);
            ((FlowPane)group).setPrefWrapLength(getEditWidthDefault(field));
        }

        ToggleGroup toggleGroup = new ToggleGroup();
        // The other edit methods receive only this pane, so the group is stored here for them to
        // find.
        group.setUserData(toggleGroup);
        // Read once, then compared against each item's code; if no item has this code, the group
        // starts with no selection.
        int selectedCode = getSelectedItemCode(field);

        items.list().stream().forEach(i ->  addRadioButton(group, toggleGroup, i, selectedCode));

        return group;
    }

    private void addRadioButton(Pane group, ToggleGroup toggleGroup, ChoiceFieldControllerBase.ChoiceItem item,
                                            int selectedCode) {
        RadioButton button = new RadioButton(item.title);
        button.setToggleGroup(toggleGroup);
        button.setUserData(item);

        button.setSelected(selectedCode == item.code);

        group.getChildren().add(button);
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty validProperty) {
        ToggleGroup toggleGroup = (ToggleGroup) node.getUserData();
        // Valid exactly while some button is selected, and it updates automatically as the
        // selection changes or is cleared.
        validProperty.bind(toggleGroup.selectedToggleProperty().isNotNull());
        return true;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        ToggleGroup toggleGroup = (ToggleGroup) node.getUserData();
        // Saves -1 when nothing is selected, otherwise the code of the selected button's
        // ChoiceItem.
        field.getContent().setIntContent(toggleGroup.getSelectedToggle() != null ? getSelectedItemCode(toggleGroup):-1);
    }

    private int getSelectedItemCode(ToggleGroup toggleGroup) {
        // Precondition: a toggle is selected, which is why every caller checks for null first.
        return ((ChoiceItem)toggleGroup.getSelectedToggle().getUserData()).code;
    }

    @Override
    public Set<String> getEditDependMasterValues(Node node, FieldTemplate template) {
        ToggleGroup toggleGroup = (ToggleGroup) node.getUserData();
        // Dependent fields see one string holding the selected code, e.g. code 3 gives {"3"}, or
        // an empty set when nothing is selected.
        return (toggleGroup.getSelectedToggle() != null ? Collections.singleton(String.valueOf(getSelectedItemCode(toggleGroup))) : Collections.emptySet());
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> callback) {
        ToggleGroup toggleGroup = (ToggleGroup) node.getUserData();
        // An invalidation listener fires on any selection change, including clearing it, and the
        // callback gets the field rather than the new value.
        toggleGroup.selectedToggleProperty().addListener(observable -> callback.call(field));
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(), new RadioButtonsContentDependType());
    }

    /**
     * Selects every button whose ChoiceItem code matches; since all share one ToggleGroup,
     * checking several parsed items leaves only the last one selected.
     */
    private void check(Node editNode, ChoiceFieldControllerBase.ChoiceItem item){
        ((Pane)editNode).getChildren().stream().filter(t -> ((ChoiceItem)t.getUserData()).code == item.code).forEach(t -> {
            RadioButton button = (RadioButton) t;
            button.setSelected(true);
        });
    }

    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object obj) {
        ToggleGroup toggleGroup = (ToggleGroup) editNode.getUserData();
        // Clearing first makes a null value leave the editor empty and makes a parsed value
        // replace the old selection.
        toggleGroup.selectToggle(null);

        if(obj == null) return;

        try {
            // Text is split on commas; items the parser reports as added get a new button that
            // starts selected, because their own code is passed as the selected code, and the
            // result callback then checks each parsed item.
            new ChoiceFieldParser(true, (f, items) -> items.forEach(c -> check(editNode, c)))
                    .setItemAddListener(item -> addRadioButton((Pane) editNode, toggleGroup, item, item.code))
                    .parse(field, obj.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            // On a parse failure the trace is printed and no exception reaches the caller.
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isSupportCreateNewItemWhenEditEntry() {
        return false;
    }

    @Override
    public String getIconId() {
        return "bi-ui-radios-grid";
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        List<PropertySheet.Item> result = super.getFieldProperties(template, controller);
        // Label text is looked up by enum ordinal, e.g. HORIZONTAL (ordinal 0) uses
        // "field.property.orientation.0".
        result.add(new SingleChoiceFieldPropertyItem("orientation", Orientation.class,
                getOrientation(template), o -> setOrientation(template, o),
                FXCollections.observableArrayList(Orientation.HORIZONTAL, Orientation.VERTICAL),
                TextUtils.creteStringConverter(s -> CommonStrings.getString("field.property.orientation."+s.ordinal()))
        ));
        return result;
    }
}
