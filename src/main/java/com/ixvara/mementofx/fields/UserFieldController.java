/*
 * Implements the user field type. Each selected user is stored as a content URI whose authority
 * marks it as a user and whose path is the username. UserObject converts between those URIs and
 * user profiles read from the local database. The card edit button and the table cell both open
 * the same select-user dialog, passing the usernames already in the field so they are excluded,
 * and turn the chosen profiles into URIs. The other methods expose the stored users as a
 * comma-joined calc value or a linked JavaScript chain, supply the parser, filter and exporter,
 * and apply the optional current-user default to new empty content.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.JSUsers;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.controllers.SelectUserController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.UserFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.UserFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.MaximumObjectsFieldProperty;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.UserFieldFilter;
import com.ixvara.mementofx.ui.UserProfileCellView;
import com.ixvara.mementofx.ui.table.ObjectsTableCell;
import com.ixvara.mementofx.ui.table.UserTableCell;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.kordamp.ikonli.javafx.FontIcon;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class UserFieldController extends ObjectFieldControllerBase<UserFieldController.UserObject> implements IImportedField {

    @Override
    protected UserObject getURIObject(URI uri){
        // A null URI, a URI with another authority or one with an empty path gives null instead of
        // a UserObject. A path of "/alice" becomes a database lookup for "alice" through fromUri.
        return uri != null && isUserUri(uri) && !uri.getPath().isEmpty() ? UserObject.fromUri(uri) : null;
    }

    private boolean isUserUri(URI uri) {
        // Only the authority is compared; StringUtils.equals returns false for a null authority
        // rather than throwing.
        return StringUtils.equals(uri.getAuthority(), UserObject.AUTHORITY);
    }

    @Override
    protected Node createObjectViewNode(EntryField field, UserObject obj, Pane parent) {
        return new UserProfileCellView(obj.userProfile, false, false).getListCell();
    }

    @Override
    protected URI getObjectURI(UserObject obj) {
        return obj.toURI();
    }

    @Override
    protected ObjectsTableCell<com.ixvara.mementofx.db.models.Entry, UserObject> createTableCell(FieldTemplate field) {
        // The first callback does nothing. The second reads the row entry at the cell's index and
        // collects the usernames already in this field, so the dialog excludes them. It then wraps
        // each chosen profile in a new UserObject for the cell to add.
        return new UserTableCell<>(
                (entry, userObject, anchor) -> {},
                (cell) -> {
                    List<UserProfileModel3> users = openSelectUserDialog(field.getLibUUID(), cell,
                            getObjects(cell.getTableView().getItems().get(cell.getIndex())
                                    .getField(field.getUuid()))
                            .stream()
                            .map(UserObject::getUsername)
                            .collect(Collectors.toSet()));
                    return users.stream().map(UserObject::new).collect(Collectors.toList());
                });
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        // The button appends users to the edit container; it does not replace the users already
        // there.
        Button selectButton = new Button(CommonStrings.getString("add_user"), new FontIcon("fth-user-plus"));
        selectButton.setStyle("-fx-alignment: CENTER;");
        selectButton.setAlignment(Pos.CENTER);
        selectButton.setMinWidth(110);
        selectButton.setOnAction(event -> openSelectUserDialog(field, parent));
        return selectButton;
    }

    private void openSelectUserDialog(EntryField field, Pane parent) {
        // Users already shown in the edit container are passed as exclusions. Each chosen user is
        // appended with an index equal to the current child count, so a container that holds 2
        // users gives the new ones indices 2 and 3.
        List<UserProfileModel3> selectedUsers = openSelectUserDialog(
                field.getLibUUID(), parent, getCurrentEditUsernames(parent));
        Pane childPane = findChildContainer(parent);
        selectedUsers.forEach(u ->
            childPane.getChildren().add(createCardEditNode(field, new UserObject(u).toURI(),
                    childPane, childPane.getChildren().size())));
    }

    public List<UserProfileModel3> openSelectUserDialog(
            String libUUID, Node parent, Set<String> excludeUsers) {
        // The controller is initialised with the library and the exclusions before its layout is
        // shown. The selection is read from the same controller after showModalSubStage returns.
        FXMLLoaderHelper<SelectUserController> loaderHelper = new FXMLLoaderHelper<>("/views/select_user_list.fxml");
        loaderHelper.getController().init(libUUID, excludeUsers);
        // The parent must be attached to a scene that has a window, or getScene().getWindow()
        // throws.
        MementoApp.app.showModalSubStage(parent.getScene().getWindow(),
                loaderHelper.getLayout(), CommonStrings.getString("users_manager.users"),
                    new Point2D(350, 400), new Point2D(300, 300));
        List<UserProfileModel3> users = loaderHelper.getController().getSelectedUsers();
        // A null selection becomes an empty list, so callers can iterate the result without
        // checking it.
        return ListUtils.emptyIfNull(users);
    }

    @NotNull
    private Set<String> getCurrentEditUsernames(Pane parent) {
        return getCurrentEditUriStream(findChildContainer(parent))
                .map(UserFieldController::getUsernameByURI)
                .collect(Collectors.toSet());
    }

    @NotNull
    private static String getUsernameByURI(URI u) {
        // Drops the leading slash of the path, so "/alice" gives "alice". The path must be
        // non-empty, as getURIObject checks before it calls fromUri.
        return u.getPath().substring(1);
    }

    @Override
    public String getCode() {
        return "ft_user";
    }

    @Override
    public String getTitle() {
        return "field.type.user";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new UserFieldParser();
    }

    @Override
    public IFieldFilter getFilter() {
        return new UserFieldFilter();
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Each user becomes a JSUsers object that takes its prototype and parent from the script
        // scope, so scripts can use it like a native object.
        List<JSUsers> jsUsers = getObjects(field).stream().map(userObject -> {
            JSUsers user = new JSUsers();
            user.init(userObject.userProfile);
            ScriptRuntime.setObjectProtoAndParent(user, scope);
            return user;
        }).toList();
        // Links the users into a chain. For users A, B and C this sets A.next to B and B.next to
        // C. The loop does not run for zero or one user.
        for (int i = 0; i < jsUsers.size() - 1; i++) {
            jsUsers.get(i).setNext(jsUsers.get(i + 1));
        }
        // Scripts receive the head of the chain, or null when the field has no users.
        return !jsUsers.isEmpty() ? jsUsers.get(0) : null;
    }

    @Override
    public IFieldExporter getExporter() {
        return new UserFieldExporter();
    }

    @Override
    public String getIconId() {
        return "mdmz-person_outline";
    }

    @Override
    public String getCalcValue(EntryField field) {
        // Users with a null username are skipped, and the rest are joined as, for example, "alice,
        // bob".
        return getObjects(field).stream().map(UserObject::getUsername).filter(Objects::nonNull)
                .collect(Collectors.joining(", "));
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        // Any value first clears the current edit nodes. Only a String is parsed, so any other
        // value leaves the field empty.
        ObservableList<Node> childContainerNodes = getChildContainerNodes(node);
        childContainerNodes.clear();
        if (value instanceof String) {
            // "alice,bob" is split on commas, empty pieces are dropped, and each name is trimmed
            // and turned into a user content URI before it is appended as an edit node.
            Stream.of(value.toString().split(",")).filter(StringUtils::isNotEmpty)
                    .map(u -> URI.create(UserObject.createURI(u.trim()))).forEach((uri) ->
                        childContainerNodes.add(createCardEditNode(field, uri, findChildContainer(node),
                                childContainerNodes.size())));
        }
    }

    public boolean isContainsUser(EntryField field, String username) {
        // URIs with another authority are filtered out before their path is read as a username.
        return getListURI(field).stream().filter(this::isUserUri).map(UserFieldController::getUsernameByURI).anyMatch(username::equals);
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        URIBaseFieldJsonOptionsBase options = getURIBaseFieldJsonOptions(template);
        // Each saver reads the options from the template again before it changes one value. This
        // way it updates the options as currently stored, not the snapshot taken at the start of
        // this method.
        return new FieldPropertiesBuilder()
                .add(new MaximumObjectsFieldProperty(options.maxObjects,
                        (v) -> saveJsonOptions(template, getURIBaseFieldJsonOptions(template).setMaxObjects(v))))
                .add(new SingleChoiceFieldPropertyItem("defaultValue", String.class,
                        StringUtils.trimToEmpty(getUserFieldJsonOptions(template).defaultValue),
                        (String t) -> saveJsonOptions(template, getUserFieldJsonOptions(template).setDefaultValue(StringUtils.trimToNull(t))),
                        FXCollections.observableArrayList("", UserFieldJsonOptions.DEFAULT_CURRENT_USER),
                        TextUtils.creteStringConverter(
                                s -> CommonStrings.getString(UserFieldJsonOptions.DEFAULT_CURRENT_USER.equals(s)
                                        ? "field.property.defaultValue.currentUser"
                                        : "none"))))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template)
                .addDescription(template)
                .addColorize(template)
                .build();
    }

    /**
     * Wraps one user profile. The String constructor looks the profile up in Database.DB by
     * username.
     */
    public static class UserObject implements ITitledObject {
        private static final String AUTHORITY = "com.ixvara.droidbase.user";
        private UserProfileModel3 userProfile;

        public UserObject(String username) {
            userProfile = Database.DB.getUserProfile(username);
        }

        public UserObject(UserProfileModel3 userProfile) {
            this.userProfile = userProfile;
        }

        public URI toURI() {
            return URI.create(createURI(userProfile.getUsername()));
        }

        public static UserObject fromUri(URI uri) {
            return new UserObject(getUsernameByURI(uri));
        }

        public static String createURI(String username) {
            return "content://" + AUTHORITY + "/" + username;
        }

        @Override
        public String getTitle() {
            return userProfile.getDisplayName();
        }

        public String getUsername() {
            return userProfile.getUsername();
        }

        public UserProfileModel3 getUserProfile() {
            return userProfile;
        }

    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return UserFieldJsonOptions.class;
    }

    protected UserFieldJsonOptions getUserFieldJsonOptions(FieldTemplate template){
        return (UserFieldJsonOptions) getJsonOptions(template);
    }

    public static class UserFieldJsonOptions extends FieldControllerURIBase.URIBaseFieldJsonOptionsBase {

        /**
         * This marker stored in defaultValue means "the user who is signed in when the content is
         * created".
         */
        public static String DEFAULT_CURRENT_USER = "%current%";

        public String defaultValue;

        public boolean isDefaultCurrent(){
            return DEFAULT_CURRENT_USER.equals(defaultValue);
        }

        public UserFieldJsonOptions setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // With the marker set, new content holds the URI of the user returned by MementoAPI.GET.
        // Otherwise the content starts empty.
        if (getUserFieldJsonOptions(template).isDefaultCurrent()){
            content.setStringContent(UserObject.createURI(MementoAPI.GET.getUserName()));
        }
        return content;
    }
}
