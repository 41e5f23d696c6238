/*
 * Shows the saved revisions of a trigger script in a list, with the selected revision's script in
 * a code area that has line numbers and Java highlighting. init fills the list, links selection to
 * the code area and selects the first revision. getSelected exposes the current selection to the
 * caller.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.TriggerHistoryItem;
import com.ixvara.mementofx.triggers.JavaHighlighting;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

public class TriggerHistoryDialogController {
    public ListView<TriggerHistoryItem> revisionsList;
    public CodeArea script;

    public void init(List<TriggerHistoryItem> revisions) {
        revisionsList.getItems().addAll(revisions);
        revisionsList.setCellFactory(triggerHistoryItemListView -> new HistoryItemListItemCell());
        // Registered before the initial selection below, so the first revision's script is shown
        // at once.
        revisionsList.getSelectionModel().selectedItemProperty().addListener((observableValue, triggerHistoryItem, t1) -> {
            if (t1 != null) {
                script.replaceText(t1.getScript());
            } else {
                script.replaceText(null);
            }
        });

        script.setParagraphGraphicFactory(LineNumberFactory.get(script));
        // Restyles the whole text after each change. Changes whose inserted content equals the
        // removed content are skipped.
        script.richChanges()
                .filter(ch -> !ch.getInserted().equals(ch.getRemoved()))
                .subscribe(change -> {
                    script.setStyleSpans(0, JavaHighlighting.computeHighlighting(script.getText()));
                });
        // Hides the code area while its text is empty, for example for a revision with an empty
        // script.
        script.visibleProperty().bind(Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(script.textProperty().getValue()), script.textProperty()));

        // With an empty revision list, nothing is selected.
        if (!revisions.isEmpty()) {
            revisionsList.getSelectionModel().select(revisions.get(0));
        }
    }

    private static class HistoryItemListItemCell extends ListCell<TriggerHistoryItem> {
        @Override
        protected void updateItem(TriggerHistoryItem item, boolean empty) {
            super.updateItem(item, empty);

            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // The title comes from the scripts.history.item.title pattern with the revision
                // number filled in.
                Label title = new Label(String.format(CommonStrings.getString("scripts.history.item.title"), item.getRevision()));
                title.setStyle("-fx-font-size:1.0em;");

                // getTime is treated as epoch milliseconds and shown in the default locale's
                // medium date and time style.
                Label time = new Label(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(item.getTime())));
                time.setStyle("-fx-font-size:0.9em;");

                setGraphic(new VBox(title, time));
            }
        }
    }

    public ReadOnlyObjectProperty<TriggerHistoryItem> getSelected() {
        return revisionsList.getSelectionModel().selectedItemProperty();
    }
}
