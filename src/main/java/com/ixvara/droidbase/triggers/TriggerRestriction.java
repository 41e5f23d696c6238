/*
 * Each constant keeps a resource code that getTitle turns into display text through CommonStrings.
 */
package com.ixvara.droidbase.triggers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

/**
 * Who may run an action: everyone, the library owner, or the users matching the trigger's user
 * filter.
 */
public enum TriggerRestriction implements ITitledObject {
    NONE("trigger_restriction_none"),
    OWNER("trigger_restriction_owner"),
    USERS("trigger_restriction_users");

    private final String titleCode;

    TriggerRestriction(String titleCode) {
        this.titleCode = titleCode;
    }

    @Override
    public String getTitle() {
        // The text is looked up on every call rather than stored, so it follows whatever
        // CommonStrings returns at that moment.
        return CommonStrings.getString(titleCode);
    }
}
