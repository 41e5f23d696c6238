/*
 * The roles a field can play in the calendar. Each role's title comes from a resource key built
 * from its name in lower case, such as calendar.role.duration_hour; Locale.ROOT keeps that key the
 * same in every default locale.
 */
package com.ixvara.mementofx.calendar;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.Locale;

/**
 * Role of a field in the calendar view. A template stores the ordinal (FieldTemplate.weekEventTime),
 * so new constants go at the end.
 */
public enum CalendarRoles implements ITitledObject {
    NONE, DURATION_HOUR, DURATION_MIN, DURATION_TIME;

    @Override
    public String getTitle() {
        return CommonStrings.getString("calendar.role." + name().toLowerCase(Locale.ROOT));
    }
}
