/*
 * Static helpers over Database.DB and ModelCache that turn stored models into FieldTemplate and
 * Entry objects, query entry values by field, find libraries linked through link-to-entry fields,
 * handle cloud commit records and comment read state, and save changes. Field lookups mostly go
 * through the field-template cache, so the methods that write fields or entries commit first and
 * then invalidate the matching caches. Model changes are then sent with PushModelService, and
 * pushLibraryModel also posts a ChangeLibraryEvent.
 */
package com.ixvara.mementofx.db.models;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.filters.ScriptFieldFilter;
import com.ixvara.mementofx.script.ScriptHelper;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.reactfx.util.Tuple2;
import org.reactfx.util.Tuples;

public class ModelUtils {
    /**
     * Shared parser with a custom deserializer for script filter rules that accepts NaN and
     * Infinity; LocalLibrary.structureCopy also uses it to rebuild field templates.
     */
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ScriptFieldFilter.ScriptFieldFilterRule.class, new ScriptFieldFilter.ScriptFieldFilterRuleDeserializer())
            .serializeSpecialFloatingPointValues()
            .create();

    /**
     * A template counts as deleted only when mDeleted is true (null means kept), and templates
     * without a controller are dropped. Duplicate uuids make toMap throw IllegalStateException.
     */
    public static Map<String, FieldTemplate> fieldsFromModels(Collection<FieldTemplateModel3> templates) {
        return templates.stream()
                .filter(t -> !(t.mDeleted != null && t.mDeleted))
                .map(t -> FieldTemplate.create(gson, t))
                .filter(t -> t.getController() != null)
                .collect(Collectors.toMap(FieldTemplate::getUuid, v -> v));
    }

    public static Entry getEntry(String libUUID, String entryUUID) {
        Collection<FieldTemplate> fields = getFields(libUUID);
        return getEntry(libUUID, entryUUID, fields);
    }
    /**
     * Returns null when the entry uuid is not in the library's entry store.
     */
    public static Entry getEntry(String libUUID, String entryUUID, Collection<FieldTemplate> fields) {
        EntryModel3 entryModel = Database.DB.entries(libUUID).get(entryUUID);
        return entryModel != null ? Entry.create(entryModel, fields, libUUID) : null;
    }

    /**
     * Scans the cached fields and returns the first with that number, or null.
     */
    public static FieldTemplate getFieldByIndex(String libUUID, int fieldIndex) {
        return ModelUtils.getFields(libUUID).stream().filter(f -> f.getNumber() == fieldIndex).findFirst().orElse(null);
    }

    /**
     * Read from the cache, so changes to the stored fields show up only after the cache entry for
     * this library is invalidated, as updateFieldModel does.
     */
    public static Collection<FieldTemplate> getFields(String libUUID) {
        return ModelCache.INSTANCE.getFieldTemplatesCache().getUnchecked(libUUID);
    }

    /**
     * Skips the cache and converts the stored models on every call.
     */
    public static Map<String, FieldTemplate> getFieldsMap(String libUUID) {
        return fieldsFromModels(Database.DB.fields(libUUID).values());
    }

    /**
     * Keeps only entries whose status equals the given one exactly.
     */
    public static List<Entry> entriesFromModels(Collection<EntryModel3> entries, Collection<FieldTemplate> templates, int status, String libUUID) {
        return entries.stream()
                .filter(e -> e.getStatus() == status)
                .map(e -> Entry.create(e, templates, libUUID))
                .collect(Collectors.toList());
    }

    /**
     * Returns 0 when no entry has an integer value. For values 3, null and 7 the result is 7; if
     * every value is negative, the largest negative value is returned.
     */
    public static int getMaxIntContentByTemplate(FieldTemplate template) {
        return getEntryFieldStream(template)
                .filter(f -> f.getContent().getIntContent() != null)
                .map(f -> f.getContent().getIntContent())
                .max(Comparator.naturalOrder()).orElse(0);
    }

    /**
     * Entries with status 2 and entries with no value for the template's number are skipped.
     */
    public static Stream<EntryField> getEntryFieldStream(FieldTemplate template) {
        return Database.DB.entries(template.getLibUUID()).values().stream()
                .filter(e -> e.getStatus() != 2)
                .map(e -> e.getFieldByNumber(template.getNumber()))
                .filter(Objects::nonNull)
                .map(fm -> EntryField.create(template, fm));
    }

    /**
     * Null strings are excluded and duplicates are kept; the result is in natural string order.
     */
    public static Collection<String> listStringContentByTemplate(FieldTemplate template) {
        return getEntryFieldStream(template)
                .filter(f -> f.getContent().getStringContent() != null)
                .map(f -> f.getContent().getStringContent())
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Unbounded Guava cache with no expiry, whose loader calls getFields for the requested key.
     */
    public static LoadingCache<String, Collection<FieldTemplate>> createLibrariesFieldsCache() {
        return CacheBuilder.newBuilder().build(new CacheLoader<>() {
            @Override
            public Collection<FieldTemplate> load(String s) throws Exception {
                return getFields(s);
            }
        });
    }

    /**
     * Maps each entry uuid to its position in iteration order; a repeated uuid keeps its last
     * position, so [A, B, A] gives A=2, B=1.
     */
    public static HashMap<String, Integer> createIndexMap(Collection<Entry> entries) {
        HashMap<String, Integer> result = new HashMap<>();
        int i = 0;
        for (Entry e : entries) {
            result.put(e.getUUID(), i++);
        }
        return result;
    }

    /**
     * Keeps libraries that have at least one link field pointing at the given library and are
     * active in MementoApp.
     */
    public static Stream<LocalLibrary> allMasterLibraries(String slaveLibUUID) {
        return Database.DB.libraries().values().stream()
                .filter(l -> !ModelUtils.findMasterLinkField(l.getUuid(), slaveLibUUID).isEmpty())
                .filter(l -> MementoApp.isActiveLibrary(l.getUuid()));
    }

    /**
     * Also drops a master library when the page returned for it lists that library as invisible;
     * when no page is found, the library stays.
     */
    public static List<LocalLibrary> listMasterLibraries(String slaveLibUUID, EntryPages pages) {
        return allMasterLibraries(slaveLibUUID)
                .filter(l -> {
                    EntryPages.EntryPage page = pages.getPageForMasterLibrary(l.getUuid());
                    return page == null || !page._invisibleMasterLibraries.contains(l.getUuid());
                })
                .collect(Collectors.toList());
    }

    /**
     * slaveLibUUID must be non-null because equals is called on it for each link field.
     */
    public static List<FieldTemplate> findMasterLinkField(String masterLibUUID, String slaveLibUUID) {
        return ModelUtils.getFields(masterLibUUID).stream()
                .filter(f -> f.getController() instanceof LinkToEntryFieldController)
                .filter(f -> slaveLibUUID.equals(LinkToEntryFieldController.getSlaveLibraryUUID(f)))
                .collect(Collectors.toList());
    }

    /**
     * Yields one uuid per link field, so a library targeted by several link fields appears several
     * times; link fields without a target are dropped.
     */
    public static List<String> listSlaveLibrariesUUIDs(String masterLibUUID) {
        return ModelUtils.getFields(masterLibUUID).stream()
            .filter(f -> f.getController() instanceof LinkToEntryFieldController)
            .map(f -> LinkToEntryFieldController.getSlaveLibraryUUID(f))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Returns the keys of the commits that touch the given field number, in list order.
     */
    public static List<String> findEntryCommitsByField(List<java.util.Map.Entry<String, EntryCommitItem>> localCommits, int fieldNumber) {
        return localCommits.stream()
                .filter(e -> e.getValue().hasFieldNumber(fieldNumber))
                .map(java.util.Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    public static List<java.util.Map.Entry<String, EntryCommitItem>> findEntryCommits(String entryUUID, Map<String, EntryCommitItem> commits) {
        return commits.entrySet().stream()
                .filter(e -> e.getValue().getEntryUUID().equals(entryUUID))
                .collect(Collectors.toList());
    }

    /**
     * Matches are collected into a list before removal, so the map is not changed while its entry
     * set is being streamed; one commit follows.
     */
    public static void deleteEntryCommits(String libUUID, String entryUUID) {
        Map<String, EntryCommitItem> commits = Database.DB.entriesCloudCommits(libUUID);
        List<Map.Entry<String, EntryCommitItem>> entryCommits = findEntryCommits(entryUUID, commits);
        entryCommits.forEach(c -> commits.remove(c.getKey()));
        Database.DB.commit();
    }

    /**
     * Uses only the newest entry by create time that does not have status 2. It returns null when
     * no such entry exists or when that entry lacks the field, and does not fall back to older
     * entries.
     */
    public static EntryField getLastEntryField(FieldTemplate template) {
        return Database.DB.entries(template.getLibUUID()).values().stream()
                .filter(entryModel3 -> entryModel3.getStatus() != 2)
                .max(Comparator.comparingLong(o -> o.mCreateTime))
                .map(e -> {
                    FieldValueModel3 fieldModel = e.getFieldByNumber(template.getNumber());
                    if (fieldModel!=null)
                        return EntryField.create(template, fieldModel);
                    return null;

                }).orElse(null);
    }

    /**
     * Returns the latest entry with the given status created strictly before time, or null. With
     * create times 10, 20 and 30 and time 25 the result is the entry at 20. When create times are
     * equal, the first one met in the descending order is kept.
     */
    public static EntryModel3 getBeforeEntry(String libUUID, int status, long time) {
        List<EntryModel3> entries = Database.DB.entries(libUUID).values()
                .stream()
                .filter(e -> e.getStatus() == status)
                .sorted((o1, o2) -> -Long.compare(o1.mCreateTime, o2.mCreateTime))
                .collect(Collectors.toList());

        EntryModel3 prevModel = null;
        for (EntryModel3 e : entries) {
            if (e.mCreateTime < time) {
                if (prevModel == null || prevModel.mCreateTime < e.mCreateTime) {
                    prevModel = e;
                }
            }
        }
        return prevModel;
    }

    /**
     * The template's library must be stored, because its uuid is read for invalidation. Order:
     * write the model, commit, clear the entries and field caches, then push a container holding
     * only this field.
     */
    public static void updateFieldModel(FieldTemplate template) {
        LocalLibrary library = Database.DB.libraries().get(template.getLibUUID());
        FieldTemplateModel3 model = template.createModel();
        Database.DB.fields(template.getLibUUID()).put(template.getUuid(), model);
        Database.DB.commit();

        ModelCache.invalidateEntriesCache(library.getUuid());
        ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());
        new PushModelService(library).start(new MementoPushCommand3.PushAttr.LibraryModelContainer(26).addField(model));
    }

    /**
     * Counts comments whose entryId equals the entry's uuid; comments with a null entryId are
     * ignored. The flag is true if any counted comment's id is missing from the library's read
     * set.
     */
    public static Tuple2<Integer, Boolean> countEntryComments(Entry entry, List<EntryCommentModel3> comments) {
        Set<Long> readComments = Database.DB.getReadCommentIds(entry.getLibUUID());
        int count = 0;
        boolean haveUnreadComment = false;
        for (EntryCommentModel3 c : comments) {
            if (c.entryId != null && c.entryId.equals(entry.getUUID())) {
                count++;
                if (!readComments.contains(c.id)) {
                    haveUnreadComment = true;
                }
            }
        }
        return Tuples.t(count, haveUnreadComment);
    }

    /**
     * Adds each id to the set from getReadCommentIds and returns true if at least one id was new;
     * this method issues no commit.
     */
    public static boolean markCommentReads(String libUUID, Collection<EntryCommentModel3> comments) {
        Set<Long> readComments = Database.DB.getReadCommentIds(libUUID);
        boolean changed = false;
        for (EntryCommentModel3 comment : comments) {
            if (readComments.add(comment.id)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Scripts run over all entries before anything is written, so computed values are stored. Each
     * entry then writes into the same map, followed by a single commit and a cache invalidation.
     */
    public static void batchPersist(String libUUID, List<Entry> entries) {
        ScriptHelper scriptHelper = new ScriptHelper();
        scriptHelper.calc(entries);
        Map<String, EntryModel3> entriesMap = Database.DB.entries(libUUID);
        entries.forEach(e -> e.batchPersist(entriesMap));
        Database.DB.commit();
        ModelCache.invalidateEntriesCache(libUUID);
    }

    /**
     * Records a model commit holding the library options, starts the push, then posts a change
     * event.
     */
    public static void pushLibraryModel(LocalLibrary library) {
        MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer = new MementoPushCommand3.PushAttr.LibraryModelContainer(26);
        modelContainer.setOptions(library.getOptions());
        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);
        new PushModelService(library).start();
        MementoApp.postEvent(new ChangeLibraryEvent(library, true));
    }

    /**
     * Returns the first enabled library whose entry store contains the id, or empty when none
     * does.
     */
    public static Optional<LocalLibrary> findLibraryByEntryId(String entryId) {
        return Database.DB.listEnabledLibraries().stream()
                .filter(l -> Database.DB.entries(l.getUuid()).containsKey(entryId))
                .findFirst();
    }
}
