/*
 * A BorderPane editor that pairs a CodeArea with an optional toolbar, a context menu and key
 * shortcuts, all of which run MarkdownAction objects against this editor. Typed text flows through
 * a listener into the markdown property and the configured change handler. Once edits pause, the
 * text is parsed by the FlexmarkProcessor and the AST drives the syntax highlighter. The
 * configuration is kept by reference and read again by layout, the text listener and highlighting.
 * Changes made through setToolbarVisible or setOnTextChanged therefore apply without rebuilding
 * the editor.
 */
package com.ixvara.mementofx.markdown.editor;

import com.ixvara.mementofx.markdown.actions.BasicMarkdownActions;
import com.ixvara.mementofx.markdown.actions.MarkdownAction;
import com.ixvara.mementofx.markdown.core.FlexmarkProcessor;
import com.ixvara.mementofx.script.CodeAreaContextMenu;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;
import com.vladsch.flexmark.util.ast.Node;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.util.UndoUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Редактор Markdown с поддержкой Flexmark
 */
public class MarkdownEditor extends BorderPane {

    /**
     * A CodeAreaResizable when autoHeight is set, so the editor grows with its content and passes
     * scrolling to its parent.
     */
    private final CodeArea textArea;
    private final FlexmarkProcessor processor;
    private final MarkdownSyntaxHighlighter highlighter;
    /**
     * Mirrors the area's text. It is updated by the text listener and by setMarkdown.
     */
    private final StringProperty markdown = new SimpleStringProperty("");

    private MarkdownEditorConfiguration configuration;
    private MarkdownEditorToolbar toolbar;

    private VirtualizedScrollPane<CodeArea> scrollPane;

    /**
     * Step order matters: the text area must exist before the context menu and highlighter take
     * it. The toolbar must exist before layoutComponents places it. applyConfiguration lays out
     * again and runs the first highlighting pass.
     */
    public MarkdownEditor(FlexmarkProcessor processor, MarkdownEditorConfiguration configuration) {
        this.processor = processor;
        this.configuration = configuration;
        this.textArea = configuration.isAutoHeight() ? new CodeAreaResizable() : new CodeArea();
        textArea.setContextMenu(createContextMenu());
        this.highlighter = new MarkdownSyntaxHighlighter(textArea);

        setupTextArea();

        toolbar = new MarkdownEditorToolbar(this);

        layoutComponents();
        setupEventHandlers();
        applyConfiguration();
        setupShortcuts();
    }

    @NotNull
    private CodeAreaContextMenu createContextMenu() {
        // The Markdown actions are appended after the base menu's own items, in groups split by
        // separators.
        var menu = new CodeAreaContextMenu(textArea);
        menu.getItems().addAll(
                new SeparatorMenuItem(),
                createActionMenuItem(BasicMarkdownActions.BOLD),
                createActionMenuItem(BasicMarkdownActions.ITALIC),
                createActionMenuItem(BasicMarkdownActions.STRIKETHROUGH),
                new SeparatorMenuItem(),
                createActionMenuItem(BasicMarkdownActions.UNORDERED_LIST),
                createActionMenuItem(BasicMarkdownActions.ORDERED_LIST),
                createActionMenuItem(BasicMarkdownActions.TASK_LIST),
                new SeparatorMenuItem(),
                createActionMenuItem(BasicMarkdownActions.LINK),
                createActionMenuItem(BasicMarkdownActions.LINK_ENTRY),
                createActionMenuItem(BasicMarkdownActions.CODE_BLOCK),
                createActionMenuItem(BasicMarkdownActions.TABLE)

        );
        return menu;
    }

    private MenuItem createActionMenuItem(MarkdownAction action) {
        // The label comes from looking up the action's tooltip key in CommonStrings. Selecting the
        // item runs the action on this editor.
        return UIUtils.createMenuItem(
                CommonStrings.getString(action.getTooltip()),
                action.getName(),
                action.getShortcut(), actionEvent -> action.execute(this));
    }

    /**
     * Order decides which action runs when two shortcuts match one key event, because only the
     * first match is executed. Undo and redo are reachable here but not from the context menu.
     */
    private static final List<MarkdownAction> shortcutsActions = Arrays.asList(
            BasicMarkdownActions.BOLD,
            BasicMarkdownActions.ITALIC,
            BasicMarkdownActions.STRIKETHROUGH,
            BasicMarkdownActions.CODE_BLOCK,
            BasicMarkdownActions.ORDERED_LIST,
            BasicMarkdownActions.UNORDERED_LIST,
            BasicMarkdownActions.REDO,
            BasicMarkdownActions.UNDO,
            BasicMarkdownActions.LINK,
            BasicMarkdownActions.TASK_LIST,
            BasicMarkdownActions.TABLE
    );

    private void setupShortcuts() {
        // An event filter, so it sees key presses before the area's own handlers. The event is not
        // consumed here.
        getTextArea().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            shortcutsActions.stream()
                    .filter(a -> a.getShortcut() != null && a.getShortcut().match(e))
                    .findFirst()
                    .ifPresent(a -> a.execute(this));
        });
    }

    /**
     * Устанавливает текст Markdown
     */
    public void setMarkdown(String markdown) {
        // Null is stored as the empty string.
        this.markdown.set(markdown != null ? markdown : "");
        // Only replaces the text when it differs, skipping a needless edit and change event when
        // the area already holds it.
        if (!textArea.getText().equals(this.markdown.get())) {
            textArea.replaceText(this.markdown.get());
        }
    }

    public void initUndoManager() {
        // Installs a plain-text undo manager, which records text edits rather than style changes
        // such as highlighting.
        textArea.setUndoManager(UndoUtils.plainTextUndoManager(textArea));
    }

    /**
     * Возвращает текст Markdown
     */
    public String getMarkdown() {
        // Reads the area directly rather than the markdown property.
        return textArea.getText();
    }

    /**
     * Возвращает свойство для binding
     */
    public StringProperty markdownProperty() {
        return markdown;
    }

    public ObservableValue<String> textProperty() {
        return textArea.textProperty();
    }

    /**
     * Возвращает конфигурацию
     */
    public MarkdownEditorConfiguration getConfiguration() {
        return configuration;
    }


    public void setToolbarVisible(boolean visible) {
        if (this.configuration != null) {
            // Mutates the shared configuration, then lays out again so the toolbar is placed or
            // left out.
            this.configuration.withToolbar(visible);
            layoutComponents();
        }
    }

    public void setOnTextChanged(java.util.function.Consumer<String> handler) {
        if (this.configuration != null) {
            // The text listener looks the handler up on each change, so the new one applies at
            // once.
            this.configuration.withTextChangeHandler(handler);
        }
    }

    /**
     * Вставляет текст в текущую позицию курсора
     */
    public void insertText(String text) {
        textArea.insertText(textArea.getCaretPosition(), text);
    }

    /**
     * Вставляет текст вокруг выделения
     */
    public void insertTextAroundSelection(String before, String after) {
        // Example: with "hello" selected at 4..9 and markers "**", the text becomes "**hello**"
        // and the selection moves to 6..11, still covering the word. With no selection, the caret
        // ends between the markers.
        int start = textArea.getSelection().getStart();
        int end = textArea.getSelection().getEnd();
        String selectedText = textArea.getSelectedText();
        String newText = before + selectedText + after;
        textArea.replaceSelection(newText);
        textArea.selectRange(start + before.length(), start + before.length() + selectedText.length());
    }

    /**
     * Возвращает CodeArea для продвинутых операций
     */
    public CodeArea getTextArea() {
        return textArea;
    }

    /**
     * Возвращает панель инструментов
     */
    public MarkdownEditorToolbar getToolbar() {
        return toolbar;
    }

    private void setupTextArea() {
        // Настройка CodeArea
        textArea.setPadding(new Insets(10));
        textArea.getStylesheets().add(
                getClass().getResource("/com/ixvara/mementofx/markdown/markdown-editor.css").toExternalForm()
        );
        textArea.getStyleClass().add("code-area");

        textArea.setAutoScrollOnDragDesired(true);

        // Подсветка синтаксиса с задержкой для производительности
        textArea.richChanges()
                .filter(ch -> !ch.getInserted().equals(ch.getRemoved()))
                .successionEnds(Duration.ofMillis(500))
                .subscribe(ignore -> {
                    updateSyntaxHighlighting();
                });

    }

    private void setupEventHandlers() {
        // Обработчик изменения текста
        textArea.textProperty().addListener((obs, oldText, newText) -> {
            // The property is set before the handler runs, so both see the same new text.
            markdown.set(newText);

            if (configuration != null && configuration.getTextChangeHandler() != null) {
                configuration.getTextChangeHandler().accept(newText);
            }

        });
    }

    private void layoutComponents() {
        getChildren().clear();

        if (configuration.isShowToolbar()) {
            setTop(toolbar);
        }

        // A new scroll pane wraps the same text area on each call.
        scrollPane = new VirtualizedScrollPane<>(textArea);
        setCenter(scrollPane);
    }

    private void applyConfiguration() {
        if (configuration == null) return;

        // Шрифт
        String fontStyle = String.format("-fx-font-family: '%s'; -fx-font-size: %dpx;",
                configuration.getFontFamily(),
                configuration.getFontSize());

        // Theme colors join the font settings in one inline style, which replaces any earlier
        // inline style on the area.
        String themeStyle = String.format("-fx-background-color: %s; -fx-text-fill: %s;",
                configuration.getTheme().backgroundColor(),
                configuration.getTheme().foregroundColor());

        textArea.setStyle(fontStyle + " " + themeStyle);

        // Темы
        textArea.getStyleClass().removeAll("light-theme", "dark-theme");
        // Both theme classes are removed first, so switching themes leaves exactly one.
        textArea.getStyleClass().add(configuration.getTheme().cssClass());

        // Номера строк
        if (configuration.isShowLineNumbers()) {
            // Line numbers are drawn as paragraph graphics; a null factory removes them.
            textArea.setParagraphGraphicFactory(LineNumberFactory.get(textArea));
        } else {
            textArea.setParagraphGraphicFactory(null);
        }

        // Перенос текста
        textArea.setWrapText(configuration.isWrapText());

        // Перестраиваем layout
        layoutComponents();

        // Обновляем подсветку
        updateSyntaxHighlighting();
    }

    private void updateSyntaxHighlighting() {
        // Skipped when highlighting is off. Otherwise the whole text is re-parsed on each pass and
        // passed with its length to the highlighter.
        if (configuration != null && configuration.isSyntaxHighlighting() && processor != null) {
            String text = textArea.getText();
            Node ast = processor.parseMarkdown(text);
            highlighter.highlight(ast, text.length());
        }
    }


    public void undo() {
        textArea.undo();
    }

    public void redo() {
        textArea.redo();
    }
}
