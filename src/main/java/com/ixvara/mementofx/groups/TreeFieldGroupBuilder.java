/*
 * Turns the chosen items of a tree field into group keys. Each key is the item titles along the
 * item's path, joined with " / " and cut to the level given in the option. The option editor
 * offers levels 0 to MAX_LEVEL and saves the level as number text. An option that cannot be read
 * counts as 0.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.mementofx.fields.TreeFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Groups entries by the chosen items of a tree field. The option is the tree level to group by:
 * 0 (default) groups by the chosen items themselves, 1 by their top-level ancestor, and so on.
 */
public class TreeFieldGroupBuilder implements IFieldGroupBuilder {

    /**
     * The highest level offered in the editor; getGroupKeys accepts any number from the option.
     */
    private static final int MAX_LEVEL = 5;

    @Override
    public Node createGroupOptionNode(String option, Consumer<String> saver) {
        ChoiceBox<Integer> choice = new ChoiceBox<>(FXCollections.observableArrayList(0, 1, 2, 3, 4, MAX_LEVEL));
        choice.setConverter(TextUtils.creteStringConverter(l -> l == 0 ? CommonStrings.getString("group.tree.item")
                : String.format(CommonStrings.getString("group.tree.level"), l)));
        // NumberUtils.toInt gives 0 for null or non-numeric text, so such options show as the item
        // level.
        choice.getSelectionModel().select(Integer.valueOf(NumberUtils.toInt(option, 0)));
        // Saves the level as decimal text, which getGroupKeys reads back with the same parse.
        choice.valueProperty().addListener((o, ov, nv) -> saver.accept(String.valueOf(nv)));
        return choice;
    }

    /**
     * Keys are full item paths, cut to the option's level.
     */
    @Override
    public List<String> getGroupKeys(EntryField field, String option) {
        TreeFieldController controller = (TreeFieldController) field.getController();
        int level = NumberUtils.toInt(option, 0);
        List<ChoiceItem> roots = controller.listItems(field.getTemplate()).list();
        Set<Integer> selected = controller.getSelectedItemCodes(field);
        // Walks the flattened tree so chosen items at any depth are found by code.
        return ChoiceItem.flatItems(roots).stream().filter(i -> selected.contains(i.code))
                .map(i -> {
                    List<ChoiceItem> path = i.getPathItems(roots);
                    // For an item path A, B, C: level 0 keeps A / B / C, level 2 gives A / B, and
                    // level 5 is capped at the path length and gives A / B / C. A negative level
                    // counts as 0. The distinct below merges two chosen children of one parent
                    // into a single key at that parent's level.
                    return path.subList(0, level > 0 ? Math.min(level, path.size()) : path.size()).stream()
                            .map(p -> p.title).collect(Collectors.joining(" / "));
                }).distinct().toList();
    }
}
