/*
 * Base editor for blocks that work on a file named by a string. Its view model keeps the file
 * name, and that same property also serves as the block's description. createProperties builds a
 * text field bound to the name and a folder button. The button opens a file chooser, and the
 * picked file is written back as a path relative to the library's working folder when FileUtils
 * can make one, otherwise as an absolute path.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.actions.FileBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.FileUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class FileBlockEditorBase<T extends FileBlock, M extends  FileBlockEditorBase.FileBlockViewModel>
        implements IBlockEditor<T, M> {

    public abstract static class FileBlockViewModel extends AutoEditorController.BlockViewModelBase {
        /**
         * This one property holds both the name and the description, so the description follows
         * every keystroke.
         */
        private StringProperty fileName;

        public FileBlockViewModel(FileBlock block) {
            super(block);
            fileName = new SimpleStringProperty(block.getFileName());
        }
        public StringProperty fileNameProperty() {
            return fileName;
        }
        @Override
        public StringProperty description() {
            return fileName;
        }
    }


    @Override
    public List<Node> createProperties(M block, AutoBlockContext blockContext) {
        // The field starts with the stored name before the binding below, so binding does not
        // clear it; unbinding first drops a field from an earlier call.
        var fileName = new TextField(block.fileNameProperty().get());
        block.fileNameProperty().unbind();
        block.fileNameProperty().bind(fileName.textProperty());

        // The text field takes all spare width in the row, and the button keeps its natural size.
        HBox.setHgrow(fileName, Priority.ALWAYS);
        var selectFileButton = new Button("", new FontIcon("fth-folder"));
        selectFileButton.setOnAction(actionEvent -> selectFileDialog(fileName, blockContext));

        return List.of(
                new Label(CommonStrings.getString("field.type.file")),
                new HBox(5, fileName, selectFileButton));
    }


    private void selectFileDialog(TextField fileName, AutoBlockContext blockContext) {
        // Relative file names are resolved against this per-library working folder, both for the
        // start folder and for the path written back.
        String workingFolder = TriggersManager.INSTANCE.getWorkingFileFolder(blockContext.getLibrary().getUuid());
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("file.chooser_dialog_title"));
        // An empty name starts the chooser in the working folder; otherwise it starts in the
        // folder holding the current file, after its name is resolved against the working folder.
        File initialDirectory =
                new File(fileName.textProperty().isEmpty().get()
                        ? TriggersManager.INSTANCE.getWorkingFileFolder(blockContext.getLibrary().getUuid())
                        : new File(FileUtils.resolveAbsolutePath(fileName.getText(), workingFolder)).getParentFile().getAbsolutePath());
        // Only an existing directory is used as the start folder; otherwise the chooser keeps its
        // own default.
        if (initialDirectory.isDirectory()) {
            fileChooser.setInitialDirectory(initialDirectory);
        }
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));
        // The dialog is modal to the text field's window and returns null on cancel, which leaves
        // the name unchanged.
        File file = fileChooser.showOpenDialog(fileName.getScene().getWindow());
        if (file != null) {
            try {
                // Setting the text also updates the view model through the binding made in
                // createProperties.
                fileName.setText(FileUtils.getRelativeOrAbsolutePath(file, workingFolder));
            } catch (IOException e) {
                fileName.setText(file.getAbsolutePath());
            }
        }
    }

}
