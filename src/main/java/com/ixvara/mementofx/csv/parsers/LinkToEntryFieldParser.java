/*
 * Fills a link-to-entry field's references with entries from the library the template links to,
 * named the slave library here. Text is split into entry titles that a TitleSearcher resolves.
 * Script values may also carry JSEntry objects, which must belong to that library, and conversion
 * values may carry Entry lists directly. The text and conversion paths set the whole reference
 * list at once and give an empty string content a random UUID, whereas the script path clears the
 * references first and adds entries one by one through the controller.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.search.TitleSearcher;
import com.ixvara.mementofx.triggers.objects.JSEntry;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class LinkToEntryFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        // Empty text returns at once and leaves existing references unchanged.
        if(CommonUtils.isEmpty(value)){
            return;
        }
        String slaveLibraryUUID = getSlaveLibraryUUID(field);
        TitleSearcher searcher = new TitleSearcher(slaveLibraryUUID);
        // split on commas that are not inside double quotes
        String[] entryNames = value.trim().split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
        // Titles with no matching entry are dropped, so the stored list can be shorter than the
        // input; for example, "A, B" with only A found stores just A's UUID.
        field.getContent().setRefs(
                Arrays.stream(entryNames)
                        .map(n -> searcher.find(n.trim()))
                        .filter(Objects::nonNull)
                        .map(Entry::getUUID)
                        .collect(Collectors.toList())
        );
        // The string content gets a fresh random UUID only when it is empty, so an existing value
        // is kept when the field is parsed again.
        if(StringUtils.isEmpty(field.getContent().getStringContent())){
            field.getContent().setStringContent(UUID.randomUUID().toString());
        }
    }

    public String getSlaveLibraryUUID(EntryField field) {
        return LinkToEntryFieldController.getSlaveLibraryUUID(field.getTemplate());
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        // References are cleared first, so every script path, including null, starts from an empty
        // list. A null value then reaches parse as null, which returns without adding anything.
        field.getContent().clearRef();
        TitleSearcher titleSearcher = null;
        if(value != null){
            String slaveLibraryUUID = getSlaveLibraryUUID(field);
            if(value instanceof JSEntry) {
                JSEntry entry = castToJsEntry(value, slaveLibraryUUID);
                addEntryToRef(field, entry.getEntry());
                return;
            }else{
                List list = ScriptUtils.toList(value);
                if(list != null){
                    for (Object o : list) {
                        // Null list items are skipped, and items that are neither JSEntry nor
                        // String are ignored.
                        if(o == null){
                            continue;
                        }
                        if(o instanceof JSEntry){
                            // A JSEntry from another library throws here; entries added before it
                            // stay in place.
                            JSEntry entry = castToJsEntry(o, slaveLibraryUUID);
                            addEntryToRef(field, entry.getEntry());
                        }else if(o instanceof String) {
                            // The searcher is created only when the first string item appears, so
                            // a list holding only JSEntry objects never builds one.
                            if(titleSearcher == null){
                                titleSearcher = new TitleSearcher(slaveLibraryUUID);
                            }
                            Entry entry = titleSearcher.find(((String) o).trim());
                            if (entry != null) {
                                addEntryToRef(field, entry);
                            }
                        }
                    }
                    return;
                }
            }
        }
        // Values that are neither a JSEntry nor a list fall back to the text path through their
        // string form.
        parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
    }

    public void addEntryToRef(EntryField field, Entry entry) {
        ((LinkToEntryFieldController)field.getTemplate().getController()).addEntry(field, entry.getUUID());
    }

    private JSEntry castToJsEntry(Object value, String slaveLibUUID) throws FieldParseException {
        JSEntry entry = (JSEntry) value;
        // Linking is restricted to entries whose library UUID equals the slave library UUID.
        if(!entry.getEntry().getLibUUID().equals(slaveLibUUID)){
            throw new FieldParseException("Entry does not match the library");
        }
        return entry;
    }

    @Override
    public void parseConversionValue(EntryField field, Pair<String, Object> value) throws FieldParseException {
        // This path needs a non-empty list whose first element is an Entry from the slave library.
        // The library check looks only at that first element before every element's UUID is
        // stored.
        if (value.getValue() instanceof List && (((List) value.getValue()).size() > 0
                && ((List) value.getValue()).get(0) instanceof Entry) && (
                        (Entry)((List)value.getValue()).get(0)).getLibUUID().equals(LinkToEntryFieldController.getSlaveLibraryUUID(field.getTemplate()))) {
            field.getContent().setRefs(((List<Entry>) value.getValue()).stream()
                    .map(Entry::getUUID)
                    .collect(Collectors.toList()));
            if(StringUtils.isEmpty(field.getContent().getStringContent())){
                field.getContent().setStringContent(UUID.randomUUID().toString());
            }
        } else {
            IFieldParser.super.parseConversionValue(field, value);
        }
    }
}
