/*
 * Tree of choice items with check boxes that keeps the chosen item codes in an observable set. The
 * root holds an empty item and is hidden; buildItemsTree(boolean) must be called to fill the tree,
 * and setFilter and onAddNewItem rebuild it from the stored item list. Leaf check boxes add or
 * remove their codes in the set. In single-choice mode, checking one leaf unchecks the others
 * later on the FX thread, and folders uncheck themselves. A filter of codes hides items outside
 * it, but a folder stays visible if any item below it matches, and the tree keeps the selected row
 * and expanded folders across rebuilds.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.utils.ColorUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ChoiceTreeView extends TreeView<ChoiceFieldControllerBase.ChoiceItem> {

    /**
     * Codes of the checked leaves; it starts as a copy of defaultSelected and is kept in step by
     * the leaf listeners added in buildItemsTree.
     */
    private final boolean multi;
    private List<ChoiceFieldControllerBase.ChoiceItem> items;
    private final ObservableSet<Integer> selected;
    /**
     * Null means every item is shown; otherwise only items whose code is in it, plus folders that
     * contain such an item.
     */
    private Set<Integer> filter;

    /**
     * Cell that colors its text with the item's own color when the item asks for that, and with
     * defaultColor otherwise; the no-argument constructor leaves defaultColor null.
     */
    public static class ChoiceItemCheckBoxTreeCell extends CheckBoxTreeCell<ChoiceFieldControllerBase.ChoiceItem>{

        private Color defaultColor;

        public ChoiceItemCheckBoxTreeCell(Color defaultColor){
            super();
            this.defaultColor = defaultColor;
        }

        public ChoiceItemCheckBoxTreeCell(){
            super();
        }

        @Override
        public void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean empty) {

            super.updateItem(item, empty);

            if(item != null && item.color != null && item.useColorForText) {
                setTextFill(ColorUtils.colorFromInt(item.color));
            }else{
                setTextFill(defaultColor);
            }

        }

    }

    public ChoiceTreeView(boolean multi, List<ChoiceFieldControllerBase.ChoiceItem> items, Set<Integer> defaultSelected) {
        super(new CheckBoxTreeItem<>(new ChoiceFieldControllerBase.ChoiceItem()));

        setStyle("-fx-border-width: 0 0 0 0;");

        getRoot().setExpanded(true);
        setShowRoot(false);

        this.multi = multi;
        this.items = items;
        this.selected = FXCollections.observableSet(new HashSet<>(defaultSelected));

        final Color defaultColor =  MementoTheme.isDark() ?  Color.WHITE : Color.BLACK;

        // Text color follows the theme so that uncolored items stay readable on both dark and
        // light backgrounds.
        setCellFactory(tree -> new ChoiceItemCheckBoxTreeCell(defaultColor));

        if( !multi ){
            // In single mode, choosing a leaf row also checks its box; folder rows can be selected
            // but are never checked this way.
            getSelectionModel().selectedItemProperty().addListener((observableValue, oldItem, newItem) -> {
                //prevent folder select in single mode
                if( newItem != null && !newItem.getValue().isFolder() ){
                    ((CheckBoxTreeItem)newItem).setSelected(true);
                }
            });
        }

    }

    public ObservableSet<Integer> getSelected() {
        return selected;
    }

    public void buildItemsTree(boolean expandAll){
        getRoot().getChildren().setAll(buildItemsTree(items, expandAll));

        // Single mode keeps at most one code after user changes, so the row of any one stored code
        // is selected; with several default codes, the set's iteration order decides which one.
        if( !multi && selected.size() > 0 ){
            CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem> selectedTreeItem = findTreeItem((CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>) getRoot(), selected.iterator().next());
            getSelectionModel().select(selectedTreeItem);
        }

    }

    public void setFilter(Set<Integer> filter) {
        this.filter = filter;
        //save selected item
        int selectedCode = getSelectionModel().getSelectedItem() != null ? getSelectionModel().getSelectedItem().getValue().getCode() : -1;

        //save expanded items
        Set<Integer> expandedItems = new HashSet<>();
        processTreeItems(getRoot().getChildren(), i -> {
            if( i.isExpanded() ){
                expandedItems.add(i.getValue().getCode());
            }
        });


        // The tree is rebuilt from the stored items because visibility is decided only when the
        // tree items are created.
        getRoot().getChildren().setAll(buildItemsTree(items, false));
        getSelectionModel().select( findTreeItem((CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>) getRoot(), selectedCode));

        // Replaces the expansion that the rebuild computed with the state saved before it, matched
        // by item code.
        processTreeItems(getRoot().getChildren(), i->{
            i.setExpanded(expandedItems.contains(i.getValue().getCode()));
        });
    }

    public void onAddNewItem(List<ChoiceFieldControllerBase.ChoiceItem> items, ChoiceFieldControllerBase.ChoiceItem item) {
        this.items = items;
        // Single mode holds one code, so the earlier choice is dropped before the new item's code
        // goes in.
        if( !multi ){
            selected.clear();
        }
        selected.add(item.getCode());

        getSelectionModel().clearSelection();
        // Rebuilds the tree with the current filter so the new item appears already checked, since
        // buildItemsTree reads selected.
        setFilter(filter);

        //expand to code
        getSelectionModel().select( findTreeItem((CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>) getRoot(), item.getCode()));
    }

    /**
     * Example: with filter {7}, a folder whose nested leaf has code 7 stays visible even though
     * the folder's own code is not in the filter.
     */
    private boolean isVisibleItem(ChoiceFieldControllerBase.ChoiceItem item){
        if( filter == null || filter.contains(item.getCode()) ){return true;}
        if( item.isFolder() ){
            return ChoiceFieldControllerBase.ChoiceItem.flatItems(item.getChildren()).stream().anyMatch(i -> filter.contains(i.getCode()));
        }
        return false;
    }

    private List<CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>> buildItemsTree(List<ChoiceFieldControllerBase.ChoiceItem> items ,boolean expandAll){

        // Folders with no children are dropped before filtering, so an empty folder never shows.
        return items.stream()
                .filter(i -> !i.isFolder() || i.isFolder() && i.getChildren().size() > 0)
                .filter(this::isVisibleItem)
                .map(i -> {
                    CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem> item = new CheckBoxTreeItem<>(i);
                    // The checked state is set before any listener is added, so building the tree
                    // does not change the selected set.
                    item.setSelected(selected.contains(i.code));
                    item.setGraphic(createChoiceItemImage(i));

                    if( !multi ){
                        // Independent items do not pass checks to their parents or children, so in
                        // single mode checking a leaf does not check its folder.
                        item.setIndependent(true);
                    }

                    if( i.isFolder() ){
                        List<CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>> children = buildItemsTree(i.getChildren(), expandAll);
                        item.getChildren().addAll(children);

                        // Built from the bottom up, so a selected leaf expands its folder, and
                        // that folder's expansion expands each folder above it.
                        item.setExpanded(expandAll
                                || children.stream().anyMatch(CheckBoxTreeItem::isSelected)
                                || children.stream().anyMatch(TreeItem::isExpanded)
                        );

                        //independent node
                        if (!multi) {
                            // Any change to a folder's check box is undone later on the FX thread;
                            // setting it false a second time causes no change, so the cycle stops
                            // there.
                            item.selectedProperty().addListener((observableValue, oldValue, newValue) ->
                                    Platform.runLater(()-> item.setSelected(false))
                            );
                        }
                    }else {
                        item.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
                            // In single mode the other leaves are unchecked after the current
                            // change event is finished; their listeners then remove their codes
                            // from the set.
                            if( !multi && newValue && item.isLeaf() ){
                                Platform.runLater(() -> processTreeItems(ChoiceTreeView.this.getRoot().getChildren(), ti -> {
                                    if( ti.isLeaf() && !Objects.equals(ti.getValue().getCode(), i.getCode())){
                                        ti.setSelected(false);
                                    }
                                }));
                            }
                            // Multi-mode folder checks reach these leaves through
                            // CheckBoxTreeItem, and each leaf records its own code here.
                            if (newValue) {
                                selected.add(item.getValue().getCode());
                            } else {
                                selected.remove(item.getValue().getCode());
                            }
                        });
                    }

                    return item;
                }).collect(Collectors.toList());
    }

    /**
     * The graphic is a folder icon, or the item's icon scaled to 16 px, then a 16 px color square
     * when the color is not used for the text; it is null when none of these apply.
     */
    private Node createChoiceItemImage(ChoiceFieldControllerBase.ChoiceItem item){
        HBox box = new HBox(5);
        if( item.isFolder() ){
            box.getChildren().add(new ImageView(LibraryIconLoader.GET.loadIconById("field_material:ic_folder_128.png", 16)));
        }else if( item.isHaveIcon() ){
            ImageView icon = new ImageView(item.getIcon(32));
            icon.setFitHeight(16);
            icon.setFitWidth(16);
            box.getChildren().add(icon);
        }

        if( item.color != null && !item.useColorForText){
            Rectangle r = new Rectangle();
            r.setFill(ColorUtils.colorFromInt(item.color));
            r.setWidth(16);
            r.setHeight(16);
            box.getChildren().add(r);
        }

        return box.getChildren().size() > 0 ? box : null;
    }

    /**
     * Depth-first search that tests the given item itself before its children; it returns null if
     * no item has the code.
     */
    private CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem> findTreeItem(CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem> item, int code){
        if( item.getValue().getCode() == code ){return item;}
        for(TreeItem<ChoiceFieldControllerBase.ChoiceItem> child : item.getChildren()){
            CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem> found = findTreeItem((CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>) child, code);
            if( found != null ) return found;
        }
        return null;
    }

    /**
     * Visits every item below the given list in pre-order, each parent before its children; the
     * callback is never given the hidden root.
     */
    private void processTreeItems(List<TreeItem<ChoiceFieldControllerBase.ChoiceItem>> items, Consumer<CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>> consumer){
        for(TreeItem<ChoiceFieldControllerBase.ChoiceItem> child: items){
            consumer.accept((CheckBoxTreeItem<ChoiceFieldControllerBase.ChoiceItem>) child);
            if( child.getChildren().size() > 0 ){
                processTreeItems(child.getChildren(), consumer);
            }
        }
    }



}
