/*
 * Editor for a block that reads a file into an output variable. It reuses the base's file-name
 * field and appends a separator and an output editor for the result. Its view model rebuilds the
 * block from the file name and the output settings. It also reports which variable the block
 * defines and whether that variable is shared.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoVariable;
import com.ixvara.auto.model.actions.ReadFileBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.controllers.AutoEditorController;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Separator;

public class ReadFileBlockEditor extends FileBlockEditorBase<ReadFileBlock, ReadFileBlockEditor.ReadFileBlockViewModel> {

    public static class ReadFileBlockViewModel extends FileBlockViewModel implements AutoBlockOutputEditor.IOutputVariableHost {
        /**
         * Holds the output settings, whose alias names the variable and whose share flag marks it
         * global.
         */
        private final AutoBlockOutputEditor.AutoBlockOutputViewModel result;
        public ReadFileBlockViewModel(ReadFileBlock block) {
            super(block);
            result = new AutoBlockOutputEditor.AutoBlockOutputViewModel(block.getBlockOutput());
        }
        @Override
        public AutoBlock createBlock() {
            return new ReadFileBlock(fileNameProperty().get(), result.createOutput());
        }

        @Override
        public AutoVariable createOutputVariable() {
            // The variable is named by the output's alias, taken from a fresh output built from
            // the current settings.
            return new AutoVariable(result.createOutput().getAlias());
        }

        @Override
        public boolean isGlobalOutputVariable() {
            // True when the output's share option is on, making the variable global rather than
            // local.
            return result.shareProperty().get();
        }
    }


    @Override
    public List<Node> createProperties(ReadFileBlockViewModel block, AutoBlockContext blockContext) {
        // The base returns an immutable list, so it is copied into an ArrayList before the extra
        // nodes are appended.
        List<Node> properties = new ArrayList<>(super.createProperties(block, blockContext));

        properties.add(new Separator(Orientation.HORIZONTAL));
        properties.add(new AutoBlockOutputEditor(block.result));
        return properties;
    }

    @Override
    public ReadFileBlockViewModel createViewModel(ReadFileBlock block, AutoEditorController.RuleViewModel rule) {
        return new ReadFileBlockViewModel(block);
    }

}
