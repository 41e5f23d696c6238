/*
 * Builds the editor pane for a library's scripts as nodes of one tree: ordinary event triggers,
 * actions, shared code and rule-based automations, plus a permissions page and a stored-log page.
 * init must run first. It parses the library's stored trigger JSON into TriggerTreeItemValue
 * objects, which hold editable JavaFX properties, and wires one set of shared editors (name,
 * enabled box, event and moment choices, code area, property sheet, argument list). Selecting a
 * tree node binds those editors to that node's value and unbinds the previous one. getTriggers
 * turns the tree back into Trigger objects for saving, and onRunButton runs the selected script on
 * the TriggersManager executor while a log handler streams its output into the console list.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.auto.model.AutoRules;
import com.ixvara.auto.model.JavaScriptCodeBuilder;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerHistoryItem;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggerRestriction;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ActionArgumentsDialog;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.dialogs.TriggerHistoryDialog;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.MoneyFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.RadioFieldController;
import com.ixvara.mementofx.fields.RatingFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.FilterPropertyItem;
import com.ixvara.mementofx.fields.properties.IconPropertyItem;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.fields.properties.UserFilterPropertyItem;
import com.ixvara.mementofx.filters.UserFieldFilter;
import com.ixvara.mementofx.script.ActionScriptAttributes;
import com.ixvara.mementofx.script.CodeAreaContextMenu;
import com.ixvara.mementofx.script.ScriptDownloader;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.JavaHighlighting;
import com.ixvara.mementofx.triggers.ScriptLogHandler;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.table.IconTableCell;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.util.UndoUtils;
import org.mozilla.javascript.RhinoException;

/**
 * One controller serves every trigger in the tree. The per-trigger state lives in
 * TriggerTreeItemValue, not in the controls, so switching selection only swaps which value the
 * controls are bound to.
 */
public class TriggersController extends BorderPane {

    /**
     * Used here only to record each script generated from automation rules.
     */
    private static final Logger log = Logger.getLogger(TriggersController.class.getName());

    public TreeView triggersTree;
    public TextField triggerName;
    public CheckBox triggerEnabled;
    public BorderPane triggerOptions;

    public CodeArea script;
    public ChoiceBox triggerAction;
    public ChoiceBox triggerMoment;

    public Button runButtonToolbar;
    public Button deleteTriggerButton;
    public ListView  consoleList;

    public ListView<String> javaScriptLibraries;
    public TreeView permissionsTree;
    public VBox permissionsOptions;

    public Accordion propertiesPane;
    public Button deleteJsButton;
    public PropertySheet viewPropertySheet;

    public Label codeAreaTitle;
    public TitledPane argumentTitledPane;
    public TitledPane actionViewTitledPane;
    public TitledPane jsLibrariesTitledPane;
    public TitledPane autoPropertiesTitledPane;
    public TitledPane eventPropertiesTitledPane;
    public VBox fileFolderOptions;
    public TextField filesWorkingFolder;
    public VBox logsContainer;
    public TableView<ScriptLogHandler.ScriptLogItem> commonLogsTable;
    public TableColumn<ScriptLogHandler.ScriptLogItem, Date> logTimeColumn;
    public TableColumn<ScriptLogHandler.ScriptLogItem, String> logScriptName;
    public TableColumn<ScriptLogHandler.ScriptLogItem, String> logScriptMessage;
    public TableColumn<ScriptLogHandler.ScriptLogItem, String> logLevelColumn;
    public Button triggerHistoryButton;

    @FXML private AutoEditorController autoEditorController;
    public BorderPane autoEditor;

    /**
     * Folder node for ordinary event triggers. getTriggers reads its children together with
     * actionsRoot and commonsRoot, so a trigger counts only while it sits under one of these three
     * folders.
     */
    private TreeItem triggersRoot;

    private LocalLibrary library;
    /**
     * Console lines for the current session. The log handler inserts at index 0, so the newest
     * message is shown first.
     */
    private ObservableList<String> logs = FXCollections.observableArrayList();
    private TreeItem permissions;

    private CheckBoxTreeItem permissionNetTreeItem;
    private CheckBoxTreeItem permissionFileWriteTreeItem;
    private CheckBoxTreeItem permissionFileReadTreeItem;
    /**
     * Checkbox items keyed by library UUID, in the order listEnabledLibraries returned them.
     * getCurrentPermissions reads only these child items, not their parent node.
     */
    private Map<String, CheckBoxTreeItem> permissionLibraries = new LinkedHashMap<>();
    private TreeItem actionsRoot;
    private TreeItem commonsRoot;

    @FXML private SimpleFieldTemplatesListController argumentsListPaneController;
    private ListView<FieldTemplate> argumentsList;

    private IconPropertyItem actionIconProperty;
    private FilterPropertyItem actionFilterProperty;
    private SingleChoiceFieldPropertyItem restrictionScriptProperty;
    private UserFilterPropertyItem allowedUsersProperty;
    /**
     * Maps a script error back to an automation block. generateAutoScript sets it, and onRunButton
     * clears it before each run, so it stays null while a plain script trigger runs.
     */
    private Consumer<RhinoException> errorConsumer;
    /**
     * Tree node that shows the stored script logs. The selection listener compares against it to
     * decide when to reload them.
     */
    private TreeItem logsTreeItem;

    /**
     * The setup calls run in order on purpose. The visibility bindings below compare the selection
     * with permissions, logsTreeItem and the file-permission items, and Bindings.equal captures
     * those objects when the binding is created, so optionTriggersTree and optionPermissionsTree
     * must have assigned them first.
     */
    public void init(LocalLibrary library){
        this.library = library;
        // Triggers, actions and shared scripts are all stored together in the library options as
        // one JSON list. optionTriggersTree sorts them into folders by kind.
        final List<Trigger> triggers = Trigger.fromJson(library.getOptions().mTriggers);
        optionTriggersTree(triggers);
        optionCommonLogs();
        optionPermissionsTree();
        optionJavaScriptLibrariesList();

        // The options panel shows only for actual trigger nodes. Folder, permissions and logs
        // nodes have a String value, so they hide it.
        triggerOptions.visibleProperty().bind(Bindings.createBooleanBinding(()-> {
            Object obj = triggersTree.getSelectionModel().selectedItemProperty().get();
            return obj != null && ((TreeItem)obj).getValue() instanceof TriggerTreeItemValue;
        }, triggersTree.getSelectionModel().selectedItemProperty()));

        permissionsOptions.visibleProperty().bind(Bindings.equal(triggersTree.getSelectionModel().selectedItemProperty(), permissions));
        logsContainer.visibleProperty().bind(Bindings.equal(triggersTree.getSelectionModel().selectedItemProperty(), logsTreeItem));

        // The working-folder chooser matters only to the file permissions. It appears only when
        // the permissions page is open and the read or write item is selected in the permissions
        // tree.
        fileFolderOptions.visibleProperty().bind(Bindings.and(
                Bindings.equal(triggersTree.getSelectionModel().selectedItemProperty(), permissions),
                Bindings.or(
                        Bindings.equal(permissionsTree.getSelectionModel().selectedItemProperty(), permissionFileReadTreeItem),
                        Bindings.equal(permissionsTree.getSelectionModel().selectedItemProperty(), permissionFileWriteTreeItem)
                )
        ));

        triggerAction.setConverter(new TitledObjectStringConverter<>());
        triggerAction.managedProperty().bind(triggerAction.visibleProperty());
        // Each event offers its own set of moments. Changing the event replaces the moment list
        // and selects its first entry, and a null event leaves the list empty. bindTrigger depends
        // on this reset happening before it restores the stored moment.
        triggerAction.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            TriggerEvents event = (TriggerEvents) newValue;
            triggerMoment.setItems(event != null ? FXCollections.observableArrayList(event.getMoments()) : FXCollections.emptyObservableList());
            if (triggerMoment.getItems().size() > 0)
                triggerMoment.getSelectionModel().select(0);
        });
        triggerMoment.setConverter(new TitledObjectStringConverter<>());

        //script
        script.setParagraphGraphicFactory(LineNumberFactory.get(script));
        script.setUndoManager(UndoUtils.plainTextUndoManager(script));
        // Highlighting is recomputed over the whole text on each edit. The filter skips changes
        // whose inserted and removed content are equal, such as the style-only change that
        // setStyleSpans itself causes, so restyling does not trigger itself again.
        script.richChanges()
                .filter(ch -> !ch.getInserted().equals(ch.getRemoved()))
                .subscribe(c -> script.setStyleSpans(0, JavaHighlighting.computeHighlighting(script.getText())));
        script.setContextMenu(new CodeAreaContextMenu(script));

        // Delete is allowed only when a trigger node is selected. The run button mirrors this
        // state, which is the precondition onRunButton relies on.
        deleteTriggerButton.disableProperty().bind(Bindings.createBooleanBinding(()->{
            TreeItem item = (TreeItem) triggersTree.getSelectionModel().getSelectedItem();
            return item == null || !(item.getValue() instanceof TriggerTreeItemValue);
        }, triggersTree.getSelectionModel().selectedItemProperty()));

        runButtonToolbar.disableProperty().bind(deleteTriggerButton.disabledProperty());

        consoleList.setItems(logs);

        //copy to clipboard
        final KeyCombination ctrlC = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
        // Ctrl+C in the console copies the single selected line as plain text. Other keys, and a
        // selection that is not a String, are ignored.
        consoleList.addEventHandler(KeyEvent.KEY_PRESSED,event -> {
           if (ctrlC.match(event)){
               Object selection = consoleList.getSelectionModel().getSelectedItem();
               if (selection instanceof String){
                   String selectedItem = (String) selection;
                   Clipboard clipboard = Clipboard.getSystemClipboard();
                   ClipboardContent content = new ClipboardContent();
                   content.putString(selectedItem);
                   clipboard.setContent(content);
               }
           }
        });

        optionsArgumentsList();
        optionViewPropertySheet();

        triggerMoment.managedProperty().bind(triggerMoment.visibleProperty());
        triggerAction.managedProperty().bind(triggerAction.visibleProperty());
        triggerHistoryButton.managedProperty().bind(triggerHistoryButton.visibleProperty());
        autoEditor.managedProperty().bind(autoEditor.visibleProperty());
        script.managedProperty().bind(script.visibleProperty());

        // History is kept only for script triggers. Automations regenerate their script from
        // rules, so the button is hidden for them and whenever no trigger is selected.
        triggerHistoryButton.visibleProperty().bind(Bindings.createBooleanBinding(()->getSelectedTriggerItem().map(v->!v.isAutomation()).orElse(false), triggersTree.getSelectionModel().selectedItemProperty()));
    }

    private void optionJavaScriptLibrariesList() {
        // Entries may be full paths or URLs. The cell shows only the file-name part.
        javaScriptLibraries.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter(FilenameUtils::getName)));
        // The list shows the selected trigger's own library list, so removing from it removes there.
        deleteJsButton.disableProperty().bind(javaScriptLibraries.getSelectionModel().selectedItemProperty().isNull());
        // With nothing selected the button is disabled, so remove is never called with a null
        // selection from here.
        deleteJsButton.setOnAction(e -> javaScriptLibraries.getItems().remove(javaScriptLibraries.getSelectionModel().getSelectedItem()));
    }

    /**
     * DirectoryChooser needs an existing initial folder, so the current path is created first if
     * it is missing. Cancelling returns null and leaves the text unchanged. Accepting a folder
     * changes the text field, whose listener in optionPermissionsTree stores the new path in
     * TriggersManager.
     */
    public void onSelectFilesWorkingFolder(ActionEvent actionEvent) {
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle(CommonStrings.getString("auto.file.folder"));
        File defaultDir = new File(filesWorkingFolder.getText());
        if (!defaultDir.exists())
            defaultDir.mkdirs();
        dirChooser.setInitialDirectory(defaultDir);

        File dir = dirChooser.showDialog(triggersTree.getScene().getWindow());
        if (dir != null)
            filesWorkingFolder.setText(dir.getAbsolutePath());
    }

    /**
     * Builds the permissions checklist from the stored TriggersPermissions for this library. A
     * library entry starts checked when the global libraries flag is on or when its UUID is in the
     * allowed list. The file-read, file-write and network items are kept in fields so that
     * getCurrentPermissions and the folder-chooser binding can reach them.
     */
    private void optionPermissionsTree() {
        TriggersPermissions perm = TriggersManager.INSTANCE.getPermissions(library.getUuid());
        filesWorkingFolder.setText(TriggersManager.INSTANCE.getWorkingFileFolder(library.getUuid()));
        // Each edit of the folder text is written straight to TriggersManager for this library,
        // without waiting for a save.
        filesWorkingFolder.textProperty().addListener((observable, oldValue, newValue) -> TriggersManager.INSTANCE.setWorkingFileFolder(library.getUuid(), newValue));
        TreeItem root = new TreeItem<>();

        //permissions
        permissionsTree.setRoot(root);
        permissionsTree.setCellFactory(CheckBoxTreeCell.forTreeView());

        // The parent node carries the global libraries flag only as its initial checked state.
        // CheckBoxTreeItems are dependent by default, so checking it checks every library below
        // it.
        CheckBoxTreeItem<String> librariesRoot = new CheckBoxTreeItem<>(
                CommonStrings.getString("trigger.permission.libraries"), null, perm.isLibraries());
        root.getChildren().add(librariesRoot);

        Database.DB.listEnabledLibraries().forEach(l-> {
            CheckBoxTreeItem<String> treeItem = new CheckBoxTreeItem<>(
                    l.getTitle(), null, perm.isLibraries() || perm.getLibrariesIds().contains(l.getUuid()));
            permissionLibraries.put(l.getUuid(), treeItem);
            librariesRoot.getChildren().add(treeItem);
        });

        permissionFileReadTreeItem = new CheckBoxTreeItem<>(
                CommonStrings.getString("trigger.permission.files.read"), null, perm.isFileRead());
        root.getChildren().add(permissionFileReadTreeItem);

        permissionFileWriteTreeItem = new CheckBoxTreeItem<>(
                CommonStrings.getString("trigger.permission.files.write"), null, perm.isFileWrite());
        root.getChildren().add(permissionFileWriteTreeItem);

        permissionNetTreeItem = new CheckBoxTreeItem<>(
                CommonStrings.getString("trigger.permission.files.net"), null, perm.isNetwork());
        root.getChildren().add(permissionNetTreeItem);
    }

    private void optionCommonLogs() {
        // ScriptLogItem.time is epoch milliseconds, wrapped in a Date for display.
        logTimeColumn.setCellValueFactory(item -> new ReadOnlyObjectWrapper<>(new Date(item.getValue().time)));
        logScriptName.setCellValueFactory(item -> new ReadOnlyStringWrapper(item.getValue().triggerName));
        logScriptMessage.setCellValueFactory(item -> new ReadOnlyStringWrapper(item.getValue().message));
        // The level column holds an icon resource path, which IconTableCell renders as an image
        // instead of text.
        logLevelColumn.setCellValueFactory(item -> new ReadOnlyStringWrapper(item.getValue().getLevelIconPath()));
        logLevelColumn.setCellFactory(item -> new IconTableCell());
    }

    /**
     * Reloads the stored logs for this library from the database each time, sorted by
     * ScriptLogItem's natural order. It runs when the logs node is selected and after the logs are
     * cleared.
     */
    private void refreshCommonLogs() {
        commonLogsTable.setItems(FXCollections.observableArrayList(
               Database.DB.scriptLogs(library.getUuid()).values().stream().sorted().toList()));
    }

    /**
     * Builds a hidden root with five children: triggers, actions, shared scripts, permissions and
     * logs. The stored list is split by kind: entries that are neither actions nor shared go under
     * triggers, isAction entries under actions, and isCommon entries under shared.
     */
    private void optionTriggersTree(List<Trigger> triggers) {
        TreeItem root = new TreeItem<>();
        triggersTree.setRoot(root);

        //triggers
        triggersRoot = new TreeItem<>(CommonStrings.getString("library.triggers"), createTreeItemImage("/images/toolbar/folder-48.png"));
        triggersRoot.setExpanded(true);
        root.getChildren().add(triggersRoot);
        triggersRoot.getChildren().addAll(triggers.stream().filter(t-> !t.isAction() && !t.isCommon()).map(this::createTriggerTreeItem).collect(Collectors.toList()));

        //actions
        actionsRoot = new TreeItem<>(CommonStrings.getString("library.actions"), createTreeItemImage("/images/toolbar/folder-48.png"));
        actionsRoot.setExpanded(true);
        root.getChildren().add(actionsRoot);
        actionsRoot.getChildren().addAll(triggers.stream().filter(Trigger::isAction).map(this::createTriggerTreeItem).collect(Collectors.toList()));

        //common code
        commonsRoot = new TreeItem<>(CommonStrings.getString("scripts.shared"), createTreeItemImage("/images/toolbar/folder-48.png"));
        commonsRoot.setExpanded(true);
        root.getChildren().add(commonsRoot);
        commonsRoot.getChildren().addAll(triggers.stream().filter(Trigger::isCommon).map(this::createTriggerTreeItem).collect(Collectors.toList()));

        //permissions
        permissions = new TreeItem<>(CommonStrings.getString("library.permissions"), createTreeItemImage("/images/toolbar/security-lock-48.png"));
        root.getChildren().add(permissions);

        // The old value must be unbound before the new one is bound. Otherwise the shared editors
        // would keep writing into the previous trigger. For an automation, unbindTrigger also
        // regenerates its script from the rules still loaded in the auto editor, which only works
        // before bindTrigger loads the next trigger's rules.
        triggersTree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null){
                Object oldVal = ((TreeItem)oldValue).getValue();
                if (oldVal instanceof TriggerTreeItemValue)
                    unbindTrigger((TriggerTreeItemValue)oldVal);
            }
            Object val = ((TreeItem)newValue).getValue();
            if (val instanceof TriggerTreeItemValue)
                bindTrigger((TriggerTreeItemValue)val);
            if (logsTreeItem.equals(newValue))
                refreshCommonLogs();
        });

        // The menu is rebuilt on every selection change. A null result means folder, permissions
        // and logs nodes get no context menu.
        triggersTree.contextMenuProperty().bind(Bindings.createObjectBinding(this::createTriggersContextMenu, triggersTree.getSelectionModel().selectedItemProperty()));

        logsTreeItem = new TreeItem<>(CommonStrings.getString("logs"), createTreeItemImage("/images/toolbar/icons8-list-48.png"));
        root.getChildren().add(logsTreeItem);
    }

    /**
     * Offers convert only for automations. Copy and delete are offered for every trigger node.
     */
    private ContextMenu createTriggersContextMenu() {
        if (triggersTree.getSelectionModel().getSelectedItem() instanceof TreeItem<?> treeItem &&
                treeItem.getValue() instanceof TriggerTreeItemValue trigger) {
            final ContextMenu contextMenu = new ContextMenu();
            if (trigger.isAutomation())
                contextMenu.getItems().add(UIUtils.createMenuItem("auto.convert", "fth-code", null, actionEvent -> onConvertToScript((TreeItem<TriggerTreeItemValue>) treeItem)));

            contextMenu.getItems().add(UIUtils.createMenuItem("copy", "fth-copy", null, actionEvent -> onCopyTrigger(trigger)));
            contextMenu.getItems().add(UIUtils.createMenuItem("delete", "fth-trash-2", null, this::onDeleteButton));
            return contextMenu;
        }
        return null;
    }

    /**
     * The original automation is disabled, and its script is regenerated from the current rules so
     * the copy starts from up-to-date code. The copy drops the rules JSON, gets the copy suffix on
     * its name, and is added beside the original under the same parent, then selected.
     */
    private void onConvertToScript(TreeItem<TriggerTreeItemValue> triggerTreeItem) {
        triggerTreeItem.getValue().enabled.set(false);
        generateAutoScript(triggerTreeItem.getValue());

        Trigger script = triggerTreeItem.getValue().createTrigger();
        script.setAutoJson(null);
        script.setName( script.getName() + " " + CommonStrings.getString("copy_item_postfix"));

        TreeItem<TriggerTreeItemValue> scriptTreeItem = addScript(script, triggerTreeItem.getParent());
        triggersTree.getSelectionModel().select(scriptTreeItem);
    }

    /**
     * A copy starts with empty change history and the copy suffix on its name. It is placed in the
     * folder that matches its kind, then selected.
     */
    private void onCopyTrigger(TriggerTreeItemValue trigger) {
        Trigger copyTrigger = trigger.createTrigger();
        copyTrigger.getHistory().clear();
        copyTrigger.setName( copyTrigger.getName() + " " + CommonStrings.getString("copy_item_postfix"));

        TreeItem<TriggerTreeItemValue> triggerTreeItem;
        if (copyTrigger.isAction()) {
            triggerTreeItem = addScript(copyTrigger, actionsRoot);
        }
        else if (copyTrigger.isCommon()){
            triggerTreeItem = addScript(copyTrigger, commonsRoot);
        }
        else {
            triggerTreeItem = addScript(copyTrigger, triggersRoot);
        }

        triggersTree.getSelectionModel().select(triggerTreeItem);
    }

    private ImageView createTreeItemImage(String path) {
        ImageView image = new ImageView(path);
        image.setFitHeight(20);
        image.setFitWidth(20);
        return image;
    }

    /**
     * Field types that can be chosen for action arguments. optionsArgumentsList hands them to the
     * argument list pane.
     */
    private FieldControllerBase[] argumentsTypes = {
            new StringFieldController(), new IntFieldController(), new RealFieldController(), new MoneyFieldController(),
            new SingleChoiceFieldController(), new MultiChoiceFieldController(),
            new RadioFieldController(), new CheckboxesFieldController(),
            new BooleanFieldController(), new BarcodeFieldController(),
            new DateFieldController(), new DateTimeFieldController(),
            new RatingFieldController(), new IntListFieldController(),
            new DurationFieldController()
    };

    /**
     * Each new argument template gets a fresh UUID, an empty title, the chosen field type and this
     * library's UUID. The third callback does nothing here.
     */
    private void optionsArgumentsList() {
        argumentsListPaneController.init(argumentsTypes,
                t-> new FieldTemplate(MyUUIDGenerator.generate(), "", t, library.getUuid()), (propertySheet, template) -> {});
        argumentsList = argumentsListPaneController.getTemplateListView();
    }

    /**
     * Each property item writes its new value straight into the matching property of the selected
     * trigger item, and does nothing when no trigger is selected. bindTrigger pushes an action's
     * stored values back into these items when the action is selected.
     */
    private void optionViewPropertySheet() {
        viewPropertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        actionIconProperty = new IconPropertyItem(new String []{"nova"}, "action_icon", null,
                s -> getSelectedTriggerItem().ifPresent(t->t.actionIcon.set(s)),
                "nova:video-control-play.png", Pos.CENTER_RIGHT, false);
        viewPropertySheet.getItems().add(actionIconProperty);
        //filter
        actionFilterProperty = new FilterPropertyItem("action_filter", null, ModelUtils.fieldsFromModels(Database.DB.fields(library.getUuid()).values()),
                f-> getSelectedTriggerItem().ifPresent(t->t.filter.set(f)));
        viewPropertySheet.getItems().add(actionFilterProperty);
        //restriction
        restrictionScriptProperty = new SingleChoiceFieldPropertyItem("allowed_users", TriggerRestriction.class, null,
                triggerRestriction -> getSelectedTriggerItem().ifPresent(t->t.restriction.set(triggerRestriction)),
                FXCollections.observableArrayList(TriggerRestriction.values()), new TitledObjectStringConverter<>());
        viewPropertySheet.getItems().add(restrictionScriptProperty);
        // The users filter is enabled only while the restriction choice is USERS. With any other
        // restriction, its value stays stored but the item cannot be edited.
        allowedUsersProperty = new UserFilterPropertyItem(null, library, null,
                 rule -> getSelectedTriggerItem().ifPresent(t->t.restrictionUsers.set(rule)),
                Bindings.createBooleanBinding(()-> TriggerRestriction.USERS.equals(restrictionScriptProperty.getValue()), restrictionScriptProperty.getObservableValue().get()));
        viewPropertySheet.getItems().add(allowedUsersProperty);
    }

    public void onAddJS(ActionEvent actionEvent) {
        // The dialog starts from the list now shown. Its result replaces the selected trigger's
        // own list, which is the same list javaScriptLibraries displays, so the view updates at
        // once.
        new SelectJSLibrariesDialog(javaScriptLibraries.getItems()).showAndWait().ifPresent(libs -> getSelectedTriggerItem().ifPresent(t -> t.jsLibraries.setAll(libs)));
    }

    /**
     * Only entries starting with "http" are downloaded again. Plain library names are left alone.
     */
    public void onRefreshJS(ActionEvent actionEvent) {
        ScriptDownloader scriptDownloader = new ScriptDownloader();
        javaScriptLibraries.getItems().stream().filter(l->l.startsWith("http")).forEach(scriptDownloader::refresh);
    }

    /**
     * Regenerates the selected automation's script first, so unsaved rule edits are included.
     * Triggers come back in folder order: triggers, then actions, then shared. With
     * saveChangeHistory set, each script trigger whose code differs from the code it was loaded
     * with first pushes the old code into its history.
     */
    public List<Trigger> getTriggers(boolean saveChangeHistory){
        saveCurrentAutomation();
        return (List<Trigger>) Stream.concat(Stream.concat(triggersRoot.getChildren().stream(), actionsRoot.getChildren().stream()), commonsRoot.getChildren().stream())
                .peek(t-> {
                    if (saveChangeHistory && !((TriggerTreeItemValue)((TreeItem)t).getValue()).isAutomation())
                        ((TriggerTreeItemValue)((TreeItem)t).getValue()).saveOriginalScriptToHistory();
                })
                .map(t-> ((TriggerTreeItemValue)((TreeItem)t).getValue()).createTrigger())
                .collect(Collectors.toList());
    }

    /**
     * The tree graphic follows the value's icon property and is dimmed while the trigger is
     * disabled.
     */
    private TreeItem<TriggerTreeItemValue> createTriggerTreeItem(Trigger t) {
        final TriggerTreeItemValue treeItemValue = new TriggerTreeItemValue(t);
        final ImageView graphic = new ImageView();
        graphic.setFitHeight(20);
        graphic.setFitWidth(20);
        graphic.imageProperty().bind(treeItemValue.icon);
        UIUtils.bindDisabledColorEffect(graphic, treeItemValue.enabled);
        return new TreeItem(treeItemValue, graphic);
    }

    /**
     * Releases the bidirectional links to the name and enabled box, and the one-way bindings on
     * script, event and moment, so the value keeps its last edited state. The history button's
     * binding is dropped too. For an automation the script is regenerated here, after script is
     * unbound, so generateAutoScript stores it straight into the value.
     */
    private void unbindTrigger(TriggerTreeItemValue oldVal) {
        triggerName.textProperty().unbindBidirectional(oldVal.name);
        triggerEnabled.selectedProperty().unbindBidirectional(oldVal.enabled);
        triggerHistoryButton.disableProperty().unbind();
        oldVal.script.unbind();
        oldVal.event.unbind();
        oldVal.moment.unbind();

        if (oldVal.isAutomation()) {
            generateAutoScript(oldVal);
        }
    }

    /**
     * Only the selected item can have unsaved rule edits, because the auto editor shows just that
     * one.
     */
    private void saveCurrentAutomation() {
        getSelectedTriggerItem().ifPresent(triggerTreeItemValue -> {
            if (triggerTreeItemValue.isAutomation()) {
                generateAutoScript(triggerTreeItemValue);
            }
        });
    }

    /**
     * Serialises the auto editor's rules into autoJson and generates JavaScript from them. The
     * argument titles are passed in as known names. While the script property is bound to the code
     * area, the text goes into the code area and the binding carries it over; setting a bound
     * JavaFX property directly would throw. errorConsumer keeps this script's line mappers, so a
     * Rhino line number can be mapped back to a rule block.
     */
    private void generateAutoScript(TriggerTreeItemValue trigger) {
        AutoRules rules = autoEditorController.createAutoRules();
        trigger.autoJson.set(rules.toJSON().toString());

        Set<String> arguments = trigger.getArguments().stream().map(FieldTemplate::getTitle).collect(Collectors.toSet());
        JavaScriptCodeBuilder scriptCodeBuilder = new JavaScriptCodeBuilder(arguments).setGlobalVariables(rules.getGlobalVariables());

        rules.generateJavaScript(scriptCodeBuilder);
        String autoScript = scriptCodeBuilder.toString();

        if (trigger.script.isBound())
            script.replaceText(0, script.getLength(), autoScript);
        else {
            trigger.script.set(autoScript);
        }
        log.info("Generated script:\n "+autoScript);

        List<JavaScriptCodeBuilder.LineMapper> lineMapper = scriptCodeBuilder.getLineMappers();
        errorConsumer = (RhinoException re)-> autoEditorController.displayBlockError(re.lineNumber(), re.getMessage(), lineMapper);
    }

    /**
     * Events offered for ordinary triggers. ACTION and COMMON are left out because they are
     * separate kinds with their own folders and fixed event choice.
     */
    private static TriggerEvents[] triggerEvents = new TriggerEvents[]{TriggerEvents.CREATE_ENTRY, TriggerEvents.MODIFY_ENTRY,
            TriggerEvents.DELETE_ENTRY, TriggerEvents.MODIFY_FIELD, TriggerEvents.OPEN_ENTRY_CARD,
            TriggerEvents.ADD_FAVORITES, TriggerEvents.REMOVE_FAVORITES, TriggerEvents.OPEN_LIBRARY,
            TriggerEvents.LINK_ENTRY, TriggerEvents.UNLINK_ENTRY};

    /**
     * Rebuilds the properties accordion for the selected trigger's kind and remembers which pane
     * was open. An action gets a fixed hidden event, a moment choice moved into the free column,
     * its own arguments list and view properties. A shared script hides both choices. Other
     * triggers get the full event list. The remembered pane is reopened at the end if it is still
     * present.
     */
    private void bindTrigger(TriggerTreeItemValue val) {
        TitledPane expandedPane = propertiesPane.getExpandedPane();
        propertiesPane.getPanes().clear();

        if (val.event.get() == TriggerEvents.ACTION){
            triggerAction.setItems(FXCollections.observableArrayList(TriggerEvents.ACTION));
            triggerAction.setVisible(false);
            GridPane.setColumnIndex(triggerMoment, 1);
            eventPropertiesTitledPane.setText(CommonStrings.getString("trigger.action"));
            // The argument list shows the action's own list, so edits made there change the action
            // directly and fire its reorder listener.
            argumentsList.setItems(val.arguments);
            triggerMoment.setVisible(true);
            actionIconProperty.setValue(val.actionIcon.get());
            actionFilterProperty.setValue(val.filter.get());
            restrictionScriptProperty.setValue(val.restriction.get());
            allowedUsersProperty.setValue(val.restrictionUsers.get());
            propertiesPane.getPanes().addAll(eventPropertiesTitledPane, argumentTitledPane, actionViewTitledPane);
            propertiesPane.setExpandedPane(eventPropertiesTitledPane);

        }
        else if (val.event.get() == TriggerEvents.COMMON) {
            triggerAction.setItems(FXCollections.observableArrayList(TriggerEvents.COMMON));
            triggerAction.setVisible(false);
            triggerMoment.setVisible(false);
            argumentsList.setItems(FXCollections.emptyObservableList());
            // The name and enabled box stay editable; only the event and moment are hidden.
            propertiesPane.getPanes().add(eventPropertiesTitledPane);
            propertiesPane.setExpandedPane(jsLibrariesTitledPane);
        }
        else {
            triggerAction.setItems(FXCollections.observableArrayList(triggerEvents));
            triggerAction.setVisible(true);
            GridPane.setColumnIndex(triggerMoment, 2);
            eventPropertiesTitledPane.setText(CommonStrings.getString("trigger.event"));
            argumentsList.setItems(FXCollections.emptyObservableList());
            triggerMoment.setVisible(true);
            propertiesPane.getPanes().add(eventPropertiesTitledPane);
            propertiesPane.setExpandedPane(eventPropertiesTitledPane);
        }

        triggerName.textProperty().bindBidirectional(val.name);
        triggerEnabled.selectedProperty().bindBidirectional(val.enabled);
        // The order of these steps matters. Selecting the event repopulates the moments and picks
        // the first one, so the stored moment is selected only afterwards. Binding comes last;
        // binding first would overwrite the stored values with whatever the choice boxes held for
        // the previous trigger.
        triggerAction.getSelectionModel().select(val.event.get());
        val.event.bind(triggerAction.getSelectionModel().selectedItemProperty());
        triggerMoment.getSelectionModel().select(val.moment.get());
        val.moment.bind(triggerMoment.getSelectionModel().selectedItemProperty());
        // The code area is filled before the binding is made, and a null script is shown as empty
        // text. After binding, each edit flows into val.script.
        script.replaceText(0, script.getLength(), val.script.get() == null ? "" : val.script.get());
        val.script.bind(script.textProperty());

        javaScriptLibraries.setItems(val.jsLibraries);

        // An automation shows the rules editor, which is initialised from its stored rules JSON. A
        // script trigger shows the code area and gets the JavaScript libraries pane added.
        if (val.isAutomation()) {
            script.setVisible(false);
            autoEditor.setVisible(true);
            codeAreaTitle.setText(CommonStrings.getString("auto.rules"));
            autoEditorController.init(library, val, val.autoJson.get(), propertiesPane, autoPropertiesTitledPane);
        }
        else {
            script.setVisible(true);
            autoEditor.setVisible(false);
            codeAreaTitle.setText(CommonStrings.getString("trigger.script"));
            propertiesPane.getPanes().add(jsLibrariesTitledPane);
        }
        // The history button is disabled while this trigger has no saved revisions.
        triggerHistoryButton.disableProperty().bind(Bindings.isEmpty(val.history));
        if (propertiesPane.getPanes().contains(expandedPane))
            propertiesPane.setExpandedPane(expandedPane);
    }

    /**
     * Renumbers the shown arguments 0, 1, 2… in list order. For example, moving the third argument
     * to the top gives it order 0 and shifts the other two to 1 and 2.
     */
    private void updateArgumentsOrder() {
        int i = 0;
        for (FieldTemplate t : argumentsList.getItems())
            t.setOrder(i++);
    }

    /** button handlers**/
    public void onDeleteButton(ActionEvent actionEvent) {
        // Assumes a trigger node is selected. The button is disabled otherwise, and the context
        // menu is built only for trigger nodes. The message text depends on whether it is an
        // automation. Removing the node from its folder is enough, because getTriggers rebuilds
        // the list from the tree.
        TreeItem item = (TreeItem) triggersTree.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString(((TriggerTreeItemValue) item.getValue()).isAutomation() ? "rules.delete.confirmation" : "trigger.delete.confirmation"),
                ((TriggerTreeItemValue) item.getValue()).trigger.getName()));
        if (alert.showAndWait().get() == ButtonType.OK)
            item.getParent().getChildren().remove(item);
    }

    public void onAddCommonButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.COMMON.name());
        trigger.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
        // The number is the folder's current child count plus one. With two shared scripts
        // present, the new one is named "Shared 3".
        trigger.setName("Shared " + (commonsRoot.getChildren().size() + 1));
        addScript(trigger, commonsRoot);
    }

    public void onAddActionButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.ACTION.name());
        trigger.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
        trigger.setName("Action " + (actionsRoot.getChildren().size() + 1));
        addScript(trigger, actionsRoot);
    }

    /**
     * The parent passed as actionsRoot may be any folder node. The new item is appended there and
     * selected, which binds the editors to it.
     */
    private TreeItem<TriggerTreeItemValue> addScript(Trigger trigger, TreeItem actionsRoot) {
        TreeItem<TriggerTreeItemValue> triggerTreeItem = createTriggerTreeItem(trigger);
        actionsRoot.getChildren().add(triggerTreeItem);
        triggersTree.getSelectionModel().select(triggerTreeItem);
        return triggerTreeItem;
    }

    public void onAddTriggerButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.CREATE_ENTRY.name());
        // A new trigger starts on entry creation with that event's first moment, the same default
        // the event choice listener would pick.
        trigger.setMoment(TriggerEvents.CREATE_ENTRY.getMoments().get(0).name());
        trigger.setName("Trigger " + (triggersRoot.getChildren().size() + 1));
        addScript(trigger, triggersRoot);
    }

    public void onAddRuleTriggerButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.CREATE_ENTRY.name());
        trigger.setMoment(TriggerEvents.CREATE_ENTRY.getMoments().get(0).name());
        // An empty JSON object marks this new trigger as a rules automation with no rules yet. Two
        // library files are preset for the generated code.
        trigger.setAutoJson("{}");
        trigger.setJsLibs(new ArrayList<>(Arrays.asList("moment.min.js", "calculation.js")));
        trigger.setName("Trigger " + (triggersRoot.getChildren().size() + 1));
        addScript(trigger, triggersRoot);
    }

    public void onAddRuleActionButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.ACTION.name());
        trigger.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
        trigger.setAutoJson("{}");
        trigger.setJsLibs(new ArrayList<>(Arrays.asList("moment.min.js", "calculation.js")));
        trigger.setName("Action " + (actionsRoot.getChildren().size() + 1));
        addScript(trigger, actionsRoot);
    }

    /**
     * Requires a trigger selection; get() throws otherwise, which the disabled run button and F5
     * check prevent. The run works on a snapshot built from the current edits, with an empty entry
     * holding this library's fields and the permissions currently ticked in the tree rather than
     * the stored ones. If the trigger has arguments and their dialog is cancelled, nothing runs.
     * Enabled shared scripts are passed along without recording history.
     */
    public void onRunButton(ActionEvent actionEvent) {
        errorConsumer = null;
        if (getSelectedTriggerItem().get().isAutomation()) {
            // errorConsumer was cleared above. Regenerating the script sets it again with line
            // mappers that match the code about to run.
            autoEditorController.clearBlockErrors();
            saveCurrentAutomation();
        }

        Trigger trigger = getSelectedTrigger();
        TriggerScriptScope scriptScope = trigger.isAction() ? new ActionScriptScope(library) : new TriggerScriptScope(library);
        Entry emptyEntry = Entry.createEmpty(ModelUtils.getFields( library.getUuid()), library.getUuid());
        scriptScope.setEntry(emptyEntry, false).setPermissions(getCurrentPermissions());

        if (!argumentsList.getItems().isEmpty()) {
            Optional<Collection<EntryField>> argumentFields = new ActionArgumentsDialog(library, trigger, argumentsList.getItems()).showAndWait();
            if (argumentFields.isPresent())
                scriptScope.addArgs(argumentFields.get());
            else return;
         }

        List<Trigger> commonTriggers = getTriggers(false).stream().filter(Trigger::isCommon).filter(Trigger::isEnabled).collect(Collectors.toList());
        // The script runs on the executor thread. The handler is attached only around this run so
        // its log records reach the console, and the console updates go through Platform.runLater.
        TriggersManager.INSTANCE.triggerExecutor.execute(() -> {
            TriggerScriptScope.log.addHandler(logHandler);
            TriggersManager.INSTANCE.run(scriptScope, trigger, null, commonTriggers);
            TriggerScriptScope.log.removeHandler(logHandler);
        });
    }

    /**
     * Returns a fresh Trigger built from the selected item's current values, or null when no
     * trigger node is selected.
     */
    private Trigger getSelectedTrigger() {
        return getSelectedTriggerItem().map(TriggerTreeItemValue::createTrigger).orElse(null);
    }

    private Optional<TriggerTreeItemValue> getSelectedTriggerItem() {
        if (triggersTree.getSelectionModel().getSelectedItem() != null &&
                ((TreeItem)triggersTree.getSelectionModel().getSelectedItem()).getValue() instanceof TriggerTreeItemValue triggerTreeItemValue) {
            return Optional.of(triggerTreeItemValue);
        }
        return Optional.empty();
    }

    /**
     * Formats the log message and, when an exception is attached, appends its stack trace starting
     * on a new line.
     */
    public static Formatter logFormatter = new Formatter() {
        @Override
        public String format(LogRecord record) {
            StringBuilder message = new StringBuilder();
            message.append(formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println();
                record.getThrown().printStackTrace(pw);
                pw.close();
                message.append(sw);
            }
            return message.toString();
        }
    };

    /**
     * publish is called on the executor thread, so both the console insert and the error
     * forwarding are posted to the FX thread. Only Rhino script errors are forwarded for mapping
     * to rule blocks.
     */
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            Platform.runLater(()->logs.add(0, logFormatter.format(record)));
            if (record.getThrown() instanceof RhinoException re)
                Platform.runLater(()->onRhinoException(re));
        }

        @Override
        public void flush() {}

        @Override
        public void close() throws SecurityException {}
    };

    /**
     * Does nothing unless the last run was an automation, because only generateAutoScript sets
     * errorConsumer.
     */
    public void onRhinoException(RhinoException exception) {
        if (errorConsumer != null) {
            errorConsumer.accept(exception);
        }
    }

    public void onClearOutput(ActionEvent actionEvent) {
        logs.clear();
    }

    @FXML private void handleKeyPressed(KeyEvent ke) {
        // F5 follows the run button's disabled state, so it only runs when a trigger node is
        // selected.
        if (ke.getCode() == KeyCode.F5 && !runButtonToolbar.isDisable()) {
            onRunButton(null);
        }
    }

    /**
     * Loaded once per controller and shared by all tree values. The constructor picks the rules
     * image for automations and the script image for everything else.
     */
    private Image enabledTriggerImage = new Image("/images/toolbar/javascript-48.png");
    private Image enabledRulesImage = new Image("/images/toolbar/automation-48.png");
    private Image disabledTriggerImage = new Image("/images/toolbar/javascript-48.png");

    /**
     * Deletes this library's stored logs, commits the change, then reloads the empty table.
     */
    public void onClearCommonLogs(ActionEvent actionEvent) {
        Database.DB.scriptLogs(library.getUuid()).clear();
        Database.DB.commit();
        refreshCommonLogs();
    }

    /**
     * The dialog gets the history list of a freshly built snapshot. Its clear callback empties the
     * live history of the selected item. A chosen revision replaces the code area text, which the
     * binding copies into the trigger's script.
     */
    public void onShowTriggerHistory(ActionEvent actionEvent) {
        new TriggerHistoryDialog(getSelectedTrigger().getHistory(),
                ()->getSelectedTriggerItem().ifPresent(i->i.history.clear())
        ).showAndWait().ifPresent(triggerHistoryItem -> script.replaceText(triggerHistoryItem.getScript()));
    }

    /**
     * Editable, observable copy of one Trigger. The original Trigger is kept for its loaded script
     * and name. The class is inner because it uses the controller's library, icons and argument
     * reordering.
     */
    public class TriggerTreeItemValue {
        private final Trigger trigger;
        private final StringProperty name;
        private final BooleanProperty enabled;
        private final StringProperty script;
        private final ObjectProperty<TriggerEvents> event;
        private final ObjectProperty<TriggerMoments> moment;
        private final ObjectProperty<Image> icon;
        private final ObservableList<String> jsLibraries;
        private final ObservableList<FieldTemplate> arguments;
        private final ObjectProperty<String> actionIcon;
        private final ObjectProperty<LibraryFilter> filter;
        private final boolean automation;
        private final StringProperty autoJson;
        private final ObjectProperty<TriggerRestriction> restriction;
        private final ObjectProperty<UserFieldFilter.UserFieldFilterRule> restrictionUsers;
        private final ObservableList<TriggerHistoryItem> history;

        /**
         * Missing values get defaults here: no restriction becomes NONE, and an empty users filter
         * becomes null instead of a parsed rule. The arguments listener renumbers order on every
         * change to the list.
         */
        public TriggerTreeItemValue(Trigger trigger) {
            this.trigger = trigger;
            this.automation = trigger.isAutomation();
            this.history = FXCollections.observableArrayList(trigger.getHistory());
            this.name = new SimpleStringProperty(trigger.getName());
            this.enabled = new SimpleBooleanProperty(trigger.isEnabled());
            this.script = new SimpleStringProperty(trigger.getScript());
            this.event = new SimpleObjectProperty<>(TriggerEvents.getSafe(trigger));
            this.moment = new SimpleObjectProperty<>(TriggerMoments.getSafe(trigger));
            this.icon = new SimpleObjectProperty<>(trigger.isAutomation() ? enabledRulesImage : enabledTriggerImage);
            this.jsLibraries = FXCollections.observableArrayList(trigger.getJsLibs());
            this.arguments = FXCollections.observableArrayList(ActionScriptAttributes.get(trigger).getArgumentsTemplates());
            this.arguments.addListener((ListChangeListener)c-> updateArgumentsOrder());
            this.actionIcon = new SimpleObjectProperty<>(trigger.getIcon());
            this.filter = new SimpleObjectProperty<>(LibraryFilter.scriptFilter(trigger, ModelUtils.getFieldsMap(library.getUuid())));
            this.restriction = new SimpleObjectProperty<>(trigger.getRestriction() != null ? trigger.getRestriction() : TriggerRestriction.NONE);
            this.restrictionUsers = new SimpleObjectProperty<>(StringUtils.isNotEmpty(trigger.getUsersFilter()) ?
                    ModelUtils.gson.fromJson(trigger.getUsersFilter(), UserFieldFilter.UserFieldFilterRule.class) : null);
            this.autoJson = new SimpleStringProperty(trigger.getAutoJson());
        }

        /**
         * Adds the script as it was loaded when it is non-empty and differs from the current
         * script, ignoring leading and trailing whitespace. The revision is one more than the
         * newest entry's, or 1 when the history is empty. For example, a newest revision of 3
         * makes the new entry revision 4.
         */
        public void saveOriginalScriptToHistory() {
            if (StringUtils.isNotEmpty(trigger.getScript()) && !trigger.getScript().trim().equals(script.get().trim()))
                history.add(0, new TriggerHistoryItem(System.currentTimeMillis(),
                        trigger.getScript(), !history.isEmpty() ? history.get(0).getRevision() + 1 : 1));
        }

        public String getOriginalScript() {
            return trigger.getScript();
        }

        public boolean isAutomation() {
            return automation;
        }

        /**
         * Builds a new Trigger from the current property values. History and library lists are
         * copied, and blank rules JSON becomes null. Arguments, icon and filter are written only
         * when the built trigger reports isAction. Restriction and users filter are always
         * written, the filter as JSON or null.
         */
        public Trigger createTrigger() {
            Trigger trigger = new Trigger();
            trigger.setName(name.get());
            trigger.setEnabled(enabled.get());
            trigger.setScript(script.get());
            // event and moment must be non-null here, or name() throws.
            trigger.setEvent(event.get().name());
            trigger.setMoment(moment.get().name());
            trigger.setHistory(new ArrayList<>(history));
            trigger.setJsLibs(new ArrayList<>(jsLibraries));
            trigger.setAutoJson(StringUtils.trimToNull(autoJson.get()));
            if (trigger.isAction()) {
                new ActionScriptAttributes().setArgumentsTemplates(arguments).save(trigger);
                trigger.setIcon(actionIcon.get());
                trigger.setFilter(filter.get() == null ? null : filter.get().toScriptFilterJSON());
            }
            trigger.setRestriction(restriction.get());
            trigger.setUsersFilter(restrictionUsers.get() != null ? restrictionUsers.get().toJson() : null);
            return trigger;
        }

        public ObjectProperty<TriggerMoments> momentProperty() {
            return moment;
        }

        public ObjectProperty<TriggerEvents> eventProperty() {
            return event;
        }

        public ObservableList<FieldTemplate> getArguments() {
            return arguments;
        }

        /**
         * Returns the name the item was created with, not the edited name property.
         */
        @Override
        public String toString() {
            return trigger.getName();
        }
    }

    /**
     * Builds permissions from the checkbox states as they are now. Each checked library adds its
     * UUID to the id list and its title to the titles map under that UUID. For example, two
     * enabled libraries with one checked give one id and one title entry.
     */
    public TriggersPermissions getCurrentPermissions() {
        TriggersPermissions permission = new TriggersPermissions();
        permission.setFileRead(permissionFileReadTreeItem.isSelected());
        permission.setFileWrite(permissionFileWriteTreeItem.isSelected());
        permission.setNetwork(permissionNetTreeItem.isSelected());

        permission.getLibrariesIds().addAll(permissionLibraries.entrySet().stream()
                .filter(e->e.getValue().isSelected())
                .peek(e-> permission.getLibrariesTitles().put(e.getKey(), e.getValue().getValue().toString()))
                .map(Map.Entry::getKey).collect(Collectors.toList()));

        return permission;
    }
}
