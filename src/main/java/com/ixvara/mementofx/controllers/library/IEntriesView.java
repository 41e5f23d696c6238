/*
 * Defines the contract each entries presentation implements so the library screen can switch
 * between them. A caller first gets the view's node from init, then rebuilds its content with
 * onLoadEntries. After that, it drives the view through the selection, refresh and visibility
 * methods. Default methods make field setup, state saving and restoring, status filter changes and
 * view menu customisation optional.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;

public interface IEntriesView {

	Node init(ObservableList<Entry> entries, LocalLibrary library, LibraryAccessManager accessManager);

	default void onSetupFields(Map<String, FieldTemplate> fields) {}

	void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites,
					   Map<String, FieldTemplate> fields, ObservableList<EntryCommentModel3> comments, CustomView customView);

	void refresh();
    void refresh(Entry entry);

	/**
	 * Implementations may use the index, the UUID, or both.
	 */
	void select(int index, String entryUUID);

	void selectAll();

	void clearSelection();

	BooleanProperty visible();

	ReadOnlyObjectProperty<Entry> getSelectedEntry();

	ObservableList<Entry> getSelectedEntries();

	/**
	 * Null means there is no state to restore.
	 */
	default Object onSaveState() {
		return null;
	}

	default void onRestoreState(Object state) {
	}

	void setVisible(boolean visible);

	default void onChangeStatusFilter() {}

	default void customizeViewMainMenu(Menu viewMenu, LibraryController libraryController) {}
}
