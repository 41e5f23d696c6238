/*
 * Builds a right-click menu for a RichTextFX CodeArea whose items call the area's own clipboard,
 * selection and history actions. The constructor fills the menu through init, in three groups
 * split by separators: copy, paste and cut; select all; undo and redo.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.utils.UIUtils;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.SeparatorMenuItem;

import org.fxmisc.richtext.CodeArea;

public class CodeAreaContextMenu extends ContextMenu {

    public CodeAreaContextMenu(CodeArea codeArea) {
        init(codeArea);
    }

    /**
     * Items are appended without clearing the list first, so calling init a second time shows each
     * item twice.
     */
    public void init(CodeArea codeArea) {
        getItems().add(UIUtils.createMenuItem("copy", "mdoal-content_copy", null, event -> codeArea.copy()));
        getItems().add(UIUtils.createMenuItem("editor.paste", "mdoal-content_paste", null, event -> codeArea.paste()));
        getItems().add(UIUtils.createMenuItem("editor.cut", "mdoal-content_cut", null, event -> codeArea.cut()));
        getItems().add(new SeparatorMenuItem());
        getItems().add(UIUtils.createMenuItem("select_all", "mdsmz-select_all", null, event -> codeArea.selectAll()));
        getItems().add(new SeparatorMenuItem());
        getItems().add(UIUtils.createMenuItem("undo", "mdsmz-undo", null, event -> codeArea.undo(), null, null));
        getItems().add(UIUtils.createMenuItem("redo",  "mdsmz-redo",  null, event -> codeArea.redo(), null, null));

    }

}
