/*
 * Changes only how a title is looked up in ChoiceFieldParser: the whole item tree is flattened and
 * each item's full path is compared with the title before the parent's lookup runs. Splitting,
 * creating new items and saving stay as in the parent.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Tree items are matched by their full path first, then by their own title.
 */
public class TreeFieldParser extends ChoiceFieldParser {
    public TreeFieldParser(boolean multiple, BiConsumer<EntryField, List<ChoiceItem>> itemsSaver) {
        super(multiple, itemsSaver);
    }

    @Override
    protected ChoiceItem findItem(ChoiceFieldControllerBase.ChoiceItems items, String title) {
        List<ChoiceItem> list = items.list();
        // Nested items are included, so a path can name an item at any depth.
        List<ChoiceItem> flat = ChoiceItem.flatItems(list);
        // The full-path comparison is exact and case-sensitive; the first item in flattened order
        // wins, and only with no path match does the parent's title lookup decide.
        return flat.stream().filter(i -> title.equals(i.getFullPath(list))).findFirst()
                .orElseGet(() -> super.findItem(items, title));
    }
}
