/*
 * A file-attachment field type. Each attached URI is shown as a button that opens the file, next
 * to a download button, and edit mode adds a delete button. Picking files adds one row per file.
 * Opening and saving both go through obtainFile, which turns a URI into a local File: it prefers a
 * cloud URI found for a plain file URI, reuses a local copy of a cloud file or downloads it, and
 * falls back to the cloud when a local-storage file is missing. Sorting is off.
 */
package com.ixvara.mementofx.fields;

import atlantafx.base.layout.InputGroup;

import com.google.common.base.Throwables;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.ExceptionDialog;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.table.FileTableCell;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.kordamp.ikonli.javafx.FontIcon;

public class FileFieldController extends FilesFieldControllerBase implements IIndexField {
    private static final Logger log = Logger.getLogger(FileFieldController.class.getName());

    @Override
    public String getTitle() {
        return "field.type.file";
    }

    @Override
    protected Node createCardEditNode(EntryField field, URI uri, Pane parent, int index) {
        // The edit row is the view node plus a delete button, with the row's URI stored as its
        // user data.
        HBox hbox = new HBox(3);
        hbox.setAlignment(Pos.CENTER_LEFT);

        Node viewNode = createCardViewNode(field, uri, parent, index);
        hbox.getChildren().add(viewNode);

        var deleteButton = new Button("", new FontIcon("fth-delete"));
        deleteButton.getStyleClass().add("transparent-button");
        deleteButton.setOnAction(event -> deleteCardEditNode(parent, hbox));
        hbox.getChildren().add(deleteButton);
        hbox.setUserData(uri);

        // Lets the delete button take any spare horizontal space in the row.
        HBox.setHgrow(deleteButton, Priority.ALWAYS);

        setEditWidth(field, hbox);
        return hbox;
    }

    @Override
    protected String getStringValue(URI uri) {
        return FilenameUtils.getName( getFilePath(uri) );
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    protected Node createCardViewNode(EntryField field, URI uri, Pane parent, int index) {
        Button button = new Button(FilenameUtils.getName( getFilePath(uri) ), new FontIcon("fth-file"));
        button.setOnAction(event -> opeFile(field, uri));

        Button downloadButton = new Button(" ", new FontIcon("fth-download"));
        downloadButton.setOnAction(event -> downloadUserFile(downloadButton.getScene().getWindow(), field, uri));

        return new InputGroup(button, downloadButton);
    }

    /**
     * If the chosen name has no dot, the original extension is added. With a default of
     * "report.pdf", typing "copy" saves to "copy.pdf", while "copy.txt" is kept as typed. A
     * cancelled dialog does nothing.
     */
    private void downloadUserFile(Window window, EntryField field, URI uri) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle( CommonStrings.getString("file.save_as"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        var defaultName = FilenameUtils.getName( getFilePath(uri) );

        fileChooser.setInitialFileName(defaultName);

        File destFile = fileChooser.showSaveDialog(window);
        if(destFile != null){

            String originalExtension = FilenameUtils.getExtension(defaultName);
            String selectedFilePath = destFile.getAbsolutePath();
            if(!destFile.getName().contains(".")){
                selectedFilePath += "." + originalExtension;
            }
            destFile = new File(selectedFilePath);

            // The lambda needs an effectively final copy, because destFile was reassigned above.
            File finalDestFile = destFile;
            obtainFile(field, uri, file -> {
                try {
                    FileUtils.copyFile(file, finalDestFile);
                } catch (IOException e) {
                    // Copy failures are shown to the user with their root cause rather than
                    // thrown.
                    new ExceptionDialog(Throwables.getRootCause(e)).showAndWait();
                 }
            });
        }

    }

    private void opeFile(EntryField field, URI uri) {
        obtainFile(field, uri, this::openFile);
    }

    /**
     * For a plain file URI, a known cloud URI replaces it, so the cloud copy is what gets opened.
     * A URI that is neither cloud nor local storage is ignored.
     */
    private void obtainFile(EntryField field, URI uri, Consumer<File> customAction) {
        if(isFileUri(uri)){
            URI cloudUri = getCloudUri(field, uri);
            if(cloudUri != null){
                uri = cloudUri; //if found cloud uri - use it.
            }
        }

        if(isCloudUri(uri)){
            var cloudURL = new CloudURL(uri);
            File file = getCloudFileLocalCopy(field, cloudURL);
            // A local copy that already exists is reused. Otherwise the file, its target location
            // and the action are passed to downloadFile.
            if(file.exists()){
                customAction.accept(file);
            }else{
                downloadFile(field, cloudURL, file, customAction);
            }
        } else if (isLocalStorageUri(uri)) {
            File file = getFileByLocalStorageUri(uri);
            if(file.exists()){
                customAction.accept(file);
            }else{
                // A missing local-storage file is retried through its cloud URI, if there is one.
                // With no cloud URI, the action never runs.
                URI cloudUri = getCloudUri(field, uri);
                if(cloudUri != null){
                    obtainFile(field, cloudUri, customAction);
                }
            }
        }
    }

    /**
     * Returns the cloud path, the resolved local-storage file path, or the raw URI path, depending
     * on the URI kind. Only the file name is taken from it for display and indexing.
     */
    private String getFilePath(URI uri) {
        if(isCloudUri(uri)){
            var cloudURL = new CloudURL(uri);
            return cloudURL.path;
        }else if(isLocalStorageUri(uri)){
            return getFileByLocalStorageUri(uri).getPath();
        }else {
            return uri.getPath();
        }
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        var choiceFileButton = new Button(CommonStrings.getString("choose.file"), new FontIcon("fth-file-plus"));
        choiceFileButton.setOnAction(event -> {
            openChoiceFileDialog(field, parent);
        });
        choiceFileButton.setAlignment(Pos.CENTER_LEFT);
        choiceFileButton.setMinWidth(110);
        return choiceFileButton;
    }

    /**
     * Each selected file is added to the child container. Cancelling yields an empty list, so
     * nothing is added.
     */
    private void openChoiceFileDialog(EntryField field, Pane parent) {
        List<File> selectedFiles = openChoiceFileDialog(parent);

        Pane childPane = findChildContainer(parent);
        for (File file : selectedFiles) {
            addFile(field, childPane, file);
        }
    }

    protected List<File> openChoiceFileDialog(Node parent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("file.chooser_dialog_title"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

        customizeFileChooser(fileChooser);

        List<File> list = fileChooser.showOpenMultipleDialog(parent.getScene().getWindow());
        // showOpenMultipleDialog returns null when cancelled, so callers always get a list they
        // can iterate.
        return ListUtils.emptyIfNull(list);
    }

    /**
     * Hook for subclasses, for example to add extension filters. It does nothing here.
     */
    protected void customizeFileChooser(FileChooser chooser) {
    }

    @Override
    public String getCode() {
        return "ft_file";
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    /**
     * All values compare as equal, which matches isSorted returning false.
     */
    @Override
    public int compare(EntryField field1, EntryField field2) {
        return 0;
    }

    @Override
    public String getIconId() {
        return "mdi2f-file-outline";
    }

    @Override
    public String getIndexValue(EntryField field) {
        // Joins the file names with spaces. For example, URIs ending in "docs/a.pdf" and "b.txt"
        // index as "a.pdf b.txt".
        return getListURI(field).stream()
                .map(u -> FilenameUtils.getName(getFilePath(u)))
                .collect(Collectors.joining(" "));
    }


    @Override
    protected FileTableCell<Entry> createTableCell(FieldTemplate field) {
        // The cell text is the file name. Clicking opens the file through the entry's field for
        // this template, and the chooser's files are returned as URIs.
        return new FileTableCell<Entry>(TextUtils.creteStringConverter(this::getStringValue),
                (entry, uri, anchor) -> opeFile(entry.getField(field.getUuid()), uri),
                cell -> {
                    List<File> selectedFiles = openChoiceFileDialog(cell);
                    return selectedFiles.stream().map(File::toURI).collect(Collectors.toList());
                });
    }
}
