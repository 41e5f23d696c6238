/*
 * Keeps a list of page nodes and places only the selected one in the center stack pane. The
 * constructor, every navigation and every list change go through show, which clamps the index and
 * updates the counter, the buttons and the visibility of the controls.
 */
package com.ixvara.mementofx.ui.controls;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Shows one of its page nodes at a time with back / forward buttons and a "2 / 5" counter. The
 * pages live in getPageNodesList(), not in the pane's children.
 */
public class ImagePaginatorPane extends BorderPane {
    private final ObservableList<Node> pageNodes = FXCollections.observableArrayList();
    private final StackPane page = new StackPane();
    private final Label counter = new Label();
    private final Button back = new Button(null, new FontIcon("fth-chevron-left"));
    private final Button forward = new Button(null, new FontIcon("fth-chevron-right"));
    private int index;

    public ImagePaginatorPane() {
        setCenter(page);
        HBox controls = new HBox(5, back, counter, forward);
        controls.setAlignment(Pos.CENTER);
        setBottom(controls);
        back.setOnAction(e -> show(index - 1));
        forward.setOnAction(e -> show(index + 1));
        // Any addition jumps to the last page; other changes keep the index and let show re-clamp
        // it. Example: with five pages showing the fifth, removing one calls show(4), which clamps
        // to 3, and the counter reads "4 / 4".
        pageNodes.addListener((javafx.collections.ListChangeListener<Node>) change -> {
            boolean added = false;
            while (change.next()) {
                added |= change.wasAdded();
            }
            show(added ? pageNodes.size() - 1 : index);
        });
        show(0);
    }

    public ObservableList<Node> getPageNodesList() {
        return pageNodes;
    }

    private void show(int newIndex) {
        // With an empty list, size - 1 is -1, so the index clamps to 0 and no page is placed.
        index = Math.max(0, Math.min(newIndex, pageNodes.size() - 1));
        page.getChildren().setAll(pageNodes.isEmpty() ? java.util.List.of() : java.util.List.of(pageNodes.get(index)));
        counter.setText(pageNodes.isEmpty() ? "" : (index + 1) + " / " + pageNodes.size());
        back.setDisable(index <= 0);
        forward.setDisable(index >= pageNodes.size() - 1);
        // The controls are hidden when there is one page or none.
        getBottom().setVisible(pageNodes.size() > 1);
    }
}
