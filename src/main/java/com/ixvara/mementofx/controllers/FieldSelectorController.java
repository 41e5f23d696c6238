/*
 * Fills a two-list selector with a library's fields, filtered and sorted, and puts the fields
 * whose numbers are in selected on the target side, in that order. The caller's list is the
 * result. A listener rewrites it from the target items after every change, so the caller can read
 * it once the dialog closes.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;

import org.controlsfx.control.ListSelectionView;

/**
 * Chooses an ordered subset of a library's fields (view field_selector.fxml). The given list of
 * field numbers is kept equal to the chosen fields while the user edits.
 */
public class FieldSelectorController {
    @FXML public ListSelectionView<FieldTemplate> fieldSelection;

    private List<FieldTemplate> fields;

    public void init(LocalLibrary library, List<Integer> selected, String sourceHeaderKey, String targetHeaderKey,
                     Predicate<FieldTemplate> filter) {
        // The filter runs before sorting, and the sort uses FieldTemplate's natural order.
        fields = ModelUtils.getFields(library.getUuid()).stream().filter(filter).sorted().collect(Collectors.toList());
        fieldSelection.setSourceHeader(new Label(CommonStrings.getString(sourceHeaderKey)));
        fieldSelection.setTargetHeader(new Label(CommonStrings.getString(targetHeaderKey)));
        fieldSelection.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(FieldTemplate item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.getTitle());
            }
        });
        // Numbers keep the caller's order. A number that no offered field has is dropped. If
        // several fields share a number, only the first counts.
        selected.stream().map(n -> fields.stream().filter(f -> Objects.equals(f.getNumber(), n)).findFirst().orElse(null))
                .filter(Objects::nonNull).forEach(fieldSelection.getTargetItems()::add);
        // Every offered field not on the target side goes to the source side.
        fields.stream().filter(f -> !fieldSelection.getTargetItems().contains(f)).forEach(fieldSelection.getSourceItems()::add);
        fieldSelection.getTargetItems().addListener((ListChangeListener<FieldTemplate>) c -> {
            // The list is rewritten in full, in target order, on every change, so it matches the
            // shown target list.
            selected.clear();
            fieldSelection.getTargetItems().forEach(f -> selected.add(f.getNumber()));
        });
    }

    /** Every field offered, chosen or not. */
    public List<FieldTemplate> getFields() {
        return fields;
    }
}
