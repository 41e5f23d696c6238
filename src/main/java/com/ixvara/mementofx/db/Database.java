/*
 * Keeps the app's local data in one H2 MVStore file and hands out named maps, most of them per
 * library, built by appending the library UUID to a fixed prefix. init must succeed before the
 * accessors are used, since they dereference store. Autocommit is off, so writes reach disk
 * through commit, through the one-second debounce of lateCommit, or at close. Entry writes commit,
 * invalidate the entries cache and reindex search for unencrypted libraries, and pending cloud
 * commits are queued in separate per-library maps that mergeEntries checks so locally edited
 * fields survive an incoming sync.
 */
package com.ixvara.mementofx.db;

import com.ixvara.droidbase.lib.MoveRule;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.ai.ui.AIChatMessageModel;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.db.models.CloudFileTaskItem;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.db.store.FilePathAsync;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.ScriptLogHandler;
import com.ixvara.mementofx.utils.SetMapWrapper;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.workplace.WorkplaceLibraryNodeBase;
import com.sun.istack.NotNull;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.SingleFileStore;
import org.h2.store.fs.FilePath;
import org.reactfx.util.FxTimer;
import org.reactfx.util.Timer;

/**
 * A single enum constant gives one process-wide instance, reached everywhere as DB.
 */
public enum Database {
    DB;

    private static final Logger log = Logger.getLogger(Database.class.getName());
    /**
     * Stays null until init opens the store; close checks for that, the map accessors do not.
     */
    private MVStore store;
    /**
     * FxTimer runs commit on the JavaFX thread one second after the last restart, so a burst of
     * lateCommit calls within that second ends in a single commit.
     */
    final Timer lateCommitTimer = FxTimer.create(Duration.ofSeconds(1), this::commit);

    /**
     * The file lives at appDir/database3/memento.mv; missing parent directories are created first.
     */
    public void init(boolean recoveryMode) {
        File dbFile = new File(new File(SystemUtils.getAppDir(), "database3"), "memento.mv");
        log.info("Start init database "+dbFile.getPath());
        if(!dbFile.getParentFile().exists()){
            dbFile.getParentFile().mkdirs();
        }
        // Registration has to come before the open below, whose path uses the async: prefix.
        FilePath.register(new FilePathAsync());

        Map<String, Object> fileStoreConfig = new HashMap<>();
        // The flag only reaches the file store config; without it the map is empty and the store
        // opens normally.
        if(recoveryMode){
            fileStoreConfig.put("recoveryMode", 1);
        }
        // The store adopts a file store opened here, so a failed open can release the file lock
        // it leaves behind, and a recovery-mode open in the same process can take the file.
        SingleFileStore fileStore = new SingleFileStore(fileStoreConfig);
        fileStore.open("async:" + dbFile.getPath(), false, null);
        // With autocommit disabled, nothing written to the maps is persisted until commit or close
        // is called.
        MVStore.Builder builder = new MVStore.Builder()
                .adoptFileStore(fileStore)
                .autoCommitDisabled();

        try {
            store = builder.open();
        } catch (RuntimeException e) {
            // The exception is rethrown unchanged, so store keeps the value it had before this
            // call.
            fileStore.close();
            throw e;
        }

        log.info("Success init database");
    }

    public void commit(){
        store.commit();
    }

    public void close(){
        if(store != null) {
            store.close();
            log.info("Database has been closed");
        }
    }

    public void lateCommit(){
        lateCommitTimer.restart();
    }

    /**
     * openMap creates a map that does not exist yet, so a library with no saved options gets an
     * empty map rather than null.
     */
    public Map<String, Integer> libraryOptionsInt(String libUUID){
        return store.openMap("options_int_"+libUUID);
    }

    public Map<String, String> libraryOptionsString(String libUUID){
        return store.openMap("options_string_"+libUUID);
    }

    public Map<String, String> mainOptionsString(){
        return store.openMap("options_string");
    }

    /**
     * The map is wrapped in SetMapWrapper so callers can use it as a Set of entry ids.
     */
    public Set<String> favorites(String libUUID) {
        return new SetMapWrapper<>(store.openMap("fav_" + libUUID));
    }

    public Set<String> favoritesLibraries() {
        return new SetMapWrapper<>(store.openMap("favorites_libraries"));
    }

    public Map<String, PrefillEntry> prefilled(String libUUID) {
        return store.openMap("prefilled_" + libUUID);
    }

    public Map<Integer, MoveRule> moveRules(String libUUID) {
        return store.openMap("library_move_rules_" + libUUID);
    }

    public Map<String, CustomView> customViews(String libUUID){
        return openMapSafe("users_views_" + libUUID);
    }

    public Map<String, LibraryFilter> filters(String libUUID) {
        return openMapSafe("filters_" + libUUID);
    }

    /**
     * When opening fails, the map is logged, removed and reopened empty, so its stored data is
     * lost but the caller still gets a usable map instead of an exception.
     */
    public <T> Map<String, T> openMapSafe(String key) {
        try {
            return store.openMap(key);
        } catch(Exception e){
            log.log(Level.WARNING, "Can't open map", e);
            store.removeMap(key);
            return store.openMap(key);
        }
    }

    /**
     * With no saved order, filters use their natural ordering; otherwise each sorts by its saved
     * index, and a filter missing from the order map gets 0 and ties with the filter saved first.
     * Example: order {a:0, b:1} and unsaved c sort as a and c (either way round), then b.
     */
    public List<LibraryFilter> filtersList(String libUUID) {
        Map<String, LibraryFilter> filters = filters(libUUID);
        if(filters.isEmpty()){
            return new ArrayList<>();
        }
        Map<String, Integer> order = filtersOrder(libUUID);
        if(order.isEmpty()){
            return filters.values().stream().sorted().toList();
        }

        return filters.values().stream().sorted(Comparator.comparingInt(o -> order.getOrDefault(o.getUuid(), 0))).toList();
    }

    /**
     * Each filter's list position becomes its index, so [x, y, z] stores {x:0, y:1, z:2}. Two
     * filters with the same UUID make toMap throw after the old order is already cleared. No
     * commit happens here.
     */
    public void setFiltersOrder(String libUUID, List<LibraryFilter> filters){
        DB.filtersOrder(libUUID).clear();
        DB.filtersOrder(libUUID).putAll(filters.stream().collect(Collectors.toMap(LibraryFilter::getUuid, filters::indexOf)));
    }

    private Map<String, Integer> filtersOrder(String libUUID) {
        return store.openMap("filters_order_" + libUUID);
    }

    public Map<String, Widget> widgets(String libUUID){
        return store.openMap("widgets_" + libUUID);
    }

    public Map<String, LocalLibrary> libraries(){
        return store.openMap("libraries");
    }

    public Map<String, String> triggerPermissions() {
        return store.openMap("triggers_permissions");
    }

    public Map<String, FieldTemplateModel3> fields(String libUUID){
        return store.openMap("fields_" + libUUID);
    }

    /**
     * Field ids are looked up in every library's field map, in the key order of the libraries map;
     * the first map holding the id wins, and an empty Optional means no library has it.
     */
    public Optional<FieldTemplateModel3> field(String fieldUUID){
        for(String id: libraries().keySet()) {
            Map<String, FieldTemplateModel3> fm = fields(id);
            if (fm.containsKey(fieldUUID)) {
                return Optional.of(fm.get(fieldUUID));
            }
        }
        return Optional.empty();
    }

    public Map<String, EntryModel3> entries(String libUUID){
        return store.openMap("entries_" + libUUID);
    }

    public Map<Long, CloudFileTaskItem> cloudFilesTasks(){
        return store.openMap("cloud_files_tasks");
    }

    public Map<String, EntryCommitItem> entriesCloudCommits(String libUUID){
        return store.openMap("entries_cloud_commits_" + libUUID);
    }

    /**
     * One map per library and field number, so uploads of different fields never share keys.
     */
    public Map<String, Long> uploadedFilesIds(String libUUID, int fieldNumber){
        return store.openMap("uploaded_files_ids_" + libUUID + "_" + fieldNumber);
    }

    /**
     * A fresh random key makes each call a separate pending item, even for the same entry; it is
     * persisted by the next commit.
     */
    public void putEntriesCloudCommit(String libUUID, EntryCommitItem entryCommitItem) {
        entriesCloudCommits(libUUID).put(UUID.randomUUID().toString(), entryCommitItem);
    }

    /**
     * The container is stored as a JSON string produced by ModelUtils.gson.
     */
    public void putModelCloudCommit(String libUUID, MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer) {
        modelCloudCommits(libUUID).put(UUID.randomUUID().toString(), ModelUtils.gson.toJson(modelContainer));
    }

    public Map<String, String> modelCloudCommits(String libUUID){
        return store.openMap("model_cloud_commits_" + libUUID);
    }

    public MVMap<Long, ScriptLogHandler.ScriptLogItem> scriptLogs(String libUUID){
        return store.openMap("script_logs_" + libUUID);
    }

    public boolean isHaveModelCloudCommits(String libUUID){
        return !modelCloudCommits(libUUID).isEmpty();
    }

    public boolean isHaveEntriesCloudCommits(String libUUID){
        return !entriesCloudCommits(libUUID).isEmpty();
    }

    /**
     * Keyed by the node's own key, so a later push for the same node replaces its pending value
     * instead of adding another.
     */
    public void putWorkplaceCloudCommit(String libUUID, WorkplaceLibraryNodeBase node) {
        workplaceCloudCommits(libUUID).put(node.getWorkplaceNodeKey(), node.getWorkplaceNodeValue());
    }

    public Map<String, String> workplaceCloudCommits(String libUUID){
        return store.openMap("workplace_cloud_commits_" + libUUID);
    }

    public boolean isHaveWorkplaceCloudCommits(String libUUID){
        return !workplaceCloudCommits(libUUID).isEmpty();
    }

    /**
     * Incoming entries overwrite local ones by UUID without merging; duplicate UUIDs in the input
     * make toMap throw before anything is written.
     */
    public void putEntries(LocalLibrary library, Collection<EntryModel3> entries) {
        entries(library.getUuid()).putAll(entries.stream().collect(Collectors.toMap(EntryModel3::getUUID, v-> v)));
        commit();

        ModelCache.invalidateEntriesCache(library.getUuid());

        if(!library.isEncrypted()) {
            Search.GET.index(library.getUuid(), entries);
        }
    }

    /**
     * The whole batch is merged before one commit. mergeEntry edits the incoming objects in place,
     * so the search index receives the merged field values.
     */
    public void mergeEntries(LocalLibrary library, Collection<EntryModel3> entries) {
        Map<String, EntryCommitItem> commits = entriesCloudCommits(library.getUuid());

        Map<String, EntryModel3> localEntries = entries(library.getUuid());
        for(EntryModel3 entry: entries){
            mergeEntry(localEntries, commits, entry);
        }
        commit();

        ModelCache.invalidateEntriesCache(library.getUuid());

        if(!library.isEncrypted()) {
            Search.GET.index(library.getUuid(), entries);
        }
    }

    /**
     * Works on the incoming entry itself. For each local field: if the incoming entry lacks that
     * field number, the local field is kept; if it has it and a pending local commit touches that
     * number, the local value replaces it; otherwise the incoming value stays. Example: local
     * fields 1, 2, 3, incoming 1, 2, pending commit on 2 gives incoming 1, local 2, local 3.
     */
    private void mergeEntry(Map<String, EntryModel3> localEntries,  Map<String, EntryCommitItem> commits, EntryModel3  entry) {
        EntryModel3 localEntry = localEntries.get(entry.getUUID());
        if (localEntry == null) {
            if (entry.getStatus() == 2) {
                // entry has been removed
                return;
            }
        } else {
            // find all commits for fields

            List<Map.Entry<String, EntryCommitItem>> localCommits = ModelUtils.findEntryCommits(entry.getUUID(), commits);

            for (FieldValueModel3 f : localEntry.mFieldValues) {
                if (entry.getFieldByNumber(f.mNumber) == null) {
                    //no changes then add local
                    entry.mFieldValues.add(f);
                } else {
                    List<String> localFieldCommits = ModelUtils.findEntryCommitsByField(localCommits, f.getNumber());
                    if (localFieldCommits.size() > 0) {
                        //field has commit then remove new and add local
                        entry.mFieldValues.remove(entry.getFieldByNumber(f.mNumber));
                        entry.mFieldValues.add(f);
                    }
                }
            }
        }
        // Reached whenever a local copy exists, so an incoming entry with status 2 is still stored
        // here.
        localEntries.put(entry.getUUID(), entry);
    }

    /**
     * A missing key gives LIST; a stored name that is not an EntriesViewType constant makes
     * valueOf throw IllegalArgumentException.
     */
    public EntriesViewType getEntriesViewType(String key) {
        return EntriesViewType.valueOf(getEntriesViewTypeMap().getOrDefault(key, EntriesViewType.LIST.name()));
    }

    @NotNull
    public Map<String, String> getEntriesViewTypeMap() {
        return store.openMap("entries_view_type");
    }

    public void setEntriesViewType(String key, EntriesViewType type) {
        getEntriesViewTypeMap().put(key,type.name());
        commit();
    }

    public SortOptions getSortOptions(String key, SortOptions defaultOptions) {
        // The map is opened without value types, so the stored value is cast back to SortOptions.
        return (SortOptions) store.openMap("sort_options").getOrDefault(key, defaultOptions);
    }

    public void putSortOptions(String key, SortOptions options) {
        store.openMap("sort_options").put(key, options);
        commit();
    }

    public Map<String, Long> librariesAccessTime() {
        return store.openMap("libraries_access_time_map");
    }

    public Map<String, LibraryDescriptor3> publicLibraries() {
        return store.openMap("public_libraries");
    }

    /**
     * Scans every comment on each call and returns 0 when the library has none.
     */
    public long getLastLibraryCommentTime(String libUUID){
        return getLibraryComments(libUUID).values().stream().map(e -> e.editTime).max(Long::compareTo).orElse(0L);
    }

    public Map<Long, EntryCommentModel3> getLibraryComments(String libUUID) {
        return store.openMap("comments_" + libUUID);
    }

    public Map<String, AIChatMessageModel.AIChatMessageModelDB> aiChatMessages(String libUUID) {
        return openMapSafe("ai_chat_messages_" + libUUID);
    }

    public Map<Long, EntryHistoryModel3> getLibraryHistory(String libUUID) {
        return store.openMap("versions_history_" + libUUID);
    }

    public long getLastLibraryHistoryTime(String libUUID){
        // Same scan as for comments, over history times, with 0 for an empty history.
        return getLibraryHistory(libUUID).values().stream().map(e -> e.time).max(Long::compareTo).orElse(0L);
    }

    public Set<Long> getReadCommentIds(String libUUID) {
        return new SetMapWrapper<>(store.openMap("read_comments_ids_"+libUUID));
    }

    /**
     * The search index is dropped first, then library records are removed and per-library maps
     * cleared, all saved by one commit at the end.
     */
    public void deleteLibrary(String libUUID){
        Search.GET.deleteLibrary(libUUID);

        publicLibraries().remove(libUUID);
        libraries().remove(libUUID);
        fields(libUUID).clear();
        filters(libUUID).clear();
        entries(libUUID).clear();
        entriesCloudCommits(libUUID).clear();
        modelCloudCommits(libUUID).clear();
        favorites(libUUID).clear();
        librariesAccessTime().remove(libUUID);
        librariesUsers().remove(libUUID);
        getLibraryComments(libUUID).clear();
        getLibraryHistory(libUUID).clear();
        widgets(libUUID).clear();
        customViews(libUUID).clear();
        aiChatMessages(libUUID).clear();
        commit();
    }

    public Map<String, UserProfileModel3> userProfiles() {
        return store.openMap("user_profiles");
    }

    public Map<String, LibraryTeam> librariesUsers() {
        return store.openMap("libraries_users");
    }

    public UserProfileModel3 getUserProfile(String login) {
        // The default profile is built on every call, and is not stored when the login is missing.
        return userProfiles().getOrDefault(login, new UserProfileModel3().setUsername(login));
    }

    public List<LocalLibrary> listEnabledLibraries() {
        // Only libraries that MementoApp reports as active are returned, in their natural order,
        // as a mutable list.
        return DB.libraries().values().stream().filter(l -> MementoApp.isActiveLibrary(l.getUuid())).sorted().collect(Collectors.toList());
    }

    public Map<String, Dashboard> dashboards() {
        // The current user name is read on every call, so each signed-in account sees its own
        // dashboard map.
        return store.openMap("dashboards_"+ MementoAPI.GET.getUserName());
    }
}
