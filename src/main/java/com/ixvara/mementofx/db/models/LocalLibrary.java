/*
 * Holds one library's local record: identity, owner, model/data/workplace version counters,
 * options, sort and group settings, filter, title, icon, access right and an optional key whose
 * presence marks the library as encrypted. Instances come from create(), from a pull result, or as
 * a copy. copy() and the copy constructor rebuild the options, sort, group and key objects, so a
 * stored instance and a working instance don't share those. persist() stores such a copy in the
 * database, clears the library's entries cache and commits. structureCopy() clones the schema into
 * a new library that is not saved.
 */
package com.ixvara.mementofx.db.models;

import com.google.api.client.util.Base64;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.LibraryOptions3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.automation.AutomationMigrator;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.util.Pair;

public class LocalLibrary implements Serializable, Comparable<LocalLibrary>, ITitledObject {
    private static final long serialVersionUID = 6705307825007849682L;

    private String uuid;
    private String owner;
    private long modelVersion;
    private long dataVersion;

    private long workplaceVersion;

    private LibraryOptions3 options;
    private SortOptions sortOptions = new SortOptions();
    private String filterUUID;
    private String title;
    private String iconId;
    private LibraryRightModel3 right;
    private LibraryKeyItem libKey;
    private GroupOptions groupOptions = new GroupOptions();

    /**
     * Starts with fresh options holding one default entry page, serialized as JSON into
     * mEntryPages; all version counters stay 0 and there is no title, right or key.
     */
    public LocalLibrary(String uuid, String owner, String icon) {
        this.uuid = uuid;
        this.owner = owner;
        this.iconId = icon;
        this.options = new LibraryOptions3();
        var entryPages = new EntryPages();
        entryPages.getPages().add(EntryPages.createDefaultPage(Collections.emptyList()));
        this.options.mEntryPages = entryPages.toJsonString();
    }

    /**
     * Only the model version comes from the pull result, so dataVersion and workplaceVersion start
     * at 0, sort and group options are defaults, and libKey is null.
     */
    public LocalLibrary(String uuid, MementoPullModelCommand3.PullModelResult pullModelResult, String owner) {
        this.uuid = uuid;
        this.modelVersion = pullModelResult.getModelVersion();
        this.options = pullModelResult.getLibraryOptions();
        this.title = pullModelResult.getTitle();
        this.iconId = pullModelResult.getIcon();
        this.owner = owner;
    }

    /**
     * Keeps the source uuid here because copy() copies every field except uuid.
     */
    public LocalLibrary(LocalLibrary library) {
        this.uuid = library.uuid;
        this.copy(library);
    }

    /**
     * Options, sort options, group options and the key are rebuilt through their copy
     * constructors, while right is the same object as in the source. Scripts permissions are set
     * again through setScriptsPermissions after the options copy is built.
     */
    public void copy(LocalLibrary library) {
        this.modelVersion  = library.modelVersion;
        this.dataVersion = library.dataVersion;
        this.workplaceVersion = library.workplaceVersion;
        this.options = new LibraryOptions3(library.options);
        this.options.setScriptsPermissions(library.options.mScriptsPermissions);
        this.sortOptions = new SortOptions(library.sortOptions);
        // Goes through getGroupOptions so that a source with null group options yields a default
        // object instead of null.
        this.groupOptions = new GroupOptions(library.getGroupOptions());
        this.filterUUID = library.filterUUID;
        this.title = library.title;
        this.iconId = library.iconId;
        this.right = library.right;
        this.owner = library.owner;
        // When the source has no key, the key already held by this instance is left in place.
        if (library.libKey != null) {
            this.libKey = new LibraryKeyItem(library.libKey);
        }
    }

    /**
     * A new library gets a generated uuid, the current user as owner and a fixed default icon, as
     * in the first constructor.
     */
    public static LocalLibrary create() {
        return new LocalLibrary(MyUUIDGenerator.generate(), MementoAPI.GET.getUserName(), "flat:folder_blue.png");
    }

    /**
     * Returns the new library together with new field templates, and saves neither. Each source
     * field is rebuilt from its model and keeps its number but gets a new uuid and the copy's
     * library uuid. Automation triggers are rewritten through AutomationMigrator using two
     * lookups: source field uuid to number, and number to new field. For example, source field "a"
     * with number 3 gives {a:3} and {3: the copy with a new uuid}. Triggers that are not
     * automations are carried over unchanged.
     */
    public Pair<LocalLibrary, List<FieldTemplate>> structureCopy() {
        LocalLibrary copy = create();
        copy.options = new LibraryOptions3(options);
        copy.options.setScriptsPermissions(options.mScriptsPermissions);
        copy.title = this.title + " " + CommonStrings.getString("copy_item_postfix");
        copy.iconId = iconId;
        Map<String, Integer> fieldIdToNumber = new HashMap<>();
        List<FieldTemplate> fields = ModelUtils.getFields(this.uuid).stream().map(f -> {
            FieldTemplate cf = FieldTemplate.create(ModelUtils.gson, f.createModel());
            // Recorded before setUuid, so the key is still the source field's uuid.
            fieldIdToNumber.put(cf.getUuid(), cf.getNumber());
            cf.setUuid(MyUUIDGenerator.generate());
            cf.setLibUUID(copy.getUuid());
            return cf;
        }).collect(Collectors.toList());
        // If two fields share a number, the later one wins the map slot instead of toMap throwing.
        Map<Integer, FieldTemplate> fieldsMap = fields.stream().collect(Collectors.toMap(FieldTemplate::getNumber, f -> f, (t, t2) -> t2));
        List<Trigger> triggers = Trigger.fromJson(this.options.mTriggers);
        triggers.stream().filter(Trigger::isAutomation).forEach(t -> new AutomationMigrator(t).migrateFields(fieldIdToNumber, fieldsMap::get));
        copy.options.mTriggers = Trigger.toJson(triggers);
        return new Pair(copy, fields);
    }

    public LibraryKeyItem getLibKey() {
        return this.libKey;
    }

    public void setLibKey(LibraryKeyItem libKey) {
        this.libKey = libKey;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(long modelVersion) {
        this.modelVersion = modelVersion;
    }

    public LibraryOptions3 getOptions() {
        return options;
    }

    public void setOptions(LibraryOptions3 options) {
        this.options = options;
    }

    public long getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(long dataVersion) {
        this.dataVersion = dataVersion;
    }

    public SortOptions getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public String getFilterUUID() {
        return filterUUID;
    }

    public void setFilterUUID(String filterUUID) {
        this.filterUUID = filterUUID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public LibraryRightModel3 getRight() {
        return right;
    }

    public void setRight(LibraryRightModel3 right) {
        this.right = right;
    }

    /**
     * Stores a copy, not this object, so later edits reach the database only when persist runs
     * again. The entries cache is invalidated before the commit.
     */
    public void persist() {
        Database.DB.libraries().put(this.uuid, new LocalLibrary(this));
        ModelCache.invalidateEntriesCache(this.uuid);
        Database.DB.commit();
    }

    public String getOwner() {
        return owner;
    }

    /**
     * True when the owner name equals the current user or the right grants management;
     * isDirectOwner checks only the name.
     */
    public boolean isOwner() {
        return this.getOwner().equals(MementoAPI.GET.getUserName()) ||
                (this.right != null && this.right.isManagement());
    }

    public boolean isDirectOwner() {
        return this.getOwner().equals(MementoAPI.GET.getUserName());
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * When the field is null, a new default object is returned on each call and is not stored, so
     * changes made to it are not kept.
     */
    public GroupOptions getGroupOptions() {
        return groupOptions != null ? groupOptions : new GroupOptions();
    }

    public void setGroupOptions(GroupOptions groupOptions) {
        this.groupOptions = groupOptions;
    }

    @Override
    public int compareTo(LocalLibrary o) {
        // Orders by title with case-sensitive String comparison.
        return this.title.compareTo(o.title);
    }

    @Override
    public String toString() {
        return this.title;
    }

    public boolean isEncrypted() {
        return libKey != null;
    }

    /**
     * Edits the given descriptor's model in place and returns the same object.
     */
    public LibraryDescriptor3 updateDescriptor(LibraryDescriptor3 descriptor) {
        descriptor.mModel.mTitle = this.getTitle();
        descriptor.mModel.mIcon = this.getIconId();
        return descriptor;
    }

    public long getWorkplaceVersion() {
        return workplaceVersion;
    }

    public void setWorkplaceVersion(long workplaceVersion) {
        this.workplaceVersion = workplaceVersion;
    }

    public String getUuidBase64() {
        // URL-safe Base64 of the uuid's bytes in the platform default charset.
        return Base64.encodeBase64URLSafeString(getUuid().getBytes());
    }
}
