/*
 * Replaces the default Enter behaviour of a CodeArea so that Markdown lists continue onto the new
 * line. A key filter reads the text from the start of the caret's line up to the caret.
 * processLine matches that text against task, bullet and numbered-list patterns and records the
 * outcome in three shared fields. The filter then acts on those fields and resets them. A list
 * line with content gets the next marker after the newline, a line holding only a marker loses
 * that marker, and any other line gets a plain newline.
 */
package com.ixvara.mementofx.markdown.editor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.fxmisc.richtext.CodeArea;

public class MarkdownNewLineWatcher {
    /**
     * Group 1 is the indent, the marker and the checkbox with their trailing spaces, and group 2
     * is the rest of the line; any number of leading spaces is allowed before the marker.
     */
    private final Pattern TASK_ITEM_RE = Pattern.compile("^( {0,}[\\-+*] +\\[[ xX]\\] *)(.*)$");
    private final Pattern BULLET_LIST_RE = Pattern.compile("^( {0,}[\\-+*] +)(.*)$");
    /**
     * Groups are the indent, the number, the dot with the whitespace after it, and the content;
     * group 3 is reused as captured, so "2.  x" continues as "3.  " with its spacing kept.
     */
    private final Pattern NUMBERED_LIST_RE = Pattern.compile("^( {0,})(\\d+)(\\.\\s+)(.*)$");

    /**
     * Result of the last processLine call, read by the Enter filter. A non-null value is a prefix
     * to insert after the newline; otherwise a range with clearLineStart < clearLineEnd is text to
     * delete first; otherwise a plain newline is inserted. Only one of these outcomes is set at a
     * time.
     */
    private String pendingNewLineContent = null;
    private int clearLineStart = 0;
    private int clearLineEnd = 0;

    public MarkdownNewLineWatcher(CodeArea area) {
        area.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                // Consumed before any editing so that the area's own Enter handling does not add a
                // second newline.
                e.consume();
                if (area.getSelection().getLength() > 0) {
                    // A selection is deleted first, so the caret position read next refers to the
                    // text after the deletion.
                    area.replaceSelection("");
                }
                int caretPos = area.getCaretPosition();
                String text = area.getText();

                // Safety clamp caret position
                if (caretPos < 0) caretPos = 0;
                if (caretPos > text.length()) caretPos = text.length();

                // Find the start of the current line based on the clamped caretPos
                int lineStart = findLineStart(text, caretPos);
                // Only the part before the caret is examined, so pressing Enter inside "- abc|def"
                // continues the list and "def" ends up after the new "- " marker.
                String currentLine = text.substring(lineStart, caretPos);

                // Process current line to determine pendingNewLineContent or clear ranges
                processLine(currentLine, lineStart, caretPos);

                // Build insertion using resulting pendingNewLineContent / clear ranges
                if (pendingNewLineContent != null) {
                    // The caret moves past the inserted prefix; after "- a" the area gains "\n- "
                    // and the caret sits three characters later, ready for typing.
                    String toInsert = "\n" + pendingNewLineContent;
                    area.insertText(caretPos, toInsert);
                    area.moveTo(caretPos + toInsert.length());
                } else if (clearLineStart < clearLineEnd) {
                    // Both ends are clamped to the area's length. The marker text from the line
                    // start to the caret is deleted, a newline is inserted where it began, and the
                    // caret lands at the start of the new line.
                    int rs = Math.max(0, Math.min(clearLineStart, area.getLength()));
                    int re = Math.max(0, Math.min(clearLineEnd, area.getLength()));
                    if (rs < re) {
                        area.replaceText(rs, re, "");
                    }
                    area.insertText(rs, "\n");
                    area.moveTo(rs + 1);
                } else {
                    area.insertText(caretPos, "\n");
                    area.moveTo(caretPos + 1);
                }

                // Clears the fields so that the next key press starts with nothing pending.
                resetPendingState();
            }
        });
    }

    private void processLine(String currentLine, int lineStart, int start) {
        // Task item
        Matcher taskMatcher = TASK_ITEM_RE.matcher(currentLine);
        if (taskMatcher.matches()) {
            String content = taskMatcher.group(2);
            if (content == null || content.trim().isEmpty()) {
                removeCurrentLine(lineStart, start); // only marker — remove it
            } else {
                String prefix = taskMatcher.group(1);
                // A checked box is unchecked in the continuation: "  - [x] done" yields the prefix
                // "  - [ ] ".
                continueLine(prefix.replaceAll("\\[[xX]\\]", "[ ]"), start);
            }

            return;
        }

        // Bullet list
        Matcher bulletMatcher = BULLET_LIST_RE.matcher(currentLine);
        if (bulletMatcher.matches()) {
            String content = bulletMatcher.group(2);
            if (content == null || content.trim().isEmpty()) {
                removeCurrentLine(lineStart, start);
            } else {
                continueLine(bulletMatcher.group(1), start);
            }
            return;
        }

        // Numbered list
        Matcher numberedMatcher = NUMBERED_LIST_RE.matcher(currentLine);
        if (numberedMatcher.matches()) {
            String content = numberedMatcher.group(4);
            if (content == null || content.trim().isEmpty()) {
                removeCurrentLine(lineStart, start);
            } else {
                String indent = numberedMatcher.group(1);
               try {
                   // A digit run beyond int range, such as "99999999999. x", throws here, and the
                   // line falls back to a plain newline.
                   int currentNumber = Integer.parseInt(numberedMatcher.group(2));
                   String suffix = numberedMatcher.group(3);
                   continueLine(indent + (currentNumber + 1) + suffix, start);
                } catch (NumberFormatException ex) {
                   resetPendingState(); // fallback
                }
            }
            return;
        }

        // Else plain text — default behavior
        resetPendingState();
    }

    private void continueLine(String prefix, int start) {
        pendingNewLineContent = prefix;
        clearLineStart = 0;
        clearLineEnd = 0;
    }

    private void removeCurrentLine(int lineStart, int start) {
        clearLineStart = lineStart;
        clearLineEnd = start;
        pendingNewLineContent = null;
    }

    private void resetPendingState() {
        pendingNewLineContent = null;
        clearLineStart = 0;
        clearLineEnd = 0;
    }

    /**
     * Scans backwards from fromIndex - 1 for a newline and returns the index just after it, or 0
     * if there is none; for "ab\ncd" with fromIndex 5, the newline at 2 gives 3.
     */
    private int findLineStart(String s, int fromIndex) {
        int idx = Math.max(0, Math.min(fromIndex, s.length()));
        for (int i = idx - 1; i >= 0; i--) {
            if (s.charAt(i) == '\n') return i + 1;
        }
        return 0;
    }
}
