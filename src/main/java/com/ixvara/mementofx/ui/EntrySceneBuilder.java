/*
 * Gives an entry window a scene whose size is restored from the user config per window kind and
 * library. The size is stored back into that config when the window hides. The key joins the
 * window key and the library UUID, so each library's windows keep their own size.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Properties;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Puts an entry window's layout in a scene sized as that kind of window of the library was last
 * left, and remembers the size when the window hides.
 */
public class EntrySceneBuilder {
    private static final double DEFAULT_WIDTH = 600;
    private static final double DEFAULT_HEIGHT = 700;
    private final String key;

    public EntrySceneBuilder(LocalLibrary library, String windowKey) {
        this.key = windowKey + "." + library.getUuid();
    }

    public Scene build(Stage stage, Parent layout) {
        Properties config = MementoApp.app.getUserConfig();
        // A missing or unparsable stored value falls back to 600 by 700.
        Scene scene = new Scene(layout,
                NumberUtils.toDouble(config.getProperty(key + ".width"), DEFAULT_WIDTH),
                NumberUtils.toDouble(config.getProperty(key + ".height"), DEFAULT_HEIGHT));
        stage.setScene(scene);
        stage.setMinWidth(300);
        stage.setMinHeight(300);
        // The size is read as the window starts to hide, while the scene still has its final
        // dimensions.
        stage.addEventHandler(javafx.stage.WindowEvent.WINDOW_HIDING, e -> {
            config.setProperty(key + ".width", String.valueOf(scene.getWidth()));
            config.setProperty(key + ".height", String.valueOf(scene.getHeight()));
        });
        return scene;
    }
}
