/*
 * Base for file fields: it manages URIs with four schemes and the files behind them.
 * customizeURIForSave moves picked file: URIs into a per-library, per-field store under the app
 * folder and rewrites them as local: URIs relative to that store. createLocalFileModels lists
 * store files that still have to be uploaded. Cloud URIs resolve to blob URLs, and download
 * fetches them on a daemon thread into a cache folder before handing the file to the FX thread.
 * The card editor also accepts dropped files and comma-joined values, and the table column sends
 * every edited URI through the same save customization.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.formatters.FileFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.FileTableCell;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import org.apache.commons.io.FilenameUtils;

/**
 * A URI field holding files. Files picked by the user are copied into the app's file store
 * (local storage URIs, "local:/lib/field/name") and uploaded with the entry; uploaded files are
 * then known by cloud URLs and downloaded into a local cache when opened.
 */
public abstract class FilesFieldControllerBase extends FieldControllerURIBase {
    private static final Logger log = Logger.getLogger(FilesFieldControllerBase.class.getName());
    /**
     * Store URIs have the form local:/<library>/<field number>/<name>, with the path resolved
     * below getLocalFilesRootDir.
     */
    private static final String LOCAL_STORAGE_SCHEME = "local";

    public static File getLocalFilesRootDir() {
        return new File(SystemUtils.getAppDir(), "files");
    }

    /**
     * The store folder of one field of a library, created when missing.
     */
    public File getLocalFieldFilesDir(EntryField field) {
        // The layout is root/<library UUID>/<field number>. The result of mkdirs is ignored, so a
        // folder that cannot be created only shows up when a file is written into it.
        File dir = new File(new File(getLocalFilesRootDir(), field.getLibUUID()), String.valueOf(field.getNumber()));
        dir.mkdirs();
        return dir;
    }

    protected boolean isFileUri(URI uri) {
        return "file".equals(uri.getScheme());
    }

    protected boolean isLocalStorageUri(URI uri) {
        return LOCAL_STORAGE_SCHEME.equals(uri.getScheme());
    }

    protected File getFileByLocalStorageUri(URI uri) {
        // The URI path begins with "/", but File(parent, child) still resolves it under the store
        // root.
        return new File(getLocalFilesRootDir(), uri.getPath());
    }

    private URI toLocalStorageUri(File file) {
        // Relativizing against the root and switching to '/' makes the path the same on every
        // platform. The leading "/" makes the URI hierarchical. The multi-argument URI constructor
        // quotes illegal characters, so root/L/3/a b.pdf becomes local:/L/3/a%20b.pdf.
        String path = getLocalFilesRootDir().toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        try {
            return new URI(LOCAL_STORAGE_SCHEME, null, "/" + path, null);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A picked file outside the store is copied into the field's store folder (under a free name),
     * so the entry keeps it even if the original moves.
     */
    @Override
    public URI customizeURIForSave(EntryField field, URI uri) {
        // Only existing file: URIs are changed; any other scheme, or a file that no longer exists,
        // is saved as given.
        if (!isFileUri(uri)) {
            return uri;
        }
        File file = new File(uri);
        if (!file.exists()) {
            return uri;
        }
        // A file already inside the store is referred to by its store URI and is not copied again.
        if (file.toPath().toAbsolutePath().startsWith(getLocalFilesRootDir().toPath().toAbsolutePath())) {
            return toLocalStorageUri(file.getAbsoluteFile());
        }
        File dest = new File(getLocalFieldFilesDir(field), file.getName());
        if (dest.exists()) {
            // If the name is taken, eight characters of a random UUID are added before the
            // extension, e.g. report.pdf becomes report_xxxxxxxx.pdf. A name with no extension
            // gets no trailing dot.
            dest = new File(dest.getParentFile(), FilenameUtils.getBaseName(file.getName()) + "_"
                    + UUID.randomUUID().toString().substring(0, 8) + (FilenameUtils.getExtension(file.getName()).isEmpty() ? "" : "." + FilenameUtils.getExtension(file.getName())));
        }
        try {
            // Files.copy is called without REPLACE_EXISTING, so an existing destination is never
            // overwritten; the suffix above gives it a new name instead.
            Files.copy(file.toPath(), dest.toPath());
            return toLocalStorageUri(dest.getAbsoluteFile());
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't copy file to the store", e);
            // If the copy fails, the original file: URI is kept so that the value is not lost.
            return uri;
        }
    }

    /**
     * Files of the field in the store that are neither uploaded (remote file) nor queued yet.
     */
    public List<FieldValueModel3.LocalFileModel3> createLocalFileModels(EntryField field) {
        // The map of uploaded files is keyed by store file path, and the filter below compares
        // against it.
        Map<String, Long> uploaded = Database.DB.uploadedFilesIds(field.getLibUUID(), field.getNumber());
        // A store URI is kept only if no remote file is registered for its path, its file is not
        // already uploaded, and the file still exists. Each model gets a random positive id from 1
        // up to Long.MAX_VALUE - 1.
        return getListURI(field).stream().filter(this::isLocalStorageUri)
                .filter(u -> field.findRemoteFile(u.getPath()) == null)
                .filter(u -> !uploaded.containsKey(getFileByLocalStorageUri(u).getPath()))
                .filter(u -> getFileByLocalStorageUri(u).exists())
                .map(u -> new FieldValueModel3.LocalFileModel3(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE), u.getPath(), field.getNumber()))
                .collect(Collectors.toList());
    }

    /**
     * Where a cloud file is cached once downloaded.
     */
    protected File getCloudFileLocalCopy(EntryField field, CloudURL cloudURL) {
        File dir = new File(new File(getLocalFilesRootDir(), "cloud"), field.getLibUUID());
        dir.mkdirs();
        // The cache layout is root/cloud/<library UUID>/<uid>_<name>. The uid prefix keeps
        // same-named files from different uploads apart.
        return new File(dir, cloudURL.uid + "_" + FilenameUtils.getName(cloudURL.path));
    }

    /**
     * A local file with the URI's content, or null when there is none yet (not downloaded).
     */
    public URI getLocalCopyURISafe(EntryField field, URI uri) {
        File file = null;
        if (isLocalStorageUri(uri)) {
            file = getFileByLocalStorageUri(uri);
        } else if (isFileUri(uri)) {
            file = new File(uri);
        } else if (isCloudUri(uri)) {
            file = getCloudFileLocalCopy(field, new CloudURL(uri));
        }
        // URIs with any other scheme, and files not present on disk, give null.
        return file != null && file.exists() ? file.toURI() : null;
    }

    /**
     * The address a script gets for a file: the blob URL once it is uploaded, the local file
     * otherwise.
     */
    protected String getCloudExportValue(EntryField field, URI uri) {
        // Order of checks: a cloud URI maps to its blob URL, then a local path with a registered
        // remote file maps to that file's blob URL, then a store URI becomes an absolute file:
        // URI. Anything else is returned as text.
        if (isCloudUri(uri)) {
            return new CloudURL(uri).getBlobURL(field.getLibUUID());
        }
        FieldValueModel3.RemoteFileModel3 remote = field.findRemoteFile(uri.getPath());
        if (remote != null) {
            return new CloudURL(remote).getBlobURL(field.getLibUUID());
        }
        return isLocalStorageUri(uri) ? getFileByLocalStorageUri(uri).toURI().toString() : uri.toString();
    }

    /**
     * Downloads the cloud file into dest in the background, then runs action on the FX thread.
     */
    protected void downloadFile(EntryField field, CloudURL cloudURL, File dest, Consumer<File> action) {
        // This variant makes a single attempt, with no retries.
        download(cloudURL.getBlobURL(field.getLibUUID()), dest, action, 0);
    }

    /**
     * Downloads url into dest in the background (retrying up to retries more times), then opens it.
     */
    protected void downloadFile(String url, int retries, File dest) {
        download(url, dest, this::openFile, retries);
    }

    private void download(String url, File dest, Consumer<File> action, int retries) {
        Thread thread = new Thread(() -> {
            // retries counts extra attempts, so 0 means one try and 2 means up to three. If every
            // attempt fails, only warnings are logged and the action never runs.
            for (int attempt = 0; attempt <= retries; attempt++) {
                // Each attempt writes to dest plus ".part" and moves it into place only when
                // complete, so dest never holds a partial download; a failed attempt deletes the
                // part file.
                File part = new File(dest.getPath() + ".part");
                try (InputStream in = new URL(url).openStream()) {
                    dest.getParentFile().mkdirs();
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // The action is posted to the FX thread because it may touch the UI, while
                    // this loop runs on the worker thread.
                    Platform.runLater(() -> action.accept(dest));
                    return;
                } catch (IOException e) {
                    part.delete();
                    log.log(Level.WARNING, "Can't download file " + url, e);
                }
            }
        }, "file-download");
        // A daemon thread does not keep the application alive while a download is still running.
        thread.setDaemon(true);
        thread.start();
    }

    protected void openFile(File file) {
        URIUtils.openURI(file.toURI().toString());
    }

    protected String getFileContentType(File file) {
        try {
            String type = Files.probeContentType(file.toPath());
            // probeContentType may return null, in which case the type is guessed from the file
            // name; that guess can also be null.
            return type != null ? type : URLConnection.guessContentTypeFromName(file.getName());
        } catch (IOException e) {
            return URLConnection.guessContentTypeFromName(file.getName());
        }
    }

    /**
     * Whether dropped files may be added to the field.
     */
    protected boolean isFilesSupported(List<File> files) {
        return true;
    }

    protected void addFile(EntryField field, Pane childPane, File file) {
        // The current child count is passed as the new node's index, so the file is appended at
        // the end; a null node adds nothing.
        Node node = createCardEditNode(field, file.toURI(), childPane, childPane.getChildren().size());
        if (node != null) {
            childPane.getChildren().add(node);
        }
    }

    /**
     * An edit node for one value as given to setCardEditValue.
     */
    protected Node createCardEditNode(EntryField field, String encodedContent, Pane childPane) {
        return createCardEditNode(field, URI.create(encodedContent), childPane, childPane.getChildren().size());
    }

    /**
     * Files can also be dropped onto the editor.
     */
    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Node node = super.createCardEdit(field, parent);
        node.setOnDragOver(e -> {
            // COPY is accepted only when the drag carries files that isFilesSupported allows;
            // otherwise the drag is refused over this node.
            if (e.getDragboard().hasFiles() && isFilesSupported(e.getDragboard().getFiles())) {
                e.acceptTransferModes(TransferMode.COPY);
            }
            e.consume();
        });
        node.setOnDragDropped(e -> {
            boolean ok = e.getDragboard().hasFiles() && isFilesSupported(e.getDragboard().getFiles());
            if (ok) {
                Pane childPane = findChildContainer(node);
                // Dropped files come in as file: URIs, which customizeURIForSave turns into store
                // URIs.
                e.getDragboard().getFiles().forEach(f -> addFile(field, childPane, f));
            }
            e.setDropCompleted(ok);
            e.consume();
        });
        return node;
    }

    /**
     * Replaces the files of an open editor: a collection of URIs or strings, or comma-joined text.
     */
    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        Pane childPane = findChildContainer(editNode);
        // The editor is emptied first, so a null value leaves it with no files.
        childPane.getChildren().clear();
        if (value == null) {
            return;
        }
        // Null collection items are skipped. Text is split on commas, and blank pieces are then
        // dropped, so "a, ,b" adds two nodes.
        Stream<String> values = value instanceof Collection<?> c ? c.stream().filter(Objects::nonNull).map(Object::toString)
                : Stream.of(value.toString().split(","));
        values.map(String::trim).filter(s -> !s.isEmpty()).forEach(v -> {
            Node node = createCardEditNode(field, v, childPane);
            if (node != null) {
                childPane.getChildren().add(node);
            }
        });
    }

    protected abstract FileTableCell<Entry> createTableCell(FieldTemplate field);

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<List<URI>> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(getListURI(param.getValue().getField(field.getUuid()))));
        column.setCellFactory(param -> createTableCell(field));
        // The edited list is copied before it is streamed, and each URI passes through
        // customizeURIForSave, so files picked in a cell are copied into the store like those
        // picked on a card.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (List<URI> uris, EntryField inst) ->
                saveURI(inst, new ArrayList<>(uris).stream().map(u -> customizeURIForSave(inst, u)))));
        return column;
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public boolean isSupportConversionFrom(FieldControllerBase controller) {
        // Conversion is allowed only from another file field controller, since both hold the same
        // kind of URI lists.
        return controller instanceof FilesFieldControllerBase;
    }

    /**
     * The stored addresses joined by commas, as FileFieldParser reads them. Its formatter lets the
     * CSV export copy the files out instead.
     */
    @Override
    public IFieldExporter getExporter() {
        return new IFieldExporter<FileFieldFormatter.FileFieldFormatterOptions>() {
            @Override
            public String format(EntryField field, FileFieldFormatter.FileFieldFormatterOptions options) {
                // URIs are written in stored order; a field with no files gives an empty string.
                return getListURI(field).stream().map(URI::toString).collect(Collectors.joining(","));
            }

            @Override
            public IFieldFormatter getFieldFormatter() {
                return new FileFieldFormatter();
            }
        };
    }
}
