/*
 * Shows a library's access rights in an editable table and sends each change to the server. init
 * must run first: it builds the cell factories from the library's user-type fields, loads the
 * rights with GetLibraryPermissionsService, and creates the one SetLibraryRightService that every
 * cell edit, add and delete restarts with the changed row model. That service's success handler
 * adds rows not yet in the table and hides the add-user popover, and its failure handler shows the
 * error inside that popover. AccessItem is the value shown in the read, write, create and delete
 * cells, pairing a numeric code with an optional condition field.
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.Popover;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.RightConditionModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.client.GetLibraryPermissionsService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetLibraryRightService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.fields.UserFieldController;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
import com.ixvara.mementofx.ui.UserProfileCellView;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.math.NumberUtils;

public class LibraryPermissionsController extends BorderPane {
    public ProgressIndicator progress;
    public TableView<LibraryRightModel3> permissionsTable;
    public TableColumn<LibraryRightModel3, Object> userColumn;
    public TableColumn<LibraryRightModel3, AccessItem> readColumn;
    public TableColumn<LibraryRightModel3, AccessItem> writeColumn;
    public TableColumn<LibraryRightModel3, AccessItem> createColumn;
    public TableColumn<LibraryRightModel3, AccessItem> deleteColumn;
    public Button deleteUserButton;
    public Button addUserButton;
    public TableColumn<LibraryRightModel3, ObservableList<FieldRightModel3>> fieldsColumns;
    public TableColumn<LibraryRightModel3, ObservableList<SpecialPermission>> specialColumns;

    private Popover addUserPopup;
    private LocalLibrary library;
    private SetLibraryRightService setLibraryRightService;

    public void initPermissionTable(List<FieldTemplate> userFields){
        // One code-3 item per user field, offered after the fixed choices in the write and delete
        // columns so a right can depend on a user field; because AccessItem equality compares code
        // and field, a row's current code-3 value matches one of these items.
        ObservableList<AccessItem> ALLOW_BY_FIELDS = FXCollections.observableArrayList(userFields.stream()
                .map(t -> new AccessItem(3).setConditionField(t)).collect(Collectors.toList()));

        // The owner is a String for group rows and the public entry, otherwise a user profile from
        // the local database; PermissionOwnerCell renders each kind.
        userColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(getPermissionOwner(param.getValue())));
        userColumn.setCellFactory(param -> new PermissionOwnerCell());

        // A new AccessItem is built on every call; the choice box still finds it among its choices
        // because AccessItem.equals compares by value.
        readColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(new AccessItem(param.getValue().getRead())));
        readColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(new AccessItem(1), new AccessItem(2)));
        readColumn.setOnEditCommit(event -> {
            // The row model is changed in place and then sent whole, so the service always
            // receives the full current state of the row.
            event.getRowValue().mRead = event.getNewValue().code;
            setLibraryRightService.restart(event.getRowValue());
        });

        writeColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(AccessItem.createWrite(param.getValue(), userFields)));
        writeColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(
                FXCollections.concat(
                        FXCollections.observableArrayList(new AccessItem(1), new AccessItem(2), new AccessItem(0)),
                        ALLOW_BY_FIELDS)));
        writeColumn.setOnEditCommit(event -> {
            event.getRowValue().mWrite = event.getNewValue().code;
            // Conditions must be rewritten before the restart so the model that is sent already
            // carries the new condition list.
            commitConditions(event, "write");
            setLibraryRightService.restart(event.getRowValue());
        });

        // Create is a boolean in the model, shown as code 1 for true and 0 for false.
        createColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(
                new AccessItem(param.getValue().isCreate() ? 1 : 0)));
        createColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn( new AccessItem(1), new AccessItem(0)));
        createColumn.setOnEditCommit(event -> {
            event.getRowValue().mCreate = event.getNewValue().code==1;
            setLibraryRightService.restart(event.getRowValue());
        });

        deleteColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(AccessItem.createDelete(param.getValue(), userFields)));
        deleteColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(
                FXCollections.concat(
                        FXCollections.observableArrayList(new AccessItem(1), new AccessItem(2), new AccessItem(0)),
                        ALLOW_BY_FIELDS)));
        deleteColumn.setOnEditCommit(event -> {
            event.getRowValue().mDelete = event.getNewValue().code;
            commitConditions(event, "delete");
            setLibraryRightService.restart(event.getRowValue());
        });

        fieldsColumns.setCellFactory(param -> new FieldPermissionCell());
        // Each call builds a fresh list with its own listener that writes changes back to the row.
        fieldsColumns.setCellValueFactory(param -> new SimpleObjectProperty<>(
                createFieldPermissionsList(param)));

        specialColumns.setCellFactory(libraryRightModel3SpecialPermissionsTableColumn -> new CheckComboBoxTableCell<>(
                new TitledObjectStringConverter<>(),
                FXCollections.observableArrayList(SpecialPermission.COPY_STRUCTURE, SpecialPermission.WIDGETS)));
        specialColumns.setCellValueFactory(param -> new SimpleObjectProperty<>(
                FXCollections.observableArrayList(getSpecialPermission(param.getValue()))));
        // workplace flags: bit 8 = copy structure, bit 16 = share widgets
        specialColumns.setOnEditCommit(event ->  {
            // Example: with mWorkplace 0 and both items checked, the first step gives 0|8=8 and
            // the second 8|16=24; unchecking only COPY_STRUCTURE from 24 gives 24&~8=16.
            event.getRowValue().mWorkplace  = event.getNewValue().contains(SpecialPermission.COPY_STRUCTURE) ?
                    (event.getRowValue().mWorkplace | 8) : event.getRowValue().mWorkplace & (~8);
            event.getRowValue().mWorkplace  = event.getNewValue().contains(SpecialPermission.WIDGETS) ?
                    (event.getRowValue().mWorkplace | 16) : event.getRowValue().mWorkplace & (~16);
            setLibraryRightService.restart(event.getRowValue());
        });
    }

    /**
     * Builds the checked set for the special-permissions cell from the model's two flags, in the
     * order COPY_STRUCTURE, WIDGETS.
     */
    private List<SpecialPermission> getSpecialPermission(LibraryRightModel3 rightModel3){
        List<SpecialPermission> result = new ArrayList<>();
        if(rightModel3.isCanCopyStructure())
            result.add(SpecialPermission.COPY_STRUCTURE);
        if(rightModel3.isShareWidgets())
            result.add(SpecialPermission.WIDGETS);
        return result;
    }

    /**
     * Drops every existing condition for this right type and adds back at most one, holding the
     * chosen field's number as a string, only for code 3; picking codes 0, 1 or 2 therefore clears
     * the condition.
     */
    public void commitConditions(TableColumn.CellEditEvent<LibraryRightModel3, AccessItem> event,  String rightType){
        event.getRowValue().getConditions().removeIf(r -> rightType.equals(r.getRight()));
        if(event.getNewValue().code == 3)
            event.getRowValue().getConditions().add(new RightConditionModel3(rightType,
                    String.valueOf(event.getNewValue().conditionField.getNumber())));
    }

    /**
     * Copies the row's field rights into an observable list, or starts empty when they are null;
     * any later change replaces mFields with a snapshot of the list and resends the row.
     */
    private ObservableList<FieldRightModel3> createFieldPermissionsList(TableColumn.CellDataFeatures<LibraryRightModel3, ObservableList<FieldRightModel3>> param){
        ObservableList<FieldRightModel3> list = param.getValue().getFields() != null ?
                FXCollections.observableArrayList(param.getValue().getFields()) :  FXCollections.observableArrayList();
        list.addListener(new ListChangeListener<FieldRightModel3>() {
            @Override
            public void onChanged(Change<? extends FieldRightModel3> c) {
                param.getValue().mFields = new ArrayList<>(c.getList());
                setLibraryRightService.restart(param.getValue());
            }
        });
        return list;
    }

    /**
     * Group owners get an "@" prefix, which PermissionOwnerCell uses to pick the group icon; the
     * reserved login "_all_memento_users_" stands for the public entry and is shown with a
     * localized label.
     */
    private Object getPermissionOwner(LibraryRightModel3 rightModel){
        if(rightModel.isRightForGroup())
            return "@" + rightModel.getGroup().getTitle();

        if("_all_memento_users_".equals(rightModel.mUserLogin))
            return CommonStrings.getString("library.permissions.all");

        return Database.DB.getUserProfile(rightModel.mUserLogin);
    }

    public void init(LocalLibrary library){
        this.library = library;

        // Only fields whose controller is a UserFieldController can serve as conditions for write
        // and delete.
        List<FieldTemplate> userFields = ModelUtils.getFields(library.getUuid())
                .stream().filter(t -> t.getController() instanceof UserFieldController).collect(Collectors.toList());

        initPermissionTable(userFields);

        GetLibraryPermissionsService getPermission = new GetLibraryPermissionsService(library.getUuid());
        // The spinner is visible while loading and the table is hidden until loading ends.
        progress.visibleProperty().bind(getPermission.runningProperty());
        permissionsTable.visibleProperty().bind(progress.visibleProperty().not());
        // The loaded rights replace all rows at once.
        getPermission.setOnSucceeded(event -> permissionsTable.getItems().setAll(getPermission.getValue()));
        getPermission.start();

        // The edit handlers set up above read this field only when an edit commits, so creating
        // the service after initPermissionTable still works.
        setLibraryRightService  = new SetLibraryRightService(library.getUuid());
        setLibraryRightService.setOnSucceeded(event -> {
            // A result for which isAllDeny is true is neither added back nor selected, which keeps
            // a row removed by onDelete out of the table.
            if(setLibraryRightService.getValue().isAllDeny())
                return;

            // Rows already present were edited in place, so only new logins are appended and
            // selected.
            Integer index = getRightModelIndex(setLibraryRightService.getValue().mUserLogin);
            if(index==null){
                permissionsTable.getItems().add(setLibraryRightService.getValue());
                permissionsTable.getSelectionModel().select(setLibraryRightService.getValue());
            }
            // Runs after every success that is not all-deny, including ordinary table edits.
            addUserPopup.hide();
        });

        FXMLLoaderHelper<AddPermissionUserController> loader =
                new FXMLLoaderHelper<>("/views/add_permission_user.fxml");
        addUserPopup = new Popover(loader.getLayout());
        // The callback turns the entered token into a new right with create true and read, write
        // and delete all set to code 1, then sends it; the service's running property and the
        // popover are passed along too.
        loader.getController().init((token) -> {
            LibraryRightModel3 rightModel = new LibraryRightModel3();
            rightModel.mUserLogin = token;
            rightModel.mCreate = true;
            rightModel.mRead = 1;
            rightModel.mWrite = 1;
            rightModel.mDelete = 1;
            setLibraryRightService.restart(rightModel);
        }, setLibraryRightService.runningProperty(), addUserPopup);
        addUserPopup.setTitle(CommonStrings.getString("library.permissions.add_user"));
        addUserPopup.setArrowLocation(Popover.ArrowLocation.TOP_LEFT);
        // Clears any previous error each time the popover opens.
        addUserPopup.setOnShowing(event -> loader.getController().setError(""));
        // Failures are reported only while the add-user popover is showing; other failures get no
        // message from this handler.
        setLibraryRightService.setOnFailed(event -> {
            if(addUserPopup.isShowing())
                loader.getController().setError(getAddUserErrorMessage());
        });

        deleteUserButton.disableProperty().bind(permissionsTable.getSelectionModel().selectedItemProperty().isNull());
    }

    /**
     * For a MementoRequestException the server's error text is looked up as the localized key
     * "error." plus that text, e.g. "x" becomes "error.x"; for any other exception the raw message
     * is shown.
     */
    private String getAddUserErrorMessage(){
        if(setLibraryRightService.getException() instanceof MementoAPI.MementoRequestException)
            return CommonStrings.getString("error." +
                    (((MementoAPI.MementoRequestException) setLibraryRightService.getException()).getErrorMessage()));
        else
            return setLibraryRightService.getException().getMessage();
    }

    /**
     * Returns the index of the first row whose mUserLogin equals login, or null when there is
     * none.
     */
    private Integer getRightModelIndex(String login){
        LibraryRightModel3 model = permissionsTable.getItems()
                .stream().filter(right -> right.mUserLogin.equals(login)).findFirst().orElse(null);
        return model!=null ? permissionsTable.getItems().indexOf(model) : null;
    }

    /**
     * The delete button is disabled while nothing is selected, so item is set here; the row is
     * removed locally first, then every right is zeroed and sent, and the success handler skips
     * all-deny results.
     */
    public void onDelete(ActionEvent actionEvent) {
        LibraryRightModel3 item = permissionsTable.getSelectionModel().getSelectedItem();
        permissionsTable.getItems().remove(item);
        item.mDelete = 0;
        item.mWrite = 0;
        item.mRead = 0;
        item.mCreate = false;
        setLibraryRightService.restart(item);
    }

    public void onAddUser(ActionEvent actionEvent) {
        addUserPopup.show(addUserButton);
        // Detaching is turned off after the popover is shown.
        addUserPopup.setDetachable(false);
    }

    /**
     * If the public entry already exists it is only selected; otherwise a read-only public right
     * (read 1, write and delete 0, no create) is sent, and the success handler adds it as a row.
     */
    public void onAddPublic(ActionEvent actionEvent) {
        Integer index = getRightModelIndex("_all_memento_users_");
        if(index == null) {
            LibraryRightModel3 rightModel = new LibraryRightModel3();
            rightModel.mUserLogin = "_all_memento_users_";
            rightModel.mCreate = false;
            rightModel.mWrite = 0;
            rightModel.mDelete = 0;
            rightModel.mRead = 1;
            setLibraryRightService.restart(rightModel);
        }else
            permissionsTable.getSelectionModel().select(index.intValue());
    }

    /**
     * Choice value for a right column: code 3 means the right depends on conditionField, and any
     * other code is labelled through the localized key "library.permissions." plus the code.
     */
    private static class AccessItem{
        private int code;
        private FieldTemplate conditionField;

        /**
         * A stored code 3 with no matching user field falls back to 0, so the cell never needs a
         * title for a missing field.
         */
        public static AccessItem createWrite(LibraryRightModel3 right, List<FieldTemplate> usersFields){
            AccessItem item = new AccessItem(right.getWrite());
            if(item.code == 3 && !item.setConditionField(right, "write", usersFields))
                item.code=0;
            return item;
        }

        public static AccessItem createDelete(LibraryRightModel3 right, List<FieldTemplate> usersFields){
            AccessItem item = new AccessItem(right.getDelete());
            if(item.code == 3 && !item.setConditionField(right, "delete", usersFields))
                item.code=0;
            return item;
        }

        public AccessItem(int code) {
            this.code = code;
        }

        /**
         * Reads only the first condition for rightType, parses it as a field number with -1 when
         * parsing fails, and picks the user field with that number; returns whether a field was
         * found.
         */
        public boolean setConditionField(LibraryRightModel3 right, String rightType, List<FieldTemplate> usersFields ) {
            List<RightConditionModel3> condition = right.getConditionsByRight(rightType);
            if (condition.size() > 0) {
                int userFieldNumber = NumberUtils.toInt(condition.get(0).getCondition(), -1);
                conditionField = usersFields.stream().filter(t -> t.getNumber() == userFieldNumber).findFirst().orElse(null);
            }
            return conditionField != null;
        }

        public AccessItem setConditionField(FieldTemplate conditionField) {
            this.conditionField = conditionField;
            return this;
        }

        /**
         * The choice-box cells depend on value equality, since each cell value is a new instance.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AccessItem that = (AccessItem) o;
            return code == that.code && Objects.equals(conditionField, that.conditionField);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, conditionField);
        }

        @Override
        public String toString() {
            if(code==3) {
                // Code 3 is labelled by the field's title.
                return conditionField.getTitle();
            }
            else return CommonStrings.getString("library.permissions." + code);
        }
    }

    /**
     * User profiles are drawn with UserProfileCellView using the row's wait flag; String owners
     * get text plus an icon chosen by the "@" prefix.
     */
    private static class PermissionOwnerCell extends TableCell<LibraryRightModel3, Object>{

        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            // The row item must also be present because the profile view reads its isWait flag.
            if(!empty && getTableRow().getItem()!=null) {
                setText(null);
                setGraphic(null);
                if (item instanceof UserProfileModel3) {
                    setGraphic(new UserProfileCellView((UserProfileModel3) item,
                            getTableRow().getItem().isWait(), true).getListCell());
                }else if(item instanceof String){
                    setText(item.toString());
                    setGraphicTextGap(8);
                    ImageView imageView = new ImageView(new Image(item.toString().startsWith("@")
                            ?"/images/ui/user-groups-64.png" : "/images/ui/share-62.png"));
                    imageView.setFitHeight(32); imageView.setFitWidth(32);
                    setGraphic(imageView);
                }
            }else {
                setText(null);
                setGraphic(null);
            }
        }
    }

    /**
     * Options for the special-permissions column; each title is a string key resolved through
     * CommonStrings on every getTitle call.
     */
    enum SpecialPermission implements ITitledObject{
        COPY_STRUCTURE("permissions.special.copy_structure"),
        WIDGETS("widgets");

        private final String title;

        SpecialPermission(String titleCode){
            this.title = titleCode;
        }

        @Override
        public String getTitle() {
            return CommonStrings.getString(title);
        }
    }

    /**
     * A non-static inner class because opening the editor needs the controller's library; one
     * Hyperlink is reused across updates of the same cell.
     */
    private class FieldPermissionCell extends TableCell<LibraryRightModel3, ObservableList<FieldRightModel3>>{
        private Hyperlink link = new Hyperlink("Fields");

        @Override
        protected void updateItem(ObservableList<FieldRightModel3> item, boolean empty) {
            super.updateItem(item, empty);
            if(!empty) {
                // Binding to the list keeps the count current, e.g. three field rights show the
                // localized "fields" label followed by "(3)"; each update rebinds to the new list.
                link.textProperty().bind(Bindings.createStringBinding(
                        () -> CommonStrings.getString("fields") + " (" + item.size() + ")", item));
                link.setOnAction(event -> openFieldPermissionsPopup(link, item));
                link.setVisited(true);
                setGraphic(link);
            }else {
                setGraphic(null);
            }
        }

        private void openFieldPermissionsPopup(Hyperlink link, ObservableList<FieldRightModel3> fieldsPermissions){
            // Accounts that are not corporate get a limit dialog instead of the field editor.
            if(!MementoAPI.GET.isCorporate()){
                new CloudLimitDialog("library.permissions.fields", CommonStrings.getString("limit.permissions.field"),
                        false).show();
            }else {
                FXMLLoaderHelper<EditFieldPermissionsController> loader =
                        new FXMLLoaderHelper<>("/views/edit_field_permissions.fxml");
                // The editor receives the same observable list, so any change it makes fires the
                // listener from createFieldPermissionsList and resends the row.
                loader.getController().init(library.getUuid(), fieldsPermissions);
                Popover popup = new Popover(loader.getLayout());
                popup.setTitle(CommonStrings.getString("library.permissions.fields"));
                popup.setArrowLocation(Popover.ArrowLocation.TOP_LEFT);
                popup.show(link);
            }
        }
    }
}
