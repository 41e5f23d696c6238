/*
 * Provides the rich-text field type, whose string value holds either HTML or Markdown source
 * depending on the template's format option. The format comes from the template's JSON options and
 * decides which card view, card editor and table text are used. saveCardEdit and setCardEditValue
 * choose HTML or Markdown handling by checking the editor node's runtime type. Markdown links of
 * the form entry/X open an entry inside the app, and any other link is passed to URIUtils.
 */
package com.ixvara.mementofx.fields;

import com.google.api.client.util.Base64;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.markdown.core.FlexmarkProcessor;
import com.ixvara.mementofx.markdown.core.MarkdownExtensions;
import com.ixvara.mementofx.markdown.core.MarkdownTheme;
import com.ixvara.mementofx.markdown.editor.MarkdownEditor;
import com.ixvara.mementofx.markdown.editor.MarkdownEditorConfiguration;
import com.ixvara.mementofx.markdown.editor.MarkdownNewLineWatcher;
import com.ixvara.mementofx.markdown.viewer.MarkdownViewer;
import com.ixvara.mementofx.markdown.viewer.MarkdownViewerConfiguration;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.RichTextReportFormatter;
import com.ixvara.mementofx.ui.controls.DragNodeResizer;
import com.ixvara.mementofx.ui.controls.WebViewFitContent;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.MultiLineEllipsisTableCell;
import com.ixvara.mementofx.ui.theme.HighlightJSTheme;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.web.HTMLEditor;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;

public class RichTextFieldController extends StringFieldAdvController {
    @Override
    public String getTitle() {
        return "field.type.rich";
    }

    @Override
    public String getCode() {
        return "ft_rich_text";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field){ return FieldTitlePosition.ABOVE; }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // The same stored string is read as Markdown source or as HTML depending on the template's
        // format, and this method does no conversion between the two.
        String html = getStringValue(field);
        return isMarkdownFormat(field.getTemplate()) ? createMarkdownView(html) : new WebViewFitContent(html);
    }

    /**
     * Group 1 captures everything after "entry/"; matches() needs the whole URL to fit, so the
     * prefix must come first and at least one character must follow it.
     */
    private static final Pattern ENTRY_LINK_PATTERN = Pattern.compile("entry/(.+)");

    private Node createMarkdownView(String markdown) {
        MarkdownViewerConfiguration viewerConfiguration = new MarkdownViewerConfiguration()
                .withTheme(getMarkdownTheme())
                .fitContent(true);

        // Every viewer gets its own FlexmarkProcessor with the full extension configuration.
        MarkdownViewer viewer = new MarkdownViewer(viewerConfiguration, createFlexmarkProcessor());
        viewer.setMarkdown(markdown);

       viewer.setOnLinkClicked(createMarkdownOnLinkListener());
        return viewer;
    }

    @NotNull
    private Consumer<String> createMarkdownOnLinkListener() {
        // A URL such as "entry/X" is an in-app reference: group(1) gives "X", which is
        // Base64-decoded into an entry UUID. The library holding that entry is then looked up, and
        // if none is found nothing happens. Any URL not starting with "entry/" goes to
        // URIUtils.openURI.
        return url -> {
            if(url.startsWith("entry/")){
                Matcher matcher = ENTRY_LINK_PATTERN.matcher(url);
                if(matcher.matches()){
                    String entryId = matcher.group(1);
                    if(entryId != null){
                        // new String(byte[]) decodes with the platform default charset.
                        String entryUUID = new String(Base64.decodeBase64(entryId));
                        ModelUtils.findLibraryByEntryId(entryUUID).ifPresent(library -> {
                            MementoApp.app.openViewEntry(library, ModelUtils.getEntry(library.getUuid(), entryUUID));
                        });
                    }
                }
            }
            else{
                URIUtils.openURI(url);
            }
        };
    }

    @NotNull
    private MarkdownTheme getMarkdownTheme() {
        // Markdown colors follow the current source-code highlight theme, and the dark flag is
        // derived from that theme's background color. When no matching theme exists, the default
        // Markdown theme is used.
        HighlightJSTheme hlTheme = MementoTheme.getMatchingSourceCodeHighlightTheme();

        return hlTheme != null ? new MarkdownTheme(
                                    ColorUtils.isColorDark(Color.web(hlTheme.getBackground())),
                                    hlTheme.getBackground(),
                                    hlTheme.getForeground())
                               : MarkdownTheme.defaultTheme();
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<String> column = new FieldTableColumn<>(field);
        column.setCellFactory(entryStringTableColumn -> new MultiLineEllipsisTableCell<>(4));
        // Table cells show the value as plain text. A null value becomes "" through trimToEmpty,
        // then Jsoup parses it as HTML and wholeText drops the tags but keeps the whitespace.
        // Markdown values go through the same parsing.
        column.setCellValueFactory(param -> new ReadOnlyStringWrapper(
            Jsoup.parse(StringUtils.trimToEmpty(param.getValue().getField(field.getUuid()).getStringValue()))
                    .wholeText()));
        return column;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        return isMarkdownFormat(field.getTemplate()) ? createMarkdownEditor(field, parent) : createHtmlEditor(field, parent);
    }

    private Node createMarkdownEditor(EntryField field, Pane parent) {
        // Both viewer and editor use the same theme and processor setup; the editor also gets the
        // field's library id as its source library.
        MarkdownEditor editor = new MarkdownEditor(createFlexmarkProcessor(),
                new MarkdownEditorConfiguration().withTheme(getMarkdownTheme())
                .autoHeight(true).sourceLibraryId(field.getLibUUID())
                .withSyntaxHighlighting(true));

        editor.setMarkdown(getStringValue(field));
        editor.getTextArea().setMinHeight(100);
        editor.getTextArea().totalHeightEstimateProperty();
        editor.initUndoManager();
        editor.setMaxHeight(Integer.MAX_VALUE);
        // The watcher is built only to attach itself to the text area, and no reference to it is
        // kept.
        new MarkdownNewLineWatcher(editor.getTextArea());
        setEditWidth(field, editor);
        return editor;
    }

    @NotNull
    private FlexmarkProcessor createFlexmarkProcessor() {
        return new FlexmarkProcessor(MarkdownExtensions.createFullConfiguration());
    }


    @NotNull
    private HTMLEditor createHtmlEditor(EntryField field, Pane parent) {
        HTMLEditor htmlEditor = new HTMLEditor();
        htmlEditor.setPadding(new Insets(1, 1, 5, 1));
        // The stored value is body content only. createThemedHtmlBody wraps it into a full themed
        // document, and saveCardEdit reverses this with extractHtmlBodyContent.
        htmlEditor.setHtmlText(TextUtils.createThemedHtmlBody(getStringValue(field)));

        htmlEditor.setPrefHeight(250);
        // SPACE and TAB presses are consumed once the editor has received them, so they do not
        // bubble up to handlers on ancestor nodes.
        htmlEditor.setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.TAB){
                event.consume();
            }
        });

        setEditWidth(field, htmlEditor);

        // The toolbars exist only after the editor's skin is built, so the lookup is deferred with
        // runLater. Each toolbar's maximum width is then bound to the parent's width minus a fixed
        // margin, so it follows the container when it resizes.
        Platform.runLater(() -> htmlEditor.lookupAll("ToolBar")
                .forEach(node -> ((ToolBar)node).maxWidthProperty().bind(parent.widthProperty().subtract(13))));

        DragNodeResizer.makeResizable(htmlEditor, false, true);
        return htmlEditor;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // HTML editor content is cut back to the body content before saving, which mirrors the
        // wrapping done when the editor was created. Markdown is saved as it is, and other node
        // types are ignored.
        if (node instanceof HTMLEditor) {
            setTextToContent(field, TextUtils.extractHtmlBodyContent(((HTMLEditor) node).getHtmlText()));
        }
        else if(node instanceof MarkdownEditor){
            setTextToContent(field, ((MarkdownEditor) node).getMarkdown());
        }
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        // A null value clears the editor to "". Other values are converted with toString, and for
        // HTML they are wrapped in a themed body as on creation.
        if (node instanceof HTMLEditor) {
            ((HTMLEditor) node).setHtmlText(
                    value != null ? TextUtils.createThemedHtmlBody(Objects.toString(value)) : "");
        }
        else if(node instanceof MarkdownEditor){
            ((MarkdownEditor) node).setMarkdown(value != null ? Objects.toString(value) : "");
        }
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        return false;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE};
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // The default value edits the template's string content directly. The format choice
        // re-reads the current JSON options, sets format and saves them, so the other options in
        // that JSON are kept. Choices are shown through localized keys, e.g. FORMAT_MARKDOWN (1)
        // is displayed as "field.property.rich_text_format.1".
        return new FieldPropertiesBuilder()
                .add("defaultValue", String.class, template.getContent().getStringContent(),
                        s -> template.getContent().setStringContent(s))
                .add(new SingleChoiceFieldPropertyItem("rich_text_format", int.class, getRichTextFieldJsonOptions(template).format,
                        o -> saveJsonOptions(template, getRichTextFieldJsonOptions(template).setFormat(o)),
                FXCollections.observableArrayList(FORMAT_HTML, FORMAT_MARKDOWN),
                TextUtils.creteStringConverter(s -> CommonStrings.getString("field.property.rich_text_format." + s))))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .addDescription(template)
                .build();
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new RichTextReportFormatter();
    }

    @Override
    public String getIconId() {
        return "mdomz-text_snippet";
    }

    @Override
    public boolean isDefaultViewCopyValue() {
        return false;
    }

    @Override
    protected boolean isAllowMask() {
        return false;
    }

    /**
     * These options are stored per template; a newly constructed instance starts with FORMAT_HTML.
     */
    public static class RichTextFieldJsonOptions extends StringFieldJsonOptions {
        public int format = FORMAT_HTML;

        /**
         * Returns this so it can be chained inside saveJsonOptions as in getFieldProperties.
         */
        public RichTextFieldJsonOptions setFormat(int format) {
            this.format = format;
            return this;
        }
    }

    /**
     * These values are stored in RichTextFieldJsonOptions.format and offered in the format
     * property's choice list.
     */
    public static final int FORMAT_HTML = 0;
    public static final int FORMAT_MARKDOWN = 1;

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return RichTextFieldJsonOptions.class;
    }

    public boolean isMarkdownFormat(FieldTemplate template){
        return getRichTextFieldJsonOptions(template).format == FORMAT_MARKDOWN;
    }

    private RichTextFieldJsonOptions getRichTextFieldJsonOptions(FieldTemplate template) {
        // The cast assumes the options object was created as RichTextFieldJsonOptions, the class
        // reported by getJsonOptionsClass.
        return (RichTextFieldJsonOptions) getJsonOptions(template);
    }
}
