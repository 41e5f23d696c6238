/*
 * Holds one widget's settings and handles its storage in the library's widget map keyed by uuid.
 * persist fills the uuid on first save, writes and commits locally, then commits a workplace copy
 * and starts a push for the library; delete only removes and commits locally. Widgets order by
 * their order number.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.client.PushWorkplaceService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.widgets.WidgetType;
import com.ixvara.mementofx.workplace.WorkplaceWidget;

import java.io.Serializable;

/**
 * A library widget, stored in the library's widget map under its uuid. Options hold the type's
 * own settings as JSON, and filter is a script filter over the library's entries. Color -1 means
 * no background color.
 */
public class Widget implements Serializable, ITitledObject, Comparable<Widget> {
    private static final long serialVersionUID = 1L;

    /**
     * Null until the first persist.
     */
    private String uuid;
    private String libraryUUID;
    private WidgetType type;
    private String title;
    private String icon;
    private int color = -1;
    /**
     * The title is shown by default.
     */
    private boolean displayName = true;
    private String options;
    private String filter;
    /**
     * Sort key for compareTo; widgets with equal order compare as equal.
     */
    private int order;
    private boolean shared;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLibraryUUID() {
        return libraryUUID;
    }

    public void setLibraryUUID(String libraryUUID) {
        this.libraryUUID = libraryUUID;
    }

    /**
     * A type this version does not know (null after parsing) is UNKNOWN.
     */
    public WidgetType getType() {
        return type != null ? type : WidgetType.UNKNOWN;
    }

    public void setType(WidgetType type) {
        this.type = type;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isDisplayName() {
        return displayName;
    }

    public void setDisplayName(boolean displayName) {
        this.displayName = displayName;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public int getOrder() {
        return order;
    }

    /** Widgets are shown by their order. */
    @Override
    public int compareTo(Widget o) {
        return Integer.compare(order, o.order);
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    /**
     * Saves locally (a new widget gets its uuid here) and pushes it to the library's workplace.
     */
    public void persist() {
        // Saving a widget again keeps its uuid, so the same map key is overwritten.
        if (uuid == null) {
            uuid = MyUUIDGenerator.generate();
        }
        Database.DB.widgets(libraryUUID).put(uuid, this);
        // The local commit comes before the workplace commit and push.
        Database.DB.commit();
        new WorkplaceWidget(this).commit(libraryUUID);
        // The library is fetched by libraryUUID, so that field must be set before persist.
        new PushWorkplaceService(Database.DB.libraries().get(libraryUUID)).start();
    }

    /**
     * Removes it locally only; the caller records the deletion in the workplace.
     */
    public void delete() {
        Database.DB.widgets(libraryUUID).remove(uuid);
        Database.DB.commit();
    }
}
