/*
 * A named dashboard holding a grid column count and an ordered list of items, each pointing to a
 * widget and that widget's library. persist and delete put or remove it in the database's
 * dashboards map by uuid and commit at once. No uuid is generated here, so callers set one before
 * persisting. Membership checks and removal match items by widget UUID. DashboardItem.create
 * builds an item for a widget with a fresh random id and size 1.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.Database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Dashboard implements Serializable, ITitledObject {

    private String uuid;

    private String title;
    /**
     * Starts at 5 and is overwritten by set or setColumns; no range is enforced.
     */
    private int columns = 5;

    private List<DashboardItem> items = new ArrayList<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void persist() {
        Database.DB.dashboards().put(getUuid(), this);
        Database.DB.commit();
    }

    public void delete() {
        Database.DB.dashboards().remove(getUuid());
        Database.DB.commit();
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public List<DashboardItem> getItems() {
        return items;
    }

    public void setItems(List<DashboardItem> items) {
        this.items = items;
    }

    /**
     * True when any item references the widget's UUID. Items with a null widget UUID never match,
     * even against a widget whose own uuid is null.
     */
    public boolean isContains(Widget widget) {
        return items.stream().anyMatch(w -> w.getWidgetUUID() != null && w.getWidgetUUID().equals(widget.getUuid()));
    }
    public void remove(Widget widget) {
        // Removes every matching item, so repeated entries for one widget all go. The change is
        // only in memory until persist is called.
        items.removeIf(i -> i.getWidgetUUID() != null && i.getWidgetUUID().equals(widget.getUuid()));
    }

    /**
     * Sets title and column count together and returns this for chaining.
     */
    public Dashboard set(String title, int columns) {
        this.title = title;
        this.columns = columns;
        return this;
    }

    public static class DashboardItem implements Serializable {
        private String uuid;
        private String libUUID;
        private String widgetUUID;
        private int size;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getLibUUID() {
            return libUUID;
        }

        public void setLibUUID(String libUUID) {
            this.libUUID = libUUID;
        }

        public String getWidgetUUID() {
            return widgetUUID;
        }

        public void setWidgetUUID(String widgetUUID) {
            this.widgetUUID = widgetUUID;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public static DashboardItem create(Widget widget) {
            DashboardItem item = new DashboardItem();
            // Each item gets its own random id, so two items for the same widget still differ.
            item.setUuid(UUID.randomUUID().toString());
            item.setWidgetUUID(widget.getUuid());
            item.setSize(1);
            item.setLibUUID(widget.getLibraryUUID());
            return item;
        }
    }
}
