/*
 * Wraps an FXMLLoader's controller factory so that a view asking for WelcomeController gets a
 * ThinWelcomeController, made through its no-argument constructor. Every other type still goes to
 * the factory that was set before, if there was one, and is otherwise made through reflection.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.WelcomeController;

import javafx.fxml.FXMLLoader;
import javafx.util.Callback;

/**
 * In the thin build, views declaring the full welcome controller get the thin one instead.
 */
public class ThinFXMLLoaderCustomizer {

    public void customize(FXMLLoader loader) {
        Callback<Class<?>, Object> previous = loader.getControllerFactory();
        loader.setControllerFactory(type -> {
            Class<?> target = type == WelcomeController.class ? ThinWelcomeController.class : type;
            if (previous != null && target == type) {
                return previous.call(type);
            }
            try {
                return target.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create controller " + target.getName(), e);
            }
        });
    }
}
