/*
 * Edits a "create entry" automation block: the target library, initial values for chosen fields,
 * and the output variable. The view model resolves the stored library id and builds a
 * WriteFieldBlockViewModel for each stored value whose field exists in that library; createBlock
 * reverses the mapping. createProperties binds the library property to a combo box, and changing
 * the library discards all field rows and rebuilds the add-field menu. Rows come either from
 * existing view models or from menu picks. Each row's delete link removes both the row and its
 * view model.
 */
package com.ixvara.mementofx.automation.editors;

import com.dlsc.gemsfx.Spacer;
import com.ixvara.auto.model.AutoVariable;
import com.ixvara.auto.model.actions.CreateEntryBlock;
import com.ixvara.auto.model.actions.WriteFieldBlock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.automation.editors.WriteFieldBlockEditor.WriteFieldBlockViewModel;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

public class CreateEntryBlockEditor implements IBlockEditor<CreateEntryBlock, CreateEntryBlockEditor.CreateEntryBlockViewModel> {

  public static class CreateEntryBlockViewModel extends AutoEditorController.BlockViewModelBase implements AutoBlockOutputEditor.IOutputVariableHost {
    private final StringProperty description;
    private final ObjectProperty<LocalLibrary> library;
    private final AutoBlockOutputEditor.AutoBlockOutputViewModel result;
    /**
     * Shared by the UI rows and createBlock; its order is the order in which values are added to
     * the rebuilt block.
     */
    private final List<WriteFieldBlockViewModel> fields;
    private final String libUUID;

    public CreateEntryBlockViewModel(CreateEntryBlock block, String libUUID){
      super(block);
      this.description = new SimpleStringProperty();
      this.fields = new ArrayList<>();

      this.libUUID = libUUID;
      // "self" refers to the rule's own library. Any other id is a Base64-encoded uuid, so it is
      // decoded first. An unknown id leaves library null, which means no fields are loaded and the
      // description reads "none".
      this.library = new SimpleObjectProperty<>(
              Database.DB.libraries().get("self".equals(block.getLibraryId()) ? libUUID : TextUtils.decodeBase64(block.getLibraryId())));
      this.result = new AutoBlockOutputEditor.AutoBlockOutputViewModel(block.getBlockOutput());
      if(library.get() != null) {
        Map<String, FieldTemplate> fieldsMap = ModelUtils.getFieldsMap(library.get().getUuid());

        // Value keys are Base64 field uuids. Entries whose decoded uuid is not a field of the
        // library are skipped, so they are absent from the next createBlock.
        for (Map.Entry<String, String> e : block.getValues().entrySet()) {
          FieldTemplate field = fieldsMap.get(TextUtils.decodeBase64(e.getKey()));
          if (field != null) {
            this.fields.add(new WriteFieldBlockViewModel(new WriteFieldBlock("", e.getKey(), e.getValue()), library.get().getUuid()));
          }
        }
      }
      // Tracks the library property, so the description follows the combo box once
      // createProperties rebinds it.
      this.description.bind(Bindings.createStringBinding(() -> library.get() != null ? library.get().getTitle() : CommonStrings.getString("none"), library));
    }

    @Override
    public CreateEntryBlock createBlock() {
      CreateEntryBlock block = new CreateEntryBlock();
      // Inverse of the constructor: the rule's own library becomes "self", another library becomes
      // its Base64 uuid, and no library gives null.
      block.setLibraryId(library.get() != null ? library.get().getUuid().equals(libUUID) ? "self" : library.get().getUuidBase64() : null);
      block.setBlockOutput(result.createOutput());
      // Each value is keyed by its field template's Base64 uuid and takes the value produced by
      // that field view model's own createBlock.
      fields.forEach(blockViewModel -> block.addFieldValue(blockViewModel.fieldProperty().get().getUuidBase64(), blockViewModel.createBlock().getValue()));
      return block;
    }

    @Override
    public StringProperty description() {
      return description;
    }

    @Override
    public AutoVariable createOutputVariable(){
      // Publishes an "entry" variable under the output alias, tagged with the library's Base64
      // uuid, or null when no library is chosen.
      return new AutoVariable(result.createOutput().getAlias(), "entry", library.get() != null ? library.get().getUuidBase64(): null);
    }

    @Override
    public boolean isGlobalOutputVariable(){
      return result.shareProperty().get();
    }
  }

  @Override
  public List<Node> createProperties(CreateEntryBlockViewModel block, AutoBlockContext blockContext) {
    ComboBox<LocalLibrary> libraryComboBox = new ComboBox<>(FXCollections.observableArrayList(Database.DB.listEnabledLibraries()));
    libraryComboBox.setMaxWidth(Integer.MAX_VALUE);
    libraryComboBox.setConverter(TextUtils.creteStringConverter(t -> t != null ? t.getTitle() : CommonStrings.getString("none")));
    // The selection is set before binding so the bound property starts from the stored library.
    // The unbind lets a later call rebind it to a new combo box.
    libraryComboBox.getSelectionModel().select(block.library.get());
    block.library.unbind();
    block.library.bind(libraryComboBox.getSelectionModel().selectedItemProperty());

    AutoBlockOutputEditor outputEditor = new AutoBlockOutputEditor(block.result);
    VBox fieldsContainer = new VBox(5);
    MenuButton addFieldButton = new MenuButton(CommonStrings.getString("edit_library.add_field"), new FontIcon("fth-plus"));
    // Fields can only be added once a library is selected.
    addFieldButton.disableProperty().bind(block.library.isNull());

    if(block.library.get() != null) {
      setupAddFieldButton(fieldsContainer, addFieldButton, blockContext, block.library.get(), block);
    }

    // Field templates belong to one library, so a library change drops every row and field view
    // model before rebuilding the menu.
    libraryComboBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
      fieldsContainer.getChildren().clear();
      block.fields.clear();
      setupAddFieldButton(fieldsContainer, addFieldButton, blockContext, newValue, block);
    });

    // Existing view models go through the overload that does not append to block.fields, so they
    // are not duplicated.
    block.fields.forEach(blockViewModel -> onAddField(blockViewModel.fieldProperty().get(), fieldsContainer, blockContext, blockViewModel, block));
    return List.of(libraryComboBox, fieldsContainer, addFieldButton, new Separator(Orientation.HORIZONTAL), outputEditor);
  }

  private void setupAddFieldButton(VBox fieldsContainer, MenuButton addFieldButton, AutoBlockContext blockContext,
                                   LocalLibrary localLibrary, CreateEntryBlockViewModel blockViewModel) {
    addFieldButton.getItems().clear();
    availableFields(localLibrary.getUuid()).stream().map(t -> UIUtils.createMenuItem(t.getTitle(), t.getController().getIconId(), null,
            event -> onAddField(localLibrary, t, fieldsContainer, blockContext, blockViewModel))).forEach(addFieldButton.getItems()::add);
  }

  /**
   * Offers only fields whose controller supports prefill and also implements IImportedField.
   */
  private ObservableList<FieldTemplate> availableFields(String libUUID) {
    return FXCollections.observableArrayList(ModelUtils.getFields(libUUID).stream()
            .filter(t -> t.getController().isSupportPrefill() && t.getController() instanceof IImportedField).toList());
  }

  /**
   * Creates a write-field view model with an empty value, starts it in edit mode, registers it
   * with the block, then builds its row.
   */
  private void onAddField(LocalLibrary localLibrary,
                          FieldTemplate fieldTemplate,
                          VBox fieldsContainer, AutoBlockContext blockContext,
                          CreateEntryBlockViewModel blockViewModel){
    WriteFieldBlockViewModel writeFieldBlockViewModel = new WriteFieldBlockViewModel(new WriteFieldBlock("", fieldTemplate.getUuidBase64(), ""), localLibrary.getUuid());
    writeFieldBlockViewModel.editFieldModeProperty().set(true);
    blockViewModel.fields.add(writeFieldBlockViewModel);
    onAddField(fieldTemplate, fieldsContainer, blockContext, writeFieldBlockViewModel, blockViewModel);
  }

  /**
   * Builds one row: a delete link, the field title and the value/expression links, which are
   * handed to a FieldValueEditor shown below them.
   */
  private void onAddField(FieldTemplate fieldTemplate, VBox fieldsContainer, AutoBlockContext blockContext,
                          WriteFieldBlockViewModel writeFieldBlockViewModel,
                          CreateEntryBlockViewModel blockViewModel) {
    Hyperlink editFieldValueButton = new Hyperlink(CommonStrings.getString("value"));
    Hyperlink editFieldExpressionButton = new Hyperlink(CommonStrings.getString("expression"));
    Hyperlink deleteButton = new Hyperlink("\u2715");

    FieldValueEditor fieldValueEditor = new FieldValueEditor(editFieldValueButton, editFieldExpressionButton, writeFieldBlockViewModel, blockContext, true);
    VBox vBox = new VBox(new HBox(5, deleteButton, new Label(fieldTemplate.getTitle()), new Spacer(), editFieldValueButton, editFieldExpressionButton), fieldValueEditor);
    fieldsContainer.getChildren().add(vBox);

    // Removing the view model as well as the row keeps the deleted field out of createBlock.
    deleteButton.setOnAction(actionEvent -> {
      fieldsContainer.getChildren().remove(vBox);
      blockViewModel.fields.remove(writeFieldBlockViewModel);
    });

  }

  @Override
  public CreateEntryBlockViewModel createViewModel(CreateEntryBlock block, AutoEditorController.RuleViewModel rule) {
    // Passes the rule's library uuid so the "self" library id can be resolved.
    return new CreateEntryBlockViewModel(block, rule.getLibUUID());
  }
}
