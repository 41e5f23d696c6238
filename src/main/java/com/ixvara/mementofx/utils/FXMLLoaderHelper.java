/*
 * Loads a view eagerly in the constructor and keeps the root node and controller for the getters,
 * so a load failure surfaces at construction as an UncheckedIOException.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/**
 * Loads an FXML view with the strings bundle, so "%key" texts resolve. A given controller replaces
 * the view's fx:controller (null keeps it).
 */
public class FXMLLoaderHelper<T> {
    private final Parent layout;
    private final T controller;

    public FXMLLoaderHelper(String view) {
        this(view, null);
    }

    public FXMLLoaderHelper(String view, T controller) {
        // A view path without a leading slash is resolved against this class's package.
        FXMLLoader loader = new FXMLLoader(FXMLLoaderHelper.class.getResource(view), CommonStrings.getBundle());
        if (controller != null) {
            loader.setController(controller);
        }
        try {
            layout = loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException("Can't load view " + view, e);
        }
        // Reads back whichever controller the loader ended up with, either the given one or the
        // one created from the FXML; the assignment to T is unchecked.
        this.controller = loader.getController();
    }

    public Parent getLayout() {
        return layout;
    }

    public T getController() {
        return controller;
    }
}
