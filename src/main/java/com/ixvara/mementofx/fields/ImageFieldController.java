/*
 * Provides the image field type: it shows an entry's image URIs as cards or a paginated strip,
 * builds editable image cards with a delete button and captions, and adds images from a file
 * chooser, the clipboard or a URL dialog. Template JSON options are read through
 * getImageJsonOptions. They set the layout and whether incoming images are downscaled before they
 * reach addFile. getDisplayImageURL maps cloud, file and local-storage URIs to a string the
 * ImageLoader singleton can fetch. Captions are labels with a fixed id inside each card.
 * saveCardEdit reads them back by position into ImageFieldAttributes, which also feed the search
 * index and script images.
 */
package com.ixvara.mementofx.fields;

import atlantafx.base.controls.Card;

import com.ixvara.droidbase.script.js.JSImage;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.InsertImageByURLDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.ImagePlaceholderPropertyItem;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.ImageReportFormatter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.ImagePlaceholderBuilder;
import com.ixvara.mementofx.ui.controls.ImagePaginatorPane;
import com.ixvara.mementofx.ui.table.FileTableCell;
import com.ixvara.mementofx.ui.table.ImageTableCell;
import com.ixvara.mementofx.utils.ImageUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Pair;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.ThumbnailParameter;
import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.name.Rename;

import org.apache.commons.collections4.ListUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.kordamp.ikonli.javafx.FontIcon;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * Image-specific layer over the files base class, which supplies the URI list, file adding and the
 * edit context menu, and calls the protected overrides below.
 */
public class ImageFieldController extends FilesFieldControllerBase implements IIndexField {
    private static final Logger log = Logger.getLogger(ImageFieldController.class.getName());
    @Override
    public String getTitle() {
        return "field.type.image";
    }

    @Override
    public String getIconId() {
        return "mdi2i-image-outline";
    }

    @Override
    public javafx.scene.Node createCardView(EntryField field, Pane parent) {
        boolean horizontal = isHorizontal(field);
        List<URI> uris = getListURI(field);
        // A Pagination is used only for a horizontal layout with two or more images; one image or
        // a vertical layout goes to the base card view, which builds a node per URI through
        // createCardViewNode.
        if (horizontal && uris.size() > 1) {
            Pagination pagination = new Pagination(uris.size());
            pagination.getStyleClass().add("image-pagination");

            // Pages are built lazily from the captured uris list; the page index also selects the
            // caption for that image.
            pagination.setPageFactory(index -> createCardViewNode(field, uris.get(index), parent, index));
            return pagination;
        } else {
            return super.createCardView(field, parent);
        }
    }

    private boolean isHorizontal(EntryField field) {
        // A freshly built ImageJsonOption defaults to VERTICAL, so only an explicitly stored
        // HORIZONTAL makes this true.
        return getImageJsonOptions(field.getTemplate()).orientation == ImageJsonOption.HORIZONTAL;
    }


    @Override
    protected Node createCardViewNode(EntryField field, URI uri, Pane parent, int index) {
        // Card views are 383 pixels wide; createImageViewNode asks the loader for twice that, 766.
        int size = 383;
        return createImageViewNode(field, uri, index, size);
    }

    @NotNull
    private Node createImageViewNode(EntryField field, URI uri, int index, int size) {
        // The doubled width becomes the size pattern, e.g. "766" for 383; getDisplayImageURL only
        // hands it to CloudURL, so local files ignore it.
        String imageURL = getDisplayImageURL(String.valueOf(size * 2), field, uri);

        VBox imagePane = new VBox();
        imagePane.setFillWidth(true);
        imagePane.setPrefWidth(size);

        ImageView imageView = new ImageView();
        imageView.setFitWidth(size);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(false);
        // Centering only matters on horizontal pages, where each image sits alone in the pager.
        if (isHorizontal(field)) {
            imagePane.setAlignment(Pos.CENTER);
        }

        // The target size fixes the width and leaves height 0; on failure the listener replaces
        // the whole pane, image and caption, with an error row.
        ImageLoader.getInstance().displayImage(imageURL, imageView, new ImageSize(size * 2, 0), createImageLoadingListener(imagePane));
        imagePane.getChildren().add(imageView);

        // A null size pattern produces the full-size URL that a double click opens.
        String fullImageURL = getDisplayImageURL(null, field, uri);

        imageView.setOnMouseClicked(event -> {
            // Only a primary-button double click opens the image; single clicks pass through.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                showFullImage(fullImageURL);
            }
        });

        // The caption is looked up by the image's position in the URI list, so it stays with its
        // image only while that order holds.
        String caption = getImageCaptions((ImageFieldAttributes) field.getAttribute(), index);
        if (!CommonUtils.isEmpty(caption)) {
            imagePane.getChildren().add(createCaptionLabel(caption));
        }

        return imagePane;
    }

    private Node createCaptionLabel(String caption) {
        Label label = new Label(caption);
        // This id is the lookup key used by editImageCaption and saveCardEdit; renaming it breaks
        // caption editing and saving.
        label.setId("image_caption_label");
        label.setWrapText(true);
        label.setStyle("-fx-font-size:14;-fx-padding: 5px 0px 5px 0px");
        label.setPrefWidth(263);
        return label;
    }

    private String getImageCaptions(ImageFieldAttributes attr, int index) {
        // HashMap.get returns null for an index with no caption, and null attributes also give
        // null, so callers must handle null.
        return attr != null ? attr.captions.get(index) : null;
    }

    private ImageLoadingListener createImageLoadingListener(VBox imagePane) {
        return new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, ImageView view, FailReason failReason) {
                // The error row is posted with runLater so the scene graph is changed on the FX
                // application thread.
                Platform.runLater(()-> {
                    Label label = new Label(imageUri + "\n" + failReason.getType().name());
                    label.setGraphic(new ImageView("/images/ui/load_image_error.png"));
                    label.setWrapText(true);
                    HBox errorMessageNode = new HBox(label);
                    // setAll drops the image view and any caption label, leaving only the error
                    // message.
                    imagePane.getChildren().setAll(errorMessageNode);
                });
            }
        };
    }

    private boolean isRemoteImage(String url) {
        // Case-sensitive prefix test, so "HTTP:" does not match.
        return url.startsWith("http:") || url.startsWith("https:");
    }

    private void showFullImage(String url) {
        // The scheme picks the branch; any scheme other than http, https or file does nothing.
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(url);
        if (scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS) {
            // Remote originals are kept in an "original" folder inside the loader's disk cache,
            // named by the MD5 of the URL plus ".jpg". A second open of the same URL reuses the
            // file instead of downloading it again.
            File originalDir = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "original");
            if (!originalDir.exists()) {
                originalDir.mkdirs();
            }
            File cacheFile = new File(originalDir, new Md5FileNameGenerator().generate(url) + ".jpg");
            if (cacheFile.exists()) {
                openFile(cacheFile);
            }
            else {
                downloadFile(url, 0, cacheFile);
            }

        }
        else if (scheme == ImageDownloader.Scheme.FILE) {
            // crop strips the file scheme prefix so the rest can be used as a filesystem path.
            File imageFile = new File(ImageDownloader.Scheme.FILE.crop(url));
            openFile(imageFile);
        }
    }

    @Override
    protected javafx.scene.Node createCardEditNode(EntryField field, URI uri, Pane parent, int index) {
        // Edit cards are 243 pixels wide and the loader gets 486. The cast holds because
        // createImageViewNode returns a VBox.
        Pane imagePane = (Pane) createImageViewNode(field, uri, index, 243);

        Card card = new Card();
        card.setPadding(new Insets(0, 0, 0, 0));
        card.setBody(imagePane);

        Button deleteButton = new Button(null, new FontIcon("fth-trash"));
        // The delete button stays hidden until the pointer enters the stack and hides again when
        // it leaves.
        deleteButton.setVisible(false);

        StackPane.setAlignment(deleteButton, Pos.TOP_RIGHT);
        StackPane.setMargin(deleteButton, new Insets(10.));

        StackPane stackPane = new StackPane(card, deleteButton);
        stackPane.setOnMouseEntered(event -> deleteButton.setVisible(true));
        stackPane.setOnMouseExited(event -> deleteButton.setVisible(false));

        // The stack pane, not the inner card, is what deleteCardEditNode removes, so the stack is
        // the unit held in the container.
        deleteButton.setOnAction(actionEvent -> deleteCardEditNode(parent, stackPane));

        addContextMenu(parent, stackPane);
        // The URI is attached to the outermost node, the same node that is returned and placed in
        // the child container.
        stackPane.setUserData(uri);

        stackPane.setMaxWidth(Double.MAX_VALUE);

        return stackPane;
    }



    @Override
    protected ObservableList<Node> getChildContainerNodes(Pane childContainer) {
        // An ImagePaginatorPane keeps its cards in a page list rather than its own children, so
        // that list is returned; other panes use the base lookup.
        return childContainer instanceof ImagePaginatorPane
                ? ((ImagePaginatorPane)childContainer).getPageNodesList()
                : super.getChildContainerNodes(childContainer);
    }

    @Override
    protected ContextMenu createEditContextMenu(Pane parent, Node editNode) {
        // The caption item is inserted at index 0 so it appears above the items supplied by the
        // base menu.
        ContextMenu contextMenu = super.createEditContextMenu(parent, editNode);
        MenuItem captionItem = new MenuItem(CommonStrings.getString("image.caption") + "...");
        captionItem.setOnAction(event -> editImageCaption(editNode));
        contextMenu.getItems().add(0, captionItem);
        return contextMenu;
    }

    private void editImageCaption(Node editNode) {
        // lookup searches the card's whole subtree, so it finds the label nested inside the card
        // body.
        Label captionLabel = ((Label) editNode.lookup("#image_caption_label"));

        TextInputDialog dialog = new TextInputDialog(captionLabel != null ? captionLabel.getText() : "");
        dialog.setGraphic(null);
        dialog.setTitle(CommonStrings.getString("image.caption"));
        dialog.setContentText(CommonStrings.getString("image.caption"));
        dialog.setHeaderText(null);
        dialog.setResizable(true);
        dialog.getDialogPane().setPrefWidth(300);

        Optional<String> result = dialog.showAndWait();
        // Cancel yields an empty Optional and nothing changes. Accepting empty text still creates
        // or keeps a label, which saveCardEdit then stores as an empty caption.
        if (result.isPresent()) {
            if (captionLabel == null) {
                ((Pane)editNode).getChildren().add(createCaptionLabel(result.get()));
            } else {
                captionLabel.setText(result.get());
            }
        }
    }

    @Override
    protected Pane createCardEditChildContainerInt(EntryField field) {
        // Horizontal templates edit in a paginator. Vertical ones use a flow with 5-pixel gaps
        // that wraps at the field's default edit width.
        if (isHorizontal(field)) {
            return new ImagePaginatorPane();
        }
        else {
            FlowPane pane = new FlowPane(Orientation.HORIZONTAL, 5., 5.);
            pane.setPrefWrapLength(getEditWidthDefault(field));
            return pane;
        }
    }

    @Override
    protected javafx.scene.Node createCardEditNewNode(EntryField field, Pane parent) {
        // Three buttons share one row; the style classes first, middle and last mark each button's
        // position in it.
        HBox hBox = new HBox(2);
        Button choiceImageButton = new Button(CommonStrings.getString("choose.image"), new FontIcon("fth-image"));
        choiceImageButton.getStyleClass().addAll("first");
        choiceImageButton.setMinWidth(110);

        choiceImageButton.setOnAction(event -> openChoiceImageDialog(field, parent));
        hBox.getChildren().add(choiceImageButton);

        Button pasteButton = new Button("", new FontIcon("fth-clipboard"));
        pasteButton.setTooltip(new Tooltip(CommonStrings.getString("image.insert.hint.clipboard")));
        pasteButton.getStyleClass().addAll("middle");
        pasteButton.setOnAction(event -> pasteImage(field, parent));
        hBox.getChildren().add(pasteButton);

        Button linkButton = new Button("", new FontIcon("fth-link-2"));
        linkButton.setTooltip(new Tooltip(CommonStrings.getString("image.insert.hint.url")));
        linkButton.getStyleClass().addAll("last");
        linkButton.setOnAction(event -> insertByURL(field, parent));
        hBox.getChildren().add(linkButton);

        return hBox;
    }

    private void insertByURL(EntryField field, Pane parent) {
        Pane childPane = findChildContainer(parent);
        // Cancelling the dialog adds nothing; a returned file goes through addNewFile and is
        // resized like chosen files.
        new InsertImageByURLDialog().showAndWait().ifPresent(file -> addNewFile(field, childPane, file));
    }

    private void pasteImage(EntryField field, Pane parent) {
        // getImage returns null when the clipboard holds no image, in which case the method does
        // nothing.
        Image image = Clipboard.getSystemClipboard().getImage();
        if (image != null) {
            try {
                BufferedImage fxImage = SwingFXUtils.fromFXImage(image, null);
                // Images with an alpha channel are written as PNG to keep transparency; others as
                // JPEG.
                String format = fxImage.getColorModel().hasAlpha() ? "png" : "jpg";
                File file = File.createTempFile("image_", "." + format);
                ImageJsonOption imageOptions = getImageJsonOptions(field.getTemplate());
                if (imageOptions.isNeedResize()) {

                    // A zero limit on one side becomes 4096; e.g. max width 800 and height 0 gives
                    // an 800 x 4096 box.
                    int maxWidth = imageOptions.captureMaxWidth > 0 ? imageOptions.captureMaxWidth: 4096;
                    int maxHeight = imageOptions.captureMaxHeight > 0 ? imageOptions.captureMaxHeight: 4096;
                    // Only an image strictly smaller than both limits is written unchanged.
                    // Otherwise Thumbnailator fits it inside the box keeping the aspect ratio,
                    // e.g. 1000 x 500 into 800 x 4096 becomes 800 x 400.
                    if (maxWidth > fxImage.getWidth() && maxHeight > fxImage.getHeight()) {
                        ImageIO.write(fxImage, format, file);
                    }
                    else {
                        Thumbnails.of(fxImage)
                                .size(maxWidth, maxHeight)
                                .outputFormat(format)
                                .toFile(file);
                    }
                }
                else {
                    ImageIO.write(fxImage, format, file);
                }

                // The file goes straight to addFile because any resizing has already been done
                // above.
                addFile(field, findChildContainer(parent), file);
            } catch (IOException e) {
                log.log(Level.WARNING, "Can't paste image from clipboard", e);
            }
        }
    }

    private void openChoiceImageDialog(EntryField field, Pane parent) {
        // A cancelled chooser gives an empty list, so the loop adds nothing.
        List<File> selectedFiles = openChoiceImageDialog(parent);
        Pane childPane = findChildContainer(parent);
        for (File file: selectedFiles) {
            addNewFile(field, childPane, file);
        }
    }

    private void addNewFile(EntryField field, Pane parent, File file) {
        ImageJsonOption imageOptions = getImageJsonOptions(field.getTemplate());
        // Resizing runs only when at least one capture limit is set; otherwise the chosen file is
        // added as is.
        if (imageOptions.isNeedResize()) {
            file = resizeImageFile(file, imageOptions);
        }

        addFile(field, parent, file);
    }

    private File resizeImageFile(File file, ImageJsonOption imageOptions) {
        try {
            Pair<Double, Double> size = ImageUtils.getImageSize(file);
            int maxWidth = imageOptions.captureMaxWidth > 0 ? imageOptions.captureMaxWidth: 4096;
            int maxHeight = imageOptions.captureMaxHeight > 0 ? imageOptions.captureMaxHeight: 4096;
            // Same strict test as pasteImage: an image exactly at the limit, e.g. width 800 with
            // max 800, is still passed to Thumbnailator.
            if (maxWidth > size.getKey() && maxHeight > size.getValue()) {
                return file;
            }

            // The resized copy is written to the system temp directory with ".resized" added
            // through Rename.appendSuffix, so the source file is left as it was.
            List<File> resized = Thumbnails.of(file)
                    .size(maxWidth, maxHeight)
                    .asFiles(new File(System.getProperty("java.io.tmpdir")), new Rename() {
                @Override
                public String apply(String fileName, ThumbnailParameter parameter) {
                    return appendSuffix(fileName, ".resized");
                }
            });

            // If Thumbnailator returns no files, or an IOException is caught, the original file is
            // returned and added unresized.
            if (!resized.isEmpty()) {
                file = resized.get(0);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't resize image " + file.getPath(), e);
        }
        return file;
    }

    private List<File> openChoiceImageDialog(Node parent) {
        FileChooser fileChooser = createChoiceImageDialog();
        // The parent must already be in a scene with a window; the chooser allows several files at
        // once.
        List<File> files = fileChooser.showOpenMultipleDialog(parent.getScene().getWindow());
        return ListUtils.emptyIfNull(files);
    }

    @NotNull
    private FileChooser createChoiceImageDialog() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("image.chooser_dialog_title"));
        // The chooser always starts in the user's home directory.
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.images"), "*.jpg","*.jpeg","*.png","*.bmp", "*.gif"),
                new FileChooser.ExtensionFilter(CommonStrings.getString("files.all"), "*.*"));
        return fileChooser;
    }

    private String getDisplayImageURL(String sizePattern, EntryField field, URI uri) {
        // Cloud URIs become loader URLs through CloudURL, using the size pattern and the
        // template's library UUID.
        if (isCloudUri(uri)) {
            return new FieldControllerURIBase.CloudURL(uri).getURL(sizePattern, field.getTemplate().getLibUUID());
        }

        // A file URI whose path matches one of the field's remote files is shown from that cloud
        // copy; with no match it falls through to the local URL at the end.
        if (isFileUri(uri)) {
            String imageURL = uri.getPath();
            FieldValueModel3.RemoteFileModel3 remoteFile = field.findRemoteFile(imageURL);
            if (remoteFile != null) {
                return new FieldControllerURIBase.CloudURL(remoteFile).getURL(sizePattern, field.getTemplate().getLibUUID());
            }
        }
        else if (isLocalStorageUri(uri)) {
            // A local-storage URI uses the stored file when it exists. Otherwise the field's cloud
            // URI is tried recursively, and if there is none the original URI string is returned.
            File storageFile = getFileByLocalStorageUri(uri);
            if (storageFile.exists()) {
                uri = storageFile.toURI();
            }
            else {
                URI cloudUri = getCloudUri(field, uri);
                if (cloudUri != null) {
                    return getDisplayImageURL(sizePattern, field, cloudUri);
                }
            }
        }

        // Only file-scheme strings go through URIUtils.decodeURLSafe; every other scheme is
        // returned exactly as toString gives it.
        return "file".equals(uri.getScheme()) ? URIUtils.decodeURLSafe(uri.toString()) : uri.toString();
    }

    @Override
    public String getCode() {
        return "ft_img";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public boolean isSorted() {
        // Image values take no part in sorting or grouping, and compare returns 0, so any two
        // entries rank equal.
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        return 0;
    }

    @Override
    public String getListThumbURI(EntryField field) {
        // List thumbnails default to 96 pixels.
        return getListThumbURI(field, 96);
    }

    public String getListThumbURI(EntryField field, int size) {
        List<URI> uris = getListURI(field);
        // Only the first URI gives the thumbnail; an empty list or a null first element yields
        // null.
        if (uris.size() != 0 && uris.get(0) != null) {
            return getThumbURI(field, uris.get(0), size);
        }
        return null;
    }

    @NotNull
    private String getThumbURI(EntryField field, URI uri, int size) {
        // The pattern is "<size>-c", e.g. "96-c", and is used only for cloud URLs. Display URLs
        // starting with either of the two prefixes below get a fixed suffix appended.
        String displayURL = getDisplayImageURL(size + "-c", field, uri);
        if (displayURL.startsWith("https://books.google.ru")) {
            return displayURL + "&zoom=1";
        }
        if (displayURL.startsWith("http://coverartarchive.org/release/")) {
            return displayURL + "-250";
        }
        return displayURL;
    }

    public List<String> getDisplayImageURLs(EntryField field) {
        return getDisplayImageURLs(field, null);
    }

    /**
     * Null URIs are dropped and the list order is kept; a null size pattern yields full-size URLs.
     */
    public List<String> getDisplayImageURLs(EntryField field, String sizePattern) {
        return getListURI(field)
                .stream()
                .filter(Objects::nonNull)
                .map(uri -> getDisplayImageURL(sizePattern, field, uri))
                .collect(Collectors.toList());
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[] {FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_ICON};
    }

    @Override
    protected boolean isFilesSupported(List<File> files) {
        // Every file must have a content type containing "image"; a single null or non-image type
        // rejects the whole list, and an empty list is accepted.
        for (File file : files) {
            String ct = getFileContentType(file);
            if (ct == null || !ct.contains("image")) {
                return false;
            }
        }
        return true;
    }


    public static class ImageFieldAttributes {
        /**
         * Captions are keyed by the image's position in the URI list, not by URI, and missing keys
         * mean no caption.
         */
        public HashMap<Integer, String> captions = new HashMap<>();
    }

    @Override
    protected Class<?> getAttributesClass() {
        return ImageFieldAttributes.class;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // The base saves first. Captions are then rebuilt from the current card order, so moving a
        // card moves its caption with it.
        super.saveCardEdit(node, field);
        ObservableList<Node> childNodes = getChildContainerNodes(node);
        ImageFieldAttributes attributes = new ImageFieldAttributes();

        // E.g. three cards where only the second has a label give {1: its text}.
        for (int i = 0; i < childNodes.size(); i++) {
            Label captionLabel = ((Label) childNodes.get(i).lookup("#image_caption_label"));
            if (captionLabel != null) {
                attributes.captions.put(i, captionLabel.getText());
            }
        }
        // When no card has a caption, null is stored instead of an empty map.
        field.setAttributes(attributes.captions.size() > 0 ? attributes: null);
    }

    public static class ImageJsonOption extends FieldControllerURIBase.URIBaseFieldJsonOptionsBase {
        /**
         * These values double as the choices in the orientation property and as the suffix of its
         * localized label key.
         */
        public static final int HORIZONTAL = 0;
        public static final int VERTICAL   = 1;

        public int orientation = VERTICAL;
        public PlaceholderSettings placeholder;
        public ImageFileNamePattern fileNamePattern = ImageFileNamePattern.TIME;
        /**
         * Zero means no limit on that side; with both at zero isNeedResize is false and images are
         * stored as they arrive.
         */
        public int captureMaxWidth = 0;
        public int captureMaxHeight = 0;

        /**
         * Setters return this so the property callbacks can change one value and save the options
         * in a single expression.
         */
        public ImageJsonOption setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public ImageJsonOption setPlaceholder(PlaceholderSettings placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public ImageJsonOption setCaptureMaxWidth(int captureMaxWidth) {
            this.captureMaxWidth = captureMaxWidth;
            return this;
        }

        public ImageJsonOption setCaptureMaxHeight(int captureMaxHeight) {
            this.captureMaxHeight = captureMaxHeight;
            return this;
        }

        public boolean isNeedResize() {
            return captureMaxWidth > 0 || captureMaxHeight > 0;
        }
    }

    public static class PlaceholderSettings implements Serializable {
        public static final int PLACEHOLDER_TYPE_DEFAULT = 0;
        public static final int PLACEHOLDER_TYPE_FIELD   = 1;
        public static final int PLACEHOLDER_TYPE_LETTERS = 2;

        public static final int PLACEHOLDER_SHAPE_ROUND  = 0;
        public static final int PLACEHOLDER_SHAPE_RECT = 1;
        public static final int PLACEHOLDER_SHAPE_ROUND_RECT = 2;

        /**
         * A type of PLACEHOLDER_TYPE_DEFAULT makes createImageLoaderListener return null, so no
         * custom placeholder is used.
         */
        public int type = PLACEHOLDER_TYPE_DEFAULT;
        public int field;
        public int shape = PLACEHOLDER_SHAPE_ROUND;
        public int fieldMaxLength = 1;
        public String letters = "N/A";
    }

    public enum ImageFileNamePattern {
        TIME, USER_AND_TIME, UNIQUE
    }

    public ImageJsonOption getImageJsonOptions(FieldTemplate template) {
        // The cast relies on getJsonOptionsClass naming ImageJsonOption as the options class.
        return (ImageJsonOption)super.getJsonOptions(template);
    }

    @Override
    public Class<? extends FieldControllerBase.FieldJsonOptionBase> getJsonOptionsClass() {
        return ImageJsonOption.class;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {

        // Each callback reads the template's options at the time of the change, not the values
        // captured when the sheet was built, then sets one value and saves.
        return new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem("orientation", int.class, getImageJsonOptions(template).orientation,
                        (integer) -> saveJsonOptions(template,  getImageJsonOptions(template).setOrientation(integer)),
                        FXCollections.observableArrayList(ImageJsonOption.HORIZONTAL, ImageJsonOption.VERTICAL),
                        TextUtils.creteStringConverter(i -> CommonStrings.getString("field.property.orientation." + i))
                        ))
                .add(new ImagePlaceholderPropertyItem("placeholder", controller,
                        getImageJsonOptions(template).placeholder,
                        placeholderSettings -> saveJsonOptions(template, getImageJsonOptions(template).setPlaceholder(placeholderSettings))))
                .add("image.max_width", Integer.class, getImageJsonOptions(template).captureMaxWidth,
                        (v) -> saveJsonOptions(template, getImageJsonOptions(template).setCaptureMaxWidth(v)))
                .add("image.max_height", Integer.class, getImageJsonOptions(template).captureMaxHeight,
                        (v) -> saveJsonOptions(template, getImageJsonOptions(template).setCaptureMaxHeight(v)))
                .addRequired(template)
                .addDescription(template).build();
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new ImageReportFormatter();
    }


    @Override
    protected javafx.scene.Node createCardEditNode(EntryField field, String encodedContent, Pane childPane) {
        // Encoded content is "uri\ncaption"; e.g. "file:/a.png\nSunset" gives a card with the
        // caption Sunset. split drops trailing empty strings, so "uri\n" yields only the URI.
        if (encodedContent.contains("\n")) {
            String[] parts = encodedContent.split("\n");
            // The new card's index is the current child count, i.e. its position at the end of the
            // container; URI.create throws on malformed text.
            Node node = createCardEditNode(field, URI.create(parts[0]), childPane, childPane.getChildren().size());
            if (parts.length > 1 && !CommonUtils.isEmpty(parts[1])) {
               ((Pane)node).getChildren().add(createCaptionLabel(parts[1]));
            }
            return node;
        }
        else {
            return createCardEditNode(field, URI.create(encodedContent), childPane, childPane.getChildren().size());
        }
    }

    @Override
    public String getIndexValue(EntryField field) {
        // Without attributes nothing is indexed. Otherwise captions for indices 0 to n-1 are
        // joined with spaces, skipping gaps; e.g. {0:"cat", 2:"dog"} with three images gives "cat
        // dog", and captions past the last image are left out.
        ImageFieldAttributes attr = (ImageFieldAttributes) field.getAttribute();
        if (attr == null)
            return null;

        return IntStream.range(0, getListURI(field).size())
                .mapToObj(attr.captions::get)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" "));
    }

    @Override
    protected FileTableCell<com.ixvara.mementofx.db.models.Entry> createTableCell(FieldTemplate field) {
        // The table cell opens the full image on click, adds files through the chooser plus
        // resize, and builds thumbnails with getThumbURI.
        return new ImageTableCell<>(
                TextUtils.creteStringConverter(this::getStringValue),
                (entry, uri, anchor) -> {
                    showFullImage(getDisplayImageURL(null, entry.getField(field.getUuid()), uri));
                },
                cell -> resize(openChoiceImageDialog(cell), field)
                        .stream()
                        .map(File::toURI)
                        .collect(Collectors.toList()),
                (entry, uri, size) -> {
                    return getThumbURI(entry.getField(field.getUuid()), uri, size);
                }
        );
    }

    private List<File> resize(List<File> files, FieldTemplate template) {
        ImageJsonOption options = getImageJsonOptions(template);
        // When no capture limit is set, the same list is returned unchanged.
        if (!options.isNeedResize()) {
            return files;
        }

        return files.stream().map(file -> resizeImageFile(file, options)).collect(Collectors.toList());
    }

    public ImageFieldAttributes getImageAttributes(EntryField field) {
        // Attributes are read from the raw content; a fresh empty instance replaces null, so
        // callers can use captions directly.
        ImageFieldAttributes imageFieldAttributes = (ImageFieldAttributes) getAttributes(field.getContent());
        return imageFieldAttributes == null ? new ImageFieldAttributes() : imageFieldAttributes;
    }

    public Stream<JSImage> jsImageStream(Scriptable scope, EntryField field) {
        ImageFieldAttributes attr = getImageAttributes(field);
        List<URI> uris = getListURI(field);
        // Each JSImage gets its index, cloud export value and caption, which is null if there is
        // none. The stream is lazy, so peek sets the scope as prototype and parent only when the
        // stream is consumed.
        return IntStream.range(0, uris.size())
                .mapToObj(index -> new JSImage(index, getCloudExportValue(field, uris.get(index)), attr.captions.get(index)))
                .peek(image -> ScriptRuntime.setObjectProtoAndParent(image, scope))
                ;
    }

    public void viewImage(EntryField field, int index) {
        List<URI> uris = getListURI(field);
        // An out-of-range index is ignored with no error.
        if (index >= 0 && index < uris.size()) {
            showFullImage(getDisplayImageURL(null, field, uris.get(index)));
        }
    }

    /**
     * Returns null unless the icon field uses this controller and has a non-default placeholder;
     * callers get null in the default case.
     */
    public static ImageLoadingListener createImageLoaderListener(Pane thumbContainer, com.ixvara.mementofx.db.models.Entry item, FieldTemplate iconField) {
        ImageLoadingListener imageLoadingListener = null;
        if (iconField.getController() instanceof ImageFieldController) {
            ImageFieldController imageFieldController = (ImageFieldController) iconField.getController();
            PlaceholderSettings placeholder = imageFieldController.getImageJsonOptions(iconField).placeholder;
            if (placeholder != null && placeholder.type != PlaceholderSettings.PLACEHOLDER_TYPE_DEFAULT) {
                imageLoadingListener = new ThumbImageLoaderListener(thumbContainer, placeholder, item);
            }
        }
        return imageLoadingListener;
    }

    public static class ThumbImageLoaderListener extends SimpleImageLoadingListener {
        private final Pane thumbContainer;
        private final com.ixvara.mementofx.db.models.Entry item;
        private final ImagePlaceholderBuilder placeholderBuilder;

        public ThumbImageLoaderListener(Pane thumbContainer, PlaceholderSettings settings, com.ixvara.mementofx.db.models.Entry item) {
            this.thumbContainer = thumbContainer;
            this.item = item;
            this.placeholderBuilder = new ImagePlaceholderBuilder(settings);
        }

        @Override
        public void onLoadingFailed(String imageUri, ImageView view, FailReason failReason) {
            // A null view is ignored, since there is nothing to hide.
            if (view != null)
                setPlaceholder(view);
        }

        @Override
        public void onLoadingStarted(String imageUri, ImageView view) {
            super.onLoadingStarted(imageUri, view);
        }

        @Override
        public void onLoadingComplete(String imageUri, ImageView view, Image bitmap) {
            // A load that completes with no bitmap is handled like a failure and shows the
            // placeholder.
            if (bitmap == null && view != null) {
                setPlaceholder(view);
            }
            else if (view != null) {
                removePlaceholder();
                view.setVisible(true);
            }
        }

        private void setPlaceholder(ImageView view) {
            // Any earlier placeholder is removed first, so at most one node with the "placeholder"
            // id is added at a time.
            removePlaceholder();
            Node placeholder = placeholderBuilder.build(item);
            // If the builder returns null, the image view stays visible and nothing is added.
            if (placeholder != null) {
                view.setVisible(false);
                placeholder.setId("placeholder");

                thumbContainer.getChildren().add(placeholder);
            }
        }

        private void removePlaceholder() {
            // The placeholder is found by the id assigned in setPlaceholder.
            Node placeholderNode = thumbContainer.lookup("#placeholder");
            if (placeholderNode != null) {
                thumbContainer.getChildren().remove(placeholderNode);
            }
        }
    }
}
