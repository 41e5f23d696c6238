/*
 * A saved per-library view of entries: title, icon, filter JSON, sort and group options, display
 * type, optional SQL, and column and tab field lists. It is built either empty or from a library's
 * current settings, then adjusted through setters that return this so calls can be chained.
 * persist() gives the view an id on first save, stores it in the owner library's custom view map,
 * commits, records a workplace change and starts a push for that library. delete() follows the
 * same steps with a deleted-node record. Both key everything on lib, so lib must be set before
 * either is called.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.client.PushWorkplaceService;
import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.workplace.WorkplaceCustomView;
import com.ixvara.mementofx.workplace.WorkplaceLibraryDeletedNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class CustomView implements Serializable, ITitledObject {
    private static final long serialVersionUID = -1730758700121035917L;
    private String uuid;
    private String lib;  //owner library

    private String title;
    private String icon;
    private String filter;
    public SortOptions sortOptions;
    public GroupOptions groupOptions;
    /**
     * Defaults to LIST until the library constructor or setView replaces it; getDefaultIcon
     * dereferences it, so a null set here makes that call throw.
     */
    private EntriesViewType view = EntriesViewType.LIST;
    private String sql;

    private String extra;
    private boolean shared;

    /**
     * Both lists start empty so their getters return non-null. The setters store the given list
     * without copying, so the caller and this view share it afterwards.
     */
    private List<Integer> columns = new ArrayList<>();
    private List<Integer> tabsFields = new ArrayList<>();

    public CustomView() {}

    public CustomView(LocalLibrary library) {
        this.lib = library.getUuid();

        // The filter is only looked up when the library has a non-empty filter UUID. If that
        // lookup gives null, filter stays null.
        LibraryFilter filterObj = StringUtils.isNotEmpty(library.getFilterUUID()) ? Database.DB.filters(library.getUuid()).get(library.getFilterUUID()) : null;
        this.filter = filterObj != null ? filterObj.toExportFilterJSON() : null;
        // SerializationUtils.clone makes deep copies, so later edits to this view's options leave
        // the library's own sort and group settings untouched, and the reverse.
        this.sortOptions = SerializationUtils.clone(library.getSortOptions());
        this.groupOptions = SerializationUtils.clone(library.getGroupOptions());
        // Replaces the LIST default with the view type the database holds for this library.
        this.view = Database.DB.getEntriesViewType(library.getUuid());
    }

    public String getUuid() {
        return uuid;
    }

    public CustomView setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getLib() {
        return lib;
    }

    public CustomView setLib(String lib) {
        this.lib = lib;
        return this;
    }

    public String getIcon() {
        return icon;
    }

    public CustomView setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public String getFilter() {
        return filter;
    }

    public CustomView setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public SortOptions getSortOptions() {
        return sortOptions;
    }

    public CustomView setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
        return this;
    }

    public GroupOptions getGroupOptions() {
        return groupOptions;
    }

    public CustomView setGroupOptions(GroupOptions groupOptions) {
        this.groupOptions = groupOptions;
        return this;
    }

    public EntriesViewType getView() {
        return view;
    }

    public CustomView setView(EntriesViewType view) {
        this.view = view;
        return this;
    }

    public String getSql() {
        return sql;
    }

    public CustomView setSql(String sql) {
        this.sql = sql;
        return this;
    }

    public String getExtra() {
        return extra;
    }

    public CustomView setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public boolean isShared() {
        return shared;
    }

    public CustomView setShared(boolean shared) {
        this.shared = shared;
        return this;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public CustomView setTitle(String title) {
        this.title = title;
        return this;
    }

    public List<Integer> getColumns() {
        return columns;
    }

    public CustomView setColumns(List<Integer> columns) {
        this.columns = columns;
        return this;
    }

    public List<Integer> getTabsFields() {
        return tabsFields;
    }

    public CustomView setTabsFields(List<Integer> tabsFields) {
        this.tabsFields = tabsFields;
        return this;
    }

    public void persist() {
        // An id is generated only on the first save, so later saves overwrite the same map entry.
        if ( this.getUuid() == null ) {
            this.setUuid(MyUUIDGenerator.generate());
        }

        Database.DB.customViews(lib).put(this.getUuid(), this);
        // The local store is committed first, then the change is recorded against the owner
        // library and a push is started for it.
        Database.DB.commit();
        new WorkplaceCustomView(this).commit(this.getLib());

        new PushWorkplaceService(Database.DB.libraries().get(this.getLib())).start();
    }

    public void delete() {
        Database.DB.customViews(lib).remove(this.getUuid());
        Database.DB.commit();
        // Records a deleted-node wrapper around this view, keyed by its current uuid, instead of
        // the view itself.
        new WorkplaceLibraryDeletedNode(new WorkplaceCustomView(this)).commit(this.getLib());

        new PushWorkplaceService(Database.DB.libraries().get(this.getLib())).start();
    }

    public String getDefaultIcon() {
        return view.getIcon();
    }

    /**
     * Returns false for both null and empty SQL.
     */
    public boolean isSQL() {
        return StringUtils.isNotEmpty(sql);
    }
}
