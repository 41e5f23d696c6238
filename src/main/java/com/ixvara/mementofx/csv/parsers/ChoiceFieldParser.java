/*
 * Turns one CSV cell into choice items of the field's template and passes the result to the saver
 * given at construction. The template's controller lists the current items, each title is looked
 * up through findItem (which TreeFieldParser overrides), and new items are created on that same
 * item set. With no add listener, the set is saved back through the controller after the loop,
 * once for all new titles.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Matches item titles to the choice items of the field and hands the matched items to the saver.
 * A single-choice parser takes the whole text as one title. Unknown titles are skipped unless the
 * options allow new items: then an item is created and passed to the add listener, or, without a
 * listener, saved in the template's item list. Titles match ignoring case.
 */
public class ChoiceFieldParser implements IFieldParser<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {
    /**
     * When false the divider is ignored and the whole cell is one title.
     */
    private final boolean multiple;
    private final BiConsumer<EntryField, List<ChoiceItem>> itemsSaver;
    /**
     * Optional; set through the chained setter after construction and read on every parse.
     */
    private Consumer<ChoiceItem> itemAddListener;

    public ChoiceFieldParser(boolean multiple, BiConsumer<EntryField, List<ChoiceItem>> itemsSaver) {
        this.multiple = multiple;
        this.itemsSaver = itemsSaver;
    }

    public ChoiceFieldParser setItemAddListener(Consumer<ChoiceItem> itemAddListener) {
        this.itemAddListener = itemAddListener;
        return this;
    }

    @Override
    public void parse(EntryField field, String value, ChoiceFieldFormatter.ChoiceFieldFormatterOptions options) throws FieldParseException {
        // Null options fall back to the defaults, so the divider and addNewItems always have a
        // value below.
        ChoiceFieldFormatter.ChoiceFieldFormatterOptions o = options != null ? options : getDefaultParserOptions();
        FieldTemplate template = field.getTemplate();
        // Works on this listing for the whole parse; new items go into it, and it is what gets
        // saved when new items were added.
        ChoiceFieldControllerBase.ChoiceItems items = ((ChoiceFieldControllerBase) template.getController()).listItems(template);
        List<ChoiceItem> result = new ArrayList<>();
        // Pattern.quote keeps a divider such as "|" or "." literal. With divider ";" and multiple
        // set, "Red; blue;;Green" gives "Red", " blue", "" and "Green"; after trimming the empty
        // one is skipped. A null value gives no titles.
        String[] titles = value == null ? new String[0] : multiple ? value.split(Pattern.quote(o.divider)) : new String[]{value};
        // Set only for items created while no listener is present, because only those still need
        // saving below.
        boolean added = false;
        for (String t : titles) {
            String title = t.trim();
            if (title.isEmpty()) continue;
            ChoiceItem item = findItem(items, title);
            if (item == null && o.addNewItems) {
                item = items.create(title);
                if (itemAddListener != null) {
                    itemAddListener.accept(item);
                } else {
                    added = true;
                }
            }
            // Drops a title repeated in one cell, keeping the first-seen order.
            if (item != null && !result.contains(item)) {
                result.add(item);
            }
        }
        // One save for all new items; with a listener set, nothing is saved here.
        if (added) {
            ((ChoiceFieldControllerBase) template.getController()).saveItems(template, items.list(), items.isSort(), true);
        }
        // Called even when nothing matched, so the saver then gets an empty list.
        itemsSaver.accept(field, result);
    }

    /**
     * Hook for subclasses that match items differently.
     */
    protected ChoiceItem findItem(ChoiceFieldControllerBase.ChoiceItems items, String title) {
        return items.findByTitle(title);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ChoiceFieldFormatter();
    }
}
