/*
 * Manages a field whose choice items form a tree. It reads the selected item codes from an entry
 * field and matches them against the flattened tree, producing titles or full paths for display,
 * export, scripting and dependencies. The selection is edited in a ChoiceTreeView, placed in a
 * MenuButton on the card editor or in a Popover for in-list editing. Three template options
 * (multiselection, expand all, full path) steer these views, and every save path shown writes the
 * selection as comma-joined integer codes. Open popovers are tracked per template UUID in a static
 * map, so a second click closes the open one instead of stacking another.
 */
package com.ixvara.mementofx.fields;

import atlantafx.base.controls.Popover;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ChoiceItemsTreeController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.TreeFieldExporter;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.TreeFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.TreeContentDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.dialogs.EditTreeItemDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.TreeFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.TreeFieldGroupBuilder;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.ChoiceTreeTableCell;
import com.ixvara.mementofx.ui.controls.ChoiceTreeView;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Scriptable;

public class TreeFieldController extends MultiChoiceFieldController {
    /**
     * Option keys for setExOptionValue and isExOptionSet on the template. The values are distinct
     * powers of two (64, 128, 256).
     */
    private static final int MULTISELECTION_OPTION = 64;
    private static final int EXPAND_ALL_OPTION = 128;
    private static final int DISPLAY_ITEM_PATH = 256;

    public void setAllowMultiSelection(FieldTemplate template, boolean value) {
        setExOptionValue(template, MULTISELECTION_OPTION, value);
    }

    public boolean isAllowMultiSelection(FieldTemplate template) {
        return isExOptionSet(template, MULTISELECTION_OPTION);
    }

    public void setExpandAllByDefault(FieldTemplate template, boolean value) {
        setExOptionValue(template, EXPAND_ALL_OPTION, value);
    }

    public boolean isExpandAllByDefault(FieldTemplate template) {
        return isExOptionSet(template, EXPAND_ALL_OPTION);
    }

    public void setDisplayItemPath(FieldTemplate template, boolean value) {
        setExOptionValue(template, DISPLAY_ITEM_PATH, value);
    }

    public boolean isDisplayItemPath(FieldTemplate template) {
        return isExOptionSet(template, DISPLAY_ITEM_PATH);
    }


    @Override
    public String getTitle() {
        return "field.type.tree";
    }

    @Override
    public String getCode() {
        return "ft_tree";
    }

    /**
     * Flattens the template's tree into one list. The order of this list, not the order of
     * selection, sets the output order wherever selected items are listed.
     */
    public List<ChoiceFieldControllerBase.ChoiceItem> flatItems(FieldTemplate template) {
        return ChoiceFieldControllerBase.ChoiceItem.flatItems(listItems(template).list());
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<ChoiceItemsTreeController> loader = new FXMLLoaderHelper<>("/views/choice_items_tree.fxml");
        loader.getController().setChoiceItems(listItems(template, false),
                (items, sort) -> saveItems(template, items, sort, false));
        return loader.getLayout();
    }

    @Override
    public String getStringValue(EntryField field, String delimiter) {
        Set<Integer> selected = getSelectedItemCodes(field);
        return getStringValue(field.getTemplate(), delimiter, selected);
    }

    /**
     * Codes that match no flattened item are dropped, and an empty selection yields an empty
     * string. Example: flattened order [3 "Fruit", 7 "Apple"], selected {7, 3} and delimiter "; "
     * give "Fruit; Apple" with full path off.
     */
    @NotNull
    private String getStringValue(FieldTemplate field, String delimiter, Set<Integer> selected) {
        // getFullPath is given the top-level item list rather than the flat one.
        List<ChoiceFieldControllerBase.ChoiceItem> items = listItems(field).list();
        boolean fullPath = isDisplayItemPath(field);
        return flatItems(field).stream().filter(i -> selected.contains(i.code))
                .map(i -> fullPath?i.getFullPath(items):i.title).collect(Collectors.joining(delimiter));
    }

    @Override
    protected List<ChoiceFieldControllerBase.ChoiceItem> getAllItems(FieldTemplate template) {
        return flatItems(template);
    }

    @Override
    public Node createListStatusView(EntryField field) {
        // The base view handles the plain-title case; only full-path display is rendered here,
        // right-aligned at 12px.
        if (!isDisplayItemPath(field.getTemplate())) {
            return super.createListStatusView(field);
        }
        List<ChoiceFieldControllerBase.ChoiceItem> items = listItems(field.getTemplate()).list();
        @NotNull TextFlow textFlow = createItemsTextFlow(field, "-fx-font-size:12;", choiceItem -> choiceItem.getFullPath(items));
        textFlow.setTextAlignment(TextAlignment.RIGHT);
        return textFlow;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // Full-path display uses the same text flow as the list view, but at 14px and without
        // right alignment.
        if (!isDisplayItemPath(field.getTemplate())) {
            return super.createCardView(field, parent);
        }
        List<ChoiceFieldControllerBase.ChoiceItem> items = listItems(field.getTemplate()).list();
        return createItemsTextFlow(field, "-fx-font-size:14;", choiceItem -> choiceItem.getFullPath(items));
    }

    /**
     * Builds a fixed layout: the MenuButton is child 0 of the HBox, and its first menu item is a
     * CustomMenuItem wrapping the tree. getMenuButton and getEditTreeView rely on this layout. An
     * empty list is returned because the selection lives in the tree's own set.
     */
    @Override
    protected ObservableList<ChoiceFieldControllerBase.ChoiceItem> addUIControlsToCardEdit(HBox hBox, EntryField field, Pane parent) {
        ChoiceFieldControllerBase.ChoiceItems choiceItems = listItems(field.getTemplate());
        MenuButton mb = new MenuButton(getStringValue(field));
        mb.getStyleClass().add("no-highlight-menu-button");
        mb.getStyleClass().add("button-outlined");
        String delimiter = getMultiJsonOptions(field.getTemplate()).getDelimiter();

        ChoiceTreeView itemsTree = new ChoiceTreeView(isAllowMultiSelection(field.getTemplate()), choiceItems.list(), getSelectedItemCodes(field));
        // Each change to the tree's selection rebuilds the button caption from the current set,
        // using the delimiter read once above.
        itemsTree.getSelected().addListener((SetChangeListener<Object>) change -> mb.setText(getStringValue(field.getTemplate(), delimiter, itemsTree.getSelected())));
        itemsTree.buildItemsTree(isExpandAllByDefault(field.getTemplate()));
        CustomMenuItem customMenuItem = new CustomMenuItem(itemsTree);
        // Keeps the menu open while tree nodes are clicked, so several items can be picked in one
        // opening.
        customMenuItem.setHideOnClick(false);
        mb.getItems().add(customMenuItem);
        hBox.getChildren().add(mb);
        mb.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(mb, Priority.ALWAYS);
        return FXCollections.emptyObservableList();
    }

    /**
     * Scans the selected items in flattened order and takes the icon of the first one that has an
     * icon, falling back to the generic list icon when none does.
     */
    @Override
    protected String getEditInListButtonIconId(EntryField field) {
        Set<Integer> selected = getSelectedItemCodes(field);
        return flatItems(field.getTemplate()).stream().filter(i->selected.contains(i.code))
                .filter(ChoiceFieldControllerBase.ChoiceItem::isHaveIcon).map(c->c.icon).findFirst().orElse("field_general_flat:list.png");
    }

    @Override
    public Node createEditInList(Entry entry, EntryField field) {
        Button button = new Button();
        button.setFocusTraversable(false);
        button.setContentDisplay(ContentDisplay.CENTER);
        button.getStyleClass().add("menu-button-without-arrow");
        // The icon is loaded at size 32 and shown at 24x24.
        ImageView imageView = new ImageView(LibraryIconLoader.GET.loadIconById(getEditInListButtonIconId(field), 32));
        imageView.setFitHeight(24);
        imageView.setFitWidth(24);
        button.setGraphic(imageView);
        button.setOnAction(actionEvent -> showPopupTreeView(entry, field, button));
        return button;
    }

    /**
     * Static, so it is shared by every controller instance and every entry. At most one popover
     * per field template UUID is tracked at a time.
     */
    private static final Map<String, Popover> currentEditFieldPopOvers = new HashMap<>();

    /**
     * Default saver: writes the chosen codes comma-joined into the field through entry.editField,
     * using the library looked up by the template's library UUID.
     */
    private void showPopupTreeView(Entry entry, EntryField field, Button button) {
        showPopupTreeView(entry, field, button, (selected)->{
            entry.editField(Database.DB.libraries().get(field.getTemplate().getLibUUID()), field, selected,
                    (codes, inst) -> inst.getContent().setStringContent(codes.stream().map(String::valueOf)
                            .collect(Collectors.joining(","))), () -> {});
        });
    }

    public void showPopupTreeView(Entry entry, EntryField field, Button button, Consumer<Set<Integer>> saver) {
        ChoiceFieldControllerBase.ChoiceItems choiceItems = listItems(field.getTemplate());
        ChoiceTreeView itemsTree = new ChoiceTreeView(isAllowMultiSelection(field.getTemplate()), choiceItems.list(), getSelectedItemCodes(field));
        itemsTree.buildItemsTree(isExpandAllByDefault(field.getTemplate()));

        // Limits the visible items to those that filterItemsByDepends keeps for this entry, so
        // dependency rules on other fields can hide branches.
        Set<Integer> filteredItems = filterItemsByDepends(entry, field, ChoiceFieldControllerBase.ChoiceItem.flatItems(choiceItems.list()))
                .map(ChoiceFieldControllerBase.ChoiceItem::getCode).collect(Collectors.toSet());
        itemsTree.setFilter(filteredItems);

        // A popover already open for this field is closed instead of opening another one
        if (currentEditFieldPopOvers.containsKey(field.getTemplate().getUuid())) {
            currentEditFieldPopOvers.get(field.getTemplate().getUuid()).hide();
            return;
        }
        VBox.setMargin(itemsTree, new Insets(5, 5, 5, 5));
        VBox vBox = new VBox(5, itemsTree);


        Popover popup = new Popover(vBox);
        popup.setTitle(field.getTemplate().getTitle());
        Bounds bounds = button.getBoundsInLocal();
        Bounds screenBounds = button.localToScreen(bounds);
        // Places the arrow by screen half. If the button's top edge is above the middle of the
        // primary screen the arrow goes top-left, otherwise bottom-left. Example: screen height
        // 1080, button at y=300, 300 < 540 gives TOP_LEFT.
        popup.setArrowLocation(screenBounds.getMinY()<Screen.getPrimary().getBounds().getHeight()/2?Popover.ArrowLocation.TOP_LEFT:Popover.ArrowLocation.BOTTOM_LEFT);
        popup.setCloseButtonEnabled(true);
        popup.setHeaderAlwaysVisible(true);

        // Hiding, by the close button or otherwise, frees the UUID slot. It calls the saver only
        // when the tree's selection differs from the stored codes, so closing without changes
        // writes nothing.
        popup.setOnHidden(windowEvent -> {
            currentEditFieldPopOvers.remove(field.getTemplate().getUuid());
            if (!getSelectedItemCodes(field).equals(itemsTree.getSelected())) {
                saver.accept(itemsTree.getSelected());
            }
        });
        popup.show(button);
        // Registered after show, so the toggle check above sees it from the next click on.
        currentEditFieldPopOvers.put(field.getTemplate().getUuid(), popup);
    }

    @Override
    protected Stream<String> getCheckedItemCodes(Node node) {
        return getEditTreeView(node).getSelected().stream().map(String::valueOf);
    }

    /**
     * Expects the HBox built by addUIControlsToCardEdit; any other node fails the cast.
     */
    public MenuButton getMenuButton(Node node) {
        HBox hBox = (HBox) node;
        return (MenuButton) hBox.getChildren().get(0);
    }

    public ChoiceTreeView getEditTreeView(Node editNode) {
        MenuButton menuButton = getMenuButton(editNode);
        // Assumes the first menu item is the CustomMenuItem holding the tree.
        return (ChoiceTreeView) ((CustomMenuItem)menuButton.getItems().get(0)).getContent();
    }

    @Override
    public void setEditFieldChangeListener(Node editView, EntryField field, Callback<EntryField, Void> listener) {
        ChoiceTreeView treeView = getEditTreeView(editView);
        // Fires once per element added or removed, so replacing a selection can call the listener
        // several times.
        treeView.getSelected().addListener((SetChangeListener<Object>) observable -> {
            listener.call(field);
        });
    }

    @Override
    protected FieldPropertiesBuilder fieldPropertiesBuilder(FieldTemplate template, ILibraryFieldsGetter controller) {
        return super.fieldPropertiesBuilder(template, controller)
                .add("tree_field_multiselect", Boolean.class, isAllowMultiSelection(template), b -> setAllowMultiSelection(template, b))
                .add("tree_field_expand", Boolean.class, isExpandAllByDefault(template), b -> setExpandAllByDefault(template, b))
                .add("tree_field_full_path", Boolean.class, isDisplayItemPath(template), b -> setDisplayItemPath(template, b));
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // The validity property stays bound, turning true while at least one item is selected and
        // false when the selection is empty.
        property.bind(Bindings.size(getEditTreeView(node).getSelected()).isNotEqualTo(0));
        return true;
    }

    @Override
    public IFieldParser getFieldParser() {
        // The parser is created with multiselection on regardless of the template option, and
        // stores the matched items as comma-joined codes.
        return new TreeFieldParser(true, (field, choiceItems) -> field.getContent().setStringContent(choiceItems.stream().map(i->String.valueOf(i.code)).collect(Collectors.joining(","))));
    }

    @Override
    public IFieldExporter getExporter() {
        return new TreeFieldExporter();
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        // The tree's selection is cleared first, so a null value leaves nothing selected.
        ObservableSet<Integer> selected = getEditTreeView(node).getSelected();
        selected.clear();
        if (value == null) {
            return;
        }
        try {
            // Both the result callback and the item-add listener put codes into the same selection
            // set. The value is split on ",", and parse failures are printed, not rethrown.
            new TreeFieldParser(isAllowMultiSelection(field.getTemplate()),
                    (field1, choiceItems) -> choiceItems.forEach(c -> selected.add(c.getCode())))
                    .setItemAddListener(item -> selected.add(item.getCode()))
                    .parse(field, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        // Dependencies can both toggle visibility and restrict this tree's content.
        return Arrays.asList(new VisibleFieldDependType(), new TreeContentDependType());
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        // Flat items, the item tree, the delimiter and the path option are captured once here.
        // Cells keep using these values until the column is created again.
        FieldTableColumn<List<ChoiceFieldControllerBase.ChoiceItem>> column = new FieldTableColumn<>(field);
        List<ChoiceFieldControllerBase.ChoiceItem> flatItems = flatItems(field);
        ChoiceFieldControllerBase.ChoiceItems items = listItems(field);
        String delimiter = getMultiJsonOptions(field).getDelimiter();
        boolean displayPath = isDisplayItemPath(field);
        column.setCellFactory(param -> new ChoiceTreeTableCell(field, displayPath, delimiter, items));
        column.setCellValueFactory(param -> {
            // Each row's value is the list of its selected items in flattened order.
            Set<Integer> selected = getSelectedItemCodes(param.getValue().getField(field.getUuid()));
            return new SimpleObjectProperty<>(flatItems.stream().filter(c->selected.contains(c.getCode()))
                    .collect(Collectors.toList()));
        });
        // Edits are committed through TableUtils and written back as comma-joined codes.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field,
                (val, inst)->inst.getContent().setStringContent(val.stream().map(i -> String.valueOf(i.code)).collect(Collectors.joining(",")))));
        return column;
    }

    @Override
    protected LibraryFilter.FilterItem createAutoTabFilterItem(FieldTemplate template, ChoiceFieldControllerBase.ChoiceItem item) {
        // An auto tab filters on the single code of the tab's item.
        return new LibraryFilter.FilterItem(template.getUuid(), new TreeFieldFilter.TreeFieldFilterRule().addCode(item.code));
    }

    @Override
    public IFieldFilter getFilter() {
        return new TreeFieldFilter();
    }

    /**
     * For every selected item, collects as strings the codes of the items that getPathItems
     * returns for it. They go into one set, so an item shared by several paths appears once.
     */
    private Set<String> getDependMasterValues(Set<Integer> selected, FieldTemplate template) {
        List<ChoiceFieldControllerBase.ChoiceItem> items = listItems(template).list();
        return flatItems(template).stream().filter(i -> selected.contains(i.getCode()))
                .flatMap(i->i.getPathItems(items).stream()).map(i -> String.valueOf(i.code))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<String> getEditDependMasterValues(Node editView, FieldTemplate template) {
        return getDependMasterValues(getEditTreeView(editView).getSelected(), template);
    }

    @Override
    public Set<String> getViewDependMasterValues(EntryField field) {
        return getDependMasterValues(getSelectedItemCodes(field), field.getTemplate());
    }

    /**
     * Offers every item in the tree as a dependency value, labelled with its full path and keyed
     * by its code.
     */
    @Override
    public List<DependValue> getDependMasterValues(FieldTemplate template) {
        List<ChoiceFieldControllerBase.ChoiceItem> items = listItems(template).list();
        return flatItems(template).stream().map(c -> new DependValue(c.getFullPath(items), String.valueOf(c.code)))
                        .collect(Collectors.toList());
    }

    @Override
    public String getRawStringValue(EntryField field) {
        // Always uses full paths and a "," separator, ignoring the display-path option and the
        // configured delimiter.
        List<ChoiceFieldControllerBase.ChoiceItem> items = listItems(field.getTemplate()).list();
        return getSelected(field).stream().map(i -> i.getFullPath(items)).collect(Collectors.joining(","));
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        List<ChoiceFieldControllerBase.ChoiceItem> items = listItems(field.getTemplate()).list();
        // Scripts receive the selected items' full paths as a list, in flattened order.
        return new ScriptableList(scope, getSelected(field).stream().map(i -> i.getFullPath(items)).collect(Collectors.toList()));
    }

    private List<ChoiceFieldControllerBase.ChoiceItem> getSelected(EntryField field) {
        Set<Integer> selected = getSelectedItemCodes(field);
        return flatItems(field.getTemplate()).stream()
                .filter(i -> selected.contains(i.getCode()))
                .collect(Collectors.toList());
    }

    /**
     * Shows a dialog for a new item and returns after it closes. On confirmation the new item is
     * created from the dialog's key and value, the whole list is saved, and then the item is added
     * to the open tree.
     */
    @Override
    protected void openDialogEditNewRowAndAdd(Node node, EntryField field) {
        EditTreeItemDialog dialog = new EditTreeItemDialog(listItems(field.getTemplate()).list());
        MementoApp.app.initTheme(dialog);

        dialog.showAndWait().ifPresent(p -> {
            // The list is loaded with the second argument false, as in the properties editor, and
            // this same list is saved back.
            ChoiceFieldControllerBase.ChoiceItems choiceItems = listItems(field.getTemplate(), false);
            ChoiceFieldControllerBase.ChoiceItem newItem = choiceItems.create(p.getKey(), p.getValue());
            // The save precedes addItemToCardEdit, which reads listItems for the template again
            // when inserting the new item into the tree.
            saveItems(field.getTemplate(), choiceItems.list(), choiceItems.isSort(), true);
            addItemToCardEdit(node, newItem, field.getTemplate());
        });
    }

    @Override
    protected void addItemToCardEdit(Node node, ChoiceFieldControllerBase.ChoiceItem item, FieldTemplate template) {
        ChoiceTreeView treeView = getEditTreeView(node);
        treeView.onAddNewItem(listItems(template).list(), item);
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new TreeFieldGroupBuilder();
    }

    @Override
    public List<String> getStringValues(EntryField field) {
        List<ChoiceFieldControllerBase.ChoiceItem> items = listItems(field.getTemplate()).list();
        // Same full-path mapping as getRawStringValue, but returned as separate strings.
        return getSelected(field).stream().map(i -> i.getFullPath(items)).collect(Collectors.toList());
    }

    @Override
    public String getIconId() {
        return "mdoal-account_tree";
    }
}
