/*
 * Edits the automation rules of one library trigger as a two-level tree: top-level items are rules
 * and their children are the rule's blocks (tasks), shown by AutoRuleItemCell with icons,
 * descriptions, error text and drag-and-drop reordering. Selecting an item fills a properties pane
 * with editors for it, and each editor receives an AutoBlockContext listing the variables visible
 * at that point. The full init must run before anything else, because every path relies on the
 * library, trigger and property panes it stores. createAutoRules turns the tree back into
 * AutoRules and records which view model produced each block, so displayBlockError can later put
 * script errors on the matching block or rule.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.AutoRule;
import com.ixvara.auto.model.AutoRules;
import com.ixvara.auto.model.AutoVariable;
import com.ixvara.auto.model.FilterBlock;
import com.ixvara.auto.model.JavaScriptCodeBuilder;
import com.ixvara.auto.model.LoopBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.BlockEditorFactory;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.automation.editors.AutoBlockOutputEditor;
import com.ixvara.mementofx.automation.editors.AutoFilterEditor;
import com.ixvara.mementofx.automation.editors.AutoLoopEditor;
import com.ixvara.mementofx.automation.picker.DefaultAutoBlockValuesSource;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.octicons.Octicons;

/**
 * Controller for the rules editor; the tree items hold RuleViewModel or BlockViewModelBase values,
 * and most methods branch on that type with instanceof rather than relying on tree depth.
 */
public class AutoEditorController implements Initializable {
    private static final Logger log = Logger.getLogger(AutoEditorController.class.getName());

    /**
     * Public and never assigned here, so they must be injected before initialize runs; the tree is
     * raw-typed, which is why selected items are cast to TreeItem throughout.
     */
    public TreeView rulesTreeView;
    public Button deleteButton;
    public Button copyButton;
    public MenuButton addTaskButton;

    /**
     * Set by init from a lookup inside the auto properties titled pane; displayRuleProperties,
     * displayTaskProperties and closeProperties all clear and refill its children.
     */
    private Pane autoPropertiesContainer;
    private LocalLibrary library;
    /**
     * Supplies the trigger arguments, event and moment that createBlockContext adds to every
     * editor's context.
     */
    private TriggersController.TriggerTreeItemValue trigger;
    private Accordion propertiesPane;
    private TitledPane autoPropertiesTitledPane;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The root is hidden, so the rules appear as top-level items and their blocks as
        // second-level items.
        TreeItem<Object> root = new TreeItem<>("Rules");
        root.setExpanded(true);
        rulesTreeView.setRoot(root);
        rulesTreeView.setShowRoot(false);
        // Each cell gets this controller so block descriptions can be prepared through it.
        rulesTreeView.setCellFactory(list -> new AutoRuleItemCell(rulesTreeView, this));

        // Routes each selection to a properties view: a rule shows the rule editor, a block shows
        // its type's editor in the context of its parent rule, and anything else, including an
        // empty selection, closes the properties pane.
        rulesTreeView.getSelectionModel().selectedItemProperty().addListener(
                (observableValue, o, o2) -> {
                    if (o2 instanceof TreeItem treeItem) {
                            if (treeItem.getValue() instanceof RuleViewModel rvm)
                                displayRuleProperties(rvm);
                            else
                            if (treeItem.getValue() instanceof BlockViewModelBase tvm) {
                                // A block is only editable under a rule, since its context
                                // (preceding blocks, loop variable) comes from that rule.
                                Object ruleObj = treeItem.getParent().getValue();
                                if ((ruleObj instanceof RuleViewModel) == false) {
                                    closeProperties();
                                    return;
                                }
                                displayTaskProperties((RuleViewModel) ruleObj, tvm);
                            }
                            else closeProperties();
                    }
                    else closeProperties();
                }
        );

        // The context menu is rebuilt whenever the selection changes, so its enabled state and
        // move-up/move-down availability reflect the item selected at that moment; with no
        // selection there is no menu.
        rulesTreeView.contextMenuProperty().bind(
                Bindings.createObjectBinding(() -> {
                    return rulesTreeView.getSelectionModel().getSelectedItem() != null ?
                        createContextMenu((TreeItem) rulesTreeView.getSelectionModel().getSelectedItem(),
                            ((TreeItem)rulesTreeView.getSelectionModel().getSelectedItem()).getValue()) : null;
                 }, rulesTreeView.getSelectionModel().selectedItemProperty())
        );

        // These bindings keep the three buttons off while nothing is selected, which is what lets
        // the handlers below read the selected item without a null check.
        deleteButton.disableProperty().bind(rulesTreeView.getSelectionModel().selectedItemProperty().isNull());
        copyButton.disableProperty().bind(rulesTreeView.getSelectionModel().selectedItemProperty().isNull());
        addTaskButton.disableProperty().bind(rulesTreeView.getSelectionModel().selectedItemProperty().isNull());
        // The add menu is built once; every entry adds to the rule that is currently selected, or
        // to the parent rule of the selected block.
        addTaskButton.getItems().addAll(createBlockTypesMenuItems());
    }

    /**
     * Builds the right-click menu for the selected item: an enable toggle for any rule or block,
     * move up/down for rules only, then copy and delete, which act on the current selection rather
     * than on the passed item.
     */
    private ContextMenu createContextMenu(TreeItem tree, Object item) {
        if (tree == null || item == null)
            return null;

        ContextMenu contextMenu = new ContextMenu();

        if (item instanceof IRuleItem ruleItem) {
            CheckMenuItem menuItem = new CheckMenuItem(CommonStrings.getString("trigger.enabled"));
            // The check mark shows the state at menu creation; the action toggles the selected
            // item's property rather than reading this check item.
            menuItem.setSelected(ruleItem.enabledProperty().get());
            menuItem.setOnAction(this::onEnableButton);
            contextMenu.getItems().add(menuItem);
        }

        if (item instanceof RuleViewModel) {
            MenuItem menuItem1 = new MenuItem(CommonStrings.getString("edit_library.field.up"));
            // indexOf gives -1 for an item that is not top-level, so "< 1" disables moving up both
            // for the first rule and for anything not directly under the root.
            menuItem1.setDisable(rulesTreeView.getRoot().getChildren().indexOf(tree) < 1);
            menuItem1.setOnAction(e -> onMoveUp(tree));
            contextMenu.getItems().add(menuItem1);

            MenuItem menuItem2 = new MenuItem(CommonStrings.getString("edit_library.field.down"));
            // With three rules, the rule at index 2 gives 2 >= 3 - 1, so moving down is disabled
            // for the last rule.
            menuItem2.setDisable(rulesTreeView.getRoot().getChildren().indexOf(tree) >= rulesTreeView.getRoot().getChildren().size() - 1);
            menuItem2.setOnAction(e -> onMoveDown(tree));
            contextMenu.getItems().add(menuItem2);
        }

        MenuItem menuItemCopy = new MenuItem(CommonStrings.getString("copy"), new FontIcon("fth-copy"));
        menuItemCopy.setOnAction(this::onCopyButton);
        contextMenu.getItems().add(menuItemCopy);

        MenuItem menuItemDelete = new MenuItem(CommonStrings.getString("delete"), new FontIcon("fth-trash-2"));
        menuItemDelete.setOnAction(this::onDeleteButton);
        contextMenu.getItems().add(menuItemDelete);
        return contextMenu;
    }

    /**
     * Removes the rule and reinserts it one slot later; for three rules, moving index 0 removes it
     * (two remain) and adds it at 1, so it swaps with its neighbour. The menu disables this for
     * the last rule, where index + 1 would be past the end.
     */
    private void onMoveDown(TreeItem tree) {
        int index = rulesTreeView.getRoot().getChildren().indexOf(tree);
        rulesTreeView.getRoot().getChildren().remove(tree);
        rulesTreeView.getRoot().getChildren().add(index + 1, tree);
        // Reselecting keeps the moved rule selected, which refreshes its properties and context
        // menu.
        rulesTreeView.getSelectionModel().select(tree);
    }

    /**
     * Mirror of onMoveDown; the menu disables it at index 0, where index - 1 would be -1.
     */
    private void onMoveUp(TreeItem tree) {
        int index = rulesTreeView.getRoot().getChildren().indexOf(tree);
        rulesTreeView.getRoot().getChildren().remove(tree);
        rulesTreeView.getRoot().getChildren().add(index - 1, tree);
        rulesTreeView.getSelectionModel().select(tree);
    }

    /**
     * One submenu per block category, filled from the static type lists below.
     */
    private List<MenuItem> createBlockTypesMenuItems() {
        return java.util.List.of(
                createBlockTypesMenuItems("auto.block.type.data", dataActions),
                createBlockTypesMenuItems("auto.block.type.message", messagesActions),
                createBlockTypesMenuItems("auto.block.type.files", filesActions),
                createBlockTypesMenuItems("auto.block.type.extra", extraActions)
        );
    }

    /**
     * Each item's title comes from the block type and its action adds an empty block of that type.
     */
    private Menu createBlockTypesMenuItems(String title, List<AutoBlockType> types) {
        Menu dataBlockMenu = new Menu(CommonStrings.getString(title));
        types.stream().map(t ->
                        UIUtils.createMenuItem(t.getTitle(), null,
                                actionEvent -> onAddBlock(t)))
                .forEach(mi -> dataBlockMenu.getItems().add(mi));
        return dataBlockMenu;
    }

    /**
     * Builds an empty block of the chosen type, lets that type's editor wrap it in a view model
     * tied to the target rule, appends it as the rule's last child, and selects it so the
     * selection listener shows its properties at once.
     */
    private void onAddBlock(AutoBlockType blockType) {
        IBlockEditor editorFactory = BlockEditorFactory.get(blockType);
        getSelectedRuleTreeItem().ifPresent(ruleTree -> {
            BlockViewModelBase block = editorFactory.createViewModel(blockType.empty(), (RuleViewModel) ruleTree.getValue());
            TreeItem<BlockViewModelBase> blockItem = new TreeItem<>(block);
            ruleTree.getChildren().add(blockItem);
            rulesTreeView.getSelectionModel().select(blockItem);
        });
    }

    /**
     * Grouping of block types into the add menu's submenus; a type missing from every list can't
     * be added from the menu, though it can still be loaded by init.
     */
    private static final List<AutoBlockType> dataActions = Arrays.asList(AutoBlockType.WRITE_FIELD, AutoBlockType.CREATE_ENTRY, AutoBlockType.AGGREGATION,
            AutoBlockType.OPEN_ENTRY, AutoBlockType.DELETE_ENTRY);
    private static final List<AutoBlockType> messagesActions = Arrays.asList(AutoBlockType.MESSAGE, AutoBlockType.DIALOG, AutoBlockType.EMAIL,
            AutoBlockType.INTENT_SEND,
            AutoBlockType.NOTIFICATION);
    private static final List<AutoBlockType> filesActions = Arrays.asList(
            AutoBlockType.WRITE_FILE,
            AutoBlockType.READ_FILE
    );
    private static final List<AutoBlockType> extraActions = Arrays.asList(
            AutoBlockType.RUN_RULE,
            AutoBlockType.SCRIPT,
            AutoBlockType.AI_ASK
    );

    /**
     * Rebuilds the properties pane for a rule: name, condition filter, loop and comments, with the
     * rule's name and comment properties then following the new controls.
     */
    private void displayRuleProperties(RuleViewModel ruleViewModel) {
        autoPropertiesContainer.getChildren().clear();
        autoPropertiesTitledPane.setText(CommonStrings.getString("auto.rule"));

        // The field is created with the current name before binding, because the binding makes the
        // property take the field's text; built empty, it would wipe the name.
        TextField nameField = new TextField(ruleViewModel.getName());
        // Unbinding first drops any link to a text field from an earlier display of this rule
        // before binding to the new one.
        ruleViewModel.name.unbind();
        ruleViewModel.name.bind(nameField.textProperty());

        // The condition's value source gets a context without the loop variable, while the loop
        // editor's context includes it; both are built through suppliers, so they use the tree as
        // it is when the editor asks.
        AutoFilterEditor filterEditor = new AutoFilterEditor("auto.rule.condition",
                ruleViewModel.filter, () -> new DefaultAutoBlockValuesSource(createBlockContext(ruleViewModel, null, false)));
        AutoLoopEditor loopEditor = new AutoLoopEditor(ruleViewModel.loop, () -> createBlockContext(ruleViewModel, null, true));
        TextArea commentField = new TextArea(ruleViewModel.comments.getValue());
        ruleViewModel.comments.unbind();
        ruleViewModel.comments.bind(commentField.textProperty());
        commentField.setWrapText(true);
        commentField.setPrefRowCount(3);
        autoPropertiesContainer.getChildren().add(new VBox(5,
                new Label(CommonStrings.getString("trigger.name")),
                nameField,
                filterEditor, loopEditor,
                new Label(CommonStrings.getString("comments")),
                commentField));

        displayProperties();
    }

    /**
     * Shows the editor for one block, built by the factory for the block's type; passing the block
     * to createBlockContext limits step outputs to the blocks above it in the rule.
     */
    private void displayTaskProperties(RuleViewModel ruleViewModel, BlockViewModelBase tvm) {
        autoPropertiesContainer.getChildren().clear();
        BlockEditorFactory.get(tvm.type).
                createProperties(tvm, createBlockContext(ruleViewModel, tvm, true)).forEach(
                        n -> autoPropertiesContainer.getChildren().add(n)
                );
        autoPropertiesTitledPane.setText(CommonStrings.getString("auto.task"));
        displayProperties();
    }

    /**
     * Collects the rule view models of the top-level items in tree order, skipping any item whose
     * value is not a rule.
     */
    private List<RuleViewModel> getRules() {
        List<RuleViewModel> list = new ArrayList<>();
        for (Object obj : rulesTreeView.getRoot().getChildren())
            if ((obj instanceof TreeItem treeItem) && (treeItem.getValue() instanceof RuleViewModel r))
                list.add(r);
        return list;
    }

    /**
     * Finds the rule's tree item by id, not by object identity, and returns only its block
     * children; when no rule has that id the result is an empty list.
     */
    private List<BlockViewModelBase> getRuleBlocks(RuleViewModel ruleViewModel) {
        for (Object obj : rulesTreeView.getRoot().getChildren())
            if ((obj instanceof TreeItem<?> treeItem) && treeItem.getValue() instanceof RuleViewModel r && (ruleViewModel.id == r.id))
                return treeItem.getChildren().stream().filter(c -> c.getValue() instanceof BlockViewModelBase).map(c -> (BlockViewModelBase)c.getValue()).toList();
        return Collections.emptyList();
    }

    /**
     * Gathers output variables from every block in every rule that hosts an output variable and
     * marks it as global, so they can be offered to editors in any rule.
     */
    private Collection<? extends AutoVariable> getGlobalVariables() {
        return getRules().stream()
                .flatMap(r -> getRuleBlocks(r).stream())
                .filter(b -> (b instanceof AutoBlockOutputEditor.IOutputVariableHost h) && h.isGlobalOutputVariable())
                .map(b -> ((AutoBlockOutputEditor.IOutputVariableHost)b).createOutputVariable())
                .toList();
    }

    /**
     * Returns the blocks that come before the given block in its rule; for blocks [A, B, C] and
     * block C the result is [A, B]. A null block, a block not in the rule, or the first block
     * gives indexOf -1 or 0 and so an empty list, which is how rule-level editors get no step
     * outputs.
     */
    private List<BlockViewModelBase> prevBlocks(RuleViewModel ruleViewModel, BlockViewModelBase block) {
        List<BlockViewModelBase> blocks = new ArrayList<>();
        List<BlockViewModelBase> ruleBlocks = getRuleBlocks(ruleViewModel);
        int blockIndex = ruleBlocks.indexOf(block);
        if (blockIndex > 0) {
            blocks.addAll(ruleBlocks.subList(0, blockIndex));
        }
        return blocks;
    }

    /**
     * Builds the variable list for an editor in a fixed order of precedence, keyed by name in a
     * LinkedHashMap so the list keeps insertion order.
     */
    private AutoBlockContext createBlockContext(RuleViewModel ruleViewModel, BlockViewModelBase block, boolean addLoopVar) {
        Map<String, AutoVariable> variablesMap = new LinkedHashMap<>();
        // The loop variable is offered only when asked for, when the loop has a non-empty alias
        // and when it iterates EACH; it is keyed by its alias.
        LoopBlock loop = ruleViewModel.loop.createBlock();
        if (addLoopVar && StringUtils.isNotEmpty(loop.getAlias()) && loop.getLoopType() == LoopBlock.LoopType.EACH) {
            variablesMap.put(loop.getAlias(), new AutoVariable(loop.getAlias(),
                    loop.getEachClassName(), loop.getEachParentId())
                    .setDisplayName(CommonStrings.getString("auto.loop_variable")));
        }
        // Outputs of earlier blocks are stored with put, so a later block whose display name
        // matches an earlier one, or the loop alias, replaces it.
        for (BlockViewModelBase bl : prevBlocks(ruleViewModel, block))
            if (bl instanceof AutoBlockOutputEditor.IOutputVariableHost ovh) {
                AutoVariable ov = ovh.createOutputVariable();
                if (ov != null)
                    variablesMap.put(ov.getDisplayName(), ov);
            }

        // Trigger arguments and then global variables are added only under names not already
        // taken, so the loop variable and local outputs win over them.
        for (FieldTemplate arg : trigger.getArguments())
            if (!variablesMap.containsKey(arg.getTitle()))
                variablesMap.put(arg.getTitle(), new AutoVariable(arg.getTitle()));

        for (AutoVariable bl : getGlobalVariables())
            if (!variablesMap.containsKey(bl.getDisplayName()))
                variablesMap.put(bl.getDisplayName(), bl);

        // The demand-rule list is derived through getDemandsRules, which rebuilds AutoRules from
        // the whole tree on every context creation.
        return new AutoBlockContext(library, trigger.eventProperty().get(), trigger.momentProperty().get(),
                new ArrayList<>(variablesMap.values()),
                getDemandsRules().stream().map(r -> Pair.of(r.getTitle(), r.getDemandRuleFunctionName())).toList());
    }

    /**
     * Rebuilds AutoRules from the current tree, so as a side effect it also refills
     * blockToViewModelMap.
     */
    public List<AutoRule> getDemandsRules() {
        return createAutoRules().getDemandsRules();
    }


    /**
     * Inserts the auto properties pane as the accordion's second pane if it is missing and expands
     * it; the insertion at index 1 needs the accordion to hold at least one pane already.
     */
    private void displayProperties() {
        if (!propertiesPane.getPanes().contains(autoPropertiesTitledPane))
            propertiesPane.getPanes().add(1, autoPropertiesTitledPane);
        propertiesPane.setExpandedPane(autoPropertiesTitledPane);
    }

    /**
     * Clears the editors and removes the auto pane; if it was expanded, the first pane is expanded
     * first so the accordion still shows a pane.
     */
    private void closeProperties() {
        autoPropertiesContainer.getChildren().clear();
        if (propertiesPane.getExpandedPane() == autoPropertiesTitledPane)
            propertiesPane.setExpandedPane(propertiesPane.getPanes().get(0));

        propertiesPane.getPanes().remove(autoPropertiesTitledPane);
    }

    /**
     * Gives the new rule the highest existing id plus one, or 1 when there are no rules; with ids
     * 2 and 5 the new rule gets 6 and the title "<rule label> 6". The new rule is selected so its
     * properties open straight away.
     */
    public void onAddRuleButton(ActionEvent actionEvent) {
        long ruleId = createAutoRules().getRules().stream().mapToLong(AutoRule::getId).max().orElse(0) + 1;
        AutoRule rule = new AutoRule();
        rule.setId(ruleId);
        rule.setTitle(CommonStrings.getString("auto.rule") + " " + ruleId);
        TreeItem<RuleViewModel> item = new TreeItem<>(new RuleViewModel(rule, library.getUuid()));
        rulesTreeView.getRoot().getChildren().add(item);
        rulesTreeView.getSelectionModel().select(item);
    }

    /**
     * Entry point that must run before the user interacts: it stores the library, trigger and
     * property panes used by every other method, then loads the rules from the JSON text.
     */
    public void init(LocalLibrary library, TriggersController.TriggerTreeItemValue triggerTreeItemValue,
                     String json, Accordion propertiesPane, TitledPane autoPropertiesTitledPane) {

        this.library = library;
        this.trigger = triggerTreeItemValue;
        this.propertiesPane = propertiesPane;
        this.autoPropertiesTitledPane = autoPropertiesTitledPane;
        // The container is found by id inside the titled pane, so that pane's content must hold a
        // Pane with this id.
        this.autoPropertiesContainer = (Pane) autoPropertiesTitledPane.lookup("#autoPropertiesContainer");

        AutoRules rules = new AutoRules();
        // A parse failure is logged and loading goes on with the AutoRules object as it stands,
        // rather than failing the editor.
        try {
            rules.parseJSON(json);
        }
        catch (Exception e) {
            log.log(Level.SEVERE, "Can't parse rules json", e);
        }
        init(rules);
    }

    /**
     * Replaces the tree's content with the given rules, each expanded, with one child per block
     * for which BlockEditorFactory returns a view model; blocks it returns nothing for are left
     * out. The library must already be set, since each rule view model takes its UUID.
     */
    public void init(AutoRules aRules) {
        rulesTreeView.getRoot().getChildren().clear();
        for (AutoRule rule : aRules.getRules()) {
            var ruleViewModel = new RuleViewModel(rule, library.getUuid());
            TreeItem ruleItem = new TreeItem(ruleViewModel);
            ruleItem.setExpanded(true);
            rulesTreeView.getRoot().getChildren().add(ruleItem);
            for (AutoBlock block : rule.getBlocks())
                BlockEditorFactory.create(block, ruleViewModel).ifPresent(t -> ruleItem.getChildren().add(new TreeItem(t)));
        }
    }

    /**
     * Links each block built by the most recent createAutoRules call to the view model that
     * produced it, including a rule's condition and loop blocks, so displayBlockError can find
     * where to show an error.
     */
    private final Map<AutoBlock, BlockViewModelBase> blockToViewModelMap = new HashMap<>();

    /**
     * Converts the tree to AutoRules in tree order and, on every call, clears and rebuilds
     * blockToViewModelMap from the same pass.
     */
    public AutoRules createAutoRules() {
        AutoRules rules = new AutoRules();
        blockToViewModelMap.clear();
        for (Object obj : rulesTreeView.getRoot().getChildren()) {
            if (obj instanceof TreeItem treeItem) {
                Object ruleObj = treeItem.getValue();
                if (ruleObj instanceof RuleViewModel ruleViewModel) {
                    AutoRule rule = ruleViewModel.createRule();
                    rules.getRules().add(rule);
                    // Condition and loop blocks map to the rule's filter and loop view models,
                    // whose errors feed the rule's own error text.
                    if (rule.getCondition() != null) blockToViewModelMap.put(rule.getCondition(), ruleViewModel.filter);
                    if (rule.getLoop() != null) blockToViewModelMap.put(rule.getLoop(), ruleViewModel.loop);

                    for (Object blObj : treeItem.getChildren()) {
                        if (blObj instanceof TreeItem taskItem) {
                            Object taskObj = taskItem.getValue();
                            if (taskObj instanceof BlockViewModelBase taskViewModel) {
                                AutoBlock block = taskViewModel.createBlock();
                                // A block's disabled flag is taken from its view model's enabled
                                // property at conversion time.
                                block.setDisabled(taskViewModel.enabled.not().get());
                                rule.getBlocks().add(block);
                                blockToViewModelMap.put(block, taskViewModel);
                            }
                        }
                    }
                }
            }
        }
        return rules;
    }

    /**
     * Shows a script error on the block whose generated lines contain the given line; if no mapper
     * covers the line or the block is not in the map from the last createAutoRules call, nothing
     * is shown.
     */
    public void displayBlockError(int line, String error, List<JavaScriptCodeBuilder.LineMapper> lineMappers) {
        AutoBlock errorBlock = getBlockByLine(lineMappers, line);
        if (errorBlock == null)
            return;
        BlockViewModelBase errorBlockViewModel = blockToViewModelMap.get(errorBlock);
        if (errorBlockViewModel == null)
            return;
        errorBlockViewModel.errorProperty().set(error);
    }

    /**
     * Resets the error text of every rule's loop and filter, which clears the rule's combined
     * error through its binding, and of every block.
     */
    public void clearBlockErrors() {
        for (Object obj : rulesTreeView.getRoot().getChildren()) {
            if (obj instanceof TreeItem treeItem) {
                Object ruleObj = treeItem.getValue();
                if (ruleObj instanceof RuleViewModel ruleViewModel) {
                    ruleViewModel.loop.errorProperty().set(null);
                    ruleViewModel.filter.errorProperty().set(null);
                }
                for (Object blObj : treeItem.getChildren()) {
                    if (blObj instanceof TreeItem taskItem) {
                        Object taskObj = taskItem.getValue();
                        if (taskObj instanceof BlockViewModelBase taskViewModel) {
                            taskViewModel.errorProperty().set(null);
                        }
                    }
                }
            }
        }
    }

    private AutoBlock getBlockByLine(List<JavaScriptCodeBuilder.LineMapper> lineMappers, int line) {
        for (JavaScriptCodeBuilder.LineMapper mapper : lineMappers)
            if (line >= mapper.getStartLine() && line <= mapper.getEndLine()) {
                return mapper.getBlock();
            }
        return null;
    }

    /**
     * Resolves where new blocks go: a selected rule is the target itself, a selected block points
     * to its parent rule, and any other value gives empty. The caller must make sure something is
     * selected.
     */
    private Optional<TreeItem> getSelectedRuleTreeItem() {
        TreeItem treeItem = (TreeItem) rulesTreeView.getSelectionModel().getSelectedItem();
        if (treeItem.getValue() instanceof RuleViewModel)
            return Optional.of(treeItem);
        if (treeItem.getValue() instanceof BlockViewModelBase)
            return Optional.of(treeItem.getParent());

        return Optional.empty();
    }

    /**
     * Inverts the enabled state of the selected rule or block; the cell bindings then grey it out
     * and, for rules, swap the icon.
     */
    public void onEnableButton(ActionEvent actionEvent) {
        TreeItem treeItem = (TreeItem) rulesTreeView.getSelectionModel().getSelectedItem();
        if (treeItem.getValue() instanceof IRuleItem item)
            item.enabledProperty().set(item.enabledProperty().not().get());
    }

    /**
     * Asks for confirmation with the rule's name or the block's title in the message; removing a
     * rule item also removes the blocks under it.
     */
    public void onDeleteButton(ActionEvent actionEvent) {
        TreeItem treeItem = (TreeItem) rulesTreeView.getSelectionModel().getSelectedItem();
        var alert = UIUtils.createDeleteConfirmationDialog();
        if (treeItem.getValue() instanceof RuleViewModel rule) {
            alert.setContentText(String.format(CommonStrings.getString("auto.rule.delete.confirmation"), rule.name.get()));
            if (alert.showAndWait().get() == ButtonType.OK)
                rulesTreeView.getRoot().getChildren().remove(treeItem);
        }
        else
        if (treeItem.getValue() instanceof BlockViewModelBase block) {
            alert.setContentText(String.format(CommonStrings.getString("auto.task.delete.confirmation"), block.getTitle()));
            if (alert.showAndWait().get() == ButtonType.OK)
                treeItem.getParent().getChildren().remove(treeItem);
        }
    }

    /**
     * Copies the selected rule with all its blocks, or a single block within its rule, and selects
     * the copy.
     */
    public void onCopyButton(ActionEvent actionEvent) {
        TreeItem treeItem = (TreeItem) rulesTreeView.getSelectionModel().getSelectedItem();
        if (treeItem == null) return;

        if (treeItem.getValue() instanceof RuleViewModel rule) {
            // Copy rule
            AutoRule copiedRule = rule.createRule();
            // The copy's id is the current time in milliseconds rather than max + 1; a later
            // onAddRuleButton then starts from that large value.
            copiedRule.setId(System.currentTimeMillis());
            // createRule carries the name, condition, loop, enabled state and comment but no
            // blocks, so the blocks are copied one by one below.
            RuleViewModel copiedRuleViewModel = new RuleViewModel(copiedRule, rule.getLibUUID());
            copiedRuleViewModel.setName(rule.getName() + " (copy)");

            TreeItem<RuleViewModel> newRuleTreeItem = new TreeItem<>(copiedRuleViewModel);

            // Copy all blocks of the rule
            for (Object child : treeItem.getChildren()) {
                if (child instanceof TreeItem blockTreeItem) {
                    if (blockTreeItem.getValue() instanceof BlockViewModelBase block) {
                        AutoBlock copiedBlock = block.createBlock();
                        copiedBlock.setDisabled(block.enabled.not().get());
                        // Each block is rebuilt from a freshly created AutoBlock, keeping its
                        // disabled state, with the new rule view model as its rule.
                        BlockEditorFactory.create(copiedBlock, copiedRuleViewModel).ifPresent(t -> newRuleTreeItem.getChildren().add(new TreeItem(t)));
                    }
                }
            }

            rulesTreeView.getRoot().getChildren().add(newRuleTreeItem);
            rulesTreeView.getSelectionModel().select(newRuleTreeItem);
        } else if (treeItem.getValue() instanceof BlockViewModelBase block) {
            // Copy single block
            TreeItem parentItem = treeItem.getParent();
            if (parentItem != null && parentItem.getValue() instanceof RuleViewModel parentRule) {
                AutoBlock copiedBlock = block.createBlock();
                // The copied block is appended at the end of the same rule, not next to the
                // original.
                BlockEditorFactory.create(copiedBlock, parentRule).ifPresent(t -> parentItem.getChildren().add(new TreeItem(t)));

                // Select the newly copied block
                rulesTreeView.getSelectionModel().select(parentItem.getChildren().get(parentItem.getChildren().size() - 1));
            }
        }
    }

    /**
     * Common contract for rules and blocks so the enable toggle and context menu can treat both
     * alike.
     */
    interface IRuleItem {
        BooleanProperty enabledProperty();
    }

    /**
     * Editable state of one rule: name, comments, enabled flag, and view models for its condition
     * filter and loop; its blocks live as tree children, not here.
     */
    public static class RuleViewModel implements IRuleItem {
        private final long id;
        private final StringProperty name;
        private final StringProperty comments;
        private final String libUUID;
        private final AutoFilterEditor.AutoFilterViewModel filter;
        private final AutoLoopEditor.AutoLoopViewModel loop;
        private final BooleanProperty enabled;
        /**
         * Derived, read-only error text for the rule, bound in the constructor.
         */
        private final StringProperty error = new SimpleStringProperty();

        public RuleViewModel(AutoRule rule, String libUUID) {
            this.id = rule.getId();
            this.name = new SimpleStringProperty(rule.getTitle());
            this.comments = new SimpleStringProperty(rule.getComment());
            this.enabled = new SimpleBooleanProperty(rule.isDisabled() == false);
            this.libUUID = libUUID;
            // A rule without a condition or loop gets a new empty block, so the filter and loop
            // editors always have something to edit.
            this.filter = new AutoFilterEditor.AutoFilterViewModel(rule.getCondition() != null ? rule.getCondition() : new FilterBlock(), libUUID);
            this.loop = new AutoLoopEditor.AutoLoopViewModel(rule.getLoop() != null ? rule.getLoop() : new LoopBlock(), libUUID);
            // Shows the loop error when it is non-empty and otherwise the filter error, which may
            // itself be empty; if both are set, only the loop error is shown.
            error.bind(Bindings.createStringBinding(() -> {
                return loop.errorProperty().isNotEmpty().get() ?
                        loop.errorProperty().get() : filter.errorProperty().get();
            }, loop.errorProperty(), filter.errorProperty()));
        }

        public String getLibUUID() {
            return libUUID;
        }

        /**
         * Builds a rule without blocks; createAutoRules and onCopyButton add the blocks from the
         * tree children.
         */
        public AutoRule createRule() {
            AutoRule rule = new AutoRule();
            rule.setId(id);
            rule.setTitle(name.get());
            rule.setCondition(filter.createBlock());
            rule.setLoop(loop.createBlock());
            rule.setDisabled(enabled.not().get());
            rule.setComment(comments.get());
            return rule;
        }

        public void setName(String name) {
            this.name.set(name);
        }

        public String getName() {
            return name.get();
        }

        @Override
        public BooleanProperty enabledProperty() {
            return enabled;
        }
    }

    /**
     * Base for block view models: keeps the block type and an enabled flag that is the inverse of
     * the block's disabled flag, and leaves building the block and its description to subclasses.
     */
    public static abstract class BlockViewModelBase implements IRuleItem {
        private final AutoBlockType type;
        private final BooleanProperty enabled;
        private final StringProperty error;

        public BlockViewModelBase(AutoBlock block) {
            this.type = block.getType();
            this.enabled = new SimpleBooleanProperty(!block.isDisabled());
            this.error = new SimpleStringProperty();
        }

        public abstract AutoBlock createBlock();
        public String getTitle() { return type.getTitle(); }
        @Override public BooleanProperty enabledProperty() { return enabled; }
        public StringProperty errorProperty() { return error; }
        public abstract StringProperty description();
        /**
         * Hook run by the cell before it binds the description label; the default does nothing.
         */
        public void onPrepareDescription(AutoEditorController controller) {

        }
    }


    /**
     * Tree cell that draws a rule row (state icon, name, filter marker, error) or a block row
     * (drag handle, title, shortened description, error) and handles drag-and-drop of blocks.
     */
    public static class AutoRuleItemCell extends TreeCell<Object> {
        private final TreeView<Object> treeView;
        /**
         * The controller is held only weakly; if it has been collected, the description hook is
         * skipped.
         */
        private final WeakReference<AutoEditorController> controllerRef;

        public AutoRuleItemCell(TreeView<Object> treeView, AutoEditorController controller) {
            this.treeView = treeView;
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        protected void updateItem(Object item, boolean empty) {
            // Cells are reused, so an empty cell must drop its text, graphic and menu from earlier
            // content.
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
                setContextMenu(null);
            } else if (item instanceof RuleViewModel rule) {
                FontIcon ruleIcon = new FontIcon("fth-zap");
                // A disabled rule shows a slash icon whatever its loop type; otherwise EACH loops
                // show a repeat icon, DEMAND loops a box, and any other loop type the zap icon.
                ruleIcon.iconCodeProperty().bind(Bindings.createObjectBinding(() -> {
                    return rule.enabled.not().get() ? Octicons.CIRCLE_SLASH_24 :
                            rule.loop.loopTypeProperty().get() == LoopBlock.LoopType.EACH ? Feather.REPEAT :
                            rule.loop.loopTypeProperty().get() == LoopBlock.LoopType.DEMAND ?
                                    Feather.BOX : Feather.ZAP;
                },  rule.loop.loopTypeProperty(), rule.enabled));
                UIUtils.bindDisabledColorEffect(ruleIcon, rule.enabled);

                Label groupTitleLabel = new Label();
                groupTitleLabel.textProperty().bind(rule.name);
                groupTitleLabel.setStyle("-fx-font-size:1.0em;");

                FontIcon filterIcon = new FontIcon("fth-filter");
                // Binding managed to visible makes the hidden icon take no room in the row.
                filterIcon.managedProperty().bind(filterIcon.visibleProperty());
                filterIcon.visibleProperty().bind(rule.filter.description().isNotEmpty());
                HBox.setMargin(filterIcon, new Insets(0,10,0,10));

                FontIcon errorIcon = createErrorIcon(rule.error);
                Label errorLabel = createErrorLabel(rule.error);

                VBox vBox = new VBox(5, groupTitleLabel, errorLabel);
                HBox.setHgrow(vBox, Priority.ALWAYS);
                HBox hBox = new HBox(5, ruleIcon, vBox, filterIcon, errorIcon);
                // Disabling the row greys out a rule that is turned off.
                hBox.disableProperty().bind(rule.enabled.not());

                setGraphic(hBox);
                // Drag handlers are installed on every update, replacing the previous ones because
                // the setOn methods set a single handler.
                setupDragAndDrop(hBox);
            } else if (item instanceof BlockViewModelBase block) {
                VBox vBox = createBlockCellNode(block);
                vBox.disableProperty().bind(block.enabled.not());
                setGraphic(vBox);

                setupDragAndDrop(vBox);
            }
        }

        /**
         * The node is used only for the drag image; the handlers check the cell's current item
         * when each event arrives.
         */
        private void setupDragAndDrop(Pane vBox) {
            setOnDragDetected(event -> {
                // Only blocks can be dragged; the string placed on the dragboard is just a marker
                // that drop targets check for.
                if (getItem() instanceof BlockViewModelBase) {
                    Dragboard db = startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent content = new ClipboardContent();
                    content.putString("block");
                    db.setDragView(vBox.snapshot(null, null));
                    db.setContent(content);
                    event.consume();
                }
            });

            setOnDragOver(event -> {
                // Accepts a move from any other cell that carries a string when this cell holds a
                // rule or a block.
                if (event.getGestureSource() != this &&
                        event.getDragboard().hasString() &&
                        (getItem() instanceof BlockViewModelBase || getItem() instanceof RuleViewModel)) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
                event.consume();
            });

            setOnDragEntered(event -> {
                setOpacity(0.5);
                event.consume();
            });

            setOnDragExited(event -> {
                setOpacity(1.0);
                event.consume();
            });

            setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                setOpacity(1.0);

                boolean success = false;
                if (db.hasString()) {
                    // The gesture source is assumed to be a tree cell of this view, since drags
                    // are started only by these cells.
                    TreeCell<Object> sourceCell = (TreeCell<Object>) event.getGestureSource();
                    TreeItem<Object> sourceItem = sourceCell.getTreeItem();
                    TreeItem<Object> targetItem = getTreeItem();

                    if (sourceItem != null && targetItem != null) {
                        // A block dropped on a rule is moved to the end of that rule and the rule
                        // is expanded so the block stays visible.
                        if (targetItem.getValue() instanceof RuleViewModel) {
                            // Drop onto rule - add as child
                            sourceItem.getParent().getChildren().remove(sourceItem);
                            targetItem.getChildren().add(sourceItem);
                            targetItem.setExpanded(true);
                            treeView.getSelectionModel().select(sourceItem);
                            success = true;
                        } else if (targetItem.getValue() instanceof BlockViewModelBase) {
                            // Drop onto block - insert at same level
                            TreeItem<Object> targetParent = targetItem.getParent();
                            // The target index is read before the source is removed. For [A, B,
                            // C], dropping A on C gives index 2, and after removal [B, C] the
                            // insert makes [B, C, A]; dropping C on A gives index 0 and [C, A, B].
                            int targetIndex = targetParent.getChildren().indexOf(targetItem);

                            sourceItem.getParent().getChildren().remove(sourceItem);
                            targetParent.getChildren().add(targetIndex, sourceItem);
                            treeView.getSelectionModel().select(sourceItem);
                            success = true;
                        }
                    }
                }
                // Reports whether the move happened so the drag source knows the outcome.
                event.setDropCompleted(success);
                event.consume();
            });
        }

        /**
         * Builds a block row: a drag handle, the title, a description cut down for display, an
         * error label and an error icon.
         */
        @NotNull private VBox createBlockCellNode(BlockViewModelBase block) {
            StackPane dragHandle = new StackPane(new FontIcon("bi-grip-vertical"));
            dragHandle.setStyle("-fx-cursor: move;");
            dragHandle.setPrefSize(48, 20);
            Label blockTitleLabel = new Label(block.getTitle());
            blockTitleLabel.setStyle("-fx-font-size:1.0em;");
            Label blockDescriptionLabel = new Label(block.description().get());
            blockDescriptionLabel.setStyle("-fx-font-size:0.9em;");
            AutoEditorController cnt = controllerRef.get();
            // The hook runs before the binding below, so the first text shown already uses
            // whatever it prepared.
            if (cnt != null)
                block.onPrepareDescription(cnt);
            // An empty description shows the "none" text; otherwise the text is shortened to at
            // most 70 characters and, if it still spans more than two lines, only the first two
            // are kept with "..." appended, so "a\nb\nc" becomes "a\nb...".
            blockDescriptionLabel.textProperty().bind(Bindings.createStringBinding(() -> {
                if (block.description().isEmpty().get())
                    return CommonStrings.getString("none");
                String desc = StringUtils.abbreviate(block.description().get(), 70);
                String[] lines = desc.split("\n");
                if (lines.length > 2)
                    desc = lines[0] + "\n" + lines[1] + "...";
                return desc;
            }, block.description()));
            FontIcon errorIcon = createErrorIcon(block.errorProperty());
            Label blockErrorLabel = createErrorLabel(block.errorProperty());
            VBox mainBox = new VBox(0, blockTitleLabel, blockDescriptionLabel, blockErrorLabel);
            HBox.setHgrow(mainBox, Priority.ALWAYS);
            HBox contentBox = new HBox(5, dragHandle, mainBox, errorIcon);
            return new VBox(5, contentBox);
        }

        /**
         * Red wrapping label bound to the error text and shown only while that text is non-empty;
         * a null error counts as empty, so clearing errors to null hides it.
         */
        @NotNull private Label createErrorLabel(StringProperty errorProperty) {
            Label blockErrorLabel = new Label();
            blockErrorLabel.textProperty().bind(errorProperty);
            blockErrorLabel.setTextFill(Color.RED);
            blockErrorLabel.setMaxWidth(350);
            blockErrorLabel.setWrapText(true);
            blockErrorLabel.visibleProperty().bind(errorProperty.isNotEmpty());
            blockErrorLabel.managedProperty().bind(errorProperty.isNotEmpty());
            blockErrorLabel.setStyle("-fx-font-size:0.9em;");
            return blockErrorLabel;
        }

        /**
         * Red warning icon shown, and given room in the row, only while the error text is
         * non-empty.
         */
        @NotNull private FontIcon createErrorIcon(StringProperty errorProperty) {
            FontIcon errorIcon = FontIcon.of(Feather.ALERT_TRIANGLE, Color.RED);
            errorIcon.getStyleClass().add("ikonli-error-icon");
            errorIcon.visibleProperty().bind(errorProperty.isNotEmpty());
            errorIcon.managedProperty().bind(errorIcon.visibleProperty());
            HBox.setMargin(errorIcon, new Insets(0,10,0,0));
            return errorIcon;
        }
    }
}
