/*
 * Editor for a block that holds a script. The view model keeps the script text, shows it as the
 * description and rebuilds the block from it. createProperties builds a code area with wrapping,
 * line numbers, a context menu and syntax highlighting. On each text change it restyles the whole
 * text and copies it back into the view model.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.actions.ScriptBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.mementofx.script.CodeAreaContextMenu;
import com.ixvara.mementofx.triggers.JavaHighlighting;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;

import org.apache.commons.lang3.StringUtils;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

public class ScriptBlockEditor implements IBlockEditor<ScriptBlock, ScriptBlockEditor.ScriptBlockViewModel> {

    public static class ScriptBlockViewModel extends AutoEditorController.BlockViewModelBase {
        private final StringProperty script;

        public ScriptBlockViewModel(ScriptBlock block) {
            super(block);
            script = new SimpleStringProperty(block.getScript());
        }

        @Override
        public ScriptBlock createBlock() {
            return new ScriptBlock(script.get());
        }

        @Override
        public StringProperty description() {
            // The whole script serves as the description.
            return script;
        }
    }

    @Override
    public List<Node> createProperties(ScriptBlockViewModel block, AutoBlockContext blockContext) {
        // trimToEmpty turns a null script into an empty editor and drops leading and trailing
        // whitespace.
        var codeArea = new CodeArea(StringUtils.trimToEmpty(block.script.get()));
        codeArea.setWrapText(true);
        codeArea.setMinHeight(120);
        codeArea.setParagraphGraphicFactory(LineNumberFactory.get(codeArea));
        // Changes whose inserted and removed parts are equal, such as those made only by
        // setStyleSpans, are dropped, so restyling does not trigger itself again.
        codeArea.richChanges()
                .filter(ch -> !ch.getInserted().equals(ch.getRemoved()))
                .subscribe(change -> {
                            // Highlighting is recomputed for the whole text from position zero,
                            // and then the text is copied into the view model.
                            codeArea.setStyleSpans(0, JavaHighlighting.computeHighlighting(codeArea.getText()));
                            block.script.set(codeArea.getText());
                        }
                );
        codeArea.setContextMenu(new CodeAreaContextMenu(codeArea));
        codeArea.getStyleClass().add("bordered_code_editor");

        return List.of(codeArea);
    }

    @Override
    public ScriptBlockViewModel createViewModel(ScriptBlock block, AutoEditorController.RuleViewModel rule) {
        return new ScriptBlockViewModel(block);
    }
}
