/*
 * Lets a source provide its own settings form when it is added, with the form's state read back as
 * options JSON.
 */
package com.ixvara.mementofx.autofill;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;

/**
 * Extra settings a source asks for when it is added to a library (e.g. which library to read).
 * The node may disable adding until it is complete; its state is returned as options JSON.
 */
public interface IAddAutofillDataSourceConfig {
    /**
     * The property is handed to the node, which sets it to keep the add action disabled.
     */
    Node createConfigNode(SimpleBooleanProperty configDisableProperty);

    /**
     * Expects the node returned by createConfigNode.
     */
    String getOptionsJson(Node node);
}
