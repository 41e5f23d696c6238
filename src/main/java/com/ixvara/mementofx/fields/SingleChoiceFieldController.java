/*
 * Implements a single-choice field type. The value is one integer code kept in the field content's
 * int slot, and -1 or null means nothing is chosen. Each view resolves that code against the
 * template's current ChoiceItem list. The card editor is an HBox whose first child is a ComboBox,
 * and saving, validation, depend values, change listeners and value setting all reach it through
 * getComboBox. The list menu, table column and CSV parser each write the chosen code back through
 * entry or table edit helpers.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.controllers.ChoiceItemsListController;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.ChoiceContentDependType;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.SingleChoiceFieldFilter;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.SingleChoiceTableCell;
import com.ixvara.mementofx.utils.AlphanumComparator;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

public class SingleChoiceFieldController extends ChoiceFieldControllerBase implements IColoredField {

    /**
     * Code stored when no item is selected. isEmptyValue also treats null int content as empty, so
     * both states mean "no selection".
     */
    public static final int EMPTY_VALUE = -1;

    @Override
    public String getTitle() {
        return "field.type.singlechoice";
    }

    @Override
    public String getCode() {
        return "ft_str_list";
    }

    @Override
    public String getStringValue(final EntryField field) {
        final ChoiceItem item = getSelectedItem(field);
        return item != null ? item.title : "";
    }

    @Override
    public boolean isEmptyValue(final EntryField field) {
        return field.getContent().getIntContent() == null || field.getContent().getIntContent() == EMPTY_VALUE;
    }

    @Override
    public int compare(final EntryField field1, final EntryField field2) {
        return AlphanumComparator.instance.compare(getStringValue(field1), getStringValue(field2));
    }

    protected int getSelectedItemCode(final EntryField field) {
        // Maps null int content to EMPTY_VALUE so callers always get a primitive code they can
        // compare with ==.
        return field.getContent().getIntContent() != null ? field.getContent().getIntContent() : EMPTY_VALUE;
    }

    public ChoiceItem getSelectedItem(final EntryField field) {
        // Looks the code up in the template's item list as it is now, so the result may be null;
        // every caller in this class checks for that.
        return listItems(field.getTemplate()).getByCode(getSelectedItemCode(field));
    }

    @Override
    protected ObservableList<ChoiceItem> addUIControlsToCardEdit(final HBox hBox, final EntryField field, final Pane parent) {
        // The combo box gets its own copy of the template items and preselects the stored one.
        // getComboBox later reads child 0 of this HBox, so the combo box must be the first child
        // added.
        final ChoiceItems choiceItems = listItems(field.getTemplate());
        final ComboBox<ChoiceItem> choiceBox = new ComboBox<>(FXCollections.observableArrayList(choiceItems.list()));
        choiceBox.setCellFactory(param -> new ChoiceItemCell());

        choiceBox.getSelectionModel().select(choiceItems.getByCode(getSelectedItemCode(field)));
        // The button cell is set separately from the cell factory so the closed combo box also
        // shows the icon, not just the open dropdown.
        choiceBox.setButtonCell(new ChoiceItemCell());
        hBox.getChildren().add(choiceBox);

        choiceBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(choiceBox, Priority.ALWAYS);

        // Returns the combo box's live item list, so items added to it later appear in the editor
        // at once.
        return choiceBox.getItems();
    }

    /**
     * Renders an item as its title plus an optional icon, loaded at 32 px and shown at 16x16.
     */
    public static class ChoiceItemCell extends ListCell<ChoiceItem> {
        @Override
        protected void updateItem(ChoiceItem item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell must clear both text and graphic or it would keep
            // showing a previous item.
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                setText(item.title);

                if (item.isHaveIcon()) {
                    ImageView icon = new ImageView(item.getIcon(32));
                    icon.setFitWidth(16);
                    icon.setFitHeight(16);
                    setGraphic(icon);
                } else {
                    setGraphic(null);
                }
            }
        }
    }

    @Override
    public void saveCardEdit(final Node node, final EntryField field) {
        final ComboBox<ChoiceItem> choiceBox = getComboBox(node);
        final ChoiceItem selectItem = choiceBox.getSelectionModel().getSelectedItem();
        // No selection stores EMPTY_VALUE instead of leaving the previous code in place.
        field.getContent().setIntContent(selectItem != null ? selectItem.code : EMPTY_VALUE);
    }

    @Override
    public IFieldFilter getFilter() {
        return new SingleChoiceFieldFilter();
    }

    @Override
    public FieldContent createDefaultEmptyContent(final FieldTemplate template) {
        // Starts as EMPTY_VALUE and switches to the first item flagged as default. Any later
        // default flags are ignored.
        final FieldContent content = new FieldContent();
        content.setIntContent(EMPTY_VALUE);
        listItems(template).list().stream().filter(c -> c.defaultValue).findFirst().ifPresent(c -> {
            content.setIntContent(c.code);
        });

        return content;
    }

    @Override
    public Set<String> getEditDependMasterValues(final Node editView, final FieldTemplate template) {
        final ChoiceItem selectItem = getComboBox(editView).getSelectionModel().getSelectedItem();
        // Depend master values are item codes written as strings, so a selected item with code 3
        // gives {"3"}. No selection gives an empty set.
        return selectItem != null ? Collections.singleton(String.valueOf(selectItem.code)) : Collections.emptySet();
    }

    @Override
    public Set<String> getViewDependMasterValues(final EntryField field) {
        final ChoiceItem selectItem = getSelectedItem(field);
        return selectItem != null ? Collections.singleton(String.valueOf(selectItem.code)) : Collections.emptySet();
    }

    @Override
    public void setEditFieldChangeListener(final Node editView, final EntryField field, final Callback<EntryField, Void> listener) {
        // Calls the listener with the same field object on each selection change. The field
        // content itself is only updated by saveCardEdit.
        getComboBox(editView).getSelectionModel().selectedItemProperty().addListener(observable -> listener.call(field));
    }

    @Override
    public Integer getColor(final EntryField field) {
        final ChoiceItem item = getSelectedItem(field);
        return item != null ? item.color : null;
    }

    @Override
    protected void addItemToCardEdit(final Node node, final ChoiceItem item, final FieldTemplate template) {
        final ComboBox<ChoiceItem> comboBox = getComboBox(node);
        comboBox.getItems().add(item);
        comboBox.getSelectionModel().select(item);
    }

    @Override
    public Node createCardView(final EntryField field, final Pane parent) {
        final Label label = (Label) super.createCardView(field, parent);

        FieldValueColorize colorize = getFieldValueColorize(field.getTemplate());
        colorize.setColor(field, label);

        // The item's own text color is applied only when template-level colorization is off, so it
        // does not override the colors set just above.
        if (!getFieldValueColorize(field.getTemplate()).isEnabled()) {
            applyLabelChoiceItemColor(field, label);
        }

        final ChoiceItem selectItem = getSelectedItem(field);
        if (selectItem != null && selectItem.isHaveIcon()) {
            ImageView icon = new ImageView(selectItem.getIcon(32));
            icon.setFitHeight(16);
            icon.setFitWidth(16);
            label.setGraphic(icon);
        }

        return label;
    }

    @Override
    public int getFieldValueDefaultColor(final EntryField field) {
        final ChoiceItem selectItem = getSelectedItem(field);
        // Prefers the selected item's color and otherwise uses the base default, which covers both
        // no selection and an item without a color.
        return selectItem != null && selectItem.color != null
                ? selectItem.color
                : super.getFieldValueDefaultColor(field);
    }

    private void applyLabelChoiceItemColor(final EntryField field, final Label label) {
        final ChoiceItem selectItem = getSelectedItem(field);
        // Text is colored only when the item has useColorForText set and a non-null color.
        // Removing the "label" style class stops stylesheet rules for that class from overriding
        // the fill set here.
        if (selectItem != null && selectItem.useColorForText && selectItem.color != null) {
            label.setTextFill(ColorUtils.colorFromInt(selectItem.color));
            label.getStyleClass().remove("label");
        }
    }

    @Override
    public Node createListStatusView(final EntryField field) {
        final Label label = (Label) super.createListStatusView(field);
        if (!getFieldValueColorize(field.getTemplate()).isEnabled()) {
            applyLabelChoiceItemColor(field, label);
        }

        return label;
    }

    @Override
    public IFieldParser getFieldParser() {
        // On CSV import only the first parsed item is kept. If nothing parses, EMPTY_VALUE is
        // stored.
        return new ChoiceFieldParser(false, (field, choiceItems) -> field.getContent().setIntContent(choiceItems.size() > 0 ?
                choiceItems.get(0).code : EMPTY_VALUE));
    }

    @Override
    protected ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions() {
        return new ChoiceItemsListController.ChoiceItemsListOptions(false, true, true);
    }

    @Override
    public TemplateContent createDefaultTemplateContent(final String templateUUID) {
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        content.setIntContent(0);
        return content;
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(), new ChoiceContentDependType());
    }

    @Override
    protected List<MenuItem> createChoiceItemMenuItems(Entry entry, EntryField field, MenuButton menuButton) {
        final ChoiceItem selectedItem = getSelectedItem(field);
        // All radio items share one ToggleGroup, so only one appears selected. Items are built
        // only for choices that pass depend filtering.
        final ToggleGroup toggleGroup = new ToggleGroup();

        return filterItemsByDepends(entry, field, listItems(field.getTemplate()).list()).map(choiceItem -> {
            final RadioMenuItem item = new RadioMenuItem(choiceItem.title);
            // The user data holds the item code so that the cancel handler can find the item to
            // reselect.
            item.setUserData(choiceItem.code);
            item.setToggleGroup(toggleGroup);
            item.setMnemonicParsing(false);

            if (choiceItem.isHaveIcon()) {
                final ImageView imageView = new ImageView(choiceItem.getCachedIcon(field.getTemplate(), 24));
                imageView.setFitWidth(16);
                imageView.setFitHeight(16);
                item.setGraphic(imageView);
            }

            // Preselection happens before the listener is attached, so it does not start an edit.
            item.setSelected(selectedItem != null && selectedItem.code == choiceItem.code);
            item.selectedProperty().addListener((observable, oldValue, newValue) -> {
                // Only selection events act. The deselection of the previously chosen item in the
                // same group is ignored.
                if (newValue) {
                    final int selectedItemCode = getSelectedItemCode(field);
                    // If the stored code already equals this item, the edit is skipped. This
                    // covers the cancel handler reselecting the old item, which would otherwise
                    // start a second edit.
                    if (selectedItemCode == choiceItem.code) {
                        return;
                    }

                    // The library is looked up by the template's library UUID. The edit callback
                    // writes this item's code into the edited instance.
                    entry.editField(Database.DB.libraries().get(field.getTemplate().getLibUUID()), field, newValue,
                            (b, inst) -> {
                                inst.getContent().setIntContent(choiceItem.code);
                            },
                            // On cancel edit
                            () -> {
                                // Reselects the menu item whose code matches the one stored before
                                // the edit, undoing the visual toggle. The cast assumes every menu
                                // item carries an Integer code as user data.
                                menuButton.getItems().stream().filter(menuItem -> (int) menuItem.getUserData() == selectedItemCode)
                                .findFirst().ifPresent(i -> ((RadioMenuItem) i).setSelected(true));
                            });
                }
            });
            return item;
        }).collect(Collectors.toList());
    }

    @Override
    protected String getEditInListButtonIconId(final EntryField field) {
        ChoiceItem selected = getSelectedItem(field);
        // Uses the selected item's icon id when it has an icon, and otherwise the base icon.
        return selected != null && selected.isHaveIcon() ? selected.icon : super.getEditInListButtonIconId(field);
    }

    @Override
    public boolean bindEditValidator(final Node node, final BooleanProperty property) {
        // Binds validity to a non-null selection, so the editor is valid only once an item is
        // chosen.
        property.bind(getComboBox(node).getSelectionModel().selectedItemProperty().isNotNull());
        return true;
    }

    public ComboBox<ChoiceItem> getComboBox(final Node node) {
        // Expects the HBox built by addUIControlsToCardEdit, with the combo box at index 0. Any
        // other node fails the casts.
        final HBox hBox = (HBox) node;
        return (ComboBox<ChoiceItem>) hBox.getChildren().get(0);
    }

    @Override
    public void setCardEditValue(final EntryField field, final Node node, final Object value) {
        final ComboBox<ChoiceItem> comboBox = getComboBox(node);
        // Clears the selection first, so a null value leaves the editor with nothing selected.
        comboBox.getSelectionModel().clearSelection();
        if (value == null) {
            return;
        }

        try {
            // Parses the value as a comma-separated choice list. Items the parser adds are
            // appended to the combo box, and the first parsed item is selected. On a parse
            // exception the stack trace is printed and no item is selected unless the callback
            // already ran.
            new ChoiceFieldParser(false, (field1, choiceItems) -> {
                if (choiceItems.size() > 0) {
                    comboBox.getSelectionModel().select(choiceItems.get(0));
                }
            })
            .setItemAddListener(item -> comboBox.getItems().add(item))
            .parse(field, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSupportInnerExportValueFrom(final FieldControllerBase type) {
        // Inner export is accepted only from another single-choice field.
        return type instanceof SingleChoiceFieldController;
    }

    @Override
    public String getIconId() {
        return "mdi2f-form-select";
    }

    @Override
    public FieldTableColumn<?> createTableColumn(final FieldTemplate field, final LocalLibrary library) {
        final FieldTableColumn<ChoiceItem> column = new FieldTableColumn<>(field);
        final ChoiceItems choiceItems = listItems(field);
        // Every cell gets its own copy of the item list captured when the column is built, so
        // items added to the template later are not offered in the column.
        column.setCellFactory(param -> new SingleChoiceTableCell<>(FXCollections.observableArrayList(choiceItems.list())));
        // Each row resolves its field by the template UUID and shows the selected item, or null
        // when there is none.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(getSelectedItem(param.getValue().getField(field.getUuid()))));
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (val, inst) -> {
            // A committed null selection stores EMPTY_VALUE. Otherwise the chosen item's code is
            // stored.
            inst.getContent().setIntContent(val != null ? val.code : EMPTY_VALUE);
        }));
        return column;
    }

    @Override
    protected LibraryFilter.FilterItem createAutoTabFilterItem(FieldTemplate template, ChoiceItem item) {
        // The auto-tab filter matches entries whose field holds exactly this item's code.
        return new LibraryFilter.FilterItem(template.getUuid(), new SingleChoiceFieldFilter.SingleChoiceFieldFilterRule().addCode(item.code));
    }
}
