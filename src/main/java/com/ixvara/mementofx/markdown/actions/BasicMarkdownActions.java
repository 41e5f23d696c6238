/*
 * Holds a fixed set of MarkdownAction constants, each an anonymous class that edits a
 * MarkdownEditor through a few calls: insertText for whole snippets, insertTextAroundSelection for
 * wrapping markers, or a private helper. Headings, list items and blockquotes all reduce to
 * insertLinePrefix, which inserts a marker at the start of the caret's line. Both link actions end
 * in insertLink, fed either by InsertWebLinkDialog or by the entry picker on MementoApp.app. The
 * class keeps no state; the helpers read the caret, selection and text at the moment they run.
 */
package com.ixvara.mementofx.markdown.actions;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.dialogs.InsertWebLinkDialog;
import com.ixvara.mementofx.markdown.editor.MarkdownEditor;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public class BasicMarkdownActions {

    /**
     * Undo and redo hand off to the editor's own history, and their tooltips are plain words
     * rather than the dotted key strings most other actions return.
     */
    public static final MarkdownAction UNDO = new MarkdownAction() {
        @Override public String getName() { return "mdsmz-undo"; }
        @Override public String getTooltip() { return "undo"; }
        @Override public void execute(MarkdownEditor editor) { editor.undo(); }
        @Override public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN);
        }
    };

    public static final MarkdownAction REDO = new MarkdownAction() {
        @Override public String getName() { return "mdsmz-redo"; }
        @Override public String getTooltip() { return "redo"; }
        @Override public void execute(MarkdownEditor editor) { editor.redo(); }
        @Override public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN);
        }
    };

    // Basic text formatting
    public static final MarkdownAction BOLD = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-bold"; }

        @Override
        public String getTooltip() { return "markdown.action.bold"; }

        @Override
        public void execute(MarkdownEditor editor) {
            // The same marker goes on both sides, so a selected "word" becomes "**word**"; what
            // happens with an empty selection is left to insertTextAroundSelection.
            editor.insertTextAroundSelection("**", "**");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.B, KeyCombination.CONTROL_DOWN);
        }
    };

    public static final MarkdownAction ITALIC = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-italic"; }

        @Override
        public String getTooltip() { return "markdown.action.italic"; }

        @Override
        public void execute(MarkdownEditor editor) {
            // A single asterisk on each side; ITALIC and BOLD differ only in the marker and the
            // shortcut key.
            editor.insertTextAroundSelection("*", "*");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.I, KeyCombination.CONTROL_DOWN);
        }
    };

    public static final MarkdownAction STRIKETHROUGH = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-strikethrough"; }

        @Override
        public String getTooltip() { return "markdown.action.strike"; }

        @Override
        public void execute(MarkdownEditor editor) {
            // Double tildes on both sides, e.g. "old" becomes "~~old~~".
            editor.insertTextAroundSelection("~~", "~~");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    // Headings
    public static final MarkdownAction HEADING_1 = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-header-1"; }

        // Unlike the other tooltips, this one is already resolved text: the heading_n resource is
        // used as a format pattern, with the level as its only argument.
        @Override
        public String getTooltip() { return String.format(CommonStrings.getString("markdown.action.heading_n"), 1); }

        @Override
        public void execute(MarkdownEditor editor) {
            // The heading actions do not override getShortcut, so they keep the interface default
            // of no shortcut.
            insertHeading(editor, 1);
        }
    };

    public static final MarkdownAction HEADING_2 = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-header-2"; }

        @Override
        public String getTooltip() { return String.format(CommonStrings.getString("markdown.action.heading_n"), 2); }

        @Override
        public void execute(MarkdownEditor editor) {
            insertHeading(editor, 2);
        }
    };

    public static final MarkdownAction HEADING_3 = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-header-3"; }

        @Override
        public String getTooltip() { return String.format(CommonStrings.getString("markdown.action.heading_n"), 3); }

        @Override
        public void execute(MarkdownEditor editor) {
            insertHeading(editor, 3);
        }
    };

    public static final MarkdownAction HEADING_4 = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-header-4"; }

        @Override
        public String getTooltip() { return String.format(CommonStrings.getString("markdown.action.heading_n"), 4); }

        @Override
        public void execute(MarkdownEditor editor) {
            insertHeading(editor, 4);
        }
    };

    public static final MarkdownAction HEADING_5 = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-header-5"; }

        @Override
        public String getTooltip() { return String.format(CommonStrings.getString("markdown.action.heading_n"), 5); }

        @Override
        public void execute(MarkdownEditor editor) {
            insertHeading(editor, 5);
        }
    };

    public static final MarkdownAction HEADING_6 = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-header-6"; }

        @Override
        public String getTooltip() { return String.format(CommonStrings.getString("markdown.action.heading_n"), 6); }

        @Override
        public void execute(MarkdownEditor editor) {
            insertHeading(editor, 6);
        }
    };

    // Lists
    public static final MarkdownAction UNORDERED_LIST = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-list-bulleted"; }

        @Override
        public String getTooltip() { return "markdown.action.list.unordered"; }

        @Override
        public void execute(MarkdownEditor editor) {
            // A list item is only a line prefix, so an existing line turns into a bullet without
            // moving the caret's line.
            insertListItem(editor, "- ");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.U, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    public static final MarkdownAction ORDERED_LIST = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-list-numbered"; }

        @Override
        public String getTooltip() { return "markdown.action.list.ordered"; }

        @Override
        public void execute(MarkdownEditor editor) {
            // Every ordered item gets "1. "; the numbers of neighbouring lines are not read or
            // computed.
            insertListItem(editor, "1. ");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    public static final MarkdownAction TASK_LIST = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-list-checks"; }

        @Override
        public String getTooltip() { return "markdown.action.list.task"; }

        @Override
        public void execute(MarkdownEditor editor) {
            // Adds an unchecked task box, the "- " bullet followed by "[ ] ", to the current line.
            insertListItem(editor, "- [ ] ");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    // Links
    public static final MarkdownAction LINK = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2l-link-variant"; }

        @Override
        public String getTooltip() {
            return "markdown.action.link.web";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            InsertWebLinkDialog.showDialog("", "https://")
                    .ifPresent(result -> insertLink(editor, result.getKey(), result.getValue()));
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.K, KeyCombination.CONTROL_DOWN);
        }
    };

    /**
     * Shared by both link actions, so web links and entry links get the same [text](url) form.
     */
    private static void insertLink(MarkdownEditor editor, String text, String url) {
        String selectedText = editor.getTextArea().getSelectedText();
        // With no selection, the whole link is inserted at once; with one,
        // insertTextAroundSelection gets "[" as the opening part and the text plus "](url)" as the
        // closing part.
        if (selectedText.isEmpty()) {
            editor.insertText("[" + text + "](" + url + ")");
        } else {
            editor.insertTextAroundSelection("[", text + "](" + url + ")");
        }
    }

    public static final MarkdownAction LINK_ENTRY = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2l-link-variant"; }

        @Override
        public String getTooltip() {return "markdown.action.link.entry"; }

        @Override
        public void execute(MarkdownEditor editor) {
            // Opens the entry picker for the editor's source library, owned by the editor's
            // window; the other arguments are passed as fixed values.
            List<Entry> entries = MementoApp.app.openSelectEntry(
                    editor.getConfiguration().getSourceLibraryId(),
                    true,
                    editor.getScene().getWindow(),
                    null,
                    false);

            // A null or empty result, as from a cancelled picker, inserts nothing; if several
            // entries come back, only the first is linked.
            if (entries != null && !entries.isEmpty()) {
                // The link target is the relative path "entry/" plus the entry's base64 UUID, so
                // an entry titled "Trip" with id "abc" gives "[Trip](entry/abc)".
                insertLink(editor, entries.get(0).getTitle(), "entry/" + entries.get(0).getUuidBase64());
            }
        }
    };

    // Block elements
    public static final MarkdownAction BLOCKQUOTE = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2f-format-quote-close-outline"; }
        @Override
        public String getTooltip() { return "markdown.action.blockquote"; }
        @Override
        public void execute(MarkdownEditor editor) {
            // Quotes only the caret's line; other lines in a multi-line selection keep no prefix.
            insertLinePrefix(editor, "> ");
        }
    };

    public static final MarkdownAction CODE_BLOCK = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2c-code-tags"; }

        @Override
        public String getTooltip() { return "markdown.action.code"; }

        @Override
        public void execute(MarkdownEditor editor) {
            String selectedText = editor.getTextArea().getSelectedText();
            // With nothing selected, a placeholder fenced block is inserted; otherwise the fences
            // go on their own lines above and below the selection.
            if (selectedText.isEmpty()) {
                editor.insertText("```\ncode here\n```");
            } else {
                editor.insertTextAroundSelection("```\n", "\n```");
            }
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    // Table
    public static final MarkdownAction TABLE = new MarkdownAction() {
        @Override
        public String getName() { return "mdi2t-table"; }

        @Override
        public String getTooltip() { return "markdown.action.table"; }

        @Override
        public void execute(MarkdownEditor editor) {
            // The closing delimiter sits at the same indent as the rows, so the text block strips
            // all of that indent and the table ends with a newline after its last row.
            String table = """
                    | Header 1 | Header 2 | Header 3 |
                    |----------|----------|----------|
                    | Row 1    | Data     | Data     |
                    | Row 2    | Data     | Data     |
                    """;
            editor.insertText(table);
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    // Helper methods
    private static void insertHeading(MarkdownEditor editor, int level) {
        // The level sets how many hashes come before the space, e.g. level 3 gives "### ".
        String hashes = "#".repeat(level) + " ";
        insertLinePrefix(editor, hashes);
    }

    /**
     * Any marker string works here, since it is inserted unchanged as a line prefix.
     */
    private static void insertListItem(MarkdownEditor editor, String marker) {
        insertLinePrefix(editor, marker);
    }

    /**
     * The prefix is always inserted, whatever the line already starts with; nothing is replaced or
     * toggled off, and the caret's column within the line does not matter.
     */
    private static void insertLinePrefix(MarkdownEditor editor, String prefix) {
        int caretPosition = editor.getTextArea().getCaretPosition();
        // The line start is found by searching back from the character before the caret: for text
        // "ab\ncd" with the caret at 4, the newline at 2 gives a line start of 3. At caret 0, or
        // on the first line, the search returns -1, so the start is 0.
        String text = editor.getTextArea().getText();

        // Find the beginning of the current line
        int lineStart = text.lastIndexOf('\n', caretPosition - 1) + 1;

        // Insert the prefix at the beginning of the line
        editor.getTextArea().insertText(lineStart, prefix);
    }
}
