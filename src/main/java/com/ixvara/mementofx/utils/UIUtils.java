/*
 * Static JavaFX helpers for anchoring nodes, building localized menu items, dialogs and help
 * buttons through CommonStrings, and finding nodes in grids, lists and on screen. The recursive
 * walk in processNodes drives both getNodesValues and setNodesValues. Together they save and
 * restore form controls in a map keyed by each control's simple class name plus its id, with
 * getNodeValue and setNodeValue doing the per-type conversion. addListenersToNodes reports edits
 * across a Pane tree. The binding helpers tie menu items, separators, icon effects and choice
 * boxes to observable state.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.kordamp.ikonli.javafx.FontIcon;

public class UIUtils {

    /**
     * The parameters come in the order top, left, right, bottom, which is not the order the
     * anchors are set in below. The constraints only take effect while the node is a child of an
     * AnchorPane.
     */
    public static void setAnchor(Node node, double top, double left, double right, double bottom) {
        AnchorPane.setBottomAnchor(node, bottom);
        AnchorPane.setLeftAnchor(node, left);
        AnchorPane.setTopAnchor(node, top);
        AnchorPane.setRightAnchor(node, right);
    }

    /**
     * Anchoring all four edges at 0 stretches the node to fill its AnchorPane.
     */
    public static void setAnchorZero(Node node) {
        setAnchor(node, 0d, 0d, 0d, 0d);
    }

    /**
     * Returns the layout from FXMLLoaderHelper as a plain Object, so callers must cast it to the
     * root type they expect.
     */
    public static Object loadFXML(String resource) {
        return new FXMLLoaderHelper(resource).getLayout();
    }

    /**
     * The no-fallback control stops the lookup from trying the JVM default locale after the
     * language manager's locale. If no bundle file is found for that locale or its parents, the
     * MissingResourceException is caught and the English bundle is loaded instead.
     */
    public static ResourceBundle getStringResourceBundle() {
        try {
            return ResourceBundle.getBundle("strings.strings", LanguageManager.GET.getLangLocale(), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException ex) {
            return ResourceBundle.getBundle("strings.strings", Locale.ENGLISH);
        }
    }

    /**
     * Icon variant without bindings: it passes null for both disable and visible, so neither
     * property gets bound.
     */
    public static MenuItem createMenuItem(String titleCode, String icon, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler) {
        return createMenuItem(titleCode, icon, keyCombination, actionHandler, null, null);
    }

    public static MenuItem createMenuItem(String titleCode, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler) {
        return createMenuItem(titleCode, keyCombination, actionHandler, null, null);
    }

    /**
     * The title is resolved from titleCode through CommonStrings. A null accelerator or null
     * property is skipped. Non-null properties are bound, so calling setDisable or setVisible on
     * the item directly throws while the binding is in place.
     */
    public static MenuItem createMenuItem(String titleCode, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler, ObservableValue<Boolean> disableProperty, ObservableValue<Boolean> visibleProperty) {
        MenuItem item = new MenuItem(CommonStrings.getString(titleCode));
        if (keyCombination != null) {
            item.setAccelerator(keyCombination);
        }
        if (disableProperty != null) {
            item.disableProperty().bind(disableProperty);
        }
        if (visibleProperty != null) {
            item.visibleProperty().bind(visibleProperty);
        }
        item.setOnAction(actionHandler);
        return item;
    }

    /**
     * Builds the text item first, then adds a FontIcon graphic from the icon literal only when one
     * is given.
     */
    public static MenuItem createMenuItem(String titleCode, String icon, KeyCombination keyCombination, EventHandler<ActionEvent> actionHandler, ObservableValue<Boolean> disableProperty, ObservableValue<Boolean> visibleProperty) {
        MenuItem item = createMenuItem(titleCode, keyCombination, actionHandler, disableProperty, visibleProperty);
        if (icon != null) {
            item.setGraphic(new FontIcon(icon));
        }
        return item;
    }

    /**
     * The current selection is copied into a new list first, because the selection model's list is
     * live and resetting the items clears it. Setting the items to null and back to the same list
     * makes the ListView rebuild its cells. Each previously selected item is then reselected, as
     * long as it is still in the list.
     */
    public static <T> void forceListRefreshOn(ListView<T> lsv) {
        //hack for list repaint
        var selected = new ArrayList<>(lsv.getSelectionModel().getSelectedItems());

        var items = lsv.getItems();
        lsv.setItems(null);
        lsv.setItems(items);

        selected.forEach(i-> lsv.getSelectionModel().select(i));
    }

    /**
     * Builds the Image from the path and delegates to the Image overload.
     */
    public static void setDialogIcon(Dialog dialog, String iconPath) {
        setDialogIcon(dialog, new Image(iconPath));
    }

    /**
     * The dialog pane's scene window must be a Stage. The image is added rather than replacing
     * existing icons, so calling this twice stacks two icons.
     */
    public static void setDialogIcon(Dialog dialog, Image image) {
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(image);
    }

    /**
     * Adds a localized help button type at the given ButtonBar position and then looks up the
     * Button node the pane created for it. An event filter, not an action handler, opens help for
     * the category and consumes the action event. Consuming it stops the Dialog from treating the
     * press as a close, so the dialog stays open.
     */
    public static Button createHelpButton(Dialog dialog, String category, ButtonBar.ButtonData position) {
        ButtonType helpButton = new ButtonType(CommonStrings.getString("menu.help"), position);
        dialog.getDialogPane().getButtonTypes().add(helpButton);
        Button helpButtonNode = (Button) dialog.getDialogPane().lookupButton(helpButton);
        helpButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            MementoApp.openHelp(category);
            event.consume();
        });
        return helpButtonNode;
    }

    /**
     * Scans the children in order and returns the first one in the given cell, or null if none
     * matches. A missing row or column constraint counts as 0, so a child added without
     * constraints matches (0, 0). If several children share a cell, only the earliest in child
     * order is returned.
     */
    public static Node getNodeByRowColumnIndex (final int row, final int column, GridPane gridPane) {
        Node result = null;
        ObservableList<Node> childrens = gridPane.getChildren();

        for (Node node : childrens) {
            if(Objects.requireNonNullElse(GridPane.getRowIndex(node), 0) == row && Objects.requireNonNullElse(GridPane.getColumnIndex(node), 0) == column) {
                result = node;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the top-left corner of the node's local bounds in screen coordinates. The node must
     * be shown in a window for localToScreen to produce bounds.
     */
    public static Point2D getScreenLocation(Node node) {
        Bounds bounds = node.localToScreen(node.getBoundsInLocal());
        return new Point2D(bounds.getMinX(), bounds.getMinY());
    }

    /**
     * Looks up nodes with the ".scroll-bar" style class in the list's skin and returns the first
     * ScrollBar with the wanted orientation, or null. Before the skin has built its scroll bars,
     * nothing is found and the result is null.
     */
    public static ScrollBar findScrollBarInList(ListView listView, Orientation orientation) {
        return (ScrollBar) listView.lookupAll(".scroll-bar")
                .stream()
                .filter(n -> n instanceof ScrollBar && ((ScrollBar) n).getOrientation() == orientation)
                .findFirst()
                .orElse(null);
    }

    /**
     * True only for mouse events whose click count is exactly 2; a triple click (count 3) returns
     * false.
     */
    public static boolean isDoubleClickEvent(InputEvent event) {
        return event instanceof MouseEvent && ((MouseEvent) event).getClickCount() == 2;
    }

    /**
     * Returns an empty ImageView that carries the given style classes; no image is set here.
     */
    public static ImageView createImageViewWithStyle(String... style) {
        ImageView view = new ImageView();
        view.getStyleClass().addAll(style);
        return view;
    }

    /**
     * Passing the alert to MementoApp.app.initTheme applies the application theme, so
     * MementoApp.app must already be set.
     */
    public static Alert createThemedDialog(Alert.AlertType alertType, String title) {
        Alert dialog = new Alert(alertType);
        dialog.setTitle(title);
        MementoApp.app.initTheme(dialog);
        return dialog;
    }

    /**
     * visibleBinding must not be null, because binding a property to null throws.
     */
    public static SeparatorMenuItem createSeparatorMenuItem(ObservableValue<Boolean> visibleBinding) {
        SeparatorMenuItem separator = new SeparatorMenuItem();
        separator.visibleProperty().bind(visibleBinding);
        return separator;
    }

    public static Alert createDeleteConfirmationDialog() {
        Alert dialog = createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("delete"));
        setDialogIcon(dialog, "/images/toolbar/icons8-trash-48.png");
        // A null header leaves only the content text, which the caller supplies.
        dialog.setHeaderText(null);
        return dialog;
    }

    /**
     * The header is set to null and then to the extra-confirmation text, and the later call wins.
     * OK stays disabled until the typed text equals libraryName ignoring case: for library
     * "Books", typing "books" enables it but "Book" does not.
     */
    public static TextInputDialog createDeleteExtraConfirmationDialog(String libraryName) {
        TextInputDialog dialog = new TextInputDialog();
        MementoApp.app.initTheme(dialog);
        setDialogIcon(dialog, "/images/toolbar/icons8-trash-48.png");
        dialog.setHeaderText(null);
        dialog.setTitle(CommonStrings.getString("delete"));
        dialog.setHeaderText(CommonStrings.getString("library.delete.confirmation.extra"));
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(dialog.getEditor().textProperty().isNotEqualToIgnoreCase(libraryName));
        return dialog;
    }

    /**
     * Depth-first, pre-order walk: each child reaches the consumer before its own children. The
     * recursion goes as deep as the nesting, and it uses the unmodifiable child list that every
     * Parent exposes.
     */
    public static void processNodes(Parent parent, Consumer<Node> consumer) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            consumer.accept(node);
            if (node instanceof Parent) {
                processNodes((Parent) node, consumer);
            }
        }
    }

    /**
     * Restores values from a map shaped like the one getNodesValues returns. A TextField with id
     * "name" reads key "TextFieldname". Nodes without an id are skipped, map keys with no matching
     * node are ignored, and setNodeValue drops values of the wrong type.
     */
    public static void setNodesValues(Parent parent, Map<String, Object> values) {
        processNodes(parent, n -> {
            if (StringUtils.isNotEmpty(n.getId())) {
                if (values.containsKey(n.getClass().getSimpleName() + n.getId())) {
                    setNodeValue(n, values.get(n.getClass().getSimpleName() + n.getId()));
                }
            }
        });
    }

    /**
     * Nodes without an id, and nodes whose type getNodeValue does not handle (it returns null),
     * are left out. Two nodes with the same class and id collide on one key, and the one visited
     * later wins.
     */
    public static Map<String, Object> getNodesValues(Parent parent) {
        Map<String, Object> state = new HashMap<>();

        processNodes(parent, n -> {
            if (StringUtils.isNotEmpty(n.getId())) {
                Object value = getNodeValue(n);
                if (value != null) {
                    state.put(n.getClass().getSimpleName() + n.getId(), value);
                }
            }
        });

        return state;
    }

    /**
     * ComboBox and ChoiceBox store the selected index, not the item, so restoring only works if
     * the items keep the same order. An empty selection gives -1.
     */
    public static Object getNodeValue(Node node) {
        if (node instanceof TextField) {
            return ((TextField) node).getText();
        } else if (node instanceof CheckBox) {
            return ((CheckBox) node).isSelected();
        } else if (node instanceof ComboBox) {
            return ((ComboBox) node).getSelectionModel().getSelectedIndex();
        } else if (node instanceof ChoiceBox) {
            return ((ChoiceBox) node).getSelectionModel().getSelectedIndex();
        }
        return null;
    }

    /**
     * A value is applied only when its runtime type matches the control kind: a String for a
     * TextField, a Boolean for a CheckBox, an Integer for the choice controls. Any other pairing
     * is ignored without error.
     */
    public static void setNodeValue(Node node, Object value) {
        if (node instanceof TextField && value instanceof String) {
            ((TextField) node).setText((String) value);
        } else if (node instanceof CheckBox && value instanceof Boolean) {
            ((CheckBox) node).setSelected((Boolean) value);
        } else if (node instanceof ComboBox && value instanceof Integer) {
            ((ComboBox) node).getSelectionModel().select(((Integer) value).intValue());
        } else if (node instanceof ChoiceBox && value instanceof Integer) {
            ((ChoiceBox) node).getSelectionModel().select(((Integer) value).intValue());
        }
    }

    /**
     * The Text node is never added to a scene. The result is the height of its local bounds in
     * pixels, and text with line breaks measures as several lines.
     */
    public static double getTextHeight(String text, Font font) {
        Text helper = new Text(text);
        helper.setFont(font);
        // apply css so that bounds are initialized
        helper.applyCss();
        // read height
        return helper.getBoundsInLocal().getHeight();
    }

    /**
     * Listeners go only on nodes present at call time. Children added to a nested Pane later make
     * the consumer fire with that Pane, but the new children get no listeners. Only Pane children
     * are walked, so controls inside non-Pane containers are not reached. Calling this twice
     * registers every listener twice.
     */
    public static  void addListenersToNodes(Pane parent, Consumer<Node> consumer) {
        for (Node node : parent.getChildren()) {
            if (node instanceof TextField) {
                ((TextField) node).textProperty().addListener((observable, oldValue, newValue) -> consumer.accept(node));
            } else if (node instanceof TextArea) {
                ((TextArea) node).textProperty().addListener((observable, oldValue, newValue) -> consumer.accept(node));
            } else if (node instanceof CheckBox) {
                ((CheckBox) node).selectedProperty().addListener((observable, oldValue, newValue) -> consumer.accept(node));
            } else if (node instanceof ChoiceBox) {
                ((ChoiceBox<?>) node).getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> consumer.accept(node));
            } else if (node instanceof DatePicker) {
                ((DatePicker) node).valueProperty().addListener((observableValue, localDate, t1) -> consumer.accept((DatePicker) node));
            } else if (node instanceof CheckComboBox) {
                ((CheckComboBox<?>) node).getCheckModel().getCheckedIndices().addListener((ListChangeListener<Object>) change -> consumer.accept(node));
            } else if (node instanceof Pane) {
                ((Pane) node).getChildren().addListener((ListChangeListener<Object>) change -> consumer.accept(node));
                addListenersToNodes((Pane) node, consumer);
            }
        }
    }

    /**
     * When enabled is false, the graphic is greyed (saturation -1), darkened by 0.2 and dimmed to
     * opacity 0.6; when it is true, there is no effect and opacity is 1. Both bindings recompute
     * on every change of enabled. Because effect and opacity are bound, setting them directly
     * throws until they are unbound.
     */
    public static void bindDisabledColorEffect(Node graphic, BooleanProperty enabled) {
        graphic.effectProperty().bind(Bindings.createObjectBinding(() -> {
            if (enabled.get()) {
                return null;
            }
            var colorAdjust = new ColorAdjust();
            colorAdjust.setSaturation(-1d);
            colorAdjust.setBrightness(-0.200d);
            return colorAdjust;
        }, enabled));

        graphic.opacityProperty().bind(Bindings.createDoubleBinding(() -> {
            return enabled.get() ? 1d : 0.600d;
        }, enabled));
    }

    /**
     * Items are set before the initial selection, and the listener is added after it, so setting
     * up the box does not write back to the property. Each option is shown by looking up
     * titlePrefix plus the option in CommonStrings. The sync is one-way: picking an option sets
     * the property, but later changes to the property do not move the selection.
     */
    public static void setupChoiceBox(ChoiceBox<String> choiceBox, String titlePrefix, ObservableList<String> options, SimpleStringProperty property) {
        choiceBox.setItems(options);
        choiceBox.getSelectionModel().select(property.getValue());

        choiceBox.setConverter(TextUtils.creteStringConverter(i -> CommonStrings.getString(titlePrefix + i)));
        choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> property.setValue(newValue));
    }
}
