/*
 * Builds one tab of icon buttons for each icon pack found on the class path and returns the id of
 * the icon the user clicks, closing the dialog at once. An icon id is the pack name and file name
 * joined by a colon. An optional button turns a chosen image file into an inline id, and another
 * returns DEFAULT. The result converter always gives null, so only select() produces a non-null
 * result.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.resources.CommonStrings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.stage.FileChooser;

/**
 * Picks an icon from icon packs (one tab each; the id is "pack:file"), optionally an image file
 * of the user's (an inline id), or "default" to clear the icon. Clicking an icon returns it.
 */
public class SelectIconDialog extends Dialog<String> {
    private static final Logger log = Logger.getLogger(SelectIconDialog.class.getName());
    /**
     * Packs are directories below this class-path root; listIcons appends the pack name to it.
     */
    private static final String ICONS_ROOT = "/images/libs_icons/";
    public static final String[] LIB_ICONS = {"flat", "icon_1", "field_material", "field_business_flat"};
    public static final String DEFAULT = "default";

    /**
     * Offers the image-file button but not the DEFAULT one.
     */
    public SelectIconDialog(String[] iconsPacks, int size) {
        this(iconsPacks, size, true, false);
    }

    public SelectIconDialog(String[] iconsPacks, int size, boolean customIcon, boolean clearIcon) {
        setTitle(CommonStrings.getString("select_icon"));
        setResizable(true);
        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.setPrefSize(560, 420);
        for (String pack : iconsPacks) {
            List<String> icons = listIcons(pack);
            // A pack with no image files, or one missing from the class path, gets no tab.
            if (icons.isEmpty()) continue;
            FlowPane pane = new FlowPane(4, 4);
            for (String file : icons) {
                String id = pack + ":" + file;
                // Each icon is loaded at the requested size through LibraryIconLoader, by the same
                // id that clicking it returns.
                Button b = new Button(null, new ImageView(LibraryIconLoader.GET.loadIconById(id, size)));
                b.setOnAction(e -> select(id));
                pane.getChildren().add(b);
            }
            ScrollPane scroll = new ScrollPane(pane);
            scroll.setFitToWidth(true);
            tabs.getTabs().add(new Tab(pack, scroll));
        }
        getDialogPane().setContent(tabs);
        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        // The extra buttons sit on the left of the button bar and are added after Cancel.
        if (clearIcon) {
            addButton(CommonStrings.getString("select_icon.default"), () -> select(DEFAULT));
        }
        if (customIcon) {
            addButton(CommonStrings.getString("select_icon.file"), () -> {
                FileChooser chooser = new FileChooser();
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif"));
                File f = chooser.showOpenDialog(getDialogPane().getScene().getWindow());
                // Cancelling the chooser, or picking a file that can't be read, leaves the dialog
                // open.
                if (f != null) {
                    String id = inlineIcon(f, size);
                    if (id != null) select(id);
                }
            });
        }
        // Cancel and the window's close button give null; icon buttons and the extra buttons set
        // the result themselves in select().
        setResultConverter(b -> null);
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
    }

    /**
     * Adds a button-bar button that runs its action instead of closing the dialog: the filter
     * consumes the action event before the dialog's own handling sees it.
     */
    private void addButton(String text, Runnable action) {
        ButtonType type = new ButtonType(text, ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().add(type);
        getDialogPane().lookupButton(type).addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            action.run();
        });
    }

    /**
     * Setting the result before close() makes it the dialog's result instead of the converter's
     * null.
     */
    private void select(String id) {
        setResult(id);
        close();
    }

    /** The image scaled to the icon size as an inline icon id, or null when it cannot be read. */
    static String inlineIcon(File file, int size) {
        try {
            // Loaded at twice the icon size, keeping the aspect ratio and smoothing, so a size of
            // 24 gives an image that fits in 48 by 48.
            Image image = new Image(file.toURI().toString(), size * 2, size * 2, true, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", out);
            // The PNG bytes are Base64-encoded and prefixed with the inline marker and a colon.
            return LibraryIconLoader.INLINE_ICON + ":" + Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so any failure to read or convert gives null
            // with a warning instead of an exception.
            log.log(Level.WARNING, "Can't read icon " + file, e);
            return null;
        }
    }

    /** The image files of an icon pack on the class path, by name. */
    static List<String> listIcons(String pack) {
        List<String> result = new ArrayList<>();
        URL url = SelectIconDialog.class.getResource(ICONS_ROOT + pack);
        if (url == null) return result;
        try {
            // A pack inside a jar can't be listed as a directory, so the jar's entries are scanned
            // by name; otherwise the resource is a directory on disk.
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection conn = (JarURLConnection) url.openConnection();
                // Entry names in a jar have no leading slash, so the prefix is the pack's entry
                // name plus a slash.
                String prefix = conn.getEntryName() + "/";
                JarFile jar = conn.getJarFile();
                // Keeps only direct children: a name equal to the prefix (the directory itself)
                // and names with another slash after the prefix are dropped. For example
                // "images/libs_icons/flat/a.png" gives "a.png".
                jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(prefix) && n.length() > prefix.length()
                        && !n.substring(prefix.length()).contains("/")).forEach(n -> result.add(n.substring(prefix.length())));
            } else {
                try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
                    files.filter(Files::isRegularFile).forEach(p -> result.add(p.getFileName().toString()));
                }
            }
        } catch (Exception e) {
            // The failure is logged, and whatever was collected so far is still filtered and
            // returned.
            log.log(Level.WARNING, "Can't list icons of " + pack, e);
        }
        // Only .png, .jpg and .gif names, in any case, are kept, then sorted in natural string
        // order.
        result.removeIf(n -> !n.matches("(?i).*\\.(png|jpg|gif)"));
        result.sort(null);
        return result;
    }
}
