/*
 * Lets a field type list the calendar roles it can fill.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calendar.CalendarRoles;

import java.util.List;

/**
 * A field type that can play a role in the calendar view.
 */
public interface ICalendarField {
    List<CalendarRoles> getSupportCalendarRoles();
}
