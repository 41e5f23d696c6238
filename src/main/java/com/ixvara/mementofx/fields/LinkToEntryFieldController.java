/*
 * Manages a field whose value is an ordered list of entry UUIDs (refs) pointing into another
 * library, or into its own library, named by the template's string content. The template's JSON
 * options hold a relation type, which caps a field at one link or allows many, and optional
 * attribute templates. Attribute values for each link are kept in a RelationAttributes map keyed
 * by the link's position. In edit mode a ListView with id "list" holds the linked entries, and
 * saveCardEdit writes its order back as refs. It also rebuilds attributes from the AttributeSource
 * stored on the "edit_attributes" button, and the same refs feed text values, scripting, CSV
 * export, table columns and a shadow SQL column for single-valued relations.
 */
package com.ixvara.mementofx.fields;

import com.google.api.client.util.Base64;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.LinkToEntryFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.LinkAttributesDialog;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.EntryFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.MultipleValuesGroupBuilder;
import com.ixvara.mementofx.script.JavaScriptFieldEvaluator;
import com.ixvara.mementofx.script.RelationAttributesScriptSource;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.sql.ShadowDatabase;
import com.ixvara.mementofx.triggers.RelationTriggersHelper;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.LinkedEntriesListViewBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.LinkToEntryTableCell;
import com.ixvara.mementofx.utils.AlphanumComparator;
import com.ixvara.mementofx.utils.LibraryHelper;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.json.JSONException;
import org.json.JSONObject;
import org.kordamp.ikonli.javafx.FontIcon;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class LinkToEntryFieldController extends FieldControllerBase implements IIndexField, ICalcValue, IImportedField, IFieldPropertiesEx, IAttributesHostField, IMultipleValuesFieldType {

  /**
   * Relation type codes saved in the field's JSON options: 1 and 2 limit the field to one linked
   * entry (see getMaxValuesCount), while 0 allows any number.
   */
  public static int RELATION_TYPE_MANY_TO_MANY = 0;
  public static int RELATION_TYPE_ONE_TO_MANY  = 1;
  public static int RELATION_TYPE_ONE_TO_ONE   = 2;

  @Override
  public String getTitle() {
    return "field.type.entry";
  }

  /**
   * Read-only card: the linked entries are resolved and computed through getComputedEntries before
   * the list is built.
   */
  @Override
  public Node createCardView(EntryField field, Pane parent) {
    String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
    List<Entry> entries = getComputedEntries(field, slaveLibraryUUID);
    return new LinkedEntriesListViewBuilder(slaveLibraryUUID, 3, getSlaveLibraryAccessManager(slaveLibraryUUID),
      new AttributeSource(field, entries, false)).defaultContextMenu(true, false).build(entries);
  }

  /**
   * Same result as getEntries, but ScriptHelper.calc runs over the resolved entries first so their
   * computed values are filled in before display.
   */
  public List<Entry> getComputedEntries(EntryField field, String slaveLibraryUUID) {
    List<Entry> entries = getEntries(field, slaveLibraryUUID);
    new ScriptHelper().calc(entries);
    return entries;
  }

  /**
   * Resolves each ref against the slave library in ref order and drops refs whose entry can't be
   * found. Null refs give a new mutable empty list, so callers may add to the result.
   */
  public List<Entry> getEntries(EntryField field, String slaveLibraryUUID) {
    return field.getContent().getRefs() != null ?
      getSlaveEntryUUIDs(field).stream()
        .map(uuid -> ModelUtils.getEntry(slaveLibraryUUID, uuid))
        .filter(Objects::nonNull)
        .collect(Collectors.toList()) : new ArrayList<>();
  }

  /**
   * Static so it can be used without a controller instance; false when the field holds no refs at
   * all.
   */
  public static boolean isHaveLink(EntryField field, String entryUUID) {
    return field.getContent().getRefs() != null && field.getContent().getRefs().contains(entryUUID);
  }

  @Override
  public String getAttributeNameDelimiter() {
    return ":";
  }

  public int getRefsCount(EntryField field) {
    return field.getContent().getRefs() != null ? field.getContent().getRefs().size() : 0;
  }

  @Override
  public boolean isVisible(EntryField field) {
    // Hidden when no linked library is configured, when the library is not in the database (null
    // manager), or when the user may not read it.
    String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
    if( slaveLibraryUUID == null )
      return false;
    LibraryAccessManager slam = getSlaveLibraryAccessManager(slaveLibraryUUID);
    return slam != null && slam.canRead().get();
  }

  /**
   * Builds Up, Down and, when attributes exist, Edit attributes items. A move takes all selected
   * entries as one block, removes them, reinserts them together one step away from the lowest
   * selected index, then reselects the block. Up is disabled whenever row 0 is selected and Down
   * whenever the last row is selected.
   */
  private List<MenuItem> createEntryListContextMenuItems(ListView<Entry> listView, EntryField field, AttributeSource attributesSource) {
    List<MenuItem> menuItems = new ArrayList<>();
    MenuItem upMenuItem = UIUtils.createMenuItem("edit_library.field.up", null, event -> {
      ObservableList<Entry> items = listView.getItems();
      List<Entry> selectedItems = new ArrayList<>(listView.getSelectionModel().getSelectedItems());
      List<Integer> selectedIndices = new ArrayList<>(listView.getSelectionModel().getSelectedIndices());
      if (selectedIndices.isEmpty()) {
        return;
      }

      List<Integer> sortedSelectedIndices = new ArrayList<>(selectedIndices);
      Collections.sort(sortedSelectedIndices);
      int firstSelectionIndex = sortedSelectedIndices.get(0);
      // Up puts the block one slot above its first member. For items A,B,C,D with C,D selected,
      // the first index is 2; removal leaves A,B, inserting at 1 gives A,C,D,B, and rows 1 to 2
      // are reselected because selectRange's end is exclusive.
      int indexToInsertAtAfterRemoval = firstSelectionIndex <= 0 ? firstSelectionIndex : firstSelectionIndex - 1;

      items.removeAll(selectedItems);
      items.addAll(indexToInsertAtAfterRemoval, selectedItems);

      listView.getSelectionModel().clearSelection();
      listView.getSelectionModel().selectRange(indexToInsertAtAfterRemoval, indexToInsertAtAfterRemoval + selectedItems.size());
    },
      Bindings.createBooleanBinding(() -> listView.getSelectionModel().getSelectedIndices().contains(0), listView.getSelectionModel().getSelectedIndices()),
      null);
    menuItems.add(upMenuItem);

    MenuItem downMenuItem = UIUtils.createMenuItem("edit_library.field.down", null, event -> {
      ObservableList<Entry> items = listView.getItems();
      List<Entry> selectedItems = new ArrayList<>(listView.getSelectionModel().getSelectedItems());
      List<Integer> selectedIndices = new ArrayList<>(listView.getSelectionModel().getSelectedIndices());
      if (selectedIndices.isEmpty()) {
        return;
      }

      List<Integer> sortedSelectedIndices = new ArrayList<>(selectedIndices);
      Collections.sort(sortedSelectedIndices);
      int firstSelectionIndex = sortedSelectedIndices.get(0);
      // szRest counts items that would follow the block if it were contiguous; when none remain
      // the block is put back at its own index. For A,B,C,D with A,B selected, szRest = 4-0-2 = 2,
      // removal leaves C,D, and inserting at 1 gives C,A,B,D.
      int szRest = items.size() - firstSelectionIndex - selectedIndices.size();
      int indexToInsertAtAfterRemoval = szRest <= 0 ? firstSelectionIndex : firstSelectionIndex + 1;

      items.removeAll(selectedItems);
      items.addAll(indexToInsertAtAfterRemoval, selectedItems);

      listView.getSelectionModel().clearSelection();
      listView.getSelectionModel().selectRange(indexToInsertAtAfterRemoval, indexToInsertAtAfterRemoval + selectedItems.size());
    },
    Bindings.createBooleanBinding(() -> listView.getSelectionModel().getSelectedIndices().contains(listView.getItems().size() - 1), listView.getSelectionModel().getSelectedIndices()),
    null);
    menuItems.add(downMenuItem);

    // The dialog edits one entry, so this item is enabled only while exactly one entry is
    // selected.
    if( attributesSource.isHaveAttributes() ) {
      MenuItem editAttributesMenuItem =
        UIUtils.createMenuItem("edit_attributes", null, event -> openEditAttributesDialog(field, attributesSource, listView),
        Bindings.size(listView.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null);
      menuItems.add(editAttributesMenuItem);
    }
    return menuItems;
  }


  /**
   * Builds the edit widget: the "list" ListView plus Create, Select and, with attributes, an
   * Attributes button. Other methods find the list by id "list" and the attribute source through
   * the "edit_attributes" button's user data, so both ids must stay as they are.
   */
  @Override
  public Node createCardEdit(EntryField field, Pane parent) {
    String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
    LibraryAccessManager slam = getSlaveLibraryAccessManager(slaveLibraryUUID);
    List<Entry> entries = getComputedEntries(field, slaveLibraryUUID);
    new ScriptHelper().calc(entries);
    AttributeSource attributesSource = new AttributeSource(field, entries, true);

    ListView<Entry> entryListView = new LinkedEntriesListViewBuilder(slaveLibraryUUID, 3, slam, attributesSource)
      .defaultContextMenu(true, true,
        l -> createEntryListContextMenuItems(l, field, attributesSource))
      .dragAndDropAllowed(true)
      .build(entries);

    entryListView.setId("list");
    // An empty list is hidden and dropped from layout, so the buttons move up in its place.
    entryListView.visibleProperty().bind(Bindings.size(entryListView.getItems()).isNotEqualTo(0));
    entryListView.managedProperty().bind(entryListView.visibleProperty());

    VBox container = new VBox(5);
    container.getChildren().add(entryListView);

    Button selectButton = new Button(CommonStrings.getString("select"), new FontIcon("fth-menu"));
    selectButton.setOnAction(event -> {
      // Multiple picks are allowed only for many-to-many relations, and one-to-one relations get
      // the filter from createSelectionFilter. Picked entries are appended, and default attribute
      // values are added for them so attribute positions keep step with the list.
      List<Entry> selectedEntries =
        MementoApp.app.openSelectEntry(getSlaveLibraryUUID(field.getTemplate()), ((Node) event.getSource()).getScene().getWindow(),
          createSelectionFilter(field.getTemplate()), !isRelationTypeOne(field.getTemplate()));
      if (selectedEntries != null) {
        entryListView.getItems().addAll(selectedEntries);
        if( attributesSource.isHaveAttributes() ) {
          attributesSource.addDefaultAttributes(selectedEntries);
        }
      }
    });
    selectButton.setMinWidth(110.0);

    Button createButton = new Button(CommonStrings.getString("create"), new FontIcon("fth-plus"));
    createButton.setOnAction(event -> createEntry(field, entryListView, attributesSource));
    // Shown only when the slave library exists and the user may create entries in it; managed
    // follows visible so a hidden button takes no space.
    createButton.setVisible(slam != null && slam.canCreate().get());
    createButton.setManaged(createButton.isVisible());
    createButton.setMinWidth(110.0);

    HBox buttons = new HBox(5, createButton, selectButton);
    container.getChildren().add(buttons);

    Button editAttrButton;
    if( attributesSource.isHaveAttributes() ) {
      editAttrButton = new Button(CommonStrings.getString("attributes"), new FontIcon("fth-edit"));
      editAttrButton.setMinWidth(110.0);
      editAttrButton.setId("edit_attributes");
      editAttrButton.setOnAction(event -> openEditAttributesDialog(field, attributesSource, entryListView));
      // The AttributeSource rides on this button so getAttributesSource can recover it from the
      // node tree when saving or triggering.
      editAttrButton.setUserData(attributesSource);
      // The dialog works on the selected entry, so the button is disabled while nothing is
      // selected.
      editAttrButton.disableProperty().bind(entryListView.getSelectionModel().selectedItemProperty().isNull());
      buttons.getChildren().add(editAttrButton);

      // Here only Create and Select follow the count limit, so the Attributes button stays
      // reachable once the single allowed link exists; Select mirrors Create's visibility.
      createButton.visibleProperty().bind(createVisibleEditButtonBinding(field, entryListView));
      createButton.managedProperty().bind(createButton.visibleProperty());
      selectButton.visibleProperty().bind(createButton.visibleProperty());
      selectButton.managedProperty().bind(selectButton.visibleProperty());
    } else {
      editAttrButton = null;
      // Without attributes the whole button row hides once the list reaches its maximum count, for
      // example after one entry in a one-to-many field.
      buttons.visibleProperty().bind(createVisibleEditButtonBinding(field, entryListView));
      buttons.managedProperty().bind(buttons.visibleProperty());
    }

    final RelationTriggersHelper relationTriggersHelper = new RelationTriggersHelper(field.getTemplate());
    // Kept in the list's properties so trigger(Node, ...) can later find the same helper that has
    // been collecting list changes.
    entryListView.getProperties().put("relation_trigger_helper", relationTriggersHelper);

    //call triggers for new entries and attributes
    //fixme: one change can have added and removed items
    entryListView.getItems().addListener((ListChangeListener<Entry>) change -> {
      // Each sub-change hands added entries to the helper, or removed entries together with the
      // attribute source. A set() from openEditAttributesDialog also reports itself as added, so
      // it reaches the add branch.
      while( change.next() ) {
        if( change.wasAdded() ) {
          relationTriggersHelper.add(change.getAddedSubList());
        } else if( change.wasRemoved() ) {
          relationTriggersHelper.deleted(change.getRemoved(), attributesSource);
        }
      }
    });

    // The listener ignores its change argument, so it is called once with null to set the initial
    // state before being registered. Select is disabled while more than one row is selected.
    ListChangeListener<Integer> listChangeListener = change -> selectButton.setDisable(entryListView.getSelectionModel().getSelectedIndices().size() > 1);
    listChangeListener.onChanged(null);
    entryListView.getSelectionModel().getSelectedIndices().addListener(listChangeListener);
    entryListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    return container;
  }

  /**
   * True while the list holds fewer items than getMaxValuesCount. For an empty one-to-many field 0
   * < 1 is true, and after one link 1 < 1 is false.
   */
  public BooleanBinding createVisibleEditButtonBinding(EntryField field, ListView<Entry> entryListView) {
    return Bindings.size(entryListView.getItems()).lessThan(getMaxValuesCount(field.getTemplate()));
  }

  /**
   * Runs relation triggers for the edit widget under node. Entries passed to build() were added
   * before the items listener existed, so for a new entry they reach the helper only here. Returns
   * the helper so the caller can read isCanceled.
   */
  public RelationTriggersHelper trigger(Node node, Entry masterItem, TriggerMoments moment, boolean newEntry) {
    ListView<Entry> entryListView = (ListView<Entry>) node.lookup("#list");
    RelationTriggersHelper relationTriggersHelper = (RelationTriggersHelper) entryListView.getProperties().get("relation_trigger_helper");

    if( newEntry ) { //hmm, workaround, firstly entries added to listView and only after trigger added
      relationTriggersHelper.add(entryListView.getItems());
    }
    relationTriggersHelper.trigger(masterItem, moment, getAttributesSource(node));
    return relationTriggersHelper;
  }

  /**
   * Calls trigger for each link field of the entry that has a node in the layout and skips the
   * rest. forEach does not stop on a cancel, so every field still runs. The AtomicBoolean lets the
   * lambda record a cancel, and the result is false if any helper was canceled.
   */
  public static boolean trigger(Entry entry, EntryLayoutBuilder entryLayoutBuilder, TriggerMoments moment, boolean newEntry ) {
    AtomicBoolean canceled = new AtomicBoolean(false);
    getLinkToEntryFieldsStream(entry)
      .forEach(f -> {
        Node fieldNode = entryLayoutBuilder.getFieldNode(f);
        if( fieldNode != null ) {
          RelationTriggersHelper wasCanceledBy = ((LinkToEntryFieldController) f.getTemplate().getController()).trigger(fieldNode, entry, moment, newEntry);
          if (wasCanceledBy.isCanceled()) {
            canceled.set(true);
          }
        }
      });
    return !canceled.get();
  }

  /**
   * Null when the field has no attribute templates, because the "edit_attributes" button is
   * created only in that case.
   */
  private AttributeSource getAttributesSource(Node node) {
    Node editAttrButton = node.lookup("#edit_attributes");
    return editAttrButton != null ? (AttributeSource) editAttrButton.getUserData() : null;
  }

  /**
   * Loads the attribute fields of the single selected entry into the dialog; on OK the edited list
   * replaces that entry's value in the attribute map.
   */
  private void openEditAttributesDialog(EntryField field, AttributeSource attributesSource, ListView<Entry> entryListView) {
    Entry entry = entryListView.getSelectionModel().getSelectedItem();
    List<EntryField> attrFields = attributesSource.call(entry);
    LinkAttributesDialog attributesDialog = new LinkAttributesDialog(LibraryHelper.getLocalLibrary(field.getTemplate()), attrFields);
    attributesDialog.setTitle(String.format(CommonStrings.getString("edit_attributes_dialog_title"), entry.getTitle()));
    attributesDialog.showAndWait().ifPresent(entryFields -> {
      attributesSource.attributesMap.put(entry, new ArrayList<>(entryFields));
      entryListView.getItems().set(entryListView.getItems().indexOf(entry), entry); //notify listener to save attribute values
    });
  }

  @Override
  public boolean bindEditValidator(Node node, BooleanProperty property) {
    // The field counts as valid only while at least one entry is linked.
    property.bind(Bindings.size(((ListView) node.lookup("#list")).getItems()).isNotEqualTo(0));
    return true;
  }

  @Override
  public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
    ((ListView) node.lookup("#list")).getItems().addListener((ListChangeListener<Entry>) c -> listener.call(field));
  }

  /**
   * For one-to-one relations, candidates already linked from any entry of the master library are
   * excluded; the other types accept every entry.
   */
  private Predicate<Entry> createSelectionFilter(FieldTemplate template) {
    LinkToEntryFieldController templateController = (LinkToEntryFieldController) template.getController();
    if(templateController.isRelationTypeOneToOne(template)) {
      return new RelationOneToOneFilter(template);
    }
    return e -> true;
  }

  @Override
  public IFieldParser getFieldParser() {
    return new LinkToEntryFieldParser();
  }

  /**
   * Titles are looked up in the shared entries cache, skipping null refs and refs with no cached
   * entry. The result is an empty list when there are no refs or no library is configured.
   */
  @Override
  public List<String> getStringValues(EntryField field) {
    if( field.getContent().getRefs() == null ) {
      return Collections.emptyList();
    }
    String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
    if( slaveLibraryUUID == null ) {
      return Collections.emptyList();
    }

    Map<String, Entry> slaveEntries = ModelCache.INSTANCE.getEntriesCache().getUnchecked(slaveLibraryUUID);
    return getSlaveEntryUUIDs(field).stream()
      .filter(Objects::nonNull)
      .map(slaveEntries::get)
      .filter(Objects::nonNull)
      .map(Entry::getTitle)
      .toList();
  }

  /**
   * Predicate for one-to-one selection. The set of taken refs is built on the first test and
   * reused for every later test on the same instance.
   */
  private static class RelationOneToOneFilter implements Predicate<Entry> {

    private Set<String> refs;
    private FieldTemplate masterTemplate;

    public RelationOneToOneFilter(FieldTemplate masterTemplate) {
      this.masterTemplate = masterTemplate;
    }

    @Override
    public boolean test(Entry entry) {
      if( refs == null ) {
        // Collects refs from each entry of the master library whose status is 0 and which stores
        // this field, rebuilding an EntryField from the stored field data.
        refs = Database.DB.entries(masterTemplate.getLibUUID()).values().stream()
          .filter(e -> e.getStatus() == 0)
          .map(e -> e.getFieldByNumber(masterTemplate.getNumber()))
          .filter(Objects::nonNull)
          .map(fm -> EntryField.create(masterTemplate, fm))
          .filter(f -> f.getContent().getRefs() != null)
          .flatMap(f -> f.getContent().getRefs().stream())
          .collect(Collectors.toSet());
      }
      // An entry passes only if no master entry links it yet; if some entry already links X, X is
      // rejected.
      return !refs.contains(entry.getUUID());
    }
  }

  /**
   * Builds a new manager on each call over an empty observable list. It returns null when the
   * library UUID is unknown, which callers check.
   */
  private LibraryAccessManager getSlaveLibraryAccessManager(String slaveLibraryUUID) {
    LocalLibrary slaveLibrary = Database.DB.libraries().get(slaveLibraryUUID);
    return slaveLibrary != null ? new LibraryAccessManager(slaveLibrary, FXCollections.observableArrayList()) : null;
  }

  /**
   * Opens a modal editor for a fresh empty entry of the slave library. The entry is linked only if
   * the database holds it after the dialog closes, so an edit that is never saved links nothing.
   */
  public void createEntry(EntryField field, ListView<Entry> entryListView, AttributeSource attributesSource) {
    String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
    LocalLibrary slaveLibrary = Database.DB.libraries().get(slaveLibraryUUID);
    if( slaveLibrary == null ) {
      new Alert(Alert.AlertType.ERROR, CommonStrings.getString("error.linked_library_not_found"), ButtonType.CLOSE).showAndWait();
      return;
    }

    Entry entry = Entry.createEmpty(ModelUtils.getFields(slaveLibraryUUID), slaveLibraryUUID);
    Stage editStage = MementoApp.app.createEditEntryStage(slaveLibrary, entry);
    editStage.initOwner(entryListView.getScene().getWindow());
    editStage.initModality(Modality.WINDOW_MODAL);
    editStage.showAndWait();

    if( Database.DB.entries(slaveLibraryUUID).containsKey(entry.getUUID()) ) {
      entryListView.getItems().add(entry);
      if( attributesSource.isHaveAttributes() ) {
        attributesSource.addDefaultAttributes(entry);
      }
    }
  }

  /**
   * The node may be the ListView itself or a container holding one with id "list"; the event
   * applies its change to that list.
   */
  public void onChangeEntry(Node node, ChangeEntryEvent e) {
    ListView<Entry> listView = (ListView<Entry>)(node instanceof ListView ? node : node.lookup("#list"));
    e.applyToListView(listView);
  }

  /**
   * Refs are replaced by the list's UUIDs in their current order, so Up/Down reordering is what
   * gets stored. An empty string content gets a random UUID, and later saves keep that first
   * value.
   */
  @Override
  public void saveCardEdit(Node node, EntryField field) {
    ObservableList<Entry> entries = ((ListView<Entry>) node.lookup("#list")).getItems();
    field.getContent().setRefs(entries.stream().map(Entry::getUUID).collect(Collectors.toList()));
    if( StringUtils.isEmpty(field.getContent().getStringContent()))
      field.getContent().setStringContent(UUID.randomUUID().toString());

    // Attributes are rebuilt from the list only when the edit widget has an attribute source.
    AttributeSource attrSource = getAttributesSource(node);
    if( attrSource != null ) {
      setAttributes(field.getContent(), attrSource.createAttributes(entries));
    }
  }


  /**
   * Appends one ref, then stores default attribute content for it; the string content gets a
   * random UUID the same way as in saveCardEdit.
   */
  public void addEntry(EntryField field, String entryUUID) {
    field.getContent().addRef(entryUUID);
    if( StringUtils.isEmpty(field.getContent().getStringContent())) {
      field.getContent().setStringContent(UUID.randomUUID().toString());
    }
    addDefaultAttributes(field);
  }

  private void addDefaultAttributes(EntryField field) {
    List<FieldTemplate> attrTemplates = getAttributeTemplates(field.getTemplate());
    if( attrTemplates.size() > 0 ) {
      RelationAttributes attributes = (RelationAttributes) getAttributes(field.getContent());
      if( attributes == null ) {
        attributes = new RelationAttributes();
      }
      // The new ref is the last one, so its attribute index is count-1. With two existing refs,
      // adding a third stores defaults under index 2, with keys of the form "2_" plus the template
      // UUID.
      int index = getRefsCount(field) - 1;
      for (FieldTemplate t : attrTemplates) {
        attributes.put(index, t.getUuid(), t.getController().createDefaultEmptyContent(t));
      }
      setAttributes(field.getContent(), attributes);
    }
  }

  @Override
  public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
    return FieldTitlePosition.ABOVE;
  }

  @Override
  public String getCode() {
    return "ft_lib_entry";
  }

  /**
   * Same resolution as getStringValues joined with ", ", giving for example "Alpha, Beta"; the
   * result is "" when there are no refs or no library is configured.
   */
  @Override
  public String getStringValue(EntryField field) {
    if( field.getContent().getRefs() == null ) {
      return "";
    }
    String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
    if( slaveLibraryUUID == null ) {
      return "";
    }
    Map<String, Entry> slaveEntries = ModelCache.INSTANCE.getEntriesCache().getUnchecked(slaveLibraryUUID);
    return getSlaveEntryUUIDs(field).stream()
      .filter(Objects::nonNull)
      .map(slaveEntries::get)
      .filter(Objects::nonNull)
      .map(Entry::getTitle)
      .collect(Collectors.joining(", "));
  }

  @Override
  public boolean isEmptyValue(EntryField field) {
    // Null refs and an empty ref list both count as empty.
    return field.getContent().getRefs() == null || field.getContent().getRefs().isEmpty();
  }

  @Override
  public int compare(EntryField field1, EntryField field2) {
    // Orders fields by their joined titles using alphanumeric comparison, so "Item 2" sorts before
    // "Item 10".
    return AlphanumComparator.instance.compare(getStringValue(field1), getStringValue(field2));
  }


  /**
   * The template's string content holds the linked library's UUID. Until restoreRelations runs it
   * can instead be "self" or "_index_" followed by JSON.
   */
  public static String getSlaveLibraryUUID(FieldTemplate template) {
    return template.getContent().getStringContent();
  }

  /**
   * URL-safe Base64 of the UUID string's bytes in the platform default charset; setShadowValue
   * encodes entry UUIDs the same way.
   */
  public static String getSlaveLibraryUUID64(FieldTemplate template) {
    String libraryUUID = template.getContent().getStringContent();
    return libraryUUID == null ? null : Base64.encodeBase64URLSafeString(libraryUUID.getBytes());
  }

  public void setSlaveLibraryUUID(FieldTemplate template, LocalLibrary library) {
    // A null library clears the link target.
    template.getContent().setStringContent(library != null ? library.getUuid() : null);
  }

  /**
   * Returns the stored list itself, which may be null; most callers check getRefs before using it.
   */
  public List<String> getSlaveEntryUUIDs(EntryField field) {
    return field.getContent().getRefs();
  }

  @Override
  public IFieldFilter getFilter() {
    return new EntryFieldFilter();
  }

  /**
   * Wraps each linked entry for scripts. In a trigger scope each entry becomes a JSEntry whose
   * attribute changes are written back to this field and saved through the master entry. Elsewhere
   * it becomes a read-only wrapper whose attribute source has no callback. Each wrapper gets scope
   * as its prototype and parent.
   */
  @Override
  public Object getJavaScriptValue(EntryField field, Scriptable scope) {
    List<Entry> entries = getEntries(field, getSlaveLibraryUUID(field.getTemplate()));
    final AttributeSource attributeSource = new AttributeSource(field, entries, true);
    return new ScriptableList(scope, entries.stream().map(e -> {
      //todo:  scope extended with TriggerScript return copy of entry, event changes and save always performed
      if( ScriptableObject.getTopLevelScope(scope) instanceof TriggerScriptScope ) {
        // The scope object itself is used as the master entry, so this path expects scope to be
        // the JSEntry of the entry that owns the field.
        JSEntry masterEntry = (JSEntry) scope;
        JSEntry jse = new JSEntry();
        jse.init(e);
        if( attributeSource.isHaveAttributes() ) {
          jse.setAttributesScriptSource(new RelationAttributesScriptSource(attributeSource, (f, s) -> {
            // The callback rebuilds attributes for the whole linked list from the shared source,
            // stores them in the field content, then asks the master entry to save the field.
            field.getTemplate().getController().setAttributes(field.getContent(), ((AttributeSource) s).createAttributes(entries));
            masterEntry.saveIfPersist(field);
          }));
        }
        ScriptRuntime.setObjectProtoAndParent(jse, scope);
        return (Object) jse;
      } else {
        JavaScriptFieldEvaluator.JSEntryReadOnly jse = new JavaScriptFieldEvaluator.JSEntryReadOnly();
        if( attributeSource.isHaveAttributes() ) {
          jse.setAttributesScriptSource(new RelationAttributesScriptSource(attributeSource, null));
        }
        jse.option(e);
        ScriptRuntime.setObjectProtoAndParent(jse, scope);
        return jse;
      }
    }).collect(Collectors.toList()));
  }

  /**
   * Attribute templates are read from this field's own JSON options.
   */
  @Override
  public List<FieldTemplate> getAttributeTemplates(FieldTemplate template) {
    return getAttributeTemplates(template, getLibraryEntryJsonOptions(template));
  }

  /**
   * Strips the 7-character "_index_" prefix, parses the rest as JSON and returns its "t" value.
   * Any parse failure or missing key gives null.
   */
  private String getLinkedReadOnlyLibraryTitle(String slaveLibUUID) {
    try {
      JSONObject json = new JSONObject(slaveLibUUID.substring(7));
      return json.getString("t");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Builds the property sheet: the linked library choice, the relation type, then the common
   * required, unique, readonly, description and colorize properties.
   */
  @Override
  public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
    String slaveLibUUID = getSlaveLibraryUUID(template);

    FieldPropertiesBuilder builder = new FieldPropertiesBuilder();
    // An "_index_" value means the target is not yet restored, so the library is shown fixed by
    // its stored title and the setter ignores changes.
    if( slaveLibUUID != null && slaveLibUUID.startsWith("_index_") ) { //readonly library
      String slaveLibTitle = getLinkedReadOnlyLibraryTitle(slaveLibUUID);
      builder.add(new SingleChoiceFieldPropertyItem("library", String.class, slaveLibTitle,
        o -> {},
        FXCollections.observableArrayList(slaveLibTitle),
        new DefaultStringConverter()));
    } else {
      ObservableList<LocalLibrary> libraries = FXCollections.observableArrayList(Database.DB.listEnabledLibraries());
      // The template's own library is removed, then added back at the top as a "self" wrapper
      // carrying the same UUID, so picking it stores this library's UUID.
      libraries.removeIf(l -> l.getUuid().equals(template.getLibUUID()));

      LocalLibrary selfWrapper = new LocalLibrary(template.getLibUUID(), "", "");
      selfWrapper.setTitle(CommonStrings.getString("self"));
      libraries.add(0, selfWrapper);

      // A stored "self" and the own UUID both select the wrapper, since the wrapper is part of the
      // list searched. An unknown UUID leaves nothing selected.
      LocalLibrary selected = slaveLibUUID != null ?
        ("self".equals(slaveLibUUID) ? selfWrapper : libraries.stream().filter(l -> l.getUuid().equals(slaveLibUUID)).findFirst().orElse(null)) : null;
      builder.add(new SingleChoiceFieldPropertyItem("library", LocalLibrary.class, selected,
        o -> setSlaveLibraryUUID(template, o), libraries, new TitledObjectStringConverter<>()));
    }

    // The relation type is offered as 0, 1 and 2, labeled through "relation_type." string keys,
    // and a change is written into the JSON options at once.
    return builder.add(new SingleChoiceFieldPropertyItem("relation_type", int.class, getRelationType(template),
      t -> saveJsonOptions(template, getLibraryEntryJsonOptions(template).setRelationType(t)),
      FXCollections.observableArrayList(RELATION_TYPE_MANY_TO_MANY, RELATION_TYPE_ONE_TO_MANY, RELATION_TYPE_ONE_TO_ONE),
      TextUtils.creteStringConverter(s -> CommonStrings.getString("relation_type." + s))))
      .addRequired(template).addUnique(template).addReadonly(template).addDescription(template).addColorize(template)
      .build();
  }

  /**
   * Resolves placeholder targets on link fields. For "_index_" the JSON "i" picks a library by
   * position in the given list, and "self" becomes the field's own library UUID. Templates are
   * changed in place, and the returned list holds only those resolved. Fields with bad JSON, an
   * index out of range or an ordinary UUID are left out; for example i=1 with two libraries gives
   * the second library's UUID, while i=2 is dropped.
   */
  public static List<FieldTemplate> restoreRelations(List<FieldTemplate> fields, List<LocalLibrary> libraries) {
    return fields.stream().filter(f -> f.getController() instanceof LinkToEntryFieldController && getSlaveLibraryUUID(f) != null)
      .filter(f -> {
        String slaveLibUUID = getSlaveLibraryUUID(f);
        if( slaveLibUUID.startsWith("_index_") ) {
          try {
            JSONObject json = new JSONObject(slaveLibUUID.substring(7));
            int index = json.getInt("i");
            if( index < 0 || index >= libraries.size() ) {
              return false;
            }

            f.getContent().setStringContent(libraries.get(index).getUuid());
            return true;
          } catch (Exception e) {
            return false;
          }
        } else if( slaveLibUUID.equals("self") ) {
          f.getContent().setStringContent(f.getLibUUID());
          return true;
        }
        return false;
      }).toList();
  }

  /**
   * JSON options for this field: the relation type plus the inherited attribute-template settings.
   */
  public static class LibraryEntryFieldJsonOptions extends IAttributesHostField.AttributesHostFieldJsonOptions {
    public int relationType;

    public LibraryEntryFieldJsonOptions setRelationType(int relationType) {
      this.relationType = relationType;
      return this;
    }
  }

  /**
   * The cast holds because getJsonOptionsClass names this options class.
   */
  private LibraryEntryFieldJsonOptions getLibraryEntryJsonOptions(FieldTemplate template) {
    return (LibraryEntryFieldJsonOptions) getJsonOptions(template);
  }

  @Override
  public Class<? extends FieldControllerBase.FieldJsonOptionBase> getJsonOptionsClass() {
    return LibraryEntryFieldJsonOptions.class;
  }

  public int getRelationType(FieldTemplate template) {
    return ((LibraryEntryFieldJsonOptions) getJsonOptions(template)).relationType;
  }

  /**
   * Both one-to-many and one-to-one allow only one linked entry in this field.
   */
  public boolean isRelationTypeOne(FieldTemplate template) {
    int relationType = getRelationType(template);
    return relationType == RELATION_TYPE_ONE_TO_MANY || relationType == RELATION_TYPE_ONE_TO_ONE;
  }

  /**
   * Static so any template can be tested; false for templates whose controller is another type.
   */
  public static boolean isManyToMany(FieldTemplate template) {
    return template.getController() instanceof LinkToEntryFieldController controller &&
      controller.getRelationType(template) == RELATION_TYPE_MANY_TO_MANY;
  }

  public boolean isRelationTypeOneToOne(FieldTemplate template) {
    return getRelationType(template) == RELATION_TYPE_ONE_TO_ONE;
  }

  /**
   * The limit that createVisibleEditButtonBinding compares the list size against.
   */
  protected int getMaxValuesCount(FieldTemplate template) {
    return isRelationTypeOne(template) ? 1: Integer.MAX_VALUE;
  }

  /**
   * Forwards the event to the edit node of each link field shown in the layout; fields without a
   * node are skipped.
   */
  public static void processOnChangeEntryEvent(ChangeEntryEvent event, Entry entry, EntryLayoutBuilder entryLayoutBuilder) {
    getLinkToEntryFieldsStream(entry).forEach(f -> {
      Node fieldNode = entryLayoutBuilder.getFieldNode(f);
      if( fieldNode != null ) {
        ((LinkToEntryFieldController)f.getTemplate().getController()).onChangeEntry(fieldNode, event);
      }
    });
  }

  private static Stream<EntryField> getLinkToEntryFieldsStream(Entry entry) {
    return entry.getFields().stream().filter(f -> f.getTemplate().getController() instanceof LinkToEntryFieldController);
  }

  /**
   * Tells the base class to read stored attributes as RelationAttributes.
   */
  @Override
  protected Class<?> getAttributesClass() {
    return RelationAttributes.class;
  }


  //fixme: attributes structure is weak (index), need update
  public static class RelationAttributes implements Serializable {

    /**
     * Values are FieldContent serialized with Gson; the attribute of the first ref uses the key
     * "0_" plus the attribute template UUID.
     */
    private HashMap<String, String> attrContent = new HashMap<>(); //refIndex_templateUUID = Content(json)

    /**
     * Overwrites any content already stored for the same index and attribute template.
     */
    public void put(int index, String attrUUID, FieldContent content) {
      attrContent.put(index+"_"+attrUUID, ModelUtils.gson.toJson(content));
    }

    /**
     * The lookup is by position: content stored under index 1 is returned only for the ref now at
     * position 1. A missing key or a JSONException yields defaultContent.
     */
    public FieldContent getAttributeContent(int index, FieldTemplate attrTemplate, FieldContent defaultContent) {
      try {
        String key = index+"_"+attrTemplate.getUuid();
        return attrContent.containsKey(key) ? ModelUtils.gson.fromJson(attrContent.get(key), FieldContent.class) : defaultContent;
      } catch (JSONException e) {
        return defaultContent;
      }
    }

    public boolean isEmpty() {
      return attrContent.isEmpty();
    }
  }

  /**
   * Attribute template read from JSON and tied to its host link template. The host is transient,
   * so Gson does not write it back into the stored JSON.
   */
  public static class FieldAttributeTemplate extends FieldTemplate {

    private String delimiter;
    private transient FieldTemplate template;

    /**
     * The controller is resolved from the deserialized type code and the library UUID is copied
     * from the host, so the attribute behaves like a field of the host's library.
     */
    public static FieldAttributeTemplate create(FieldTemplate template, String jsonAttr, String delimiter) {
      FieldAttributeTemplate attributeTemplate = ModelUtils.gson.fromJson(jsonAttr, FieldAttributeTemplate.class);
      attributeTemplate.setController(FieldControllerBase.getController(attributeTemplate.getTypeCode()));
      attributeTemplate.setLibUUID(template.getLibUUID());
      attributeTemplate.template = template;
      attributeTemplate.delimiter = delimiter;
      return attributeTemplate;
    }

    /**
     * With host "Owner", delimiter ":" and attribute "Since" the result is "Owner:Since".
     */
    @Override
    public String getFullTitle() {
      return template.getTitle() + delimiter + getTitle();
    }
    public FieldTemplate getTemplate() {
      return template;
    }
  }

  /**
   * Gives one attribute field per linked entry that has the requested attribute. Entries lacking
   * it are dropped, so the result can be shorter than the link list and its positions need not
   * match the refs.
   */
  public List<EntryField> getAttributeFields(EntryField field, FieldTemplate attr) {
    List<Entry> entries = getEntries(field, getSlaveLibraryUUID(field.getTemplate()));
    AttributeSource attrSource = new AttributeSource(field, entries, true);
    //todo: all attributes are loaded only to get one
    return entries.stream()
      .map(e -> attrSource.call(e).stream()
        .filter(a -> Objects.equals(a.getTemplate().getUuid(), attr.getUuid()))
        .findFirst()
        .orElse(null))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  @Override
  public String getPropertiesExTitle() {
    return "attributes";
  }

  @Override
  public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
    // On change the current options are reloaded, the new attribute templates stored in them, and
    // the options saved to the template.
    return createAttributesSetupNode(template, (IAttributesHostField.AttributesHostFieldJsonOptions) getJsonOptions(template), (attributes) -> {
      IAttributesHostField.AttributesHostFieldJsonOptions jsonOptions = (IAttributesHostField.AttributesHostFieldJsonOptions) getJsonOptions(template);
      saveAttributeTemplates(jsonOptions, attributes);
      saveJsonOptions(template, jsonOptions);
    });
  }

  @Override
  public boolean isExpandedExNode() {
    return false;
  }

  @Override
  public IFieldExporter getInnerExporter() {
    // Exports the raw slave entry UUIDs joined by commas without spaces, the same form
    // setCardEditValue splits.
    return (field, options) -> {
      return getSlaveEntryUUIDs(field).stream().collect(Collectors.joining(","));
    };
  }

  /**
   * Replaces the list from a comma-separated UUID string and skips unknown UUIDs. Each item is
   * added one by one through peek, firing the list listeners each time. A value that is not a
   * String leaves the list empty.
   */
  @Override
  public void setCardEditValue(EntryField field, Node node, Object value) {
    ListView<Entry> entriesListView = (ListView<Entry>) node.lookup("#list");
    entriesListView.getItems().clear();
    if( value instanceof String) {
      String slaveLibUUID = getSlaveLibraryUUID(field.getTemplate());
      List<Entry> entries = Arrays.stream(value.toString().split(","))
        .map(uuid -> ModelUtils.getEntry(slaveLibUUID, uuid))
        .filter(Objects::nonNull)
        .peek(e -> entriesListView.getItems().add(e))
        .collect(Collectors.toList());
      // Defaults are added only for the entries actually resolved, matching what entered the list.
      AttributeSource attrSource = getAttributesSource(node);
      if( attrSource != null ) {
        attrSource.addDefaultAttributes(entries);
      }
    }
  }

  /**
   * Each row's cell value is resolved from that row's field. Clicking a linked entry opens its
   * view, and choosing entries uses the same one-to-one filter as the edit card.
   */
  @Override
  public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
    String slaveLibUUID = getSlaveLibraryUUID(field);
    FieldTableColumn<List<Entry>> column = new FieldTableColumn<>(field);
    column.setCellValueFactory(param -> new SimpleObjectProperty<>(
      getEntries(param.getValue().getField(field.getUuid()), slaveLibUUID)));
    column.setCellFactory(param -> new LinkToEntryTableCell<>(TextUtils.creteStringConverter(Entry::getTitle),
      (entry, linkedEntry, anchor) -> MementoApp.app.openViewEntry(Database.DB.libraries().get(slaveLibUUID), linkedEntry),
      cell -> MementoApp.app.openSelectEntry(getSlaveLibraryUUID(field), cell.getScene().getWindow(), createSelectionFilter(field))));
    // On commit the refs are cleared and re-added through addEntry in the edited order, so each
    // ref gets default attribute content at its new index.
    column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (entries, inst) -> {
      inst.getContent().clearRef();
      entries.forEach(entry -> addEntry(inst, entry.getUUID()));
    }));
    return column;
  }

  @Override
  protected Object getConversionOriginalValue(EntryField field) {
    return getEntries(field, getSlaveLibraryUUID(field.getTemplate()));
  }

  @Override
  public String getIconId() {
    return "mdi2l-link-box-outline";
  }

  /**
   * Many-to-many fields get no shadow column (null), while single-valued relations store one TEXT
   * value.
   */
  @Override
  public String getShadowType(FieldTemplate template) {
    return isManyToMany(template) ? null: "TEXT";
  }

  public static LocalLibrary getSlaveLibrary(FieldTemplate template) {
    return getSlaveLibraryUUID(template) != null ? Database.DB.libraries().get(getSlaveLibraryUUID(template)) : null;
  }

  /**
   * Foreign key from the column named by this field's title to the target library's table, keyed
   * by id, with both names quoted. Returns null for many-to-many or a missing target library.
   */
  public String getShadowForeignKey(FieldTemplate template) {
    if( !isManyToMany(template) ) {
      LocalLibrary targetLibrary = getSlaveLibrary(template);
      return targetLibrary == null ? null : "FOREIGN KEY (" + ShadowDatabase.quoteName(template.getTitle()) + ") REFERENCES " + ShadowDatabase.quoteName(targetLibrary.getTitle()) + " (id)";
    } else {
      return null;
    }
  }

  @Override
  public void setShadowValue(int columnIndex, PreparedStatement update, EntryField instance) throws SQLException {
    // Writes the Base64 of the first ref only, and SQL NULL when there are none. Many-to-many
    // writes nothing because it has no column.
    if( !isManyToMany(instance.getTemplate()) ) {
      List<String> itemUUIDs = getSlaveEntryUUIDs(instance);
      update.setString(columnIndex, itemUUIDs == null || itemUUIDs.isEmpty() ? null : Base64.encodeBase64URLSafeString(itemUUIDs.get(0).getBytes()));
    }
  }

  @Override
  public void parseSQLValue(EntryField instance, Object value) throws IFieldParser.FieldParseException {
    // Reverse of setShadowValue: a String id is decoded and stored as the single ref, and other
    // values are ignored.
    if( !isManyToMany(instance.getTemplate()) && value instanceof String id ) {
      String uuid = new String(Base64.decodeBase64(id));
      instance.getContent().setRefs(Collections.singletonList(uuid));
    }
  }

  /**
   * Maps each entry UUID of the template's library to every entry it links through this template,
   * covering all stored entries. ArrayListMultimap keeps ref order and duplicates, and entries
   * without refs add nothing.
   */
  public static Multimap<String, String> mapRelations(FieldTemplate linkTemplate) {
    Multimap<String, String> relations = ArrayListMultimap.create();
    List<FieldTemplate> fields = Collections.singletonList(linkTemplate);
    Database.DB.entries(linkTemplate.getLibUUID()).values().stream()
      .map(m -> Entry.create(m, fields, linkTemplate.getLibUUID()))
      .forEach(e-> {
        List<String> refs = e.getField(linkTemplate.getUuid()).getContent().getRefs();
        if( refs != null ) {
          relations.putAll(e.getUUID(), refs);
        }
      });
    return relations;
  }

  @Override
  public IFieldGroupBuilder getGroupBuilder() {
    return new MultipleValuesGroupBuilder();
  }

  @Override
  public boolean isDefaultViewCopyValue() {
    return false;
  }
}
