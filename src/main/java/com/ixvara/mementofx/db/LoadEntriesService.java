/*
 * Loads one library's entries off the JavaFX thread and hands back a result bundle. The result
 * holds the entries after filtering and sorting, the field templates, an index map, comments and
 * any duplicate titles or unique-field values. Callers configure the view, filters, query and
 * selection through setters, and each created task reads those fields when it runs. The task
 * builds the entries, computes the script fields that are needed, then narrows the list in a fixed
 * order: tab filter, view filter, duplicate detection, quick filter and text query, followed by
 * sorting. restart(delay) debounces reloads, so a burst of calls runs the service once after the
 * last delay expires.
 */
package com.ixvara.mementofx.db;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.filters.ILibraryFilter;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.sql.ShadowDatabase;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.util.Pair;

import org.apache.commons.lang.BooleanUtils;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.jetbrains.annotations.NotNull;

public class LoadEntriesService extends Service<LoadEntriesService.LoadEntriesResult> {
    private static final Logger log = Logger.getLogger(LoadEntriesService.class.getName());

    private String libUUID;
    private SortOptions sortOptions;
    private LibraryFilter filter;
    private LibraryFilter tabFilter;
    private ILibraryFilter quickFilter;
    /**
     * A pending selection handed from the caller to whoever consumes the load result;
     * getAndClearSelectEntryUUID swaps it to null so only one reader receives it.
     */
    private AtomicReference<String> selectEntryUUID = new AtomicReference<>(null);
    private LibraryController.EntriesStatusFilter statusFilter = LibraryController.EntriesStatusFilter.NORMAL;
    /**
     * Stays true until a task completes call() successfully; it gates both open-library trigger
     * events.
     */
    private boolean firstLoad = true;
    private boolean calcFieldParallel;
    private String query;
    /**
     * UUIDs of the fields a text query may match; an empty set means every indexable field is
     * searched.
     */
    private Set<String> queryFields = new HashSet<>();
    private CustomView customView;
    /**
     * Extra rule that can force a script field to be computed even when nothing else in the view
     * uses it.
     */
    private Predicate<FieldTemplate> calcFieldFilter;


    /**
     * Populated directly by the load task; nonUniqueFields starts empty so both duplicate searches
     * can append to it.
     */
    public static class LoadEntriesResult  {
        private List<Entry> entries;
        private Map<String, FieldTemplate> fields;
        private Map<String, Integer> entriesIndex;
        private List<EntryCommentModel3> comments;
        private List<NonUniqueField> nonUniqueFields = new ArrayList<>();

        public List<EntryCommentModel3> getComments() {
            return comments;
        }

        public List<Entry> getEntries() {
            return entries;
        }

        public Map<String, FieldTemplate> getFields() {
            return fields;
        }

        public Map<String, Integer> getEntriesIndex() {
            return entriesIndex;
        }

        public List<NonUniqueField> getNonUniqueFields() {
            return nonUniqueFields;
        }
    }

    /**
     * One duplicated value, with the set of entries that share it; the search methods create it
     * only for groups of two or more, so getCount is at least 2.
     */
    public static class NonUniqueField {
        FieldTemplate field;
        String value;
        Set<String> uuids;

        public NonUniqueField(FieldTemplate field, String value, Set<String> uuids) {
            this.field = field;
            this.value = value;
            this.uuids = uuids;
        }

        public FieldTemplate getField() {
            return field;
        }

        public String getValue() {
            return value;
        }

        public int getCount() {
            return uuids.size();
        }
    }

    public LoadEntriesService(String libUUID, SortOptions  sortOptions, LibraryFilter filter) {
        this.libUUID = libUUID;
        this.sortOptions = sortOptions;
        this.filter = filter;
        // A missing property falls back to "true"; BooleanUtils.toBoolean also accepts "yes" or
        // "on", and any other text reads as false.
        calcFieldParallel = BooleanUtils.toBoolean(MementoApp.app.getUserConfig().getProperty("calculate_field_parallel", "true"));
    }

    /**
     * A custom view and a non-normal status filter exclude each other: setting one resets the
     * other.
     */
    public void setCustomView(CustomView customView) {
        statusFilter = LibraryController.EntriesStatusFilter.NORMAL;
        this.customView = customView;
    }

    public void setStatusFilter(LibraryController.EntriesStatusFilter statusFilter) {
        this.statusFilter = statusFilter;
        this.customView = null;
    }

    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public LoadEntriesService setQuery(String query) {
        this.query = query;
        return this;
    }

    public LoadEntriesService setQueryFields(Collection<String> fields) {
        queryFields.clear();
        queryFields.addAll(fields);
        return this;
    }

    public LoadEntriesService clearQueryFields() {
        queryFields.clear();
        return this;
    }

    public LoadEntriesService setQuickFilter(ILibraryFilter quickFilter) {
        this.quickFilter = quickFilter;
        return this;
    }

    public void setFilter(LibraryFilter filter) {
        this.filter = filter;
    }

    public void setTabFilter(LibraryFilter filter) {
        this.tabFilter = filter;
    }

    public LibraryFilter getTabFilter() {
        return tabFilter;
    }

    /**
     * Reloads both filters by UUID so later edits take effect; a deleted filter comes back null,
     * and a tab filter is also dropped once it is no longer marked as a tab.
     */
    public void invalidateFilters() {
        if(filter != null) {
            filter = Database.DB.filters(libUUID).get(filter.getUuid());
        }
        if(tabFilter != null) {
            tabFilter = Database.DB.filters(libUUID).get(tabFilter.getUuid());
            if(tabFilter != null && !tabFilter.isUseAsTab())
                tabFilter = null;
        }
    }

    public void setSelectEntryUUID(String uuid) {
        this.selectEntryUUID.set(uuid);
    }

    public String getAndClearSelectEntryUUID() {
        return selectEntryUUID.getAndSet(null);
    }

    @Override
    protected Task<LoadEntriesResult> createTask() {
        return new Task<LoadEntriesResult>() {
            @Override
            protected LoadEntriesResult call() throws Exception {
                long start = System.currentTimeMillis();
                LocalLibrary library = Database.DB.libraries().get(libUUID);
                LibraryAccessManager lam = new LibraryAccessManager(library);

                if(firstLoad) {
                    // Runs synchronously, so this before-show trigger completes before any entry
                    // is read.
                    TriggersManager.INSTANCE.event(TriggerEvents.OPEN_LIBRARY, TriggerMoments.BEFORE_SHOW, new TriggerScriptScope(library));
                }

                LoadEntriesResult result = new LoadEntriesResult();
                result.fields = ModelUtils.fieldsFromModels(Database.DB.fields(libUUID).values());
                // An SQL custom view takes its entries from the shadow database and bypasses the
                // status flag; otherwise TRASH passes 1 to the model conversion and every other
                // status passes 0.
                result.entries = customView != null && customView.isSQL() ?
                        ShadowDatabase.get().queryEntries(customView.getSql(), library) :
                        ModelUtils.entriesFromModels(Database.DB.entries(libUUID).values(), result.fields.values(), statusFilter == LibraryController.EntriesStatusFilter.TRASH ? 1 : 0, libUUID);

                // Favourites are not a storage flag, so they are applied after loading by matching
                // UUIDs against the library's favourites set.
                if(statusFilter == LibraryController.EntriesStatusFilter.FAVORITES) {
                    Set<String> favorites = Database.DB.favorites(libUUID);
                    result.entries = result.entries.stream().filter(e-> favorites.contains(e.getUUID())).collect(Collectors.toList());
                }

                // A custom view's filter and sort replace the main ones; the two are never combined.
                LibraryFilter currentFilter = customView != null ? LibraryFilter.importFilter(customView.getFilter()) : filter;
                SortOptions currentSortOptions = customView != null ? customView.getSortOptions() : sortOptions;

                //calculate field script
                List<FieldTemplate> visibleCalcFields = listVisibleCalcFields(result.fields.values(), currentFilter, currentSortOptions);
                // Scripts run before any filtering because filters, tab filters and sort may read
                // computed values; they are skipped when there are no entries or no field
                // qualifies.
                if(!result.entries.isEmpty() && !visibleCalcFields.isEmpty()) {
                    long calcStart = System.currentTimeMillis();
                    new ScriptHelper().setCalcFields(visibleCalcFields, result.fields.values()).calc(result.entries);
                    log.info("Scripts executed successfully in " + (System.currentTimeMillis() - calcStart) + " ms");
                }

                // The tab filter is applied first, then the view's filter, so an entry must pass
                // both.
                if(tabFilter != null) {
                    result.entries = tabFilter.filter(result.entries);
                }

                if(currentFilter != null) {
                    result.entries = currentFilter.filter(result.entries);
                }

                // Duplicates are counted after the tab and view filters but before the quick
                // filter and the query, so narrowing a search does not hide duplicates from the
                // report.
                if(library.getOptions().mUniqueNames) {
                    result.nonUniqueFields.addAll(searchNonUniqueTitles(result.entries, lam));
                }

                result.fields.values().stream().filter(FieldTemplate::isUnique)
                        .forEach(t -> result.nonUniqueFields.addAll(searchNonUniqueValues(result.entries, t)));

                if(quickFilter != null) {
                    result.entries = quickFilter.filter(result.entries);
                }

                if(query != null) {
                    result.entries = result.entries.stream().filter(createFilterByQuery(result.fields.values())).collect(Collectors.toList());
                }

                // The comparator is built from the first entry, so an empty list skips sorting; a
                // null comparator leaves the filtered order unchanged.
                if(!result.entries.isEmpty()) {
                    Comparator<Entry> comparator = currentSortOptions.createComparator(result.entries.get(0), result.fields);
                    if (comparator != null) {
                        Collections.sort(result.entries, comparator);
                    }
                }

                // Built after sorting, so each entry maps to its final position.
                result.entriesIndex = ModelUtils.createIndexMap(result.entries);

                result.comments = LibrariesCommentsCache.GET.getLibraryComments(libUUID);

                // The after-show trigger is fired asynchronously and does not delay returning the
                // result.
                if(firstLoad) {
                    //call external triggers
                    TriggersManager.INSTANCE.eventAsync(TriggerEvents.OPEN_LIBRARY, TriggerMoments.AFTER_SHOW, new TriggerScriptScope(library));
                }
                // If any earlier step throws, this line is never reached and the open-library
                // triggers fire again on the next load.
                firstLoad = false;

                log.info("Records been loaded from database for " + (System.currentTimeMillis() - start) + " ms");
                return result;
            }

            @NotNull
            private Predicate<Entry> createFilterByQuery(Collection<FieldTemplate> fields) throws IOException, ParseException {
                // The parser only searches fields that are allowed by queryFields and whose
                // controller implements IIndexField, and the query is limited to this library's
                // UUID.
                MultiFieldQueryParser queryParser = new MultiFieldQueryParser(fields.stream()
                        .filter(f -> queryFields.isEmpty() || queryFields.contains(f.getUuid()))
                        .filter(f -> f.getController() instanceof IIndexField)
                        .map(FieldTemplate::getUuid).toArray(String[]::new), Search.GET.getAnalyzer());
                IndexSearcher searcher = Search.GET.getIndexSearcher();
                try {
                    // Integer.MAX_VALUE returns every hit, and only the stored "uuid" field is
                    // loaded for each one. A document that fails to load adds null to the set
                    // instead of aborting the query.
                    Set<String> uuids = Stream.of(searcher.search(Search.GET.createQuery(queryParser, query,  Collections.singleton(libUUID)), Integer.MAX_VALUE).scoreDocs)
                            .map(d -> {
                                try {
                                    return searcher.doc(d.doc, Collections.singleton("uuid")).get("uuid");
                                } catch (IOException e) {
                                    return null;
                                }
                            })
                    .collect(Collectors.toSet());

                    // The predicate only checks set membership, so index lookups are finished
                    // before the entry stream is filtered.
                    return e -> uuids.contains(e.getUUID());
                } finally {
                    // Releasing in finally hands the searcher back even when parsing or the search
                    // throws.
                    Search.GET.release(searcher);
                }
            }
        };
    }

    /**
     * peek builds each entry's title before grouping. Each title shared by more than one entry
     * becomes a NonUniqueField under a synthetic "name" template; for example titles A, A and B
     * give one result with value A and count 2.
     */
    public static List<NonUniqueField> searchNonUniqueTitles(List<Entry> entries, LibraryAccessManager lam) {
        Map<String, List<Entry>> groups = entries.stream().peek(entry -> entry.checkBuildTitle(lam))
                .collect(Collectors.groupingBy(Entry::getTitle));
        return groups.entrySet().stream().filter(e -> e.getValue().size() > 1)
                .map(e -> new NonUniqueField(new FieldTemplate("name", CommonStrings.getString("entry_name")), e.getKey(), e.getValue().stream().map(Entry::getUUID).collect(Collectors.toSet())))
                .collect(Collectors.toList());
    }

    /**
     * Entries whose value in this field is empty are dropped so that blank fields are not reported
     * as duplicates. The rest are grouped by string value, so values that print alike count as
     * equal.
     */
    public static List<NonUniqueField> searchNonUniqueValues(List<Entry> entries,  FieldTemplate fieldTemplate) {
        Map<String, List<Pair<Entry, EntryField>>> groups = entries.stream().map(e -> new Pair<Entry, EntryField>(e, e.getField(fieldTemplate.getUuid()))).filter(p -> !p.getValue().isEmptyValue())
                .collect(Collectors.groupingBy(e -> e.getValue().getStringValue()));
        return groups.entrySet().stream().filter(e -> e.getValue().size() > 1)
                .map(e -> new NonUniqueField(fieldTemplate, e.getKey(), e.getValue().stream().map(p -> p.getKey().getUUID()).collect(Collectors.toSet())))
                .collect(Collectors.toList());
    }

    /**
     * Script fields are run only when their values can be seen or used: displayed, entry colour,
     * used by the view's filter, tab filter or sort, or accepted by calcFieldFilter.
     */
    private List<FieldTemplate> listVisibleCalcFields(Collection<FieldTemplate> allFields, LibraryFilter currentFilter, SortOptions currentSortOptions) {
        // A single reason is enough; for example, a hidden script field used only as a sort key is
        // still computed.
        Set<String> filterUUIDs = currentFilter != null ? currentFilter.getUsedFieldUUIDs() : Collections.emptySet();
        Set<String> sortUUIDs = currentSortOptions.getUsedFieldUUIDs();
        Set<String> tabFilterUUIDs = tabFilter != null ? tabFilter.getUsedFieldUUIDs() : Collections.emptySet();

        return allFields.stream().filter(f -> f.getController() instanceof ScriptFieldControllerBase)
                .filter(f -> f.getUsage() != FieldUsage.NOT_USAGE || filterUUIDs.contains(f.getUuid()) || f.isEntryColor() || tabFilterUUIDs.contains(f.getUuid()) || sortUUIDs.contains(f.getUuid()) ||
                        (calcFieldFilter != null && calcFieldFilter.test(f)))
                .collect(Collectors.toList());
    }

    public void setCalcFieldFilter(Predicate<FieldTemplate> calcFieldFilter) {
        this.calcFieldFilter = calcFieldFilter;
    }

    private DelayedLoadEntriesRunnerTask delayedLoadEntriesRunnerTask;

    /**
     * Waits out a delay on its own thread and then restarts the owning service, unless it was
     * cancelled first.
     */
    public static class DelayedLoadEntriesRunnerTask extends Task<Void> {

        private final LoadEntriesService service;
        private final long delay;

        public DelayedLoadEntriesRunnerTask(LoadEntriesService service, long delay) {
            this.service = service;
            this.delay = delay;
        }

        @Override
        protected Void call() throws Exception {
            long startTime = System.currentTimeMillis();
            //wait out the remaining delay unless cancelled, then restart the service on the FX thread
            long sleepTime = startTime + delay - System.currentTimeMillis();
            if(sleepTime > 0) {
                if (!isCancelled()) {
                    Thread.sleep(sleepTime);
                }
            }

            if (!isCancelled()) {
                // Service.restart must run on the JavaFX application thread, so it is posted there
                // instead of being called from this worker thread.
                Platform.runLater(service::restart);
            }

            return null;
        }
    }

    /**
     * Synchronized so that concurrent callers cannot both replace the pending task. Cancelling
     * interrupts a sleeping runner, which then never restarts the service. For example,
     * restart(300) at 0 ms and again at 100 ms reload only once, at about 400 ms.
     */
    public synchronized void restart(long delay) {
        if(delayedLoadEntriesRunnerTask != null && delayedLoadEntriesRunnerTask.isRunning()) {
            delayedLoadEntriesRunnerTask.cancel();
        }

        delayedLoadEntriesRunnerTask = new DelayedLoadEntriesRunnerTask(this, delay);
        // Each call starts a fresh plain thread; the previous one ends through its cancellation
        // check.
        new Thread(delayedLoadEntriesRunnerTask).start();
    }
}
