/*
 * Provides the shared machinery for choice field types: parsing and saving the item tree, looking
 * items up by code or title, creating items with fresh codes, sorting, auto tab filters,
 * dependency filtering, and the card, in-list and property editors. Subclasses supply how items
 * show in the card editor, how a new item is added to it, the menu for in-list editing and the
 * filter item for each auto tab. listItems always reparses the template's JSON, so each call
 * returns a new tree, and changes reach the template only through saveItems.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.controllers.ChoiceItemsListController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Base of the field types whose values are chosen from a list of items. The items are kept as JSON
 * in the template's string content; option flags are bits of the template's int content.
 */
public abstract class ChoiceFieldControllerBase extends FieldControllerBase
        implements IImportedField, IDependMasterField, IFieldListEditable, IFieldPropertiesEx {

    /**
     * The option flags are bits that can be combined: int content 3 means both auto tabs and edit
     * in list are on.
     */
    private static final int OPTION_AUTO_TABS = 1;
    private static final int OPTION_EDIT_IN_LIST = 2;

    /**
     * A node of the item tree. Items are identified by code, and a folder holds children.
     */
    public static class ChoiceItem implements ITitledObject, Serializable {
        /**
         * The serialized names are the JSON keys in stored lists. Renaming them would stop
         * existing lists from mapping onto these fields.
         */
        @SerializedName("t")
        public String title;
        @SerializedName("c")
        public int code;
        @SerializedName("cl")
        public Integer color;
        @SerializedName("ct")
        public boolean useColorForText;
        @SerializedName("d")
        public boolean defaultValue;
        @SerializedName("i")
        public String icon;
        @SerializedName("f")
        public boolean folder;
        @SerializedName("ch")
        public List<ChoiceItem> children;

        public ChoiceItem() {
        }

        public ChoiceItem(int code, String title) {
            this.code = code;
            this.title = title;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String getTitle() {
            return title;
        }

        public boolean isFolder() {
            return folder;
        }

        public List<ChoiceItem> getChildren() {
            // Created on first access so callers can add children without a null check. flatItems
            // and findPath read the raw field and accept null.
            if (children == null) {
                children = new ArrayList<>();
            }
            return children;
        }

        public boolean isHaveIcon() {
            return StringUtils.isNotEmpty(icon);
        }

        public Image getIcon(int size) {
            return LibraryIconLoader.GET.loadIconById(icon, size);
        }

        /**
         * The icon image kept in the library cache, so lists of many items load each icon once.
         */
        public Image getCachedIcon(FieldTemplate template, int size) {
            // The cache is per library. The key includes both icon id and size, so each size is
            // loaded once. If getIcon returns null, computeIfAbsent records nothing and the next
            // call tries again.
            ConcurrentMap<String, Object> cache = LibraryCommonCache.GET.get(template.getLibUUID()).asMap();
            return (Image) cache.computeIfAbsent("choice_icon_" + icon + "_" + size, k -> getIcon(size));
        }

        /**
         * The items from the top level down to this one, or just this one when it is not found in
         * the roots.
         */
        public List<ChoiceItem> getPathItems(List<ChoiceItem> roots) {
            List<ChoiceItem> path = new ArrayList<>();
            // findPath matches by code, so a copy with the same code finds its place in the tree.
            if (!findPath(roots, path)) {
                path.add(this);
            }
            return path;
        }

        private boolean findPath(List<ChoiceItem> items, List<ChoiceItem> path) {
            if (items == null) {
                return false;
            }
            for (ChoiceItem item : items) {
                // Depth-first search with backtracking: the item is pushed, the search recurses
                // into its children, and the item is popped if the code is not found below it. For
                // example, with Europe(1) holding France(2), which holds Paris(3), a search for 3
                // leaves the path [Europe, France, Paris].
                path.add(item);
                if (item.code == code || findPath(item.children, path)) {
                    return true;
                }
                path.remove(path.size() - 1);
            }
            return false;
        }

        /**
         * Titles from the top level down to this item, e.g. "Europe / France / Paris".
         */
        public String getFullPath(List<ChoiceItem> roots) {
            return getPathItems(roots).stream().map(i -> i.title).collect(Collectors.joining(" / "));
        }

        /**
         * All items of the tree, each parent before its children.
         */
        public static List<ChoiceItem> flatItems(List<ChoiceItem> items) {
            List<ChoiceItem> result = new ArrayList<>();
            if (items != null) {
                for (ChoiceItem item : items) {
                    result.add(item);
                    // Pre-order: [A with children B and C, then D] becomes A, B, C, D.
                    result.addAll(flatItems(item.children));
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            // The exact class check means that instances of different classes are never equal even
            // when their codes match. hashCode uses the code, which is consistent with this.
            return o instanceof ChoiceItem && ((ChoiceItem) o).code == code && o.getClass() == getClass();
        }

        @Override
        public int hashCode() {
            return code;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public static class ChoiceItems implements Serializable {
        @SerializedName("items")
        private List<ChoiceItem> items = new ArrayList<>();
        @SerializedName("sort")
        private boolean sort;

        public ChoiceItems() {
        }

        public ChoiceItems(List<ChoiceItem> items, boolean sort) {
            this.items = new ArrayList<>(items);
            this.sort = sort;
        }

        public static ChoiceItems fromJson(String json) {
            // Null or empty JSON yields an empty list instead of parsing. Malformed JSON makes
            // Gson throw.
            ChoiceItems items = StringUtils.isEmpty(json) ? null : ModelUtils.gson.fromJson(json, ChoiceItems.class);
            if (items == null) {
                items = new ChoiceItems();
            }
            // Guards against JSON whose items value is null, so list() never returns null.
            if (items.items == null) {
                items.items = new ArrayList<>();
            }
            return items;
        }

        public String toJson() {
            return ModelUtils.gson.toJson(this);
        }

        /**
         * The top-level items.
         */
        public List<ChoiceItem> list() {
            // Returns the live list, so changes to it modify this object.
            return items;
        }

        public boolean isSort() {
            return sort;
        }

        /**
         * Searches the whole tree; null when no item has the code.
         */
        public ChoiceItem getByCode(int code) {
            // Walks the whole tree in pre-order on every call.
            return ChoiceItem.flatItems(items).stream().filter(i -> i.code == code).findFirst().orElse(null);
        }

        /**
         * Items in list order whose codes are in the set.
         */
        public List<ChoiceItem> getByCodes(Set<Integer> codes) {
            // The result follows tree order, not the order of the set.
            return ChoiceItem.flatItems(items).stream().filter(i -> codes.contains(i.code)).collect(Collectors.toList());
        }

        /**
         * The first item with this title, ignoring case; null when none.
         */
        public ChoiceItem findByTitle(String title) {
            return ChoiceItem.flatItems(items).stream().filter(i -> StringUtils.equalsIgnoreCase(i.title, title))
                    .findFirst().orElse(null);
        }

        public ChoiceItem create(String title) {
            return create(title, null);
        }

        /**
         * Adds a new item with the next free code, under parent (which becomes a folder) or at the
         * top level when parent is null.
         */
        public ChoiceItem create(String title, ChoiceItem parent) {
            // The next code is the highest code anywhere in the tree plus one. Codes 0, 3 and 7
            // give 8, and an empty tree gives 0.
            int code = ChoiceItem.flatItems(items).stream().mapToInt(i -> i.code).max().orElse(-1) + 1;
            ChoiceItem item = new ChoiceItem(code, title);
            // The parent is looked up by code in this tree, so a parent taken from another copy
            // works. A parent whose code is not found puts the item at the top level.
            ChoiceItem target = parent != null ? getByCode(parent.code) : null;
            (target != null ? target.getChildren() : items).add(item);
            if (target != null) target.folder = true;
            return item;
        }
    }

    public ChoiceItems listItems(FieldTemplate template) {
        return listItems(template, true);
    }

    /**
     * With sorted true, items of a list marked as sorted come ordered by title.
     */
    public ChoiceItems listItems(FieldTemplate template, boolean sorted) {
        ChoiceItems items = ChoiceItems.fromJson(template.getContent().getStringContent());
        // Sorting only reorders the freshly parsed lists, so the stored JSON keeps its order.
        if (sorted && items.isSort()) {
            sortItems(items.list());
        }
        return items;
    }

    private static void sortItems(List<ChoiceItem> items) {
        // Null titles sort as empty strings, ordered by the collator. The method then recurses so
        // every level is sorted.
        items.sort(Comparator.comparing(i -> StringUtils.defaultString(i.title), TextUtils::compareWithCollator));
        items.forEach(i -> {
            if (i.children != null) sortItems(i.children);
        });
    }

    /**
     * With persist true the changed template is stored and pushed at once (items added while an
     * entry is edited); otherwise the library editor saves it.
     */
    public void saveItems(FieldTemplate template, List<ChoiceItem> items, boolean sort, boolean persist) {
        template.getContent().setStringContent(new ChoiceItems(items, sort).toJson());
        if (persist) {
            ModelUtils.updateFieldModel(template);
        }
    }

    public boolean isExOptionSet(FieldTemplate template, int option) {
        Integer value = template.getContent().getIntContent();
        // Null int content means no options are set.
        return value != null && (value & option) != 0;
    }

    public void setExOptionValue(FieldTemplate template, int option, boolean set) {
        Integer value = template.getContent().getIntContent();
        int v = value != null ? value : 0;
        // For example, setting bit 2 on 1 gives 3, and clearing bit 1 from 3 gives 2.
        template.getContent().setIntContent(set ? v | option : v & ~option);
    }

    public boolean isAutoTabs(FieldTemplate template) {
        return isExOptionSet(template, OPTION_AUTO_TABS);
    }

    /**
     * One tab filter per top-level item.
     */
    public List<LibraryFilter> getAutoTabFilters(FieldTemplate template) {
        // Keeps leaf items and folders that have at least one descendant. Each filter id is the
        // template UUID, an underscore and the item's code.
        return listItems(template).list().stream().filter(i -> !i.isFolder() || !ChoiceItem.flatItems(i.children).isEmpty())
                .map(i -> {
                    LibraryFilter filter = new LibraryFilter(template.getUuid() + "_" + i.code, i.title,
                            new LibraryFilter.FilterGroup(createAutoTabFilterItem(template, i)));
                    filter.setUseAsTab(true);
                    return filter;
                }).collect(Collectors.toList());
    }

    protected abstract LibraryFilter.FilterItem createAutoTabFilterItem(FieldTemplate template, ChoiceItem item);

    protected abstract ObservableList<ChoiceItem> addUIControlsToCardEdit(HBox hBox, EntryField field, Pane parent);

    protected abstract void addItemToCardEdit(Node node, ChoiceItem item, FieldTemplate template);

    protected boolean isSupportCreateNewItemWhenEditEntry() {
        return true;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        HBox hBox = new HBox(3);
        // The subclass adds its own controls, and the list it returns is not used here.
        addUIControlsToCardEdit(hBox, field, parent);
        // The plus button appears only when the subclass allows new items and the template is not
        // readonly.
        if (isSupportCreateNewItemWhenEditEntry() && !field.getTemplate().isReadonly()) {
            Button add = new Button("", new FontIcon("fth-plus"));
            add.getStyleClass().add("button-icon");
            add.setFocusTraversable(false);
            add.setOnAction(e -> openDialogEditNewRowAndAdd(hBox, field));
            hBox.getChildren().add(add);
        }
        setEditWidth(field, hBox);
        return hBox;
    }

    /**
     * Asks for the title of a new item, stores it in the template and adds it to the open editor.
     */
    protected void openDialogEditNewRowAndAdd(Node node, EntryField field) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(field.getTemplate().getTitle());
        dialog.setHeaderText(CommonStrings.getString("choice.new_item"));
        // A cancelled dialog or blank input does nothing, and the title is trimmed.
        dialog.showAndWait().map(String::trim).filter(StringUtils::isNotEmpty).ifPresent(title -> {
            // The list is read unsorted so the save below writes the user's order plus the new
            // item, not a title-sorted copy.
            ChoiceItems items = listItems(field.getTemplate(), false);
            // A title that already exists, ignoring case, reuses that item, so no duplicate is
            // created and nothing is saved.
            ChoiceItem item = items.findByTitle(title);
            if (item == null) {
                item = items.create(title);
                saveItems(field.getTemplate(), items.list(), items.isSort(), true);
            }
            // The found or created item is added to the open editor in either case.
            addItemToCardEdit(node, item, field.getTemplate());
        });
    }

    /**
     * Items allowed by the content dependencies of the field for the entry's current master values.
     */
    protected Stream<ChoiceItem> filterItemsByDepends(Entry entry, EntryField field, List<ChoiceItem> items) {
        if (!field.getTemplate().isHaveDepend()) {
            return items.stream();
        }
        FieldDependOptions options = FieldDependOptions.fromTemplate(field.getTemplate());
        // Each item is tested by its code as text. The lambda supplies values read from the entry
        // through FieldDependOptions.viewValues.
        return items.stream().filter(i -> options.test(String.valueOf(i.code), false, false,
                number -> FieldDependOptions.viewValues(entry, number)));
    }

    @Override
    public List<DependValue> getDependMasterValues(FieldTemplate template) {
        // Folders are left out. Each value is the code as text, the same form that
        // filterItemsByDepends tests.
        return ChoiceItem.flatItems(listItems(template).list()).stream().filter(i -> !i.isFolder())
                .map(i -> new DependValue(i.title, String.valueOf(i.code))).collect(Collectors.toList());
    }

    @Override
    public boolean isEditInList(FieldTemplate template) {
        return isExOptionSet(template, OPTION_EDIT_IN_LIST);
    }

    @Override
    public void saveEditInList(FieldTemplate template, boolean value) {
        setExOptionValue(template, OPTION_EDIT_IN_LIST, value);
    }

    protected String getEditInListButtonIconId(EntryField field) {
        return "field_general_flat:list.png";
    }

    protected abstract List<MenuItem> createChoiceItemMenuItems(Entry entry, EntryField field, MenuButton menuButton);

    @Override
    public Node createEditInList(Entry entry, EntryField field) {
        // The icon is loaded at 32 pixels and shown at 24.
        ImageView imageView = new ImageView(LibraryIconLoader.GET.loadIconById(getEditInListButtonIconId(field), 32));
        imageView.setFitHeight(24);
        imageView.setFitWidth(24);
        MenuButton menuButton = new MenuButton("", imageView);
        menuButton.setFocusTraversable(false);
        menuButton.getStyleClass().add("menu-button-without-arrow");
        // Items are built when the menu opens, so they follow the entry's current values.
        menuButton.setOnShowing(e -> menuButton.getItems().setAll(createChoiceItemMenuItems(entry, field, menuButton)));
        // Also filled once now, so the menu has items before it is first shown.
        menuButton.getItems().setAll(createChoiceItemMenuItems(entry, field, menuButton));
        return menuButton;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Subclasses add their own properties by overriding fieldPropertiesBuilder.
        return fieldPropertiesBuilder(template, controller).build();
    }

    protected FieldPropertiesBuilder fieldPropertiesBuilder(FieldTemplate template, ILibraryFieldsGetter controller) {
        return new FieldPropertiesBuilder()
                .addRequired(template)
                .addReadonly(template)
                .addEditInList(template)
                .add("choice_field_auto_tabs", Boolean.class, isAutoTabs(template), b -> setExOptionValue(template, OPTION_AUTO_TABS, b))
                .addDescription(template)
                .addColorize(template);
    }

    protected ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions() {
        return new ChoiceItemsListController.ChoiceItemsListOptions(false, true, true);
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<ChoiceItemsListController> loader = new FXMLLoaderHelper<>("/views/choice_items_list.fxml");
        // The editor gets the unsorted list so it shows the stored order. Its save callback does
        // not persist, leaving that to the library editor.
        loader.getController().setChoiceItems(listItems(template, false),
                (items, sort) -> saveItems(template, items, sort, false), createChoiceItemsListOptions());
        return loader.getLayout();
    }

    @Override
    public String getPropertiesExTitle() {
        return "field.property.choice_items";
    }

    @Override
    public boolean isExpandedExNode() {
        return true;
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    /**
     * Item lists of the same shape carry over when the field type changes between choice types.
     */
    @Override
    public boolean isTemplateContentCompatible(FieldControllerBase controller) {
        // Any choice subtype is accepted, so the item JSON and option bits carry over unchanged.
        return controller instanceof ChoiceFieldControllerBase;
    }
}
