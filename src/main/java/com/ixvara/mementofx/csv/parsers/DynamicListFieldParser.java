/*
 * Builds the JSON array of list items that the field stores, from either of two cell forms. A
 * value starting with "[" after trimming goes through Gson as ListItem[], otherwise it is split
 * into lines. Either way the items are written back with the same Gson, so the stored content is
 * always a JSON array or null.
 */
package com.ixvara.mementofx.csv.parsers;

import com.google.gson.JsonParseException;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.DynamicListFieldController.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a list either as the stored JSON array or as text lines, where "* text" is a checked item
 * and "- text" (or a bare line) an unchecked one.
 */
public class DynamicListFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        List<ListItem> items = new ArrayList<>();
        if (StringUtils.isNotBlank(value)) {
            String v = value.trim();
            // Any trimmed value beginning with "[" takes this route, so a text list whose first
            // line starts with "[" is read as JSON too.
            if (v.startsWith("[")) {
                try {
                    items.addAll(Arrays.asList(ModelUtils.gson.fromJson(v, ListItem[].class)));
                } catch (JsonParseException e) {
                    // Gson's message is kept and the cause is chained for the caller.
                    throw new FieldParseException("Can't parse list json: " + e.getLocalizedMessage(), e);
                }
            } else {
                // Splits on both "\n" and "\r\n" line ends; blank lines are dropped.
                for (String line : v.split("\\r?\\n")) {
                    String l = line.trim();
                    if (l.isEmpty()) continue;
                    boolean checked = l.startsWith("* ");
                    // The marker needs a following space: "* Milk" gives ("Milk", checked), "-
                    // Call" gives ("Call", unchecked), while "*Milk" stays the title "*Milk",
                    // unchecked.
                    items.add(new ListItem(checked || l.startsWith("- ") ? l.substring(2).trim() : l, checked));
                }
            }
        }
        // An empty result clears the content instead of storing "[]".
        field.getContent().setStringContent(items.isEmpty() ? null : ModelUtils.gson.toJson(items));
    }
}
