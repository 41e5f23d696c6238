/*
 * Turns an entry into a view or edit form following the library's page layout. build chooses one
 * of four shapes: a single page, step pages in edit forms, titled sections, or tabs. It fills each
 * page through a ViewEntryPageController together with the IEntryFieldBuilder, which decides what
 * node each field becomes. The field nodes are kept by template UUID; in edit forms each editor
 * reports changes to onFieldChanged, which recalculates a scratch copy of the entry and refreshes
 * calculated fields and dependence visibility. The field nodes, the step pages and the entry all
 * belong to the last build, so getFieldNode and the step methods refer to that form.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.EntryActionToolbarController;
import com.ixvara.mementofx.controllers.ViewEntryPageController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

/**
 * Lays out an entry's fields page by page (tabs or one column, chosen by the user and kept under
 * layoutTypeKey), through a view or an edit field builder, and remembers each field's value node.
 */
public class EntryLayoutBuilder {

    /**
     * Decides for each field whether it is laid out, which node stands for it, and how its title,
     * description and required mark appear.
     */
    public interface IEntryFieldBuilder {
        boolean iBuildField(EntryField field);
        Node createField(FieldControllerBase controller, EntryField field, Pane parent);
        boolean isShowFieldDescription(FieldControllerBase.FieldJsonOptionBase options);
        boolean isEditable();
        FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase controller, EntryField field);
        boolean isShowRequiredMark();
    }

    /** A field controller that takes over its own row after it is laid out. */
    public interface IEntryFieldCardSupervisor {
        void supervisorEntryFieldView(Pane parent, Node fieldNode, EntryField field, Supplier<Entry> entry);
    }

    public static class ViewEntryFieldBuilder implements IEntryFieldBuilder {
        private LibraryAccessManager accessManager;

        @Override
        public boolean iBuildField(EntryField field) {
            // A field that cannot hold a value is built whether or not it is empty; one that can
            // is built only when it has a value. With no access manager, as with the four-argument
            // constructor, the user's rights hide nothing.
            return (!field.getController().isCanHaveValue() || !field.isEmptyValue())
                    && (accessManager == null || accessManager.isFieldVisible(field.getTemplate(), true));
        }

        @Override
        public Node createField(FieldControllerBase controller, EntryField field, Pane parent) {
            return controller.createCardView(field, parent);
        }

        @Override
        public boolean isShowFieldDescription(FieldControllerBase.FieldJsonOptionBase options) {
            // A description is shown only when all three hold: options exist, the text is
            // non-empty and the view-mode flag is set.
            return options != null && StringUtils.isNotEmpty(options.description) && options.isShowDescriptionInView();
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase controller, EntryField field) {
            return controller.getViewFieldTitlePosition(field);
        }

        @Override
        public boolean isShowRequiredMark() {
            return false;
        }
    }

    /**
     * Builds editors. A read-only field is editable only while its entry is being created; a field
     * the user's rights make read-only gets a disabled editor, and one they hide is not built.
     * validProperty() is false while a required field's editor holds no value.
     */
    public static class EditEntryFieldBuilder implements IEntryFieldBuilder {
        /**
         * Set by the library constructor; while it is null, every field counts as visible and
         * editable.
         */
        private LibraryAccessManager accessManager;
        /**
         * Holds one flag per required editor that bindEditValidator agreed to drive. validProperty
         * is true only when all of them are, and stays true when there are none.
         */
        private final List<BooleanProperty> validators = new ArrayList<>();
        private final ReadOnlyBooleanWrapper valid = new ReadOnlyBooleanWrapper(true);
        /**
         * While true, read-only templates get editors too, so their value can be given when the
         * entry is created.
         */
        private boolean creation;

        public void setCreation(boolean creation) {
            this.creation = creation;
        }

        public ReadOnlyBooleanProperty validProperty() {
            return valid.getReadOnlyProperty();
        }

        @Override
        public boolean iBuildField(EntryField field) {
            return accessManager == null || accessManager.isFieldVisible(field.getTemplate(), true);
        }

        @Override
        public Node createField(FieldControllerBase controller, EntryField field, Pane parent) {
            if (field.getTemplate().isReadonly() && !creation) {
                // Outside creation, a read-only field shows its view card instead of an editor and
                // so takes no part in validity.
                return controller.createCardView(field, parent);
            }
            Node node = controller.createCardEdit(field, parent);
            // isFieldEditable also refuses fields hidden from the list, which the form still edits.
            node.setDisable(accessManager != null && !field.getTemplate().isHidden() && !accessManager.isFieldEditable(field.getTemplate()));
            BooleanProperty fieldValid = new SimpleBooleanProperty(true);
            // Only required fields whose controller binds a validator to the editor count.
            // updateValid runs at once, so the form's validity reflects the new flag before any
            // edit.
            if (field.getTemplate().isRequired() && controller.bindEditValidator(node, fieldValid)) {
                validators.add(fieldValid);
                fieldValid.addListener((o, ov, nv) -> updateValid());
                updateValid();
            }
            return node;
        }

        private void updateValid() {
            // allMatch over an empty list is true, so a form without driven required editors is
            // always valid.
            valid.set(validators.stream().allMatch(BooleanProperty::get));
        }

        @Override
        public boolean isShowFieldDescription(FieldControllerBase.FieldJsonOptionBase options) {
            return options != null && StringUtils.isNotEmpty(options.description) && options.isShowDescriptionInEdit();
        }

        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase controller, EntryField field) {
            return controller.getEditFieldTitlePosition(field);
        }

        @Override
        public boolean isShowRequiredMark() {
            return true;
        }
    }

    /**
     * Values stored under layoutTypeKey in the user config.
     */
    public static final String LAYOUT_TABS = "tabs";
    public static final String LAYOUT_SINGLE_PAGE = "single_page";

    private final LocalLibrary library;
    private final EntryPages pages;
    private final IEntryFieldBuilder fieldBuilder;
    private final String layoutTypeKey;
    private Runnable changeListener;
    private BiConsumer<Node, EntryField> fieldChangeListener;
    private EntryActionToolbarController actionToolbarController;
    private boolean enableAutoCalc = true;
    /**
     * Width given to every page for its field title labels.
     */
    private int titleLabelWidth = ViewEntryPageController._TITLE_LABEL_WIDTH;
    private boolean bulkEdit;
    /**
     * The value node of each built field, by template UUID; it is emptied and refilled on every
     * build.
     */
    private final Map<String, Node> fieldNodes = new HashMap<>();
    private final Map<String, BooleanProperty> bulkIncludeFields = new HashMap<>();
    /**
     * Pages and nodes of step mode, kept index-aligned; step is the index of the page shown.
     */
    private final List<EntryPages.EntryPage> stepPages = new ArrayList<>();
    private final List<Node> stepNodes = new ArrayList<>();
    private int step;
    /**
     * The entry of the last build; change handling copies it, and revision builds use it as their
     * base.
     */
    private Entry entry;

    public EntryLayoutBuilder(LocalLibrary library, IEntryFieldBuilder fieldBuilder, Runnable changeListener, String layoutTypeKey) {
        this(EntryPages.fromJson(library.getOptions().mEntryPages), library, fieldBuilder, layoutTypeKey);
        this.changeListener = changeListener;
        // The user's field rights apply to the library's own entries, not to embedded objects or link attributes.
        LibraryAccessManager accessManager = new LibraryAccessManager(library);
        if (fieldBuilder instanceof ViewEntryFieldBuilder viewBuilder) viewBuilder.accessManager = accessManager;
        if (fieldBuilder instanceof EditEntryFieldBuilder editBuilder) editBuilder.accessManager = accessManager;
    }

    public EntryLayoutBuilder(EntryPages pages, LocalLibrary library, IEntryFieldBuilder fieldBuilder, String layoutTypeKey) {
        this.pages = pages;
        this.library = library;
        this.fieldBuilder = fieldBuilder;
        this.layoutTypeKey = layoutTypeKey;
    }

    public EntryLayoutBuilder setEnableAutoCalc(boolean enableAutoCalc) {
        this.enableAutoCalc = enableAutoCalc;
        return this;
    }

    public EntryLayoutBuilder setTitleLabelWidth(int titleLabelWidth) {
        this.titleLabelWidth = titleLabelWidth;
        return this;
    }

    /** The bulk-edit "include" check of each field, by template UUID. */
    public Map<String, BooleanProperty> getBulkIncludeFields() {
        return bulkIncludeFields;
    }

    /** A bulk edit form shows only the fields that support bulk editing. */
    public EntryLayoutBuilder setBulkEdit(boolean bulkEdit) {
        this.bulkEdit = bulkEdit;
        return this;
    }

    public void setCreation(boolean creation) {
        if (fieldBuilder instanceof EditEntryFieldBuilder editBuilder) {
            editBuilder.setCreation(creation);
        }
    }

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    public void setFieldChangeListener(BiConsumer<Node, EntryField> fieldChangeListener) {
        this.fieldChangeListener = fieldChangeListener;
    }

    public void setActionToolbarController(EntryActionToolbarController actionToolbarController) {
        this.actionToolbarController = actionToolbarController;
    }

    public Node getFieldNode(EntryField field) {
        return getFieldNode(field.getTemplate().getUuid());
    }

    public Node getFieldNode(String templateUUID) {
        return fieldNodes.get(templateUUID);
    }

    /** Shows the entry in the container, scrollable and stretched to its edges; no entry empties it. */
    public void showEntry(AnchorPane container, Entry entry) {
        if (entry == null) {
            container.getChildren().clear();
            return;
        }
        // fitToWidth stretches the form to the scroll pane's width instead of its own preferred
        // width.
        ScrollPane scroll = new ScrollPane(build(entry));
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background-insets: 0;");
        UIUtils.setAnchorZero(scroll);
        container.getChildren().setAll(scroll);
    }

    /** Lays out the entry as it stood in the revision; needs an entry built before. */
    public Pane build(EntryRevision revision) {
        // build(Entry) replaces this.entry, so the current entry is kept and put back. Later
        // revision builds and field handling then still start from it rather than from the
        // revision copy.
        Entry current = entry;
        Pane pane = build(Entry.createByRevision(revision, library.getUuid(), current));
        entry = current;
        return pane;
    }

    public Pane build(Entry entry) {
        this.entry = entry;
        // Everything recorded by the previous build is dropped, so nodes of an older form are
        // never returned.
        fieldNodes.clear();
        stepPages.clear();
        stepNodes.clear();
        // Hidden pages take no part in any layout. Below two visible pages there is nothing to
        // split, and a null page goes to the page controller.
        List<EntryPages.EntryPage> visiblePages = pages.getPages().stream().filter(p -> !p.isHidden()).collect(Collectors.toList());
        VBox root = new VBox(10);
        if (visiblePages.size() < 2) {
            root.getChildren().add(buildPage(entry, null));
        } else if (fieldBuilder.isEditable() && pages.isSteps()) {
            for (EntryPages.EntryPage page : visiblePages) {
                Node node = buildPage(entry, page);
                stepPages.add(page);
                stepNodes.add(node);
                root.getChildren().add(node);
            }
            step = 0;
            showStep();
        } else if (LAYOUT_SINGLE_PAGE.equals(getLayoutType())) {
            for (EntryPages.EntryPage page : visiblePages) {
                ViewEntryPageController pageNode = buildPage(entry, page);
                if (!pageNode.isEmpty()) {
                    Label title = new Label(page.getTitle());
                    title.setStyle("-fx-font-size:1.2em; -fx-font-weight: bold;");
                    root.getChildren().addAll(title, pageNode);
                }
            }
        } else {
            TabPane tabPane = new TabPane();
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            for (EntryPages.EntryPage page : visiblePages) {
                ViewEntryPageController pageNode = buildPage(entry, page);
                pageNode.setStyle("-fx-padding: 10 0 0 0;");
                // View forms drop pages with nothing to show; edit forms keep a tab for every
                // visible page.
                if (!pageNode.isEmpty() || fieldBuilder.isEditable()) {
                    tabPane.getTabs().add(new Tab(page.getTitle(), pageNode));
                }
            }
            root.getChildren().add(tabPane);
        }
        // The layout menu is offered only in view forms with several pages and a key to store the
        // choice under. Its items call changeListener, so that must be set as well.
        if (!fieldBuilder.isEditable() && visiblePages.size() > 1 && StringUtils.isNotEmpty(layoutTypeKey) && changeListener != null) {
            root.setOnContextMenuRequested(e -> createLayoutMenu().show(root, e.getScreenX(), e.getScreenY()));
        }
        if (fieldBuilder.isEditable()) {
            // Listeners are attached only after all pages are built, so onFieldChanged can reach
            // every field's node.
            fieldNodes.forEach((uuid, node) -> {
                EntryField field = entry.getField(uuid);
                if (field != null) {
                    field.getController().setEditFieldChangeListener(node, field, f -> {
                        onFieldChanged(node, f);
                        return null;
                    });
                }
            });
        }
        // Applies dependence visibility for the entry's stored values before any edit happens.
        updateDependVisibility(entry);
        return root;
    }

    private ViewEntryPageController buildPage(Entry entry, EntryPages.EntryPage page) {
        ViewEntryPageController controller = new ViewEntryPageController();
        // Each page is a fresh controller loaded from the FXML, acting as its own root and
        // controller; a load failure is rethrown unchecked.
        FXMLLoader loader = new FXMLLoader(EntryLayoutBuilder.class.getResource("/views/view_entry_page.fxml"));
        loader.setRoot(controller);
        loader.setController(controller);
        try {
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // setEntry returns the nodes of the fields it built, keyed by template UUID, and these are
        // merged into fieldNodes across pages.
        fieldNodes.putAll(controller.setEntry(edit -> entry, pageWithFreeFields(entry, page), fieldBuilder, bulkEdit, titleLabelWidth));
        bulkIncludeFields.putAll(controller.getBulkIncludeFields());
        // Related entries from master libraries appear only in view forms.
        if (!fieldBuilder.isEditable() && library != null) {
            addRelatedEntries(controller, page);
        }
        return controller;
    }

    /** The default page also gets the fields that no page lists. */
    private EntryPages.EntryPage pageWithFreeFields(Entry entry, EntryPages.EntryPage page) {
        // Other pages and the null page pass through unchanged; only the default page is widened.
        if (page == null || page != pages.getDefaultPage()) {
            return page;
        }
        // Example: the default page lists fields 1 and 2, another page lists 3, and the entry has
        // fields 1 to 5; the result holds 1, 2, 4 and 5. Fields on hidden pages still count as
        // listed, so they are not moved onto the default page.
        Set<Integer> listed = new HashSet<>();
        pages.getPages().forEach(p -> listed.addAll(p._fieldIndexes));
        // A new page object is filled, so the stored layout itself is left unchanged.
        EntryPages.EntryPage result = new EntryPages.EntryPage();
        result._fieldIndexes.addAll(page._fieldIndexes);
        entry.getFields().stream().map(f -> f.getTemplate().getNumber()).filter(n -> !listed.contains(n)).forEach(result._fieldIndexes::add);
        return result;
    }

    private void addRelatedEntries(ViewEntryPageController controller, EntryPages.EntryPage page) {
        for (LocalLibrary master : ModelUtils.listMasterLibraries(library.getUuid(), pages)) {
            EntryPages.EntryPage masterPage = pages.getPageForMasterLibrary(master.getUuid());
            // With a page given, a master's related entries go only on the page set for that
            // master; with a null page every master is shown.
            if (page != null && masterPage != page) {
                continue;
            }
            for (FieldTemplate linkField : ModelUtils.findMasterLinkField(master.getUuid(), library.getUuid())) {
                // The flag is true when the link is not of the one relation type.
                controller.addRelatedEntries(master, linkField,
                        !((LinkToEntryFieldController) linkField.getController()).isRelationTypeOne(linkField), page);
            }
        }
    }

    private String getLayoutType() {
        // Without a key, or with nothing stored under it, the layout is tabs.
        if (StringUtils.isEmpty(layoutTypeKey)) {
            return LAYOUT_TABS;
        }
        return MementoApp.app.getUserConfig().getProperty(layoutTypeKey, LAYOUT_TABS);
    }

    private ContextMenu createLayoutMenu() {
        ToggleGroup group = new ToggleGroup();
        ContextMenu menu = new ContextMenu();
        for (String type : List.of(LAYOUT_TABS, LAYOUT_SINGLE_PAGE)) {
            RadioMenuItem item = new RadioMenuItem(CommonStrings.getString("entry_layout_" + type));
            item.setToggleGroup(group);
            item.setSelected(type.equals(getLayoutType()));
            item.setOnAction(e -> {
                // The choice is written to the user config and saved at once, and then
                // changeListener runs.
                MementoApp.app.getUserConfig().setProperty(layoutTypeKey, type);
                MementoApp.app.saveUserConfig();
                changeListener.run();
            });
            menu.getItems().add(item);
        }
        return menu;
    }

    /**
     * Copies the editors into a scratch entry, recalculates it when auto calculation is on and
     * shows the new calculated values and the fields' dependence visibility.
     */
    private void onFieldChanged(Node node, EntryField field) {
        if (fieldChangeListener != null) {
            fieldChangeListener.accept(node, field);
        }
        // The copy uses the entry's own templates and UUID, so the real entry keeps its values
        // while the editors change.
        Entry scratch = entry.copy(entry.getFields().stream().map(EntryField::getTemplate).collect(Collectors.toList()), entry.getUUID());
        scratch.getFields().forEach(f -> {
            Node n = fieldNodes.get(f.getTemplate().getUuid());
            // Script fields are skipped here because their values come from calc, not from the
            // editor.
            if (n != null && !(f.getController() instanceof ScriptFieldControllerBase)) {
                f.getController().saveCardEdit(n, f);
            }
        });
        if (enableAutoCalc) {
            scratch.calc();
            // Calculated values are written back into the script field editors, so the form shows
            // the recalculated results.
            scratch.getFields().stream().filter(f -> f.getController() instanceof ScriptFieldControllerBase).forEach(f -> {
                Node n = fieldNodes.get(f.getTemplate().getUuid());
                if (n != null) {
                    f.getController().setCardEditValue(f, n, f.getStringValue());
                }
            });
        }
        // Dependence visibility follows the edited values even when auto calculation is off.
        updateDependVisibility(scratch);
    }

    private void updateDependVisibility(Entry values) {
        values.getFields().stream().filter(f -> f.getTemplate().isHaveDepend()).forEach(f -> {
            Node node = fieldNodes.get(f.getTemplate().getUuid());
            // The field's parent is hidden and unmanaged so that it takes no space. A node not yet
            // placed in a parent is skipped.
            if (node != null && node.getParent() != null) {
                boolean visible = !values.isInvisibleBecauseDependence(f);
                node.getParent().setVisible(visible);
                node.getParent().setManaged(visible);
            }
        });
    }

    /** The page shown in step mode, or null when the form is not built in steps. */
    public EntryPages.EntryPage getCurrentStepPage() {
        return stepPages.isEmpty() ? null : stepPages.get(step);
    }

    public boolean hasNextStep() {
        // With three step pages, steps 0 and 1 have a next one. With no step pages, size minus one
        // is -1 and this is false.
        return step < stepPages.size() - 1;
    }

    public boolean hasPreviousStep() {
        return step > 0 && !stepPages.isEmpty();
    }

    public void nextStep() {
        // At the last step this does nothing, and previousStep likewise does nothing at the first.
        if (hasNextStep()) {
            step++;
            showStep();
        }
    }

    public void previousStep() {
        if (hasPreviousStep()) {
            step--;
            showStep();
        }
    }

    private void showStep() {
        for (int i = 0; i < stepNodes.size(); i++) {
            // Hidden steps are also unmanaged, so only the current page takes room in the form.
            stepNodes.get(i).setVisible(i == step);
            stepNodes.get(i).setManaged(i == step);
        }
    }
}
