/*
 * Builds an editor toolbar from MarkdownAction objects: plain buttons for single actions and
 * drop-down menu buttons for grouped ones, split into groups by vertical separators. Each button
 * and menu entry runs its action on the owning MarkdownEditor, then returns focus to the text area
 * so typing can continue. The toolbar is filled in its constructor, which the editor calls from
 * inside its own constructor. Menu entries are therefore filtered by isAvailable once, at build
 * time, while buttons check availability on every click.
 */
package com.ixvara.mementofx.markdown.editor;

import com.ixvara.mementofx.markdown.actions.BasicMarkdownActions;
import com.ixvara.mementofx.markdown.actions.MarkdownAction;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Панель инструментов для редактора Markdown
 */
public class MarkdownEditorToolbar extends ToolBar {

    /**
     * The editor every action runs against, fixed for the toolbar's lifetime.
     */
    private final MarkdownEditor editor;

    public MarkdownEditorToolbar(MarkdownEditor editor) {
        this.editor = editor;
        initializeToolbar();
    }

    private void initializeToolbar() {
        setPadding(new Insets(5));
        // The call order here is the display order, left to right.
        addDefaultAction(BasicMarkdownActions.UNDO);
        addDefaultAction(BasicMarkdownActions.REDO);
        addSeparator();
        addDefaultAction(BasicMarkdownActions.BOLD);
        addDefaultAction(BasicMarkdownActions.ITALIC);
        addDefaultAction(BasicMarkdownActions.STRIKETHROUGH);
        addSeparator();
        // The heading menu uses HEADING_1's name as its icon.
        addMenuActions(BasicMarkdownActions.HEADING_1.getName(), "markdown.action.heading",
                BasicMarkdownActions.HEADING_1,
                BasicMarkdownActions.HEADING_2,
                BasicMarkdownActions.HEADING_3,
                BasicMarkdownActions.HEADING_4,
                BasicMarkdownActions.HEADING_5,
                BasicMarkdownActions.HEADING_6
        );
        addSeparator();
        addDefaultAction(BasicMarkdownActions.UNORDERED_LIST);
        addDefaultAction(BasicMarkdownActions.ORDERED_LIST);
        addDefaultAction(BasicMarkdownActions.TASK_LIST);
        addSeparator();
        // The link menu gets an icon literal directly.
        addMenuActions("mdi2l-link-variant", "markdown.action.link",
                BasicMarkdownActions.LINK,
                BasicMarkdownActions.LINK_ENTRY
        );
        addDefaultAction(BasicMarkdownActions.BLOCKQUOTE);
        addDefaultAction(BasicMarkdownActions.CODE_BLOCK);
        addDefaultAction(BasicMarkdownActions.TABLE);
    }

    /**
     * Добавляет разделитель между группами действий
     */
    public void addSeparator() {
        getItems().add(new Separator(Orientation.VERTICAL));
    }

    /**
     * Добавляет действие Markdown в панель инструментов
     */
    public void addAction(MarkdownAction action) {
        Button button = createActionButton(action);
        getItems().add(button);
    }

    /**
     * Only actions available at build time become entries. The rest are left out and never added
     * later.
     */
    private void addMenuActions(String icon, String tooltip, MarkdownAction... actions) {
        MenuButton menuButton = new MenuButton();
        menuButton.getStyleClass().addAll("button-outlined-toolbar", "toolbar-menu-button-without-arrow");
        menuButton.setGraphic(new FontIcon(icon));
        menuButton.setTooltip(new Tooltip(CommonStrings.getString(tooltip)));
        for (int i = 0; i < actions.length; i++) {
            if (actions[i].isAvailable(editor)) {
                // Copied to a local so the lambda can capture it; the loop index i cannot be
                // captured.
                var action = actions[i];
                menuButton.getItems().add(
                        UIUtils.createMenuItem(actions[i].getTooltip(), actions[i].getName(), null, e -> {
                            action.execute(editor);
                            editor.getTextArea().requestFocus();
                        })
                );
            }
        }
        getItems().add(menuButton);
    }

    /**
     * Same as addAction, used while the toolbar is being initialized.
     */
    private void addDefaultAction(MarkdownAction action) {
        Button button = createActionButton(action);
        getItems().add(button);
    }

    private Button createActionButton(MarkdownAction action) {
        Button button = new Button();
        // The action name serves as the icon literal for FontIcon.
        button.setGraphic(new FontIcon(action.getName()));
        button.setTooltip(new Tooltip(CommonStrings.getString(action.getTooltip())));
        button.getStyleClass().add("button-outlined-toolbar");
        button.setStyle("-fx-font-size: 0.9em;");
        button.setOnAction(e -> {
            // Availability is checked at click time, so an unavailable action's button stays
            // visible but does nothing.
            if (action.isAvailable(editor)) {
                action.execute(editor);
                editor.getTextArea().requestFocus();
            }
        });
        return button;
    }
}
