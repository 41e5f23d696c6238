/*
 * Wraps an embedded object's property form in a bordered box titled with the object's title and
 * sized to its parent's width. The box carries the form's EntryLayoutBuilder in its node
 * properties. Code that holds only the node can then fetch the builder through
 * getPropertiesLayoutBuilder and read the properties back.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * An embedded object in an entry's edit form: its name over the form of its properties. The form's
 * layout builder stays with the node so the properties can be read back on save.
 */
public class EmbeddedObjectEditView {
    private static final String BUILDER_KEY = "embedded_object_properties_builder";
    private final VBox listCell;

    public EmbeddedObjectEditView(EmbeddedObjectFieldController.EmbeddedObject object, Pane parent, Pane propertiesLayout) {
        Label title = new Label(object.getTitle());
        title.setStyle("-fx-font-weight: bold;");
        listCell = new VBox(5, title, propertiesLayout);
        listCell.setStyle("-fx-border-color: #cccccc; -fx-border-radius: 4; -fx-padding: 8;");
        // The binding keeps the box 10 pixels narrower than the parent as the parent resizes; a
        // parent 400 wide gives a preferred width of 390.
        listCell.prefWidthProperty().bind(parent.widthProperty().subtract(10));
    }

    public EmbeddedObjectEditView setPropertiesLayoutBuilder(EntryLayoutBuilder builder) {
        // Stored on the node itself, so the builder lives exactly as long as the editor box does.
        listCell.getProperties().put(BUILDER_KEY, builder);
        return this;
    }

    public VBox getListCell() {
        return listCell;
    }

    /** Null for a node that is no embedded object editor. */
    public static EntryLayoutBuilder getPropertiesLayoutBuilder(Node node) {
        // Also null when the node has nothing stored under the key.
        return node != null ? (EntryLayoutBuilder) node.getProperties().get(BUILDER_KEY) : null;
    }
}
