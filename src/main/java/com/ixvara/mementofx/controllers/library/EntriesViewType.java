/*
 * Lists the ways a library's entries can be shown, each with its icon literal.
 */
package com.ixvara.mementofx.controllers.library;

public enum EntriesViewType {
	LIST, TABLE, MAP, CALENDAR;

	public String getIcon() {
		if (this == MAP) {
			return "fth-map";
		} else if (this == TABLE) {
			return "bi-table";
		} else if (this == CALENDAR) {
			return "fth-calendar";
		}
		// LIST and any other value fall back to this icon.
		return "fth-list";
	}
}
