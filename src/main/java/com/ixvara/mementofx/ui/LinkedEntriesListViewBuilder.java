/*
 * Builds the list of entries a link field points to. Without link attributes it uses the parent's
 * cells unchanged. With attributes, rows are taller and each cell adds a grey line below the usual
 * entry view with the entry's non-empty attribute values, read from the AttributeSource.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.AttributeSource;

import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;

/**
 * List of the entries a link field points to; where the link has attributes, each row also shows
 * the entry's non-empty attribute values ("Title: value; ...").
 */
public class LinkedEntriesListViewBuilder extends EntriesListViewBuilder {
    private final AttributeSource attributeSource;

    public LinkedEntriesListViewBuilder(String libUUID, int maxRows, LibraryAccessManager accessManager, AttributeSource attributeSource) {
        super(libUUID, maxRows, accessManager);
        this.attributeSource = attributeSource;
        if (attributeSource.isHaveAttributes()) {
            // The taller rows leave room for the attribute line under the entry view.
            setItemHeight(78);
        }
    }

    @NotNull
    @Override
    protected Callback<ListView<Entry>, ListCell<Entry>> createCellFactory() {
        if (!attributeSource.isHaveAttributes()) {
            return super.createCellFactory();
        }
        // Linked entries are never marked as favorites and get no comment counts.
        return l -> new EntriesListCell(createVisibleOptions(), createContextMenu(), entry -> false, null) {
            @Override
            protected void updateItem(Entry item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    // Example: attributes Qty holding 2 and an empty Note give "Qty: 2". When all
                    // attributes are empty, the row keeps the plain entry view.
                    String attributes = attributeSource.call(item).stream().filter(f -> !f.isEmptyValue())
                            .map(LinkedEntriesListViewBuilder::formatAttribute).collect(Collectors.joining("; "));
                    if (!attributes.isEmpty()) {
                        Label label = new Label(attributes);
                        label.setStyle("-fx-font-size:0.9em; -fx-text-fill: #777777");
                        // Wraps the graphic that super.updateItem set, so the attribute line sits
                        // beneath it.
                        setGraphic(new VBox(2, getGraphic(), label));
                    }
                }
            }
        };
    }

    private static String formatAttribute(EntryField field) {
        return field.getTemplate().getTitle() + ": " + field.getStringValue();
    }
}
