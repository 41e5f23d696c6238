/*
 * Defines the contract for an editor action: a name, a tooltip string and an execute step on a
 * MarkdownEditor, plus defaults of always available and no shortcut.
 */
package com.ixvara.mementofx.markdown.actions;

import com.ixvara.mementofx.markdown.editor.MarkdownEditor;

import javafx.scene.input.KeyCodeCombination;

public interface MarkdownAction {

    String getName();

    String getTooltip();

    void execute(MarkdownEditor editor);

    default boolean isAvailable(MarkdownEditor editor) {
        return true;
    }

    default KeyCodeCombination getShortcut() {
        return null; // No shortcut by default
    }

}
