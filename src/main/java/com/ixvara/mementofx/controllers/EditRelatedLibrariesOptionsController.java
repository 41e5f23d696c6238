/*
 * Builds a grid row per related library with a page choice and two checkboxes, and writes all
 * three into the entry pages. The row's shared apply step first detaches the library from every
 * page and both hidden lists, then attaches it to the chosen page, adding it to a hidden list when
 * that box is unticked.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * For each library that links to this one: the entry page that lists its linked entries, and
 * whether its aggregations show there (view edit_related_libraries_options.fxml). Changes go
 * straight into the pages.
 */
public class EditRelatedLibrariesOptionsController {
    @FXML public GridPane librariesGrid;

    public void init(EntryPages pages, List<LocalLibrary> relatedLibraries) {
        // Row 0 holds the column headers, so library rows start at 1.
        librariesGrid.addRow(0, new Label(CommonStrings.getString("library")), new Label(CommonStrings.getString("page")),
                new Label(CommonStrings.getString("relations.visible")), new Label(CommonStrings.getString("relations.aggregations")));
        int row = 1;
        for (LocalLibrary library : relatedLibraries) {
            String uuid = library.getUuid();
            ChoiceBox<EntryPages.EntryPage> page = new ChoiceBox<>();
            page.getItems().setAll(pages.getPages());
            page.setConverter(TextUtils.creteStringConverter(p -> p != null ? p.getTitle() : ""));
            // The current page is the first one already listing the library as a master; pages
            // whose list is null are skipped.
            EntryPages.EntryPage current = pages.getPages().stream()
                    .filter(p -> p._masterLibraries != null && p._masterLibraries.contains(uuid)).findFirst().orElse(null);
            page.setValue(current);
            CheckBox visible = new CheckBox();
            CheckBox aggregations = new CheckBox();
            // Both boxes start ticked when no page holds the library, since it is then in neither
            // hidden list.
            visible.setSelected(current == null || !current._invisibleMasterLibraries.contains(uuid));
            aggregations.setSelected(current == null || !current._hideAggrMasterLibraries.contains(uuid));
            Runnable apply = () -> {
                pages.getPages().forEach(p -> {
                    // Clearing every page first means a page change moves the library instead of
                    // adding it to a second page.
                    p.removeMasterLibrary(uuid);
                    p._invisibleMasterLibraries.remove(uuid);
                    p._hideAggrMasterLibraries.remove(uuid);
                });
                EntryPages.EntryPage p = page.getValue();
                // Choosing no page leaves the library on no page, and the two boxes then change
                // nothing.
                if (p != null) {
                    p.addMasterLibrary(uuid);
                    if (!visible.isSelected()) p._invisibleMasterLibraries.add(uuid);
                    if (!aggregations.isSelected()) p._hideAggrMasterLibraries.add(uuid);
                }
            };
            // Every control reruns the same apply step, so the pages always reflect all three
            // values of the row.
            page.valueProperty().addListener((o, ov, nv) -> apply.run());
            visible.selectedProperty().addListener((o, ov, nv) -> apply.run());
            aggregations.selectedProperty().addListener((o, ov, nv) -> apply.run());
            librariesGrid.addRow(row++, new Label(library.getTitle()), page, visible, aggregations);
        }
    }
}
