/*
 * An editor pane for a library's structure, built around a tree whose root holds entry pages with
 * their field templates, followed by six option nodes: aggregations, autofill, calendar,
 * relations, advanced and notes. setLibrary fills the tree from the stored pages and fields. After
 * that, selecting a node clears the properties accordion and builds the panes for that node's
 * type. Field lists, page lists, field order, export and sharing are all read back from the tree
 * by walking the pages in order, so moving a tree item changes the result directly. Scalar options
 * such as delimiters, line limits, unique names, page-by-page creation and notes are held in
 * fields and merged in by getEntryPages and getChangedTemplates. initialize must run before
 * setLibrary, because it installs the root.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.IAddAutofillDataSourceConfig;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.client.ShareLibraryTemplateService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.dialogs.ProgressWithResultDialog;
import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.dialogs.ShareTemplateDialog;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.ICalendarField;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.NumberUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.stage.FileChooser;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Serves as the ILibraryFieldsGetter handed to field property builders, so those builders see the
 * fields currently in the tree rather than the stored ones.
 */
public class EditLibraryFieldsController extends AnchorPane implements Initializable, ILibraryFieldsGetter {
    private static final Logger log = Logger.getLogger(EditLibraryFieldsController.class.getName());

    /**
     * Tree values are mixed: the root holds a placeholder string, and its children are EntryPage
     * objects followed by OptionsTreeItem subclasses; page children are FieldTemplate objects, and
     * the autofill node's children are AutofillSourceItem objects.
     */
    public TreeView<Object> fieldsTable;
    public TextField nameField;
    public Button upFieldButton;
    public Button downFieldButton;
    public Accordion fieldPropertiesAccordion;
    public Button imageIconButton;
    public MenuButton addFieldButton;
    public Button deleteButton;
    public Button copyFieldButton;

    /**
     * Assigned only in setLibrary; every method that reads the library's uuid or options needs
     * that call to have happened first.
     */
    private LocalLibrary library;

    /**
     * Drives the icon button's image through a binding, and is written by setLibrary and by the
     * icon picker.
     */
    public final StringProperty libraryIconId = new SimpleStringProperty();
    /**
     * Bound in initializeFieldTable to the selected tree value when that value is an entry page,
     * and null otherwise; the page property editors and the default-page menu item read it.
     */
    private final ObjectProperty<EntryPages.EntryPage> selectedEntryPage = new SimpleObjectProperty<>();
    /**
     * Set to the default page when the library is loaded and again whenever another page is made
     * default.
     */
    private final ObjectProperty<EntryPages.EntryPage> defaultEntryPage = new SimpleObjectProperty<>();
    /**
     * Parent of one AutofillSourceItem node per string field that has autofill rules;
     * onDeleteField casts every child to AutofillSourceItem.
     */
    private TreeItem rootAutofillTreeItem;
    /**
     * Separators applied to fields used in the entry title and hint; they are copied into every
     * field's options by applyDelimiterOptions.
     */
    private String nameDelimiterValue;
    private String descriptionDelimiterValue;
    private boolean uniqueNames;
    /**
     * Stored as the steps flag of the EntryPages produced by getEntryPages.
     */
    private boolean pageByPage;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Must run before setLibrary, which adds pages and options under the root created here.
        initializeFieldTable();
    }

    private void initializeFieldTable() {
        // The placeholder root is only a container: pages are its first children and the option
        // nodes follow them.
        fieldsTable.setRoot(new TreeItem<>("Root"));
        // Each cell gets a context menu only while it shows a page or a field. The menu is
        // recreated whenever the root's children change, so the "move to page" submenu lists the
        // pages that exist at that moment.
        fieldsTable.setCellFactory(param -> {
            final FieldsTreeCell cell = new FieldsTreeCell();
            cell.contextMenuProperty().bind(
                    Bindings.when(Bindings.createBooleanBinding(() -> cell.itemProperty().get() != null
                                    && (cell.itemProperty().get() instanceof EntryPages.EntryPage || cell.itemProperty().get() instanceof FieldTemplate)
                            , cell.itemProperty()))
                            .then(Bindings.createObjectBinding(this::createFieldContextMenu, fieldsTable.getRoot().getChildren()))
                            .otherwise((ContextMenu) null));
            return cell;
        });


        // Every selection change wipes the accordion and rebuilds it for the new node's type, so
        // panes never outlive the node they describe; a null selection leaves the accordion empty.
        fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            fieldPropertiesAccordion.getPanes().clear();
            if (newValue != null) {
                if (newValue.getValue() instanceof FieldTemplate) {
                    FieldTemplate template = (FieldTemplate) newValue.getValue();
                    buildFieldProperties(template);
                }
                else if (newValue.getValue() instanceof AggregationsItem) {
                    buildAggrProperties();
                }
                else if (newValue.getValue() instanceof AdvancedOptionsItem) {
                    buildAdvancedOptionsProperties();
                }
                else if (newValue.getValue() instanceof CalendarOptionsItem) {
                    buildCalendarOptionsProperties();
                }
                else if (newValue.getValue() instanceof AutofillOptionsRootItem) {
                    buildRootAutofillSourcePane();
                }
                else if (newValue.getValue() instanceof RelationsOptionsRootItem) {
                    buildRelationsOptionsProperties();
                }
                else if (newValue.getValue() instanceof EntryPages.EntryPage) {
                    buildEntryPageProperties();
                }
                else if (newValue.getValue() instanceof AutofillSourceItem) {
                    buildAutofillSourcePane((AutofillSourceItem) newValue.getValue());
                }
                else if (newValue.getValue() instanceof NotesOptionsItem) {
                    buildNotesEditor();
                }
            }
        });

        // A page can be deleted only when it holds no fields and is not the only page; fields and
        // autofill sources can always be deleted, and option nodes never. The binding is
        // recomputed only on selection changes.
        deleteButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem<Object> item = getFieldsTableSelectedItem();
            if (item == null) {
                return true;
            }
            if (item.getValue() instanceof EntryPages.EntryPage) {
                return item.getChildren().size() > 0 || getEntryPages().isSinglePage();
            }
            return !(item.getValue() instanceof FieldTemplate) &&
                   !(item.getValue() instanceof AutofillSourceItem);
        }, fieldsTable.getSelectionModel().selectedItemProperty()));

        // Up is blocked for the first child of any parent and for option nodes, so fixed option
        // nodes are never shifted upward into the page area.
        upFieldButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem<Object> item = getFieldsTableSelectedItem();
            if (item == null) {
                return true;
            }
            if (item.previousSibling() == null) {
                return true;
            }
            return (item.getValue() instanceof OptionsTreeItem);
        }, fieldsTable.getSelectionModel().selectedItemProperty()));

        // Down is blocked when the next sibling is an option node, so the last page cannot be
        // swapped below the aggregations node and pages always stay ahead of the options.
        downFieldButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem<Object> item = getFieldsTableSelectedItem();
            if (item == null) {
                return true;
            }
            if (item.nextSibling() == null) {
                return true;
            }
            return (item.nextSibling().getValue() instanceof OptionsTreeItem);
        }, fieldsTable.getSelectionModel().selectedItemProperty()));

        ((ImageView)imageIconButton.getGraphic()).imageProperty().bind(Bindings.createObjectBinding(
                () -> (libraryIconId.get() != null) ? LibraryIconLoader.GET.loadIconById(libraryIconId.get(), 22) : null
                , libraryIconId));

        // One menu entry per field type from FieldControllerBase.listTypes; choosing an entry
        // creates a field of that type at a position chosen from the current selection.
        addFieldButton.getItems().addAll(FieldControllerBase.listTypes().stream().map(t -> {
            final MenuItem menuItem = new MenuItem(CommonStrings.getString(t.getTitle()));
            menuItem.setOnAction(event -> onAddNewField(t));
            menuItem.setGraphic(new FontIcon(t.getIconId()));
            return menuItem;
        }).toList());

        // Copying needs a selected field template; pages and option nodes disable the button.
        copyFieldButton.disableProperty().bind(createIsSelectedFieldBooleanBinding().not());
        // Derived only from selection, so selectedEntryPage stays read-only here; code that
        // changes pages goes through the page object it returns.
        selectedEntryPage.bind(Bindings.createObjectBinding(() ->
                getFieldsTableSelectedItem() != null && (getFieldsTableSelectedItem().getValue() instanceof EntryPages.EntryPage) ?
                        (EntryPages.EntryPage) getFieldsTableSelectedItem().getValue()
                        : null
                , fieldsTable.getSelectionModel().selectedItemProperty()));
    }

    /**
     * Shows the library notes in an HTML editor wrapped in the themed body markup, with its own
     * pane expanded.
     */
    private void buildNotesEditor() {
        HTMLEditor htmlEditor = new HTMLEditor();
        htmlEditor.setPadding(new Insets(1, 1, 5, 1));
        htmlEditor.setHtmlText(TextUtils.createThemedHtmlBody(this.notes));
        htmlEditor.setPrefHeight(400);
        htmlEditor.setOnKeyPressed(event -> {
            // Space and Tab presses that reach the editor are consumed there, so they do not
            // bubble on to the accordion or other ancestors.
            if (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.TAB) {
                event.consume();
            }
        });
        // Copies the editor HTML into notes on every input event, so edits survive switching to
        // another tree node; getEntryPages later keeps only the body content.
        htmlEditor.addEventHandler(InputEvent.ANY, event -> this.notes = htmlEditor.getHtmlText());

        final TitledPane notesPane = new TitledPane(CommonStrings.getString("notes"), htmlEditor);
        notesPane.setAnimated(false);
        fieldPropertiesAccordion.getPanes().add(notesPane);
        fieldPropertiesAccordion.setExpandedPane(notesPane);
    }

    /**
     * Builds the rules editor for one autofill source; script sources and other sources use
     * different FXML views.
     */
    private void buildAutofillSourcePane(AutofillSourceItem source) {
        // A null source means the stored rules could not be matched to a known source, so only an
        // explanatory label is shown.
        if (source.source == null) {
            final TitledPane pane = new TitledPane(CommonStrings.getString("unknown"), new Label(CommonStrings.getString("source.data.unknown")));
            fieldPropertiesAccordion.getPanes().add(pane);
            fieldPropertiesAccordion.setExpandedPane(pane);
            return;
        }
        final FXMLLoaderHelper<EditAutofillController> loader = new FXMLLoaderHelper<>(source.source instanceof JavaScriptSource ?
                "/views/edit_script_autofill_options.fxml" : "/views/edit_autofill_options.fxml");
        final TitledPane autofillPropertiesPane = new TitledPane(String.format(CommonStrings.getString("autofill.rules.title"), source.getTitle(), source.template.getTitle()), loader.getLayout());
        autofillPropertiesPane.setAnimated(false);
        // The controller receives the current tree templates, so the rules can map onto fields
        // added or removed in this session.
        loader.getController().init(source, getAllTemplates());
        fieldPropertiesAccordion.getPanes().add(autofillPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(autofillPropertiesPane);
    }

    /**
     * Shows the form for attaching a new autofill source to one of the current fields.
     */
    private void buildRootAutofillSourcePane() {
        final FXMLLoaderHelper<AddAutofillDataSourceController> loader = new FXMLLoaderHelper<>("/views/add_autofill_data_source.fxml");
        final AddAutofillDataSourceController controller = loader.getController();
        controller.init(getAllTemplates());
        final TitledPane autofillPropertiesPane = new TitledPane(CommonStrings.getString("autofill"), loader.getLayout());
        autofillPropertiesPane.setAnimated(false);
        fieldPropertiesAccordion.getPanes().add(autofillPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(autofillPropertiesPane);

        // On "add", this builds rules from the chosen source's code and optional config JSON,
        // stores them on the chosen field, then adds and selects a tree node. Selecting the node
        // fires the selection listener, which replaces this form with the new source's rules pane.
        controller.getAddSourceButton().setOnAction(event -> {
            final Pair<DesktopAutoFillSourceBase, FieldTemplate> r = controller.getResult();
            final AutofillRules rules = new AutofillRules();
            rules._sourceCode = r.getKey().getCode();
            final IAddAutofillDataSourceConfig configBuilder = r.getKey().getDataSourceConfigBuilder();
            if (configBuilder != null) {
                rules.setOptionsJson(configBuilder.getOptionsJson(controller.getConfigNode()));
            }
            ((StringFieldController)r.getValue().getController()).setAutofillRules(r.getValue(), rules);
            final TreeItem<Object> sourceItemTreeItem = new TreeItem<>(new AutofillSourceItem(r.getValue(), rules));
            rootAutofillTreeItem.getChildren().add(sourceItemTreeItem);
            fieldsTable.getSelectionModel().select(sourceItemTreeItem);
        });
    }

    /**
     * Shares the template body built from the current editor state. The progress dialog is shown
     * before the service starts, so it observes the whole run.
     */
    public void onShareButton(ActionEvent actionEvent) {
        new ShareTemplateDialog(getLibraryTitle(), getLibraryIconId(), getLibraryTemplatesBodyJson())
                .showAndWait().ifPresent(templateItem -> {
                    final ShareLibraryTemplateService shareService = new ShareLibraryTemplateService(templateItem);
                    new ProgressWithResultDialog(shareService).show();
                    shareService.start();
        });
    }

    /**
     * Asks for an export file in the user's home folder; a chosen name without the extension gets
     * one added, so "Books" becomes "Books.mlt2".
     */
    public void onExportButton(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("export"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName(getLibraryTitle()+".mlt2");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Library template", "*.mlt2"));

        File file = fileChooser.showSaveDialog(fieldsTable.getScene().getWindow());
        if (file != null) {
            if (!file.getPath().endsWith(".mlt2")) {
                file = new File(file.getPath() + ".mlt2");
            }
            exportLibraryTemplate(file);
        }
    }

    /**
     * Writes the template JSON as UTF-8. Any failure is only logged, so the user gets no dialog
     * when the export fails.
     */
    private void exportLibraryTemplate(File file) {
        try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
            writer.write(getLibraryTemplatesBodyJson());
        }
        catch (Exception e) {
            EditLibraryFieldsController.log.log(Level.SEVERE, "Can't export workspace", e);
        }
    }

    /**
     * Packs the tree's templates, page layout JSON, the edited title, the icon and the library's
     * triggers into one TemplateContainer and serialises it with the shared Gson. The triggers
     * come straight from the stored options, because they are not edited here.
     */
    private String getLibraryTemplatesBodyJson() {
        final CatalogController.TemplateContainer container = new CatalogController.TemplateContainer(getAllTemplates(), getEntryPages().toJsonString());
        container.setTitle(getLibraryTitle());
        container.setIcon(getLibraryIconId());
        container.setTriggers(getLibrary().getOptions().mTriggers);
        return ModelUtils.gson.toJson(container);
    }

    @Override
    public List<FieldTemplate> getFields() {
        return getAllTemplates();
    }

    @Override
    public LocalLibrary getLibrary() {
        return library;
    }

    @Override
    public boolean isLibraryFields() {
        return true;
    }

    /**
     * Renders a row as icon, title, a flexible spacer, then optional role and type or status
     * labels pushed to the right edge.
     */
    private static class FieldsTreeCell extends TreeCell<Object> {
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);

            // Cells are reused, so empty rows must drop both text and graphic, or they would keep
            // showing an earlier item.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                final HBox contentBox = new HBox(3);
                contentBox.setAlignment(Pos.CENTER);
                contentBox.setPadding(new Insets(0, 10, 0, 0));
                // Option nodes and pages use an image path; field templates have none and fall
                // back to their type's font icon.
                String icon = getObjectIcon(item);
                if (icon != null) {
                    contentBox.getChildren().add(new ImageView(icon));
                }
                else if (item instanceof FieldTemplate) {
                    FieldTemplate template = (FieldTemplate) item;
                    contentBox.getChildren().add(new FontIcon(template.getController().getIconId()));
                }

                // Every non-empty value shown in a cell is cast to ITitledObject, so pages, fields
                // and option nodes must all provide titles.
                final Label titleLabel = new Label(((ITitledObject)item).getTitle());
                contentBox.getChildren().add(titleLabel);

                final Region space = new Region();
                HBox.setHgrow(space, Priority.ALWAYS);
                contentBox.getChildren().add(space);

                // The role and the separator appear together, so the separator only shows up when
                // a role precedes the type label.
                String role=  getObjectRole(item);
                if (role != null) {
                    final Label roleLabel = new Label(role);
                    roleLabel.setStyle("-fx-text-fill: -color-accent-4");
                    contentBox.getChildren().add(roleLabel);

                    final Label separatorLabel = new Label("|");
                    separatorLabel.setStyle("-fx-text-fill: -color-fg-subtle");
                    contentBox.getChildren().add(separatorLabel);
                }
                String status = getObjectType(item);
                if (status != null) {
                    final Label typeLabel = new Label(status);
                    typeLabel.setStyle("-fx-text-fill: -color-fg-subtle;");
                    contentBox.getChildren().add(typeLabel);
                }

                setText(null);
                setGraphic(contentBox);
            }
        }

        private String getObjectIcon(Object object) {
            if (object instanceof OptionsTreeItem) {
                return ((OptionsTreeItem) object).getIcon();
            }
            else if (object instanceof EntryPages.EntryPage) {
                return "/images/toolbar/Folder-16.png";
            }
            return null;
        }

        /**
         * For fields this is the localized type name. For pages the default marker takes priority
         * over hidden, and a default page cannot be made hidden anyway.
         */
        private String getObjectType(Object object) {
            if (object instanceof FieldTemplate) {
                return CommonStrings.getString(((FieldTemplate)object).getController().getTitle());
            }
            else if (object instanceof EntryPages.EntryPage) {
                EntryPages.EntryPage page = (EntryPages.EntryPage) object;
                if (page.isDefault()) {
                    return CommonStrings.getString("page.default");
                }
                if (page.isHidden()) {
                    return CommonStrings.getString("field.usage.hidden");
                }
            }
            return null;
        }

        /**
         * A role label is shown only for fields whose usage is something other than NOT_USAGE,
         * such as title or hint.
         */
        private String getObjectRole(Object object) {
            if (object instanceof FieldTemplate) {
                FieldTemplate template = (FieldTemplate) object;
                return template.getUsage() != FieldUsage.NOT_USAGE ? template.getUsage().getTitle() : null;
            }
            return null;
        }
    }

    /**
     * The menu items reuse the toolbar buttons' disable bindings, so the menu and the buttons
     * always agree on which actions are allowed.
     */
    private ContextMenu createFieldContextMenu() {
        return new ContextMenu(
            UIUtils.createMenuItem("page.default", null, this::onSetDefaultPage,  Bindings.createBooleanBinding(() -> selectedEntryPage.isNotNull().get() && selectedEntryPage.getValue().isDefault(), selectedEntryPage), selectedEntryPage.isNotNull()),
            createMoveFieldToPageMenu(),
            UIUtils.createMenuItem("copy", null, this::onCopyFieldButton, null, copyFieldButton.disabledProperty().not()),
            UIUtils.createMenuItem("edit_library.field.up", null, this::onUpFieldButton, upFieldButton.disableProperty(), null),
            UIUtils.createMenuItem("edit_library.field.down", null, this::onDownFieldButton, downFieldButton.disableProperty(), null),
            UIUtils.createMenuItem("delete", null, this::onDeleteButton, deleteButton.disableProperty(), null)
        );
    }

    /**
     * Makes the selected page the default and unhides it, because a default page must stay
     * visible; the hidden editor is locked for default pages.
     */
    private void onSetDefaultPage(ActionEvent actionEvent) {
        getEntryPages().setDefaultPage(selectedEntryPage.get());
        selectedEntryPage.get().setHidden(false);

        TreeItem<Object> selected = getFieldsTableSelectedItem();
        // Setting the same page back into the item and refreshing the tree redraws the labels,
        // since the default marker moves from one page to another.
        selected.setValue(selectedEntryPage.get());
        defaultEntryPage.set(selectedEntryPage.get());
        fieldsTable.refresh();
    }

    /**
     * Built once per context menu creation, with one item per page present at that time; the
     * submenu is visible only when a field is selected.
     */
    private Menu createMoveFieldToPageMenu() {
        final Menu moveToPage = new Menu(CommonStrings.getString("field.move"));
        moveToPage.disableProperty().bind(Bindings.size(fieldsTable.getRoot().getChildren()).lessThan(2));
        moveToPage.visibleProperty().bind(createIsSelectedFieldBooleanBinding());

        fieldsTable.getRoot().getChildren().filtered(getEntryPageFilter()).forEach(ti -> {
            EntryPages.EntryPage page = (EntryPages.EntryPage) ti.getValue();
            final MenuItem item = new MenuItem(page.getTitle());
            item.setOnAction(event -> moveSelectedFieldToPage(ti, page));
            moveToPage.getItems().add(item);
        });
        return moveToPage;
    }

    @NotNull
    private BooleanBinding createIsSelectedFieldBooleanBinding() {
        return Bindings.createBooleanBinding(() -> getFieldsTableSelectedItem() != null && (getFieldsTableSelectedItem().getValue() instanceof FieldTemplate), fieldsTable.getSelectionModel().selectedItemProperty());
    }

    private Predicate<TreeItem<Object>> getEntryPageFilter() {
        return ti -> (ti.getValue() instanceof EntryPages.EntryPage);
    }

    /**
     * Keeps the page index lists in step with the tree. The field's number is removed from its old
     * page's list, and the tree item is moved to the end of the target page, whose list then gets
     * the number. Field order is then recomputed.
     */
    private void moveSelectedFieldToPage(TreeItem<Object> ti, EntryPages.EntryPage page) {
        TreeItem<Object> selected = getFieldsTableSelectedItem();
        FieldTemplate template = (FieldTemplate)selected.getValue();

        ((EntryPages.EntryPage)(selected.getParent().getValue()))._fieldIndexes.remove(template.getNumber());
        selected.getParent().getChildren().remove(selected);
        ti.getChildren().add(selected);
        page._fieldIndexes.add(template.getNumber());

        reorderFields();
    }

    /**
     * Creates a field of the given type with a fresh uuid, a localized default title and the next
     * free number.
     */
    private void onAddNewField(FieldControllerBase t) {
        final FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), CommonStrings.getString(t.getTitle()), t, library.getUuid());
        setNewFieldNumber(template);

        TreeItem<Object> fieldTreeItem = new TreeItem<>(template);

        final TreeItem<Object> selected = getFieldsTableSelectedItem();
        // With nothing selected or an option node selected, the field goes to the first page. With
        // a page selected it goes into that page. With a field selected it is appended to that
        // field's page.
        if ((selected == null) || (selected.getValue() instanceof OptionsTreeItem) ) {
            ((TreeItem)fieldsTable.getRoot().getChildren().get(0)).getChildren().add(fieldTreeItem);
        }
        else if (selected.getValue() instanceof EntryPages.EntryPage) {
            selected.getChildren().add(fieldTreeItem);
        }
        else if (selected.getValue() instanceof FieldTemplate) {
            selected.getParent().getChildren().add(fieldTreeItem);
        }
        else {
            ((TreeItem)fieldsTable.getRoot().getChildren().get(0)).getChildren().add(fieldTreeItem);
        }

        // A row under a collapsed page does not exist yet; the page is expanded first and editing
        // is deferred until the tree has had a layout pass.
        if (fieldTreeItem.getParent().isExpanded()) {
            selectAndEditTreeItem(fieldTreeItem);
        }
        else {
            fieldTreeItem.getParent().setExpanded(true);
            Platform.runLater(() -> selectAndEditTreeItem(fieldTreeItem));
        }

        ((EntryPages.EntryPage)fieldTreeItem.getParent().getValue())._fieldIndexes.add(template.getNumber());
        reorderFields();
    }

    /**
     * Takes the highest number in the tree plus one: for numbers 1, 4 and 2 the new field gets 5,
     * and with no fields it gets 1. Deleting the highest-numbered field lets its number be issued
     * again.
     */
    private void setNewFieldNumber(FieldTemplate template) {
        template.setNumber(getAllTemplates().stream().map(FieldTemplate::getNumber).max(Integer::compare).orElse(0) + 1);
    }

    /**
     * Deep-copies the selected field by a JSON round trip, then gives the copy its own uuid,
     * points its content's field and owner uuids at it, adds the copy suffix to its title and
     * gives it a new number. The copy is appended to the source field's page.
     */
    public void onCopyFieldButton(ActionEvent actionEvent) {
        TreeItem<Object> selectedItem = getFieldsTableSelectedItem();

        FieldTemplate sourceField = (FieldTemplate) selectedItem.getValue();
        FieldTemplate copyField = FieldTemplate.create(ModelUtils.gson, sourceField.toJson());
        copyField.setUuid(MyUUIDGenerator.generate());
        copyField.setTitle(copyField.getTitle()+" "+CommonStrings.getString("copy_item_postfix") );
        copyField.getContent().setFieldUUID(copyField.getUuid());
        copyField.getContent().setOwnerUUID(copyField.getUuid());
        setNewFieldNumber(copyField);

        TreeItem<Object> copyTreeItem = new TreeItem<>(copyField);
        selectedItem.getParent().getChildren().add(copyTreeItem);
        selectAndEditTreeItem(copyTreeItem);
        ((EntryPages.EntryPage)copyTreeItem.getParent().getValue())._fieldIndexes.add(copyField.getNumber());

        reorderFields();
    }

    /**
     * Adds a page with the default title, expanded and ready for renaming.
     */
    public void onAddPage(ActionEvent actionEvent) {
        EntryPages.EntryPage page = new EntryPages.EntryPage();
        page._title = CommonStrings.getString("page.title.default");

        TreeItem<Object> pageTreeItem = new TreeItem<>(page);
        pageTreeItem.setGraphic(new ImageView("/images/toolbar/Folder-16.png"));
        pageTreeItem.setExpanded(true);

        // The last six root children are the option nodes added by setLibrary. With two pages, the
        // root has eight children, and the new page goes in at index 2, right after the existing
        // pages.
        fieldsTable.getRoot().getChildren().add(fieldsTable.getRoot().getChildren().size() - 6, pageTreeItem); //add before options

        selectAndEditTreeItem(pageTreeItem);
    }

    /**
     * Layout runs before edit so the row's cell exists when the edit starts; focus follows the
     * selection so keyboard input goes to that row.
     */
    private void selectAndEditTreeItem(TreeItem<Object> ti) {
        fieldsTable.getSelectionModel().select(ti);
        fieldsTable.scrollTo(fieldsTable.getSelectionModel().getSelectedIndex());
        fieldsTable.layout();
        fieldsTable.edit(ti);
        fieldsTable.getFocusModel().focus(fieldsTable.getSelectionModel().getSelectedIndex());
    }

    private TreeItem<Object> getFieldsTableSelectedItem() {
        return fieldsTable.getSelectionModel().getSelectedItem();
    }

    /**
     * The aggregation editor gets the current tree templates so it can offer fields that have not
     * been saved yet.
     */
    private void buildAggrProperties() {
        final FXMLLoaderHelper<EditFieldAggregationsController> loader = new FXMLLoaderHelper<>("/views/edit_field_aggregations.fxml");
        final TitledPane aggrPropertiesPane = new TitledPane(CommonStrings.getString("aggregation"), loader.getLayout());
        aggrPropertiesPane.setAnimated(false);
        loader.getController().init(getAllTemplates());
        fieldPropertiesAccordion.getPanes().add(aggrPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(aggrPropertiesPane);
    }

    /**
     * Returns the first field flagged as the entry colour, or null when none is flagged.
     */
    private FieldTemplate getEntryColorField() {
        return getTemplatesStream().filter(t -> t.isEntryColor()).findFirst().orElse(null);
    }

    /**
     * Clears the flag on all fields except the one passed in; passing null, as the "none" choice
     * does, leaves no colour field.
     */
    public void setEntryColor(FieldTemplate template) {
        getTemplatesStream().forEach(t -> t.setEntryColor(template == t));
    }

    /**
     * Defaults until setLibrary copies the stored values in; the advanced pane keeps both values
     * within 1 to 10.
     */
    private int nameMaxLines = 1;
    private int descMaxLines = 2;
    private String notes;

    /**
     * Offers the entry colour choice among colourable fields, the name and description delimiters
     * and line limits, unique names and page-by-page creation. Each editor writes straight into
     * this controller's fields.
     */
    private void buildAdvancedOptionsProperties() {
        final FieldTemplate colorField = getEntryColorField();
        ObservableList<ITitledObject> coloredFields = FXCollections.observableArrayList(
                getTemplatesStream().filter(t -> t.getController() instanceof IColoredField).collect(Collectors.toList())
        );
        // The "none" item is placed first, so the colour can be cleared; choosing it passes null
        // to setEntryColor.
        coloredFields.add(0, SingleChoiceFieldPropertyItem.noneItem);

        final SingleChoiceFieldPropertyItem entryColorProperty = new SingleChoiceFieldPropertyItem("entry_color",
                ITitledObject.class,
                colorField != null ? colorField : SingleChoiceFieldPropertyItem.noneItem,
                af -> setEntryColor(af instanceof FieldTemplate ? (FieldTemplate)af : null),
                coloredFields,
                new TitledObjectStringConverter<>()
        );

        final FieldPropertyItem<String> nameDelimiter = new FieldPropertyItem<>("name_delimiter", String.class, nameDelimiterValue, s -> nameDelimiterValue = s);
        // Entered values are passed through restrictToRange with bounds 1 and 10 before being
        // stored.
        final FieldPropertyItem<Integer> nameMaxLinesProperty = new FieldPropertyItem<>("name_max_lines", Integer.class, nameMaxLines, s -> nameMaxLines = NumberUtils.restrictToRange(s, 1, 10));

        final FieldPropertyItem<String> descDelimiter = new FieldPropertyItem<>("description_delimiter", String.class, descriptionDelimiterValue, s -> descriptionDelimiterValue = s);
        final FieldPropertyItem<Integer> descMaxLinesProperty = new FieldPropertyItem<>("desc_max_lines", Integer.class, descMaxLines, s -> descMaxLines = NumberUtils.restrictToRange(s, 1, 10));

        final FieldPropertyItem<Boolean> uniqueName = new FieldPropertyItem<>("unique_names", Boolean.class, uniqueNames, b -> uniqueNames = b);
        final FieldPropertyItem<Boolean> pageByPageCreate = new FieldPropertyItem<>("page_by_page", Boolean.class,pageByPage, b -> pageByPage = b);

        final PropertySheet advPropertySheet = new PropertySheet(FXCollections.observableArrayList(
                entryColorProperty,
                nameDelimiter,
                nameMaxLinesProperty,
                descDelimiter,
                descMaxLinesProperty,
                uniqueName,
                pageByPageCreate
        ));

        advPropertySheet.setSearchBoxVisible(false);
        advPropertySheet.setModeSwitcherVisible(false);
        advPropertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        final TitledPane advancedPropertiesPane = new TitledPane(CommonStrings.getString("advanced"), new VBox(advPropertySheet));
        advancedPropertiesPane.setAnimated(false);

        fieldPropertiesAccordion.getPanes().add(advancedPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(advancedPropertiesPane);

        // Master libraries are found by this library's uuid; the incoming relations pane is added
        // only when at least one exists, and it is not expanded.
        List<LocalLibrary> relatedLibraries = ModelUtils.allMasterLibraries(library.getUuid()).collect(Collectors.toList());
        if (relatedLibraries.size() > 0) {
            final FXMLLoaderHelper<EditRelatedLibrariesOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_related_libraries_options.fxml");
            final TitledPane relatedLibrariesPane = new TitledPane(CommonStrings.getString("relations.incoming"), loader.getLayout());
            loader.getController().init(getEntryPages(), relatedLibraries);
            fieldPropertiesAccordion.getPanes().add(relatedLibrariesPane);
        }

    }

    /**
     * Edits the selected page's title, default flag and hidden flag, writing changes straight into
     * the page object.
     */
    private void buildEntryPageProperties() {
        ObservableList<PropertySheet.Item> properties = FXCollections.observableArrayList();
        final FieldPropertyItem<String> pageName = new FieldPropertyItem<>("feld_name", String.class, selectedEntryPage.get().getTitle(), s -> {
            selectedEntryPage.get()._title = s;
            updateSelectedItem();
        });
        properties.add(pageName);

        // Turning the default flag on makes this page the default and rebuilds the pane, so the
        // switch turns read-only; the flag cannot be turned off here, because another page has to
        // be made default instead.
        final FieldPropertyItem<Boolean> defaultPage = new FieldPropertyItem<>("default_page", Boolean.class, selectedEntryPage.get().isDefault(), b -> {
            onSetDefaultPage(null);
            buildEntryPageProperties();
        }).setEditable(!selectedEntryPage.get().isDefault());
        properties.add(defaultPage);

        final FieldPropertyItem<Boolean> hiddenPage = new FieldPropertyItem<>("hidden_page", Boolean.class, selectedEntryPage.get().isHidden(), b -> {
            selectedEntryPage.get().setHidden(b);
            updateSelectedItem();
        }).setEditable(!selectedEntryPage.get().isDefault());
        properties.add(hiddenPage);

        final PropertySheet entryPagePropertiesSheet = new PropertySheet(properties);
        entryPagePropertiesSheet.setSearchBoxVisible(false);
        entryPagePropertiesSheet.setModeSwitcherVisible(false);
        entryPagePropertiesSheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        final TitledPane entryPagePropertiesPane = new TitledPane(CommonStrings.getString("page"), new VBox(entryPagePropertiesSheet));
        entryPagePropertiesPane.setAnimated(false);

        // The pane clears the accordion itself, because it is also rebuilt from its own
        // default-page callback, where the selection listener does not run.
        fieldPropertiesAccordion.getPanes().clear();
        fieldPropertiesAccordion.getPanes().add(entryPagePropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(entryPagePropertiesPane);
    }

    /**
     * Shows the incoming relations editor for all master libraries, even when the list is empty.
     */
    private void buildRelationsOptionsProperties() {
        final List<LocalLibrary> relatedLibraries = ModelUtils.allMasterLibraries(library.getUuid()).collect(Collectors.toList());
        final FXMLLoaderHelper<EditRelatedLibrariesOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_related_libraries_options.fxml");
        final TitledPane relatedLibrariesPane = new TitledPane(CommonStrings.getString("relations.incoming"), loader.getLayout());
        loader.getController().init(getEntryPages(), relatedLibraries);
        fieldPropertiesAccordion.getPanes().add(relatedLibrariesPane);

        fieldPropertiesAccordion.setExpandedPane(relatedLibrariesPane);
    }

    private void buildCalendarOptionsProperties() {
        final FXMLLoaderHelper<EditCalendarViewOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_calendar_view_options.fxml");
        // Only fields whose controller implements ICalendarField are offered as calendar sources.
        loader.getController().init(getTemplatesStream().filter(f -> f.getController() instanceof ICalendarField).collect(Collectors.toList()));
        final TitledPane calendarOptionsPane = new TitledPane(CommonStrings.getString("layers.type.calendar"), loader.getLayout());

        fieldPropertiesAccordion.getPanes().add(calendarOptionsPane);
        fieldPropertiesAccordion.setExpandedPane(calendarOptionsPane);
    }

    /**
     * FieldPropertiesBuilder fills the accordion and calls back to add the standard name, type and
     * role items; the depends pane, built from the current tree templates, is appended after them.
     */
    private void buildFieldProperties(FieldTemplate template) {
        FieldPropertiesBuilder.setupAccordion(template, fieldPropertiesAccordion, this, sheet -> buildStandardFieldProperties(template, sheet));

        final FXMLLoaderHelper<EditFieldDependsController> loader = new FXMLLoaderHelper<>("/views/edit_field_depends.fxml");
        final TitledPane dependsPane = new TitledPane(CommonStrings.getString("depends"), loader.getLayout());
        dependsPane.setAnimated(false);
        loader.getController().init(template, getAllTemplates());
        fieldPropertiesAccordion.getPanes().add(dependsPane);
    }

    /**
     * Writing the item back into its own slot fires a list change, which makes the tree redraw the
     * row after a title, role or flag edit.
     */
    private void updateSelectedItem() {
        final TreeItem<Object> item = getFieldsTableSelectedItem();
        if (item != null && item.getParent() != null) {
            item.getParent().getChildren().set(item.getParent().getChildren().indexOf(item), item);
        }
    }

    /**
     * A field already stored in the database keeps its type, so only its current code is offered;
     * a field created in this session can take any type.
     */
    private List<String> getSupportedFieldTypes(FieldTemplate template) {
        return Database.DB.fields(library.getUuid()).containsKey(template.getUuid()) ?
                Collections.singletonList(template.getController().getCode())
                :
                FieldControllerBase.listTypes().stream().map(FieldControllerBase::getCode).toList();
    }

    /**
     * Inserts name, then type, then role at the top of the sheet; the running index keeps that
     * order ahead of items the builder has already added.
     */
    private void buildStandardFieldProperties(FieldTemplate template, PropertySheet propertySheet) {
        int index = 0;

        final FieldPropertyItem<String> name = new FieldPropertyItem<>("feld_name", String.class, template.getTitle(), s -> {
            template.setTitle(s);
            updateSelectedItem();
        });
        propertySheet.getItems().add(index++, name);

        final ObservableList<String> supportedTypes = FXCollections.observableArrayList(getSupportedFieldTypes(template));
        // The type chooser appears only when more than one type is allowed, which means only for
        // fields that are not yet stored.
        if (supportedTypes.size() > 1) {
            final SingleChoiceFieldPropertyItem typeList = new SingleChoiceFieldPropertyItem("type",
                    String.class,
                    template.getTypeCode(),
                    code -> changeFieldType(template, code),
                    supportedTypes,
                    TextUtils.creteStringConverter(s -> CommonStrings.getString(FieldControllerBase.getController(s).getTitle()))
            );
            propertySheet.getItems().add(index++, typeList);
        }

        // The role chooser appears only when the controller offers more than one usage.
        if (template.getController().listRoles().length > 1) {
            final SingleChoiceFieldPropertyItem roles = new SingleChoiceFieldPropertyItem("role",
                    FieldUsage.class,
                    template.getUsage(),
                    u -> {
                        template.setUsage(u);
                        updateSelectedItem();
                    },
                    FXCollections.observableArrayList(template.getController().listRoles()),
                    new TitledObjectStringConverter<>());
            propertySheet.getItems().add(index, roles);
        }
    }

    /**
     * Switches the controller, then fixes state the new type cannot keep. Incompatible content is
     * replaced by a single default content, an unsupported usage falls back to NOT_USAGE, and the
     * unique flag is cleared when the type cannot be unique. The pane is then rebuilt for the new
     * type.
     */
    private void changeFieldType(FieldTemplate template, String code) {
        FieldControllerBase oldController = template.getController();
        template.setTypeCode(code);
        template.setController();

        if (!template.getController().isTemplateContentCompatible(oldController)) {
            template.setContents(Collections.singletonList(template.getController().createDefaultTemplateContent(template.getUuid())));
        }
        if (!Arrays.asList(template.getController().listRoles()).contains(template.getUsage())) {
            template.setUsage(FieldUsage.NOT_USAGE);
        }
        if (template.isUnique() && !template.getController().isCanBeUnique()) {
            template.setUnique(false);
        }
        updateSelectedItem();
        fieldPropertiesAccordion.getPanes().clear();
        buildFieldProperties(template);
    }

    /**
     * Fills the tree in a fixed order: pages with their fields, then aggregations, autofill,
     * calendar, relations, advanced and notes. onAddPage depends on exactly these six trailing
     * nodes.
     */
    public void setLibrary(LocalLibrary library, Collection<FieldTemplate> fields) {
        this.library = library;
        libraryIconId.setValue(library.getIconId());
        nameField.setText(library.getTitle());

        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        // Libraries without saved pages get one default page that lists every field number, so all
        // fields appear in the tree.
        if (pages.getPages().size() == 0) { //empty default page creating
            pages.addPage(EntryPages.createDefaultPage(fields.stream().map(FieldTemplate::getNumber).collect(Collectors.toList())));
        }

        pages.getPages().forEach(p -> {
            TreeItem pageTreeItem = new TreeItem<>(p);
            pageTreeItem.setExpanded(true);
            fieldsTable.getRoot().getChildren().add(pageTreeItem);

            // A page takes the fields whose numbers are in its index list, in FieldTemplate's
            // natural order. A field listed on no page is not placed in the tree, so
            // getAllTemplates does not return it.
            fields.stream()
                    .filter(f -> p._fieldIndexes.contains(f.getNumber()))
                    .sorted()
                    .forEach(f -> pageTreeItem.getChildren().add(new TreeItem(f)));
        });

        TreeItem aggrTreeItem = new TreeItem<>(new AggregationsItem());
        fieldsTable.getRoot().getChildren().add(aggrTreeItem);

        rootAutofillTreeItem = new TreeItem<>(new AutofillOptionsRootItem());
        rootAutofillTreeItem.setExpanded(true);
        fieldsTable.getRoot().getChildren().add(rootAutofillTreeItem);

        // Each string field with stored autofill rules gets one source node under the autofill
        // root.
        fields.stream().filter(t -> t.getController() instanceof StringFieldController).forEach(t -> {
            AutofillRules autofillRules = ((StringFieldController)t.getController()).getAutofillRules(t);
            if (autofillRules != null) {
                rootAutofillTreeItem.getChildren().add(new TreeItem(new AutofillSourceItem(t, autofillRules)));
            }
        });

        TreeItem calendarTreeItem = new TreeItem<>(new CalendarOptionsItem());
        fieldsTable.getRoot().getChildren().add(calendarTreeItem);
        TreeItem relationsTreeItem = new TreeItem<>(new RelationsOptionsRootItem());
        fieldsTable.getRoot().getChildren().add(relationsTreeItem);

        TreeItem avdTreeItem = new TreeItem<>(new AdvancedOptionsItem());
        fieldsTable.getRoot().getChildren().add(avdTreeItem);

        TreeItem notesTreeItem = new TreeItem<>(new NotesOptionsItem());
        fieldsTable.getRoot().getChildren().add(notesTreeItem);

        defaultEntryPage.set(pages.getDefaultPage());

        // Each delimiter is read from the first field with title or hint usage; it stays null when
        // no field has that usage.
        nameDelimiterValue = fields.stream().filter(t -> t.getUsage() == FieldUsage.USAGE_IN_TITLE)
                .findFirst().map(t -> t.getController().getJsonOptions(t).fieldDelimiter).orElse(null);

        descriptionDelimiterValue = fields.stream().filter(t -> t.getUsage() == FieldUsage.USAGE_IN_HINT)
                .findFirst().map(t -> t.getController().getJsonOptions(t).fieldDelimiter).orElse(null);

        uniqueNames = library.getOptions().mUniqueNames;
        pageByPage = pages.isSteps();
        nameMaxLines = pages.getNameMaxLines();
        descMaxLines = pages.getDescMaxLines();
        notes = pages.getNotes();

        // A new library, with model version 0 and no fields, gets a title field once the current
        // layout pass is done.
        if (library.getModelVersion() == 0 && fields.isEmpty()) { //auto create default field
            Platform.runLater(this::createDefaultField);
        }
    }

    /**
     * Creates a string field named after the localized "title", used as the entry title, numbered
     * 1 because no other fields exist, and added to the first page.
     */
    private void createDefaultField() {
        final FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(),CommonStrings.getString("title"), new StringFieldController(), library.getUuid());
        template.setUsage(FieldUsage.USAGE_IN_TITLE);

        //add new field to page
        template.setNumber(1);
        TreeItem<Object> fieldTreeItem = new TreeItem<>(template);

        ((TreeItem)fieldsTable.getRoot().getChildren().get(0)).getChildren().add(fieldTreeItem);
        selectAndEditTreeItem(fieldTreeItem);
        ((EntryPages.EntryPage)fieldTreeItem.getParent().getValue())._fieldIndexes.add(template.getNumber());

        reorderFields();
    }

    public void onUpFieldButton(ActionEvent actionEvent) {
        moveSelectedItem(-1);
    }

    public void onDownFieldButton(ActionEvent actionEvent) {
        moveSelectedItem(1);
    }

    /**
     * Removes the item and reinserts it at index plus delta, so the item at index 2 moved up lands
     * at 1. Removing it clears the selection, so it is selected again. Pages can move too, which
     * changes the order of every field on them.
     */
    private void moveSelectedItem(int delta) {
        TreeItem<Object> item = fieldsTable.getSelectionModel().getSelectedItem();
        ObservableList<TreeItem<Object>> children = item.getParent().getChildren();
        int index = children.indexOf(item);
        children.remove(item);
        children.add(index+delta, item);
        fieldsTable.getSelectionModel().select(item);
        reorderFields();
    }

    /**
     * Numbers every field from 0 in tree order, page by page; this runs after each structural
     * change so the saved order matches the tree.
     */
    private void reorderFields() {
        AtomicInteger order = new AtomicInteger(0);
        getTemplatesStream().forEach(f -> f.setOrder(order.getAndIncrement()));
    }

    public String getLibraryTitle() {
        return nameField.getText();
    }

    public String getLibraryIconId() {
        return libraryIconId.get();
    }

    /**
     * Builds a new EntryPages on every call from the tree's pages and the edited options. The AI
     * settings are copied from the stored options, since they are not edited here.
     */
    public EntryPages getEntryPages() {
        EntryPages pages = new EntryPages();
        pages.setSteps(pageByPage);
        pages.setNameMaxLines(nameMaxLines);
        pages.setDescMaxLines(descMaxLines);
        pages.setNotes(TextUtils.extractHtmlBodyContent(notes));
        pages.setAiSettings(EntryPages.fromJson(library.getOptions().mEntryPages).getAiSettings());
        getEntryPageStream().forEach(ti -> pages.addPage((EntryPages.EntryPage) ti.getValue()));
        return pages;
    }

    private Stream<TreeItem<Object>> getEntryPageStream() {
        return fieldsTable.getRoot().getChildren().stream()
                .filter(getEntryPageFilter());
    }

    /**
     * Delimiters are written into each field's options first, so a changed delimiter marks those
     * fields as changed. Fields with no stored copy count as changed, and deleted fields are not
     * in the result.
     */
    public List<FieldTemplate> getChangedTemplates() {
        applyDelimiterOptions();
        Map<String, FieldTemplate> oldFields = ModelUtils.getFieldsMap(library.getUuid());
        return getTemplatesStream()
                .filter(t -> isChangedFieldTemplate(oldFields, t))
                .collect(Collectors.toList());
    }

    /**
     * Title fields get the name delimiter, hint fields get the description delimiter, and all
     * other fields have theirs cleared to null.
     */
    private void applyDelimiterOptions() {
        getTemplatesStream().forEach(t -> t.getController().saveJsonOptions(t, t.getController().getJsonOptions(t).setFieldDelimiter(
                    (t.getUsage() == FieldUsage.USAGE_IN_TITLE) ?
                    nameDelimiterValue
                    :
                    (t.getUsage() == FieldUsage.USAGE_IN_HINT ? descriptionDelimiterValue : null))
            )
        );
    }

    public List<FieldTemplate> getAllTemplates() {
        return getTemplatesStream().collect(Collectors.toList());
    }

    /**
     * Every child of a page is cast to FieldTemplate, so pages must hold only field nodes.
     */
    private Stream<FieldTemplate> getTemplatesStream() {
        return getEntryPageStream()
                .flatMap(objectTreeItem -> objectTreeItem.getChildren().stream())
                .map(ti -> (FieldTemplate)ti.getValue());
    }

    /**
     * A field counts as changed when it is new or when its JSON differs from the stored version.
     */
    private boolean isChangedFieldTemplate(Map<String, FieldTemplate> oldFields, FieldTemplate field) {
        final FieldTemplate oldField = oldFields.get(field.getUuid());
        return (oldField == null) || !oldField.toJson().equals(field.toJson());
    }

    /**
     * Compares the stored page options with the given pages through their JSON, after the stored
     * options have been normalised by parsing.
     */
    public boolean isChangedEntryPages(EntryPages pages) {
        return !StringUtils.equals(EntryPages.fromJson(library.getOptions().mEntryPages).toJsonString(), pages.toJsonString());
    }

    public void onSelectLibraryIcon(ActionEvent actionEvent) {
        // The chosen icon id updates the property, and through its binding the button image.
        new SelectIconDialog(SelectIconDialog.LIB_ICONS, 48).showAndWait().ifPresent(libraryIconId::set);
    }

    public boolean isUniqueNames() {
        return uniqueNames;
    }

    /**
     * Deletes the selected field, autofill source or page after confirmation. The final branch
     * assumes a page, because the delete button is disabled for option nodes.
     */
    public void onDeleteButton(ActionEvent actionEvent) {
        final TreeItem<Object> selected = getFieldsTableSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        if (selected.getValue() instanceof FieldTemplate) {
            FieldTemplate template = (FieldTemplate)selected.getValue();
            alert.setTitle(CommonStrings.getString("field.delete_confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("field.delete_confirmation"), template.getTitle()));

            if (alert.showAndWait().get() == ButtonType.OK) {
                ((EntryPages.EntryPage) selected.getParent().getValue())._fieldIndexes.remove(template.getNumber());
                deleteItem(selected);

                // Runs after removal, so the dependency cleanup only walks the remaining fields.
                onDeleteField(template);
            }
        }
        else if (selected.getValue() instanceof AutofillSourceItem) {
            AutofillSourceItem sourceItem = (AutofillSourceItem)selected.getValue();
            alert.setTitle(CommonStrings.getString("autofill.delete.confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("autofill.delete.confirmation"), sourceItem.getTitle()));

            if (alert.showAndWait().get() == ButtonType.OK) {
                ((StringFieldController)sourceItem.template.getController()).setAutofillRules(sourceItem.template, null);
                deleteItem(selected);
            }
        }
        else {
            EntryPages.EntryPage page = (EntryPages.EntryPage) selected.getValue();
            alert.setTitle(CommonStrings.getString("page.delete_confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("page.delete_confirmation"), page.getTitle()));

            if (alert.showAndWait().get() == ButtonType.OK) {
                deleteItem(selected);
            }
        }
    }

    /**
     * Removes references to the deleted field number from the autofill rules and from other
     * fields' dependency options, saving only the entries that actually changed.
     */
    private void onDeleteField(FieldTemplate template) {
        // remove field from autofill config
        for (Iterator it = rootAutofillTreeItem.getChildren().iterator(); it.hasNext(); ) {
            TreeItem autofillTI = (TreeItem) it.next();
            AutofillSourceItem autofillSourceItem = (AutofillSourceItem) autofillTI.getValue();
            if (autofillSourceItem.rules.removeFieldNumber(template.getNumber())) {
                autofillSourceItem.save();
            }
        }
        // remove field from depends
        getTemplatesStream().filter(FieldTemplate::isHaveDepend).forEach(t -> {
            FieldDependOptions fieldDependOptions = FieldDependOptions.fromTemplate(t);
            if (fieldDependOptions.getOptions().removeIf(o -> o.getMasterTemplateIndex() == template.getNumber())) {
                fieldDependOptions.save(t);
            }
        });
    }

    private void deleteItem(TreeItem<Object> selected) {
        selected.getParent().getChildren().remove(selected);

    }

    /**
     * Saving is blocked while the library name is empty.
     */
    public BooleanBinding getSaveDisableBinding() {
        return nameField.textProperty().isEmpty();
    }

    /**
     * Base type for the fixed option nodes. The title is localized once at construction, and the
     * icon is a resource path used by the tree cell.
     */
    public static class OptionsTreeItem implements ITitledObject {
        private String title;
        private String icon;

        public OptionsTreeItem(String title, String icon) {
            this.title = CommonStrings.getString(title);
            this.icon = icon;
        }

        public String getIcon() {
            return icon;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

    public static class AggregationsItem extends OptionsTreeItem {
        public AggregationsItem() {
            super("aggregation", "/images/toolbar/Sigma-16.png");
        }
    }

    public static class AdvancedOptionsItem extends OptionsTreeItem {
        public AdvancedOptionsItem() {
            super("advanced", "/images/toolbar/Settings3-16.png");
        }
    }

    public static class CalendarOptionsItem extends OptionsTreeItem {
        public CalendarOptionsItem() {
            super("layers.type.calendar", "/images/toolbar/calendar-11-16.png");
        }
    }

    public static class AutofillOptionsRootItem extends OptionsTreeItem {
        public AutofillOptionsRootItem() {
            super("autofill", "/images/toolbar/Autofill-16.png");
        }
    }

    public static class RelationsOptionsRootItem extends OptionsTreeItem {
        public RelationsOptionsRootItem() {
            super("relations", "/images/toolbar/link-16.png");
        }
    }

    public static class NotesOptionsItem extends OptionsTreeItem {
        public NotesOptionsItem() {
            super("notes", "/images/toolbar/document-16.png");
        }
    }

    /**
     * Ties a field template to its autofill rules. Each mutator writes the rules back to the field
     * through its string controller, so the template always holds the latest rules.
     */
    public static class AutofillSourceItem extends OptionsTreeItem {
        DesktopAutoFillSourceBase source;

        FieldTemplate template;
        AutofillRules rules;

        public AutofillSourceItem(FieldTemplate template, AutofillRules rules) {
            // Uses the "unknown" title and no icon; getTitle takes the title from the resolved
            // source when one exists.
            super("unknown", null);
            // Resolved once from the rules; it stays null when no source matches, and the rules
            // pane then shows a placeholder.
            this.source = DesktopAutoFillSourceBase.getSource(rules);
            this.template = template;
            this.rules = rules;
        }

        public void setRulesOptions(String options) {
            this.rules.setOptionsJson(options);
            save();
        }

        public void add(String key, int fieldNumber) {
            this.rules.addAutoFillField(key, fieldNumber);
            save();
        }

        public void remove(String key) {
            this.rules._autoFillMap.remove(key);
            save();
        }

        public void setLang(String lang) {
            this.rules.lang = lang;
            save();
        }

        /**
         * Assumes the field's controller is a StringFieldController, as it is for every source
         * created by this class.
         */
        private void save() {
            ((StringFieldController)template.getController()).setAutofillRules(template, rules);
        }

        @Override
        public String getTitle() {
            return (this.source != null) ? this.source.getTitle(this.rules) : super.getTitle();
        }
    }
}
