/*
 * Provides an icon-valued property row whose editor shows the current icon next to a button that
 * opens SelectIconDialog. createEditor wraps an IconChoiceEditor in a ControlsFX
 * AbstractPropertyEditor whose observable is the editor's iconProperty. A chosen icon is therefore
 * passed to the item's setValue and from there to the saver, while values pushed from the item set
 * iconProperty and redraw the image.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.utils.ImageUtils;

import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class IconPropertyItem extends FieldPropertyItem<String> implements IPropertyEditorCreater {

    private final String defaultIconId;
    private final String[] iconsPacks;
    private final Pos alignment;
    private final boolean clearIcon;

    /**
     * defaultIconId is shown when no icon is set and replaces a default choice made in the dialog;
     * iconsPacks and clearIcon are passed to the dialog unchanged.
     */
    public IconPropertyItem(String[] iconsPacks, final String name, final String value, final Consumer<String> saver, String defaultIconId, Pos alignment, boolean clearIcon) {
        super(name, String.class, value, saver);
        this.iconsPacks = iconsPacks;
        this.defaultIconId = defaultIconId;
        this.alignment = alignment;
        this.clearIcon = clearIcon;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<String, IconChoiceEditor>(this, new IconChoiceEditor(defaultIconId, alignment, iconsPacks, clearIcon)) {
            @Override protected ObservableValue<String> getObservableValue() {
                return getEditor().iconProperty;
            }
            @Override public void setValue(String value) {
                getEditor().iconProperty.set(value);
            }
        };
    }


    public static class IconChoiceEditor extends HBox {
        private final StringProperty iconProperty = new SimpleStringProperty();
        private final String defaultIconId;
        private final String[] iconsPacks;
        private final boolean clearIcon;

        public IconChoiceEditor(String defaultIconId, Pos alignment, String[] iconsPacks, boolean clearIcon) {
            super(10);
            this.defaultIconId = defaultIconId;
            this.iconsPacks = iconsPacks;
            this.clearIcon = clearIcon;
            setAlignment(alignment);

            // iconProperty is still unset here, so the view starts with the default icon or none;
            // later values arrive through the listener added at the end of the constructor.
            final ImageView imageview = new ImageView(getImage(iconProperty.get()));

            final Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setOnAction(event -> edit());
            button.setFocusTraversable(false);

            // The button sits before the image only for left alignment; any other Pos puts the
            // image first.
            if (alignment == Pos.CENTER_LEFT) {
                getChildren().addAll(button, imageview);
            } else {
                getChildren().addAll(imageview, button);
            }
            if (MementoTheme.isDark()) {
                ImageUtils.makeWhite(imageview);
            }
            iconProperty.addListener((o, oldValue, newValue) -> imageview.setImage(getImage(newValue)));
        }

        private Image getImage(String iconId) {
            // Returns null only when both the id and the default are empty. Otherwise the default
            // is used only when the id is null, and the icon is loaded through LibraryIconLoader.
            return StringUtils.isEmpty(iconId) && StringUtils.isEmpty(defaultIconId) ?
                    null : LibraryIconLoader.GET.loadIconById(iconId != null ? iconId : defaultIconId, 24);
        }

        protected void edit() {
            // A dialog result of default is mapped back to defaultIconId, and any other result is
            // stored as is; cancelling leaves the icon unchanged.
            new SelectIconDialog(iconsPacks, 32, false, clearIcon).showAndWait().ifPresent(s -> {
                if ("default".equals(s)) {
                    iconProperty.set(defaultIconId);
                } else {
                    iconProperty.set(s);
                }
            });
        }
    }
}
