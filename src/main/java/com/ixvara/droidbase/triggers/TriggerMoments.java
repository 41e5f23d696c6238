/*
 * Lists the moments a trigger can be tied to. Each constant carries a string resource key, which
 * getTitle looks up on every call. getSafe turns a trigger's stored moment name back into a
 * constant, so the stored text must match a constant name exactly.
 */
package com.ixvara.droidbase.triggers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * When a trigger runs relative to its event; the title comes from the string resources.
 */
public enum TriggerMoments implements ITitledObject {
    OPEN_FORM("trigger_moment_open_form"),
    BEFORE_SAVE("trigger_moment_before_save"),
    AFTER_SAVE("trigger_moment_after_save"),
    BEFORE_DELETE("trigger_moment_before_delete"),
    AFTER_DELETE("trigger_moment_after_delete"),
    BEFORE_SHOW("trigger_moment_before_show"),
    AFTER_SHOW("trigger_moment_after_show"),
    LIBRARY_CONTEXT("trigger_moment_library_context"),
    VIEW_ENTRY_CONTEXT("trigger_moment_view_entry_context"),
    BULK_ACTIONS_CONTEXT("trigger_moment_bulk_actions_context"),
    LIST_ITEM_ENTRY_CONTEXT("trigger_moment_list_item_entry_context");

    private final String titleCode;

    TriggerMoments(String titleCode) {
        this.titleCode = titleCode;
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleCode);
    }

    /** The trigger's stored moment as a constant, or null when it is missing or unknown. */
    public static TriggerMoments getSafe(Trigger trigger) {
        try {
            // valueOf is case-sensitive and throws for unknown names such as "after_save"; that
            // becomes null, so renaming a constant makes stored triggers with the old name
            // unreadable.
            return trigger.getMoment() == null ? null : TriggerMoments.valueOf(trigger.getMoment());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
