/*
 * Lists the entries the cloud refused, one line per error as title, colon and message. The entries
 * are loaded once when the list is set up, and a double click opens the entry behind the clicked
 * line. If an entry cannot be loaded, its UUID stands in for the title.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.ListView;

/**
 * Console listing the entries a push to the cloud refused, one "title: error" line each; a double
 * click opens the entry.
 */
public class CloudPushErrorConsoleBuilder implements MainController.IConsoleBuilder {
    private final Map<String, String> errors;
    private final String libUUID;

    /** errors: the refused entries' UUIDs and the server's messages. */
    public CloudPushErrorConsoleBuilder(Map<String, String> errors, String libUUID) {
        this.errors = errors;
        this.libUUID = libUUID;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void customizeConsoleList(ListView consoleList) {
        // Entries that cannot be loaded are dropped here, so they later show by UUID and cannot be
        // opened.
        Map<String, Entry> entries = errors.keySet().stream().map(uuid -> ModelUtils.getEntry(libUUID, uuid))
                .filter(e -> e != null).collect(Collectors.toMap(Entry::getUUID, e -> e));
        consoleList.setItems(FXCollections.observableArrayList(errors.entrySet().stream()
                .map(e -> (entries.containsKey(e.getKey()) ? entries.get(e.getKey()).getTitle() : e.getKey()) + ": " + e.getValue())
                .collect(Collectors.toList())));
        consoleList.setOnMouseClicked(event -> {
            int index = consoleList.getSelectionModel().getSelectedIndex();
            if (event.getClickCount() == 2 && index >= 0) {
                // The clicked index is mapped back to a UUID by walking the error map's keys in
                // their iteration order, the same order the lines were built in.
                Entry entry = entries.get(errors.keySet().stream().skip(index).findFirst().orElse(null));
                if (entry != null) {
                    MementoApp.app.openViewEntry(Database.DB.libraries().get(libUUID), entry);
                }
            }
        });
    }

    @Override
    public String getConsoleTitle() {
        return CommonStrings.getString("sync_error.entries");
    }
}
