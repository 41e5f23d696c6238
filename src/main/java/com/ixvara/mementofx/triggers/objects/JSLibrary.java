/*
 * Exposes one local library to Rhino scripts as a JS object of class "Library", through which
 * scripts read its title and id, list, search and look up entries, create entries, and find
 * entries that link to a given one. init must run first, because every method reads the library
 * field. Each call reads entry models and field templates from Database.DB again and wraps each
 * Entry through createJSEntry. getEntriesStream is shared by entries() and linksTo(), and only
 * those two are narrowed by a filter set through setFilter.
 */
package com.ixvara.mementofx.triggers.objects;

import com.google.api.client.util.Base64;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.search.TitleSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSLibrary extends ScriptableObject {
    private static final Logger log = LoggerFactory.getLogger(JSLibrary.class);
    /**
     * Set by init and dereferenced by every method, so a script call made before init fails.
     */
    private LocalLibrary library;
    /**
     * Null means no narrowing. Only getEntriesStream reads it, so lastEntry, firstEntry, find,
     * findByKey and findById ignore it.
     */
    private LibraryFilter filter;

    public void init(LocalLibrary library) {
        this.library = library;
    }

    @Override
    public String getClassName() {
        return "Library";
    }

    @JSGetter
    public String title() {
        return library.getTitle();
    }

    @JSFunction
    public ScriptableList entries() {
        return new ScriptableList(this, getEntriesStream().map(this::createJSEntry).collect(Collectors.toList()));
    }

    /**
     * Sorts all models by mCreateTime descending and then keeps status 0, so the first survivor is
     * the newest live entry, or null if there is none. For example, create times 5 (status 0), 9
     * (other status) and 7 (status 0) give the entry created at 7.
     */
    @JSFunction
    public JSEntry lastEntry() {
            Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
            return Database.DB.entries(library.getUuid()).values().stream()
                    .sorted(Comparator.comparingLong((EntryModel3 e) -> e.mCreateTime).reversed())
                    .filter(m -> m.getStatus() == 0)
                    .findFirst()
                    .map(e -> createJSEntry(Entry.create(e, fields, library.getUuid())))
                    .orElse(null);
    }

    /**
     * Mirrors lastEntry in ascending order, so with the same times 5, 9 and 7 it returns the entry
     * created at 5.
     */
    @JSFunction
    public JSEntry firstEntry() {
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        return Database.DB.entries(library.getUuid()).values().stream()
                .sorted(Comparator.comparingLong(e -> e.mCreateTime))
                .filter(m -> m.getStatus() == 0)
                .findFirst()
                .map(e -> createJSEntry(Entry.create(e, fields, library.getUuid())))
                .orElse(null);
    }

    @JSFunction
    public JSEntry prevEntry(JSEntry entry) {
        // Delegates to the entry itself, so this library's data and filter play no part.
        return entry.prevEntry();
    }

    @JSFunction
    public ScriptableList fields() {
        List<Object> titles = new ArrayList<>();
        // The order comes from FieldTemplate's natural ordering, and only titles reach the script.
        ModelUtils.getFields(library.getUuid()).stream().sorted().map(FieldTemplate::getTitle).forEach(titles::add);
        return new ScriptableList(this, titles);
    }

    /**
     * Returns status 0 entries only, newest first, narrowed by the filter when one is set (a
     * widget's). Each call reads the entries and field templates again.
     */
    public Stream<Entry> getEntriesStream() {
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        Stream<Entry> entries = Database.DB.entries(library.getUuid()).values().stream()
                .filter(m -> m.getStatus() == 0)
                .map(e -> Entry.create(e, fields, library.getUuid()))
                .sorted(Comparator.comparingLong(Entry::getCreateTime).reversed());
        // With a filter set, the lazy stream is collected into a list first, so every live entry
        // is built before filtering.
        return filter == null ? entries : filter.filter(entries.collect(Collectors.toList())).stream();
    }

    @JSFunction
    public ScriptableList find(String query) {
        // A new service is made for each call and limited to this library's uuid. The search runs
        // synchronously and skips the filter.
        SearchService searchService = new SearchService();
        searchService.setFilter(Collections.singleton(library.getUuid()));
        List<Entry> entries = searchService.searchSync(query);
        return new ScriptableList(this, entries.stream().map(this::createJSEntry).collect(Collectors.toList()));
    }

    @JSFunction
    public JSEntry findByKey(String name) {
        TitleSearcher searcher = new TitleSearcher(library.getUuid());
        Entry entry = searcher.find(name);
        // Returns null when the title searcher finds no match.
        return entry != null ? createJSEntry(entry) : null;
    }

    /**
     * Every entry returned to scripts passes through here.
     */
    protected JSEntry createJSEntry(Entry item) {
        return JSEntry.create(item, this);
    }

    @JSFunction
    public JSEntry create(final NativeObject object) {
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        Entry entry = Entry.createEmpty(fields, library.getUuid());
        JSEntry jsEntry = createJSEntry(entry);

        // Persistence stays off only for the field loop. It is switched back on before
        // entry.persistAndPush() runs once, after all values are set.
        jsEntry.setPersist(false);
        //enumerates fields
        fields.stream().filter(field -> object.containsKey(field.getTitle())).forEach(field -> {
            String value = Context.toString(object.get(field.getTitle()));
            jsEntry.set(field.getTitle(), value);
        });

       jsEntry.setPersist(true); //persist and push to service & index to search
       entry.persistAndPush();

        // Entries of encrypted libraries are never added to the search index.
        if(!library.isEncrypted()) {
            Search.GET.indexAsync(library.getUuid(), entry);
        }
        return jsEntry;
    }

    @JSFunction
    public JSEntry createByIds(final NativeObject object) {
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        Entry entry = Entry.createEmpty(fields, library.getUuid());
        JSEntry jsEntry = createJSEntry(entry);

        jsEntry.setPersist(false);
        //enumerates fields
        fields.stream().filter(field -> object.containsKey(field.getUuidBase64())).forEach(field -> {
            String id = field.getUuidBase64();
            jsEntry.setById(id, object.get(id));
        });

        jsEntry.setPersist(true); //persist and push to service & index to search
        entry.persistAndPush();

        if(!library.isEncrypted()) {
            Search.GET.indexAsync(library.getUuid(), entry);
        }
        return jsEntry;
    }

    @JSFunction
    public ScriptableList linksTo(JSEntry entry) {
        String entryUUID = entry.getEntry().getUUID();
        // Scans the same status 0, filtered stream as entries(). An entry matches as soon as any
        // link-to-entry field holds the given UUID, so the cost grows with entries times fields.
        return new ScriptableList(this, getEntriesStream().filter(e -> {
            for(final EntryField f : e.getFields()) {
                if(f.getTemplate().getController() instanceof LinkToEntryFieldController &&
                        LinkToEntryFieldController.isHaveLink(f, entryUUID)) {
                    return true;
                }
            }
            return false;
        }).map(this::createJSEntry).collect(Collectors.toList()));
    }

    @JSFunction
    public JSEntry findById(String id) {
        // The script passes the Base64 form of the entry key, and the decoded text is used for the
        // map lookup. Status and filter are not checked, and a missing key yields null.
        String innerId = new String(Base64.decodeBase64(id));
        EntryModel3 entryModel = Database.DB.entries(library.getUuid()).get(innerId);
        return entryModel != null ? createJSEntry(Entry.create(entryModel, ModelUtils.getFields(library.getUuid()), library.getUuid())) : null;
    }

    @JSGetter
    public String id() {
        return library.getUuidBase64();
    }

    /**
     * Takes effect on the next entries() or linksTo() call, and null removes the narrowing.
     */
    public void setFilter(LibraryFilter filter) {
        this.filter = filter;
    }

}
