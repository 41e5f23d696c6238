/*
 * Settings for a view page. They cover the layout (list, cards, table, map, calendar or custom),
 * how an opened entry is shown, the update mode, sorting, page size, filter and display sizing.
 * Each is a public field with a default and a setter that returns this typed as WebPageViewBody.
 * Modes are stored as the string constants below, and no setter checks its value against them.
 */
package com.ixvara.web;

public class WebPageViewBody extends WebPageBodyBase {

    private static final long serialVersionUID = 1L;
    /**
     * Initial pageSize. setPageSize takes any int, including zero and negatives.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;

    public static final String VIEW_TYPE_LIST = "list";
    public static final String VIEW_TYPE_CARDS = "cards";
    public static final String VIEW_TYPE_TABLE = "table";
    public static final String VIEW_TYPE_MAP = "map";
    public static final String VIEW_TYPE_CALENDAR = "calendar";
    public static final String VIEW_TYPE_CUSTOM = "custom";

    public static final String ENTRY_DISPLAY_SIDEBAR = "sidebar";
    public static final String ENTRY_DISPLAY_DIALOG = "dialog";
    public static final String ENTRY_DISPLAY_EXPAND = "expand";
    public static final String ENTRY_DISPLAY_SPLIT = "split";

    public static final String UPDATE_MODE_AUTO = "auto";
    public static final String UPDATE_MODE_SEMI_AUTO = "semi-auto";
    public static final String UPDATE_MODE_MANUAL = "manual";

    public static final String PAGE_WIDTH_CENTERED = "centered";
    public static final String PAGE_WIDTH_FULL = "full";

    public static final String LIST_VIEW_SIZE_COMPACT = "compact";
    public static final String LIST_VIEW_SIZE_STANDARD = "standard";

    //list type
    public String viewType = VIEW_TYPE_LIST;
    //list sort column
    public int sortField = -1;
    /**
     * sortDirection starts at 0, and sortField above starts at -1. No constants here define their
     * values.
     */
    public int sortDirection = 0;
    //detail mode
    public String detailMode = ENTRY_DISPLAY_SIDEBAR;
    //update modes
    public String updateMode = UPDATE_MODE_AUTO;
    //load by portion
    public int pageSize = DEFAULT_PAGE_SIZE;
    //filter
    public String filter;
    //display options
    public String pageWidth = PAGE_WIDTH_CENTERED;
    /**
     * Starts at LIST_VIEW_SIZE_STANDARD.
     */
    public String viewListSize = LIST_VIEW_SIZE_STANDARD;
    /**
     * Starts at 3 columns, and setViewCardsColumns does not bound it.
     */
    public int viewCardsColumns = 3;

    public String getPageWidth() {
        return pageWidth;
    }

    public WebPageViewBody setPageWidth(String pageWidth) {
        this.pageWidth = pageWidth;
        return this;
    }

    public String getViewListSize() {
        return viewListSize;
    }

    public WebPageViewBody setViewListSize(String viewListSize) {
        this.viewListSize = viewListSize;
        return this;
    }

    public int getViewCardsColumns() {
        return viewCardsColumns;
    }

    public WebPageViewBody setViewCardsColumns(int viewCardsColumns) {
        this.viewCardsColumns = viewCardsColumns;
        return this;
    }

    public String getViewType() {
        return viewType;
    }

    public WebPageViewBody setViewType(String viewType) {
        this.viewType = viewType;
        return this;
    }

    public int getSortField() {
        return sortField;
    }

    public WebPageViewBody setSortField(int sortField) {
        this.sortField = sortField;
        return this;
    }

    public int getSortDirection() {
        return sortDirection;
    }

    public WebPageViewBody setSortDirection(int sortDirection) {
        this.sortDirection = sortDirection;
        return this;
    }

    public String getDetailMode() {
        return detailMode;
    }

    public WebPageViewBody setDetailMode(String detailMode) {
        this.detailMode = detailMode;
        return this;
    }

    public int getPageSize() {
        return pageSize;
    }

    public WebPageViewBody setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public String getUpdateMode() {
        return updateMode;
    }

    public WebPageViewBody setUpdateMode(String updateMode) {
        this.updateMode = updateMode;
        return this;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * filter starts as null, and the setter stores any string, including null.
     */
    public WebPageViewBody setFilter(String filter) {
        this.filter = filter;
        return this;
    }
}
