/*
 * The actions a shortcuts button can trigger, each with a localized title key and an icon code
 * that createView gives to FontIcon.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * What a shortcut of a shortcuts widget opens in its library.
 */
public enum WidgetActionType implements ITitledObject {
    /**
     * The icon code is an Ikonli code and must name an icon in a loaded icon pack.
     */
    OPEN_LIBRARY("widget.action.open_library", "fth-book-open"),
    OPEN_FAVORITES("widget.action.open_favorites", "fth-star"),
    COMMENTS("widget.action.comments", "fth-message-square");

    private final String titleCode;
    private final String iconCode;

    WidgetActionType(String titleCode, String iconCode) {
        this.titleCode = titleCode;
        this.iconCode = iconCode;
    }

    public String getIconCode() {
        return iconCode;
    }

    @Override
    public String getTitle() {
        // Looked up on each call, so the title follows the current string resources.
        return CommonStrings.getString(titleCode);
    }
}
