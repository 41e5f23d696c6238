/*
 * Lists the kinds of event a trigger can fire on, each with a string-resource code for its display
 * title and the moments allowed for it. Trigger stores the constant's name as a string, and
 * getSafe turns that name back into a constant.
 */
package com.ixvara.droidbase.triggers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;

import static com.ixvara.droidbase.triggers.TriggerMoments.*;

public enum TriggerEvents implements ITitledObject {
    CREATE_ENTRY("trigger_event_create_entry", OPEN_FORM, BEFORE_SAVE, AFTER_SAVE),
    MODIFY_ENTRY("trigger_event_modify_entry", OPEN_FORM, BEFORE_SAVE, AFTER_SAVE),
    DELETE_ENTRY("trigger_event_delete_entry", BEFORE_DELETE, AFTER_DELETE),
    OPEN_ENTRY_CARD("trigger_event_open_entry", BEFORE_SHOW, AFTER_SHOW), //TODO возможно с OPEN_FORM

    ADD_FAVORITES("trigger_event_add_favorites", BEFORE_SAVE, AFTER_SAVE),
    REMOVE_FAVORITES("trigger_event_remove_favorites", BEFORE_SAVE, AFTER_SAVE),

    ACTION("trigger_event_action", LIBRARY_CONTEXT, VIEW_ENTRY_CONTEXT, BULK_ACTIONS_CONTEXT, LIST_ITEM_ENTRY_CONTEXT),
    /**
     * Declared with no moments, so getMoments returns an empty list; BUTTON is the same.
     */
    DATA_SOURCE("trigger_data_source"),

    OPEN_LIBRARY("trigger_event_open_library", BEFORE_SHOW, AFTER_SHOW),

    LINK_ENTRY("trigger_event_link_entry", BEFORE_SAVE, AFTER_SAVE),
    UNLINK_ENTRY("trigger_event_unlink_entry", BEFORE_SAVE, AFTER_SAVE),

    MODIFY_FIELD("trigger_event_modify_field", BEFORE_SAVE, AFTER_SAVE),

    COMMON("trigger_common", LIBRARY_CONTEXT),

    BUTTON("button_script"),

    WIDGET_ACTION("action_on_click", LIBRARY_CONTEXT),

    WIDGET_CONTENT("script_widget_content", LIBRARY_CONTEXT),

    CRON("trigger_cron", LIBRARY_CONTEXT);

    private String titleCode;

    TriggerEvents(String titleCode, TriggerMoments... moments) {
        this.titleCode = titleCode;
        // Arrays.asList wraps the varargs array, giving a fixed-size list that getMoments hands
        // out directly.
        this.moments = Arrays.asList(moments);
    }

    @Override
    public String getTitle() {
        // The title is looked up through CommonStrings on each call rather than stored.
        return CommonStrings.getString(titleCode);
    }

    private List<TriggerMoments> moments;

    public List<TriggerMoments> getMoments() {
        return moments;
    }

    public static TriggerEvents getSafe(Trigger trigger) {
        try {
            // A name matching no constant yields null instead of an exception, so callers must
            // handle null.
            return TriggerEvents.valueOf(trigger.getEvent());
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }
}
