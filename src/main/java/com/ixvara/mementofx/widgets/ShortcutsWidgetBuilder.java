/*
 * Shows a row of buttons for chosen WidgetActionType values of a library. The options store which
 * actions to show, with all of them by default. createData wraps each action in an item, and
 * createView turns each item into a button that posts a ShortcutsWidgetEvent on the app's event
 * bus. The anonymous options builder shows one checkbox per action and saves the checked ones.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.EditWidgetDialogController.WidgetEditModel;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.events.ShortcutsWidgetEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Buttons that open the library, its favourites or its comments, from a dashboard or the tab.
 */
public class ShortcutsWidgetBuilder implements IWidgetBuilder {

    /**
     * Wraps one action as the element of the widget's data list and as the payload of its event.
     */
    public static class ShortcutsWidgetItem {
        private final WidgetActionType type;

        public ShortcutsWidgetItem(WidgetActionType type) {
            this.type = type;
        }

        public WidgetActionType getType() {
            return type;
        }
    }

    public static class ShortcutsWidgetOptions {
        /**
         * Every action in enum order, used when nothing is stored.
         */
        public List<WidgetActionType> actions = new ArrayList<>(Arrays.asList(WidgetActionType.values()));

        public static ShortcutsWidgetOptions get(Widget widget) {
            ShortcutsWidgetOptions options = StringUtils.isEmpty(widget.getOptions()) ? null :
                    ModelUtils.gson.fromJson(widget.getOptions(), ShortcutsWidgetOptions.class);
            // A stored null list falls back to all actions, but an empty list is kept and shows no
            // buttons.
            return options != null && options.actions != null ? options : new ShortcutsWidgetOptions();
        }
    }

    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        // The data depends only on the options, not on the library's entries.
        return ShortcutsWidgetOptions.get(widget).actions.stream().map(ShortcutsWidgetItem::new).collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Node createView(Pane parent, Widget widget, Object data) {
        FlowPane pane = new FlowPane(8, 8);
        // The data must be the list returned by createData.
        for (ShortcutsWidgetItem item : (List<ShortcutsWidgetItem>) data) {
            Button button = new Button(item.getType().getTitle(), new FontIcon(item.getType().getIconCode()));
            // The event carries the library uuid and the item, so a listener can open the matching
            // view.
            button.setOnAction(e -> MementoApp.app.getEventBus().post(new ShortcutsWidgetEvent(widget.getLibraryUUID(), item)).now());
            pane.getChildren().add(button);
        }
        return pane;
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new IWidgetOptionsBuilder() {
            // Filled by createWidgetMainOptionsNode and read by save.
            private final List<CheckBox> boxes = new ArrayList<>();

            @Override
            public String getMainOptionsTabTitle() {
                return "dashboard_widget_shortcuts";
            }

            @Override
            public Node createWidgetMainOptionsNode(Widget widget, WidgetEditModel editModel) {
                List<WidgetActionType> selected = ShortcutsWidgetOptions.get(widget).actions;
                VBox box = new VBox(6);
                // One checkbox for every action, in enum order, checked when the action is stored.
                for (WidgetActionType t : WidgetActionType.values()) {
                    CheckBox check = new CheckBox(t.getTitle());
                    check.setSelected(selected.contains(t));
                    // The user data carries the action itself, so save reads it back without
                    // matching titles.
                    check.setUserData(t);
                    boxes.add(check);
                    box.getChildren().add(check);
                }
                return box;
            }

            @Override
            public void save(Widget widget, Tab mainTab, WidgetEditModel widgetEditModel) {
                ShortcutsWidgetOptions options = new ShortcutsWidgetOptions();
                // Saved actions follow enum order rather than the stored order; none checked saves
                // an empty list.
                options.actions = boxes.stream().filter(CheckBox::isSelected).map(c -> (WidgetActionType) c.getUserData()).collect(Collectors.toList());
                widget.setOptions(ModelUtils.gson.toJson(options));
            }
        };
    }
}
