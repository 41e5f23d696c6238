/*
 * Runs the main window: it builds the navigation tree from the account's cloud library list and
 * swaps the centre pane for an FXML view that matches the selected tree node. setCloudLibs must
 * run once after FXML initialize. It fills cloudLibs and the storage quota, builds the tree,
 * attaches the selection listener and makes the first selection, and that selection loads the
 * first view. Every view change goes through openMainContent, which moves the event-bus
 * subscription and the Edit/Data/View menus to the new child controller. Three lookup maps
 * (library UUID, group id, owner name) mirror the tree nodes, and refresh rebuilds them while
 * keeping the selected library and the expanded groups. The status bar is rebound to a per-source
 * StatusDescription kept in statusMap.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.Gson;
import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoBuild;
import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.mementofx.client.CloudFilesManager;
import com.ixvara.mementofx.client.DeleteLibrariesGroupService;
import com.ixvara.mementofx.client.DeleteLibraryService;
import com.ixvara.mementofx.client.EditLibrariesGroupService;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetAccountSettingsService;
import com.ixvara.mementofx.client.SetLibraryGroupService;
import com.ixvara.mementofx.client.UpdateLibraryListService;
import com.ixvara.mementofx.controllers.thin.ThinFXMLLoaderCustomizer;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.AboutDialog;
import com.ixvara.mementofx.dialogs.AccessTokensDialog;
import com.ixvara.mementofx.dialogs.AccountSettingsDialog;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.dialogs.EditDashboardDialog;
import com.ixvara.mementofx.dialogs.EmailSMTPSettingsDialog;
import com.ixvara.mementofx.dialogs.EnterLibraryPassDialog;
import com.ixvara.mementofx.dialogs.LibrariesGroupsDialog;
import com.ixvara.mementofx.dialogs.LibraryPermissionsDialog;
import com.ixvara.mementofx.dialogs.LibraryPropertiesDialog;
import com.ixvara.mementofx.dialogs.LibraryTriggersDialog;
import com.ixvara.mementofx.dialogs.LiteLimitDialog;
import com.ixvara.mementofx.dialogs.OpenLibraryByURLDialog;
import com.ixvara.mementofx.dialogs.ProxySettingsDialog;
import com.ixvara.mementofx.dialogs.SelectLanguageDialog;
import com.ixvara.mementofx.dialogs.SelectLibraryDialog;
import com.ixvara.mementofx.dialogs.SelectThemeDialog;
import com.ixvara.mementofx.dialogs.StandardTemplatesDialog;
import com.ixvara.mementofx.dialogs.UsersManagerDialog;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.FullStorageEvent;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.events.LogoutEvent;
import com.ixvara.mementofx.events.ShortcutsWidgetEvent;
import com.ixvara.mementofx.events.UpdateStorageEvent;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.search.RebuildIndexService;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.mementofx.utils.WorkspaceExporter;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.util.Pair;

import javax.annotation.Nullable;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.io.FileUtils;

public class MainController extends BorderPane implements Initializable {
    private static final Logger log = Logger.getLogger(MainController.class.getName());

    public Label storageSpaceLabel;
    public Label consoleTitle;
    public Menu mainMenuData;
    public Menu languageMenuItem;
    public MenuItem pricingMenuItem;
    public MenuItem usersManagerMenuItem;
    public Menu mainMenuView;
    /**
     * Starts from the user config in initialize, and every later toggle is written back to the
     * config by a listener.
     */
    public CheckMenuItem mainMenuBetaChannel;
    public MenuItem newLibraryMenuItem;
    public Menu helpMenuItem;
    public MenuItem newGroupMenuItem;
    public Menu mainMenuAccount;
    public MenuItem newDashboardMenuItem;

    /**
     * Value type for a library node. The default TreeCell shows toString, so the label is the
     * descriptor's title, and TreeItemComparator sorts by that same text. The descriptor is
     * replaced, not edited, when a ChangeLibraryEvent arrives.
     */
    public static class LibraryTreeItem {
        public LibraryDescriptor3 cloudDescriptor;

        public LibraryTreeItem(LibraryDescriptor3 cloudDescriptor) {
            this.cloudDescriptor = cloudDescriptor;
        }

        @Override
        public String toString() {
            return cloudDescriptor.mModel.mTitle;
        }
    }

    /**
     * Value type for a dashboard node, which is shown with the dashboard title and a fixed 16px
     * icon.
     */
    public static class DashboardTreeItem {
        public Dashboard dashboard;

        public DashboardTreeItem(Dashboard dashboard) {
            this.dashboard = dashboard;
        }

        @Override
        public String toString() {
            return dashboard.getTitle();
        }

        /**
         * Builds a fresh wrapper around the same Dashboard instead of reusing this object, so each
         * TreeItem holds its own value.
         */
        public TreeItem<DashboardTreeItem> createTreeItem() {
            TreeItem<DashboardTreeItem> item = new TreeItem<>(new DashboardTreeItem(dashboard));
            item.setGraphic(new ImageView("/images/toolbar/dashboard-16.png"));
            return item;
        }

    }

    /**
     * Value type for a libraries-group node. onRenameLibrariesGroup swaps in a new wrapper so the
     * tree cell picks up the new title.
     */
    public static class GroupTreeItem {
        public LibrariesGroupModel3 group;

        public GroupTreeItem(LibrariesGroupModel3 group) {
            this.group = group;
        }

        @Override
        public String toString() {
            return group.getTitle();
        }

        public static TreeItem<GroupTreeItem> createTreeItem(LibrariesGroupModel3 group) {
            TreeItem<GroupTreeItem> item = new TreeItem<>(new GroupTreeItem(group));
            item.setGraphic(new ImageView("/images/toolbar/Folder-16.png"));
            return item;
        }
    }

    /**
     * Value type for an owner node under the shared root. One node exists per foreign owner that
     * appears in the library list.
     */
    public static class UserTreeItem {
        public String username;

        public UserTreeItem(String username) {
            this.username = username;
        }

        @Override
        public String toString() {
            return username;
        }

        public static TreeItem<UserTreeItem> createTreeItem(String username) {
            TreeItem<UserTreeItem> item = new TreeItem<>(new UserTreeItem(username));
            item.setGraphic(new ImageView("/images/toolbar/gender_neutral_user_16px.png"));
            return item;
        }
    }

    /**
     * Orders siblings under one parent. Values of the same class compare by their toString text
     * with String.compareTo, which is case-sensitive. For mixed classes it returns 1 only when the
     * first value is a library and the second a group, and -1 otherwise. So for a group G and a
     * library L, compare(G, L) is -1 and compare(L, G) is 1, which puts groups before libraries.
     */
    public static class TreeItemComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Object v1 = ((TreeItem)o1).getValue();
            Object v2 = ((TreeItem)o2).getValue();
            if (v1.getClass().equals(v2.getClass())) {
                return v1.toString().compareTo(v2.toString());
            } else {
                // The non-short-circuit & evaluates both instanceof tests, which have no side
                // effects, so the result matches &&.
                return v1 instanceof LibraryTreeItem & v2 instanceof GroupTreeItem ? 1 : -1;
            }
        }
    }

    /**
     * openMainContent calls setMainController on a loaded controller that implements this, before
     * its init function runs, so the child can call back into this controller while it
     * initializes.
     */
    public interface IMainControllerChildren {
        void setMainController(MainController mainController);
    }

    /**
     * The console panel opened from the status bar's "more" link. Its managed flag follows
     * visibility, so it takes no layout space while hidden.
     */
    @FXML
    ListView consoleList;
    @FXML
    BorderPane console;
    @FXML
    Hyperlink statusMore;
    @FXML
    Menu mainMenuEdit;

    /**
     * Raw-typed because the children of the hidden root mix TreeItem<String> section headers with
     * dashboard, group, user and library nodes. Code that branches on the node type checks
     * getValue with instanceof or compares the section nodes by identity.
     */
    @FXML
    TreeView librariesTree;
    /**
     * Holds exactly one loaded view at a time. Its children list is also a dependency of most
     * context-menu bindings, so they recompute whenever the view is replaced.
     */
    @FXML
    Pane libraryContainer;
    @FXML
    ProgressIndicator statusProgress;
    @FXML
    Label statusText;
    @FXML
    ImageView statusIcon;

    /**
     * Owned libraries plus any managed libraries, sorted by title. It is replaced as a whole by
     * setCloudLibs and onUpdateLibrariesList, and deleteLibrary removes single entries from it.
     */
    private List<LibraryDescriptor3> cloudLibs;
    /**
     * Compared by identity in the selection listener and in openSearch(String), so it must be the
     * same node that buildLibrariesTree put into the tree.
     */
    private TreeItem searchTreeItem;
    /**
     * Library UUID to its node in the tree. It is cleared and refilled by
     * buildLibrariesTreeContent, and public-library nodes are added to it separately. An entry
     * must be removed whenever its node is detached, as deleteLibraryTreeItem does.
     */
    private final Map<String, TreeItem<LibraryTreeItem>> librariesTreeItems = new HashMap<>();
    /**
     * Group id to its node, used to find move targets, to restore expansion and to check whether a
     * library's group exists.
     */
    private final Map<Long, TreeItem<GroupTreeItem>> groupsTreeItems = new HashMap<>();
    /**
     * Foreign owner name to that owner's node under sharedLibrariesRoot.
     */
    private final Map<String, TreeItem<UserTreeItem>> usersTreeItems = new HashMap<>();

    /**
     * Reloads the library list. refresh restarts it, and its success handler onUpdateLibrariesList
     * is registered in initialize.
     */
    private final UpdateLibraryListService updateLibraryListService = new UpdateLibraryListService();
    /**
     * Both section roots are recreated by each buildLibrariesTree call. onUpdateLibrariesList only
     * clears their children and keeps the nodes.
     */
    private TreeItem<String> sharedLibrariesRoot;
    private TreeItem<String> myLibrariesRoot;
    private final CheckUpdateService checkUpdateService = new CheckUpdateService();
    private TreeItem<String> catalogTreeItem;
    /**
     * Latest quota from the server. isFree, openUpgrade and the full-storage dialog read it, and
     * it stays null until setStorageSpace first runs.
     */
    private UserStorageModel3 storage;
    /**
     * Created lazily by createPublicLibrariesTreeItem, and stays null while no public library is
     * stored or added. createIsPublicLibraryBinding relies on that null.
     */
    private TreeItem<String> publicLibraries;
    /**
     * A non-empty value disables the pricing and users-manager menu items through the bindings set
     * in initialize.
     */
    private final SimpleStringProperty masterUser = new SimpleStringProperty();
    /**
     * Observable copy of the persisted favorite UUIDs. Being observable lets the favorite menu
     * bindings react as soon as an entry is added or removed.
     */
    private final ObservableList<String> favoritesLibraries = FXCollections.observableArrayList();
    /**
     * Controller of the view currently in libraryContainer, or null when the pane is empty. It is
     * subscribed to the event bus only while it is shown.
     */
    private Object contentController = null;

    /**
     * Entry point after the library list has been fetched, and the order matters. cloudLibs and
     * the favorites must be ready before the tree is built. sortLibs must run before
     * buildLibrariesTree because library nodes are appended in list order. optionLibrariesTree
     * must run after the root is set because it selects the first child, which loads the first
     * view.
     */
    public void setCloudLibs(MementoGetMyLibrariesCommand3.GetMyLibrariesResult myLibraries) {
        cloudLibs = new ArrayList<>(myLibraries.getLibraries());
        // getManagedLibraries may be null, in which case only the user's own libraries are listed.
        if (myLibraries.getManagedLibraries() != null)  cloudLibs.addAll(myLibraries.getManagedLibraries());
        MementoApp.updateActiveLibraries(cloudLibs);
        masterUser.set(myLibraries.getMaster());
        favoritesLibraries.setAll(Database.DB.favoritesLibraries());
        setStorageSpace(myLibraries.getUserStorage());
        // After this sort, library nodes are appended alphabetically by title with a collator,
        // since buildLibrariesTreeContent adds them in cloudLibs order.
        sortLibs();
        buildLibrariesTree(myLibraries.getLibrariesGroups());
        optionLibrariesTree();
        checkUpdate();
        CloudFilesManager.GET.resume();
    }

    /**
     * Silent check run after each login. onCheckUpdateNow runs the same service non-silently
     * through checkNow.
     */
    public void checkUpdate() {
        checkUpdateService.setSilent(true).restart();
    }

    public void onExit(ActionEvent actionEvent) {
        Platform.exit();
    }

    /**
     * Reindexes the libraries as they are listed in cloudLibs at the moment of the call.
     */
    public void rebuildSearchIndex(ActionEvent actionEvent) {
        new RebuildIndexService(cloudLibs).reindex();
    }

    public void onAbout(ActionEvent actionEvent) {
        new AboutDialog().showAndWait();
    }

    public void closeConsole(ActionEvent actionEvent) {
        // The items are cleared as well as hidden; the next click on statusMore fills the list
        // again from its console builder.
        console.setVisible(false);
        consoleList.getItems().clear();
    }

    /**
     * Drops the stored password and its "save" flag and commits them before leaving, so the next
     * login screen does not find saved credentials. Then it switches to login and ends the API
     * session.
     */
    public void logout(ActionEvent actionEvent) {
        Database.DB.mainOptionsString().remove("pass");
        Database.DB.mainOptionsString().remove("save_pass");
        Database.DB.commit();
        MementoApp.app.gotoLogin();
        MementoAPI.GET.logout();
    }

    public void onCheckUpdateNow(ActionEvent actionEvent) {
        checkUpdateService.setSilent(false).checkNow();
    }

    /**
     * Gatekeeper for every "new library" action. On a free plan with three or more direct entries
     * under My libraries, it shows the limit dialog instead. Otherwise it hands the opener the
     * current group when the user owns it, or null. For example, two libraries plus one group
     * count as 3 and hit the limit, because getMyLibrariesCount counts direct children.
     */
    public void onNewLibrary(Consumer<LibrariesGroupModel3> opener) {
        if (isFree() && getMyLibrariesCount() >= 3) {
            MementoApp.app.gaEventHit("limit", "libraries", null);
            showLibraryLimitDialog();
        } else {
            LibrariesGroupModel3 group = getCurrentLibrariesGroup();
            // A group owned by someone else, or no group at all, makes the opener receive null, so
            // the new library is created outside any group.
            if (group != null && group.getOwner().equals(MementoAPI.GET.getUserName())) {
                opener.accept(group);
                // The group came from the tree, so its node is present in groupsTreeItems and is
                // expanded to show the library about to be added.
                groupsTreeItems.get(group.getId()).setExpanded(true);
            } else {
                opener.accept(null);
            }
        }
    }

    public void onNewLibrary(ActionEvent actionEvent) {
        onNewLibrary(g -> MementoApp.app.openNewLibrary(g));
    }

    public void onNewLibraryAI(ActionEvent actionEvent) {
        onNewLibrary(g -> MementoApp.app.openNewLibrariesAI(g));
    }

    /**
     * Returns the group only when the selected node itself is a group node; any other selection,
     * or none, gives null.
     */
    private LibrariesGroupModel3 getSelectedLibrariesGroup() {
        TreeItem treeItem = (TreeItem) librariesTree.getSelectionModel().getSelectedItem();
        if (treeItem == null || !(treeItem.getValue() instanceof GroupTreeItem))  return null;
        return ((GroupTreeItem)treeItem.getValue()).group;
    }

    /**
     * Falls back one level up. With a library node inside a group selected, the result is that
     * group; a library directly under My libraries gives null.
     */
    private LibrariesGroupModel3 getCurrentLibrariesGroup() {
        LibrariesGroupModel3 selected = getSelectedLibrariesGroup();
        if (selected == null) {
            TreeItem selectedTreeItem = (TreeItem) librariesTree.getSelectionModel().getSelectedItem();
            if (selectedTreeItem != null && selectedTreeItem.getParent() != null && selectedTreeItem.getParent().getValue() instanceof GroupTreeItem) {
                return ((GroupTreeItem) selectedTreeItem.getParent().getValue()).group;
            }
        }
        return selected;
    }

    /**
     * The dialog result goes through ifPresentOpenUpgrade, so only an APPLY-type button opens the
     * upgrade view.
     */
    public void showLibraryLimitDialog() {
        new CloudLimitDialog("limit.libraries.title", CommonStrings.getString("limit.libraries.text")).showAndWait().ifPresent(ifPresentOpenUpgrade());
    }

    /**
     * Counts direct children of My libraries, so group nodes count and libraries nested inside
     * groups do not.
     */
    public int getMyLibrariesCount() {
        return myLibrariesRoot.getChildren().size();
    }

    /**
     * Returns false after showing the lite-edition dialog, so callers go on with the feature only
     * when it returns true.
     */
    public boolean checkLiteLimit() {
        if (MementoApp.app.isLite()) {
            new LiteLimitDialog().showAndWait().ifPresent(ifPresentOpenUpgrade());
            return false;
        } else {
            return true;
        }
    }

    /**
     * The dialog yields a descriptor only when the user confirms, and addPublicLibrary then places
     * it in the tree.
     */
    public void onOpenByURL(ActionEvent actionEvent) {
        new OpenLibraryByURLDialog().showAndWait().ifPresent(this::addPublicLibrary);
    }

    /**
     * Adds the library under the public section unless its UUID is already in the tree, for
     * example as an owned or shared library. In both cases it ends by selecting the existing node,
     * which opens it.
     */
    private void addPublicLibrary(LibraryDescriptor3 lib) {
        if (!librariesTreeItems.containsKey(lib.mModel.mUUID)) {
            MementoApp.app.gaEventHit("feature", "add_by_url", null);
            if (publicLibraries == null) {
                // Index 2 counts dashboards too. With no dashboards the children are [My, Shared,
                // Search, Catalog], so the public section goes between Shared and Search; with one
                // dashboard it lands between My and Shared.
                librariesTree.getRoot().getChildren().add(2, createPublicLibrariesTreeItem());
            }
            addLibraryTreeItem(lib, publicLibraries);
            // Stored in the local database so that buildLibrariesTree restores the public section
            // on the next start.
            Database.DB.publicLibraries().put(lib.mModel.mUUID, lib);
            Database.DB.commit();
        }
        librariesTree.getSelectionModel().select(librariesTreeItems.get(lib.mModel.mUUID));
    }

    /**
     * Besides building the node, this sets the publicLibraries field, and both callers rely on
     * that field being set before they add children.
     */
    private TreeItem<String> createPublicLibrariesTreeItem() {
        publicLibraries = new TreeItem<>(CommonStrings.getString("public_libraries"));
        publicLibraries.setGraphic(new ImageView("/images/toolbar/data-sheet-16.png"));
        publicLibraries.setExpanded(true);
        return publicLibraries;
    }

    public void onOpenHomepage(ActionEvent actionEvent) {
        URIUtils.openURI("http://homepage.example");
    }

    public void onOpenForum(ActionEvent actionEvent) {
        URIUtils.openURI("https://groups.google.com/group/example-forum");
    }

    public void onOpenUpgradePlan(ActionEvent actionEvent) {
        openUpgrade();
    }

    public void onOpenUsersManager(ActionEvent actionEvent) {
        new UsersManagerDialog().showAndWait();
    }

    public void onOpenHelp(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.example");
    }

    public void onOpenGettingStarted(ActionEvent actionEvent) {
        URIUtils.openURI("http://help.example/?ht_kb_category=getting-started");
    }

    public void onOpenAccessTokens(ActionEvent actionEvent) {
        new AccessTokensDialog().showAndWait();
    }

    /**
     * Shows the current user's profile from the local database. A confirmed result is sent to the
     * server by a background service.
     */
    public void onOpenAccountSettings(ActionEvent actionEvent) {
        new AccountSettingsDialog(Database.DB.getUserProfile(MementoAPI.GET.getUserName())).showAndWait().ifPresent(s -> new SetAccountSettingsService(s).start());
    }

    /**
     * Prepares a dashboard with the default title and a random UUID. It is persisted and added to
     * the tree only if the edit dialog returns a result, and the new node is then selected, which
     * opens it.
     */
    public void onNewDashboard(ActionEvent actionEvent) {
        Dashboard dashboard = new Dashboard();
        dashboard.setTitle(CommonStrings.getString("dashboard"));
        dashboard.setUuid(UUID.randomUUID().toString());
        new EditDashboardDialog(dashboard).showAndWait().ifPresent(d -> {
            d.persist();
            TreeItem<DashboardTreeItem> treeItem = onAddDashboard(librariesTree.getRoot(), d);
            librariesTree.getSelectionModel().select(treeItem);
        });
    }

    /**
     * Prepends the dashboard node, so dashboards sit above every section. When buildLibrariesTree
     * loads stored dashboards A then B, each goes to index 0 and the final order is [B, A, My,
     * ...].
     */
    private TreeItem<DashboardTreeItem> onAddDashboard(TreeItem root, Dashboard dashboard) {
        TreeItem<DashboardTreeItem> treeItem = new DashboardTreeItem(dashboard).createTreeItem();
        root.getChildren().add(0, treeItem);
        MementoApp.app.gaEventHit("feature", "add_dashboard", null);
        return treeItem;
    }

    /**
     * Asks for a title, then creates the group through EditLibrariesGroupService with a null id.
     * The node is added only when the service succeeds, using the group the server returns.
     */
    public void onNewGroup(ActionEvent actionEvent) {
        TextInputDialog dialog = new TextInputDialog();
        MementoApp.app.initTheme(dialog);
        dialog.setHeaderText(null);
        dialog.setTitle(CommonStrings.getString("groups.new"));
        dialog.setContentText(CommonStrings.getString("user_manager.group.name"));
        dialog.showAndWait().ifPresent(title -> {
            EditLibrariesGroupService service = new EditLibrariesGroupService(title, null);
            service.setOnSucceeded(event -> onAddLibrariesGroup(service.getValue()));
            service.start();
        });
    }

    /**
     * Same service as onNewGroup but with the existing id, so the server renames the group instead
     * of creating one.
     */
    public void editGroup(LibrariesGroupModel3 group) {
        TextInputDialog dialog = new TextInputDialog(group.getTitle());
        MementoApp.app.initTheme(dialog);
        dialog.setHeaderText(null);
        dialog.setTitle(CommonStrings.getString("groups.rename"));
        dialog.setContentText(CommonStrings.getString("user_manager.group.name"));
        dialog.showAndWait().ifPresent(title -> {
            EditLibrariesGroupService service = new EditLibrariesGroupService(title, group.getId());
            service.setOnSucceeded(event -> onRenameLibrariesGroup(service.getValue()));
            service.start();
        });
    }



    /**
     * Replaces the node's value instead of editing the old one, so the tree cell redraws with the
     * new title. An open group view is re-initialized with the renamed model.
     */
    private void onRenameLibrariesGroup(LibrariesGroupModel3 value) {
        groupsTreeItems.get(value.getId()).setValue(new GroupTreeItem(value));

        if (contentController instanceof LibrariesGroupController) {
            ((LibrariesGroupController)contentController).initGroup(value);
        }
    }

    /**
     * Sorting after the add puts the new group in title order ahead of the libraries under My
     * libraries. Selecting it then opens its group view.
     */
    private void onAddLibrariesGroup(LibrariesGroupModel3 group) {
        TreeItem<GroupTreeItem> groupTreeItem = addGroupTreeItem(group, myLibrariesRoot);
        groupTreeItem.setExpanded(true);
        myLibrariesRoot.getChildren().sort(new TreeItemComparator());
        librariesTree.getSelectionModel().select(groupTreeItem);
        MementoApp.app.gaEventHit("feature", "add_libraries_group", null);
    }

    /**
     * Import is followed by a switch to the login screen, so the session starts again.
     */
    public void importWorkspace(ActionEvent actionEvent) {
        WorkspaceExporter.importWorkspace(librariesTree.getScene().getWindow());
        MementoApp.app.gotoLogin();
    }

    public void exportWorkspace(ActionEvent actionEvent) {
        WorkspaceExporter.exportWorkspace(librariesTree.getScene().getWindow());
    }

    /**
     * Reuses the free-plan limit check but ignores the group argument. The chosen template creates
     * the library with its own title and icon.
     */
    public void onNewLibraryTemplates(ActionEvent actionEvent) {
        onNewLibrary(librariesGroupModel3 -> {
            new StandardTemplatesDialog().showAndWait().ifPresent(templateContainer -> {
                templateContainer.createLibrary(templateContainer.getTitle(), templateContainer.getIcon());
            });
        });
    }

    /**
     * Saves and applies the theme only when it differs from the stored one, so picking the current
     * theme again does nothing.
     */
    public void onSelectTheme(ActionEvent actionEvent) {
        new SelectThemeDialog().showAndWait().ifPresent(theme -> {
            MementoThemeSettings oldTheme = MementoApp.app.getUserConfigHelper().getTheme();
            if (!oldTheme.equals(theme)) {
                MementoApp.app.getUserConfigHelper().setTheme(theme);
                MementoApp.app.changeTheme(theme.getTheme());
            }
        });
    }

    /**
     * Reads a template file as UTF-8 JSON with Gson into the same TemplateContainer the catalog
     * uses. An empty file gives null and is skipped, and any read or parse failure is only logged.
     */
    public void onImportLibraryTemplate(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("import"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("\"Library template", "*.mlt2")
        );
        File file = fileChooser.showOpenDialog(librariesTree.getScene().getWindow());
        if (file != null) {
            try(InputStreamReader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                CatalogController.TemplateContainer libraryContainer = new Gson().fromJson(reader, CatalogController.TemplateContainer.class);
                if (libraryContainer != null) {
                    libraryContainer.createLibrary(libraryContainer.getTitle(), libraryContainer.getIcon());
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "Can't import library template", e);
            }
        }
    }

    /**
     * Builds a new root and swaps it in at the end. The children end up as the stored dashboards
     * first, then My libraries, Shared libraries, Search and an optional Catalog, with Public
     * inserted at index 2 when stored public libraries exist. The root itself is hidden by
     * optionLibrariesTree.
     */
    private void buildLibrariesTree(List<LibrariesGroupModel3> groups) {
        TreeItem root = new TreeItem<String>("Libraries");
        root.setExpanded(true);
        Database.DB.dashboards().values().forEach(d -> onAddDashboard(root, d));

        myLibrariesRoot = new TreeItem<>(CommonStrings.getString("libraries.my"));
        myLibrariesRoot.setGraphic(new ImageView("/images/toolbar/cloud-16.png"));
        myLibrariesRoot.setExpanded(true);
        root.getChildren().add(myLibrariesRoot);
        sharedLibrariesRoot = new TreeItem<String>(CommonStrings.getString("libraries.shared"));
        sharedLibrariesRoot.setExpanded(true);
        sharedLibrariesRoot.setGraphic(new ImageView("/images/toolbar/user-group-16.png"));
        root.getChildren().add(sharedLibrariesRoot);
        searchTreeItem = new TreeItem<>(CommonStrings.getString("search"));
        searchTreeItem.setGraphic(new ImageView("/images/toolbar/search-16.png"));
        root.getChildren().add(searchTreeItem);
        if (isShowCatalogTemplates()) {
            catalogTreeItem = new TreeItem<String>(CommonStrings.getString("catalog"));
            catalogTreeItem.setGraphic(new ImageView("/images/toolbar/catalog.png"));
            root.getChildren().add(catalogTreeItem);
        }
        // Must come after both section roots exist, because it attaches groups, user nodes and
        // libraries to them.
        buildLibrariesTreeContent(groups);
        if (!Database.DB.publicLibraries().isEmpty()) {
            buildPublicLibrariesTreeContent(root);
        }

        librariesTree.setRoot(root);
    }

    /**
     * Hook that a subclass can override to leave the Catalog node out; this class always shows it.
     */
    protected boolean isShowCatalogTemplates() {
        return true;
    }

    /**
     * Public libraries are listed in collator title order. UUIDs already present as owned or
     * shared libraries are skipped, so each library has one node.
     */
    private void buildPublicLibrariesTreeContent(TreeItem root) {
        root.getChildren().add(2, createPublicLibrariesTreeItem());
        Database.DB.publicLibraries().values().stream().sorted(getLibraryDescriptorComparator()).filter(lib -> !librariesTreeItems.containsKey(lib.mModel.mUUID)).forEach(lib -> {
            addLibraryTreeItem(lib, publicLibraries);
        });
    }

    /**
     * Fills the two section roots in three passes over the fresh maps. First it creates a user
     * node per foreign owner, in the order their first library appears in the sorted list. Then it
     * attaches each group to My libraries or to its owner's node. Last it places each library
     * under its group node or its owner's node. The caller must have emptied the section roots,
     * since only the maps are cleared here.
     */
    private void buildLibrariesTreeContent(List<LibrariesGroupModel3> groups) {
        librariesTreeItems.clear();
        groupsTreeItems.clear();
        usersTreeItems.clear();

        //group tree
        for (LibraryDescriptor3 lib : cloudLibs) {
            if (!lib.mOwner.equals(MementoAPI.GET.getUserName()) && !usersTreeItems.containsKey(lib.mOwner)) {
                addUserTreeItem(lib.mOwner);
            }
        }
        for (LibrariesGroupModel3 group : groups) {
            // A foreign group whose owner has no library in cloudLibs has no user node, so it goes
            // directly under Shared libraries.
            TreeItem<String> groupRoot = group.getOwner().equals(MementoAPI.GET.getUserName()) ? myLibrariesRoot : obtainSharedLibraryTreeParent(group.getOwner());
            addGroupTreeItem(group, groupRoot);
            // No libraries have been added yet, so this sort only orders the groups (and, under
            // Shared, the user nodes) by title.
            groupRoot.getChildren().sort(new TreeItemComparator());
        }
        //fill libraries groups
        for (LibraryDescriptor3 lib : cloudLibs) {
            // The first occurrence of a UUID wins, so a library listed both among owned and
            // managed libraries gets one node.
            if (librariesTreeItems.containsKey(lib.mModel.mUUID)) continue;
            TreeItem parent = obtainLibraryTreeParent(lib);
            addLibraryTreeItem(lib, parent);
        }
    }

    /**
     * Appends without sorting. User nodes keep the order in which buildLibrariesTreeContent first
     * meets their owners.
     */
    private TreeItem<UserTreeItem> addUserTreeItem(String username) {
        TreeItem item = UserTreeItem.createTreeItem(username);
        sharedLibrariesRoot.getChildren().add(item);
        usersTreeItems.put(username, item);
        return item;
    }

    /**
     * Appends and registers the node but does not sort; each caller sorts the parent itself.
     */
    private TreeItem<GroupTreeItem> addGroupTreeItem(LibrariesGroupModel3 group, TreeItem parent) {
        TreeItem<GroupTreeItem> item = GroupTreeItem.createTreeItem(group);
        parent.getChildren().add(item);
        groupsTreeItems.put(group.getId(), item);
        return item;
    }

    /**
     * Chooses a library's parent node. A group id that has a node gives that group; a missing or
     * unknown group id falls back to the owner, which is My libraries for the current user and the
     * owner's node or Shared libraries for anyone else.
     */
    private TreeItem obtainLibraryTreeParent(LibraryDescriptor3 lib) {
        if (lib.groupId != null && groupsTreeItems.containsKey(lib.groupId)) {
            return groupsTreeItems.get(lib.groupId);
        } else {
            return lib.mOwner.equals(MementoAPI.GET.getUserName()) ? myLibrariesRoot : obtainSharedLibraryTreeParent(lib.mOwner);
        }
    }

    private TreeItem obtainSharedLibraryTreeParent(String owner) {
        return usersTreeItems.containsKey(owner) ? usersTreeItems.get(owner) : sharedLibrariesRoot;
    }

    /**
     * Frozen libraries get a greyscale icon. Registering under the UUID overwrites any older entry
     * for that key.
     */
    private void addLibraryTreeItem(LibraryDescriptor3 lib, TreeItem parent) {
        TreeItem<LibraryTreeItem> item = createLibraryTreeItem(lib, lib.mFrozen);
        parent.getChildren().add(item);
        librariesTreeItems.put(lib.mModel.mUUID, item);
    }

    /**
     * The icon is loaded at 32px and shown scaled to 20x20. A ColorAdjust with saturation -1
     * removes all colour for disabled items.
     */
    private TreeItem<LibraryTreeItem> createLibraryTreeItem(LibraryDescriptor3 lib, boolean disabled) {
        TreeItem<LibraryTreeItem> item = new TreeItem<>(new LibraryTreeItem(lib));
        ImageView imageView = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(lib, 32));
        imageView.setFitHeight(20); imageView.setFitWidth(20);
        if (disabled) {
            ColorAdjust monochrome = new ColorAdjust(0, -1, 0, 0);
            imageView.setEffect(monochrome);
        }
        item.setGraphic(imageView);
        return item;
    }

    /**
     * Connects selection to content. No selection clears the centre pane, and each node kind opens
     * its own view. Section headers other than My libraries, Search and Catalog (Shared, Public)
     * match no branch and leave the current view in place. The first selection made at the end
     * triggers the listener and loads the first view.
     */
    private void optionLibrariesTree() {
        librariesTree.setShowRoot(false);
        librariesTree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            TreeItem item = ((TreeItem)newValue);
            if (item == null) {
                clearContent();
            } else {
                Object itemValue = item.getValue();
                if (itemValue instanceof LibraryTreeItem) {
                    LibraryTreeItem libraryTreeItem = (LibraryTreeItem) itemValue;
                    openLibrary(libraryTreeItem.cloudDescriptor);
                } else if (item == searchTreeItem) {
                    openSearch();
                } else if (item == catalogTreeItem) {
                    openCatalog();
                } else if (item == myLibrariesRoot) {
                    openWelcome();
                } else if (item.getValue() instanceof GroupTreeItem) {
                    openLibrariesGroup(((GroupTreeItem)item.getValue()).group);
                } else if (item.getValue() instanceof DashboardTreeItem) {
                    openDashboard(((DashboardTreeItem)item.getValue()).dashboard);
                } else if (item.getValue() instanceof UserTreeItem) {
                    openUserLibraries(item);
                }
            }
        });
        librariesTree.setContextMenu(createLibrariesContextMenu());
        // Opens the first dashboard when there is one, otherwise the welcome view under My
        // libraries.
        if (isHaveDashboard()) {
            librariesTree.getSelectionModel().select(((TreeItem)librariesTree.getRoot().getChildren().get(0)));
        } else {
            librariesTree.getSelectionModel().select(myLibrariesRoot);
        }
    }

    /**
     * Dashboards are always inserted at index 0, so looking at the first child is enough to know
     * whether any exist.
     */
    private boolean isHaveDashboard() {
        return librariesTree.getRoot().getChildren().size() > 0 && ((TreeItem)librariesTree.getRoot().getChildren().get(0)).getValue() instanceof DashboardTreeItem;
    }

    /**
     * Like each view opener, it loads the view, initializes the controller and then binds the
     * status bar to a fixed source key.
     */
    private void openDashboard(Dashboard dashboard) {
        DashboardController controller = (DashboardController) openMainContent("/views/dashboard.fxml", null);
        controller.init(dashboard);
        setCurrentStatusSource("dashboard");
    }

    /**
     * Passes only the libraries whose groupId matches this group's id, taken from the current
     * cloudLibs.
     */
    private void openLibrariesGroup(LibrariesGroupModel3 group) {
        LibrariesGroupController controller = (LibrariesGroupController) openMainContent("/views/libraries_group.fxml", null);
        controller.init(group, cloudLibs.stream().filter(l -> l.groupId != null && group.getId() == l.groupId).collect(Collectors.toList()));
        setCurrentStatusSource("group");
    }

    /**
     * Gives the user view that owner's ungrouped libraries first, under a null group. Then, for
     * each group node under the owner's node, it adds that owner's libraries whose groupId matches
     * the group.
     */
    private void openUserLibraries(TreeItem parent) {
        UserLibrariesGroupController controller = (UserLibrariesGroupController) openMainContent("/views/user_libraries_group.fxml", null);
        if (parent.getValue() instanceof UserTreeItem) {
            UserTreeItem userTreeItem = (UserTreeItem)parent.getValue();
            controller.init(userTreeItem.username);
            controller.addLibraries(null, cloudLibs.stream().filter(l -> l.mOwner.equals(userTreeItem.username)).filter(l -> l.groupId == null).collect(Collectors.toList()));
            Iterator iterator = parent.getChildren().iterator();
            while (iterator.hasNext()) {
                TreeItem child = (TreeItem) iterator.next();
                if (child.getValue() instanceof GroupTreeItem) {
                    GroupTreeItem groupTreeItem = (GroupTreeItem)child.getValue();
                    controller.addLibraries(groupTreeItem.group, cloudLibs.stream().filter(l -> l.mOwner.equals(userTreeItem.username)).filter(l -> l.groupId != null && l.groupId == groupTreeItem.group.getId()).collect(Collectors.toList()));
                }
            }
        }
        setCurrentStatusSource("user_libraries");
    }

    /**
     * Clearing the selection first makes the next select a real change, so the listener runs
     * openWelcome again even when My libraries was already selected. gotoWelcome does not reload
     * in that case.
     */
    public void refreshWelcome() {
        librariesTree.getSelectionModel().select(null);
        librariesTree.getSelectionModel().select(myLibrariesRoot);
    }

    public void gotoWelcome() {
        librariesTree.getSelectionModel().select(myLibrariesRoot);
    }

    /**
     * Tells the welcome view whether My libraries has any direct entries, groups included.
     */
    private void openWelcome() {
        WelcomeController controller = (WelcomeController) openMainContent("/views/welcome.fxml", null);
        controller.init(getMyLibrariesCount() > 0);
        setCurrentStatusSource("welcome");
    }

    /**
     * Clearing the selection first runs the listener's clearContent, and the upgrade view is then
     * loaded with no tree node selected. It receives the current quota so it can show the plan.
     */
    public void openUpgrade() {
        librariesTree.getSelectionModel().select(null);
        MementoApp.app.gaEventHit("limit", "open_upgrade", null);
        UpgradeStorageController controller = (UpgradeStorageController) openMainContent("/views/upgrade.fxml", null);
        controller.init(storage);
        setCurrentStatusSource("upgrade");
    }

    private void openCatalog() {
        CatalogController controller = (CatalogController) openMainContent("/views/catalog.fxml", null);
        setCurrentStatusSource("catalog");
    }

    /**
     * Each item gets a condition binding that depends on the selected node and, for most items, on
     * libraryContainer's children. The database-backed checks, such as getSelectedLocalLibrary,
     * are not observable, so replacing the centre view is what makes them recompute. The favorite
     * items also depend on favoritesLibraries, and Delete covers deletable libraries or groups as
     * well as dashboards.
     */
    protected ContextMenu createLibrariesContextMenu() {
        MenuItem[] items = new MenuItem[]{
                UIUtils.createMenuItem("library.new", null, this::onNewLibrary, null, createIsGroupOrRootOwnerBinding()),
                UIUtils.createSeparatorMenuItem(createIsGroupOrRootOwnerBinding()),
                UIUtils.createMenuItem("refresh", "fth-refresh-ccw", null, this::refresh, null, null),
                UIUtils.createMenuItem("edit", "fth-tool", null, this::onEdit, null, createIsLibraryOrGroupOwnerBinding()),
                UIUtils.createMenuItem("copy", "fth-copy", null, this::onCopyLibrary, null, createIsCanCopyStructureBinding()),
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("add_to_favorites", "fth-star", null, event -> addFavorite(getSelectedLocalLibrary()), null, Bindings.createBooleanBinding(() -> getSelectedLocalLibrary() != null && !favoritesLibraries.contains(getSelectedLocalLibrary().getUuid()), librariesTree.getSelectionModel().selectedItemProperty(), favoritesLibraries, libraryContainer.getChildren())),
                UIUtils.createMenuItem("remove_from_favorites", null, event -> removeFavorite(getSelectedLocalLibrary()), null, Bindings.createBooleanBinding(() -> getSelectedLocalLibrary() != null && favoritesLibraries.contains(getSelectedLocalLibrary().getUuid()), librariesTree.getSelectionModel().selectedItemProperty(), favoritesLibraries, libraryContainer.getChildren())),
                UIUtils.createMenuItem("library.move", null, event -> openMoveLibraryDialog(getSelectedLibrary()), null, createIsLibraryDirectOwnerBinding()),
                UIUtils.createSeparatorMenuItem(Bindings.createBooleanBinding(() -> getSelectedLocalLibrary() != null, librariesTree.getSelectionModel().selectedItemProperty(),libraryContainer.getChildren())),
                UIUtils.createMenuItem("library.permissions", "fth-user", null, event -> new LibraryPermissionsDialog(getSelectedLocalLibrary()).show(), null, createIsLibraryOwnerBinding()),
                UIUtils.createMenuItem("automation", "fth-code", null, event -> new LibraryTriggersDialog(getSelectedLocalLibrary()).show(), null, createIsLibraryOwnerBinding()),
                UIUtils.createMenuItem("library.redownload", "fth-download-cloud", null, event -> redownloadLibrary(getSelectedLibrary()), null, Bindings.createBooleanBinding(() -> getSelectedLocalLibrary() != null, librariesTree.getSelectionModel().selectedItemProperty(), libraryContainer.getChildren())),
                UIUtils.createMenuItem("library.properties", null, event -> new LibraryPropertiesDialog(getSelectedLibrary()).showAndWait(), null, Bindings.createBooleanBinding(() -> getSelectedLibrary() != null, librariesTree.getSelectionModel().selectedItemProperty())),
                UIUtils.createSeparatorMenuItem(createIsLibraryOwnerBinding()),
                UIUtils.createMenuItem("delete", "fth-trash-2", null, this::onDelete, null, Bindings.or(createIsCanDeleteLibraryOrGroupBinding(), createIsDashboardBinding())),
                UIUtils.createMenuItem("library.detach", null, this::onDetachPublicLibrary, null, createIsPublicLibraryBinding()),
        };

        return new ContextMenu(items);
    }

    /**
     * Updates the observable list first, so the menu bindings react, then the persisted set. If
     * the welcome view is showing, it is reloaded to pick up the change.
     */
    public void addFavorite(LocalLibrary library) {
        favoritesLibraries.add(library.getUuid());
        Database.DB.favoritesLibraries().add(library.getUuid());
        Database.DB.commit();
        if (isWelcomeScreen())  refreshWelcome();
    }

    /**
     * Mirror of addFavorite: it removes the UUID from both the observable list and the stored set,
     * then reloads the welcome view when that view is shown.
     */
    public void removeFavorite(LocalLibrary library) {
        favoritesLibraries.remove(library.getUuid());
        Database.DB.favoritesLibraries().remove(library.getUuid());
        Database.DB.commit();
        if (isWelcomeScreen())  refreshWelcome();
    }

    /**
     * canCopyStructure is read when the binding recomputes, not observed, so a change in access
     * rights shows only after the selection or the centre view changes.
     */
    private BooleanBinding createIsCanCopyStructureBinding() {
        return Bindings.createBooleanBinding(() ->
                getSelectedLocalLibrary() != null && new LibraryAccessManager(getSelectedLocalLibrary()).canCopyStructure().get(),
                librariesTree.getSelectionModel().selectedItemProperty(),libraryContainer.getChildren());
    }

    /**
     * structureCopy returns a new LocalLibrary paired with its field templates. Both are opened in
     * the library editor; nothing is saved here.
     */
    private void onCopyLibrary(ActionEvent actionEvent) {
        LocalLibrary library = getSelectedLocalLibrary();
        if (library != null) {
            Pair<LocalLibrary, List<FieldTemplate>> copy = library.structureCopy();
            MementoApp.app.openEditLibrary(copy.getKey(), copy.getValue());
            MementoApp.app.gaEventHit("feature", "copy_library_structure", null);
        }
    }

    /**
     * After OK it deletes the local copy, so opening the library then shows the download view.
     * From the welcome view it selects the library's node; otherwise reopenLibrary reopens the
     * library that is currently selected. If the resulting view is the download controller, the
     * download starts right away.
     */
    public void redownloadLibrary(LibraryDescriptor3 selectedLibrary) {
        Alert dialog = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("library.redownload"));
        dialog.setContentText(String.format(CommonStrings.getString("library.redownload.confirmation"), selectedLibrary.mModel.mTitle));
        if (dialog.showAndWait().get() == ButtonType.OK) {
            Database.DB.deleteLibrary(selectedLibrary.mModel.mUUID);
            if (isWelcomeScreen()) {
                TreeItem<LibraryTreeItem> libraryTreeItem = librariesTreeItems.get(selectedLibrary.mModel.mUUID);
                librariesTree.getSelectionModel().select(libraryTreeItem);
            } else {
                reopenLibrary();
            }
            if (contentController instanceof DownloadLibraryController) {
                ((DownloadLibraryController)contentController).OnDownloadLibrary(null);
            }
        }
    }

    /**
     * A selected downloaded library opens in the editor, and a selected group gets the rename
     * dialog. A library that has not been downloaded matches neither branch.
     */
    private void onEdit(ActionEvent actionEvent) {
        if (getSelectedLocalLibrary() != null) {
            MementoApp.app.openEditLibrary(getSelectedLocalLibrary());
        } else if (getSelectedLibrariesGroup() != null) {
            editGroup(getSelectedLibrariesGroup());
        }
    }

    /**
     * Offers only the current user's groups, sorted by title, as move targets.
     */
    private List<LibrariesGroupModel3> listLibrariesGroups() {
        return groupsTreeItems.values().stream()
                .map(t -> t.getValue().group)
                .filter(g -> g.getOwner().equals(MementoAPI.GET.getUserName()))
                .sorted(Comparator.comparing(LibrariesGroupModel3::getTitle))
                .collect(Collectors.toList());
    }

    /**
     * On OK the move is sent to the server, and the tree changes only when the service succeeds. A
     * null selected group means the library is moved out of any group.
     */
    public void openMoveLibraryDialog(LibraryDescriptor3 selectedLocalLibrary) {
        LibrariesGroupsDialog librariesGroupsDialog = new LibrariesGroupsDialog(selectedLocalLibrary, listLibrariesGroups());
        librariesGroupsDialog.showAndWait().ifPresent(b -> {
            if (b == ButtonType.OK) {
                LibrariesGroupModel3 group = librariesGroupsDialog.getSelectedGroup();
                SetLibraryGroupService setLibraryGroupService = new SetLibraryGroupService(selectedLocalLibrary, group);
                setLibraryGroupService.setOnSucceeded(event -> onMovedLibraryToGroup(selectedLocalLibrary, group));
                setLibraryGroupService.start();
            }
        });
    }

    /**
     * Moves the existing node under the target group, or under My libraries for null, and re-sorts
     * there. It also updates the descriptor's groupId so later filters, such as
     * openLibrariesGroup, see the new placement. Unless the welcome view is showing, the node is
     * selected again after being detached and re-added.
     */
    private void onMovedLibraryToGroup(LibraryDescriptor3 library, @Nullable LibrariesGroupModel3 group) {
        TreeItem<LibraryTreeItem> libraryTreeItem = librariesTreeItems.get(library.mModel.mUUID);
        TreeItem groupTreeItem = group != null ? groupsTreeItems.get(group.getId()) : myLibrariesRoot;
        libraryTreeItem.getParent().getChildren().remove(libraryTreeItem);
        groupTreeItem.getChildren().add(libraryTreeItem);
        groupTreeItem.getChildren().sort(new TreeItemComparator());
        library.groupId = group != null ? group.getId() : null;

        if (!groupTreeItem.isExpanded()) {
            groupTreeItem.setExpanded(true);
        }

        if (!isWelcomeScreen()) {
            librariesTree.getSelectionModel().select(libraryTreeItem);
        }
    }

    /**
     * Relies on LocalLibrary.isOwner, so the condition is false for libraries that have not been
     * downloaded.
     */
    private BooleanBinding createIsLibraryOwnerBinding() {
        return Bindings.createBooleanBinding(() ->
                        getSelectedLocalLibrary() != null && getSelectedLocalLibrary().isOwner(),
                librariesTree.getSelectionModel().selectedItemProperty(), libraryContainer.getChildren());
    }

    /**
     * Same shape as createIsLibraryOwnerBinding but checks isDirectOwner; only the Move item uses
     * it.
     */
    private BooleanBinding createIsLibraryDirectOwnerBinding() {
        return Bindings.createBooleanBinding(() ->
                        getSelectedLocalLibrary() != null && getSelectedLocalLibrary().isDirectOwner(),
                librariesTree.getSelectionModel().selectedItemProperty(), libraryContainer.getChildren());
    }

    /**
     * True only for a selected group node whose owner is the current API user.
     */
    private BooleanBinding createIsGroupOwnerBinding() {
        return Bindings.createBooleanBinding(() ->
                        getSelectedLibrariesGroup() != null && MementoAPI.GET.getUserName().equals(getSelectedLibrariesGroup().getOwner()),
                librariesTree.getSelectionModel().selectedItemProperty(), libraryContainer.getChildren());
    }

    private BooleanBinding createIsLibraryOrGroupOwnerBinding() {
        return Bindings.or(createIsLibraryOwnerBinding(), createIsGroupOwnerBinding());
    }

    /**
     * A library can be deleted by its owner or by a holder of a management right. A group can be
     * deleted only by its owner.
     */
    private BooleanBinding createIsCanDeleteLibraryOrGroupBinding() {
        return Bindings.or(Bindings.createBooleanBinding(() ->
                getSelectedLibrary() != null &&  (getSelectedLibrary().mOwner.equals(MementoAPI.GET.getUserName())
                                || (getSelectedLibrary().mRight != null && getSelectedLibrary().mRight.isManagement())),
                librariesTree.getSelectionModel().selectedItemProperty(), libraryContainer.getChildren()), createIsGroupOwnerBinding());
    }

    /**
     * Depends only on the selection, since a dashboard node needs no downloaded data.
     */
    private BooleanBinding createIsDashboardBinding() {
        return Bindings.createBooleanBinding(() -> getSelectedDashboard() != null, librariesTree.getSelectionModel().selectedItemProperty());
    }

    /**
     * True where a new library would go: My libraries itself or a group the user owns.
     */
    private BooleanBinding createIsGroupOrRootOwnerBinding() {
        return Bindings.or(Bindings.createBooleanBinding(() -> myLibrariesRoot == librariesTree.getSelectionModel().getSelectedItem(),
                librariesTree.getSelectionModel().selectedItemProperty(),libraryContainer.getChildren()), createIsGroupOwnerBinding());
    }

    /**
     * A top-level node has the hidden root as its parent, and publicLibraries is null before any
     * public library exists, so the check is false in both cases.
     */
    private BooleanBinding createIsPublicLibraryBinding() {
        return Bindings.createBooleanBinding(() -> librariesTree.getSelectionModel().getSelectedItem() != null && ((TreeItem)librariesTree.getSelectionModel().getSelectedItem()).getParent() == publicLibraries,
                librariesTree.getSelectionModel().selectedItemProperty());
    }

    private void onDetachPublicLibrary(ActionEvent actionEvent) {
        detachLibrary(getSelectedLibrary());
    }

    /**
     * After confirmation it deletes the local copy by UUID and detaches the node; the server is
     * not contacted.
     */
    public void detachLibrary(LibraryDescriptor3 library) {
        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("library.detach"));
        alert.setHeaderText(null);
        alert.setContentText(String.format(CommonStrings.getString("library.detach.confirmation"), library.mModel.mTitle));
        if (alert.showAndWait().get() == ButtonType.OK) {
            String libUUID = library.mModel.mUUID;
            Database.DB.deleteLibrary(libUUID);
            deleteLibraryTreeItem(libUUID);
        }
    }

    /**
     * Libraries go through deleteLibrary, which asks for its own typed confirmation. Groups and
     * dashboards use the standard alert. A group's node is removed before the background delete
     * starts, and its children are moved to My libraries.
     */
    private void onDelete(ActionEvent actionEvent) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        if (getSelectedLibrary() != null) {
            deleteLibrary(getSelectedLibrary());
        } else if (getSelectedLibrariesGroup() != null) {
            alert.setContentText(String.format(CommonStrings.getString("groups.delete_confirmation"), getSelectedLibrariesGroup().getTitle()));
            if (alert.showAndWait().get() == ButtonType.OK) {
                LibrariesGroupModel3 group = getSelectedLibrariesGroup();
                deleteGroupTreeItem(group);
                new DeleteLibrariesGroupService(group.getId()).start();
                MementoApp.app.gaEventHit("feature", "delete_libraries_group", null);
            }
        } else if (getSelectedDashboard() != null) {
            Dashboard dashboard = getSelectedDashboard();
            alert.setContentText(String.format(CommonStrings.getString("dashboards.delete_confirmation"), dashboard.getTitle()));
            if (alert.showAndWait().get() == ButtonType.OK) {
                dashboard.delete();
                // The selected item is the dashboard node, and dashboards are direct children of
                // the root. After removal the welcome view is selected.
                librariesTree.getRoot().getChildren().remove(librariesTree.getSelectionModel().getSelectedItem());
                gotoWelcome();
                MementoApp.app.gaEventHit("feature", "delete_dashboard", null);
            }
        }
    }

    /**
     * Finds the cloud descriptor with the local library's UUID and passes it to the consumer;
     * nothing happens when no descriptor matches.
     */
    public void performDescriptorAction(LocalLibrary library, Consumer<LibraryDescriptor3> consumer) {
        cloudLibs.stream().filter(l -> l.mModel.mUUID.equals(library.getUuid())).findFirst().ifPresent(consumer);
    }

    /**
     * Removes the node and the list entry as soon as the typed confirmation returns a value, then
     * deletes on the server in the background. The welcome view is refreshed once that succeeds.
     */
    public void deleteLibrary(LibraryDescriptor3 library) {
        TextInputDialog confirmationDialog = UIUtils.createDeleteExtraConfirmationDialog(library.mModel.mTitle);
        confirmationDialog.showAndWait().ifPresent(s -> {
            deleteLibraryTreeItem(library.mModel.mUUID);
            cloudLibs.remove(library);
            DeleteLibraryService deleteService = new DeleteLibraryService(library.mModel.mUUID);
            deleteService.setOnSucceeded(e -> {
                if (isWelcomeScreen()) {
                    refreshWelcome();
                }
            });
            deleteService.start();
        });
        MementoApp.app.gaEventHit("feature", "delete_library", null);
    }

    /**
     * The welcome view is shown exactly when My libraries is the selected node.
     */
    private boolean isWelcomeScreen() {
        return librariesTree.getSelectionModel().getSelectedItem() == myLibrariesRoot;
    }

    /**
     * Detaches the group node and forgets its id, then moves its children to My libraries. The
     * selection is cleared last, which also clears the centre pane.
     */
    private void deleteGroupTreeItem(LibrariesGroupModel3 group) {
        TreeItem<GroupTreeItem> groupTreeItem = groupsTreeItems.get(group.getId());
        groupTreeItem.getParent().getChildren().remove(groupTreeItem);
        groupsTreeItems.remove(group.getId());
        moveGroupChildrenToRoot(groupTreeItem);
        librariesTree.getSelectionModel().select(null);
    }

    /**
     * Each child is moved with the iterator's remove and appended to My libraries, then My
     * libraries is re-sorted so groups still come before libraries.
     */
    private void moveGroupChildrenToRoot(TreeItem<GroupTreeItem> groupTreeItem) {
        Iterator<TreeItem<GroupTreeItem>> it = groupTreeItem.getChildren().iterator();
        while (it.hasNext()) {
            TreeItem childTreeItem = it.next();
            it.remove();
            groupTreeItem.getChildren().remove(childTreeItem);
            myLibrariesRoot.getChildren().add(childTreeItem);
        }
        myLibrariesRoot.getChildren().sort(new TreeItemComparator());
    }

    /**
     * An unknown UUID leaves the tree alone but still clears the selection and the active-library
     * entry. The selection is kept only when the welcome view is showing.
     */
    private void deleteLibraryTreeItem(String libUUID) {
        TreeItem<LibraryTreeItem> libraryTreeItem = librariesTreeItems.get(libUUID);
        if (libraryTreeItem != null) {
            libraryTreeItem.getParent().getChildren().remove(libraryTreeItem);
            librariesTreeItems.remove(libUUID);
        }
        if (!isWelcomeScreen())  librariesTree.getSelectionModel().select(null);
        MementoApp.removeActiveLibrary(libUUID);
    }

    /**
     * Service.restart cancels a running reload before starting a new one. An open library view
     * also pulls its entries.
     */
    public void refresh(ActionEvent actionEvent) {
        updateLibraryListService.restart();
        if (contentController instanceof LibraryController) {
            ((LibraryController)contentController).pullEntries();
        }
    }

    /**
     * Null unless the selected node is a library node.
     */
    private LibraryDescriptor3 getSelectedLibrary() {
        TreeItem item = ((TreeItem)librariesTree.getSelectionModel().getSelectedItem());
        return item != null && item.getValue() instanceof LibraryTreeItem ? ((LibraryTreeItem)item.getValue()).cloudDescriptor : null;
    }

    private Dashboard getSelectedDashboard() {
        TreeItem item = ((TreeItem)librariesTree.getSelectionModel().getSelectedItem());
        return item != null && item.getValue() instanceof DashboardTreeItem ? ((DashboardTreeItem)item.getValue()).dashboard : null;
    }

    /**
     * The local database copy of the selected library, or null when nothing is selected or the
     * library has not been downloaded.
     */
    private LocalLibrary getSelectedLocalLibrary() {
        LibraryDescriptor3 descriptor = getSelectedLibrary();
        return descriptor != null ? Database.DB.libraries().get(descriptor.mModel.mUUID) : null;
    }

    /**
     * Picks one of three views. A frozen library gets the frozen view. A library with no local
     * copy gets the download view. A local copy passes the password check and then gets the
     * library view. The pending entry UUID from showEntry is consumed here by getAndSet(null), so
     * it applies to one opening only.
     */
    public void openLibrary(LibraryDescriptor3 cloudDescriptor) {
        log.info("Open cloud library, title: " + cloudDescriptor.mModel.mTitle + ", id: " + cloudDescriptor.mModel.mUUID);
        LocalLibrary localLibrary = Database.DB.libraries().get(cloudDescriptor.mModel.mUUID);
        if (cloudDescriptor.mFrozen) {
            openMainContent("/views/frozen_library.fxml", o1 -> ((DownloadLibraryController)o1).setCloudDescriptor(cloudDescriptor));
        } else if (localLibrary == null) {
            openMainContent("/views/download_library.fxml", o1 -> ((DownloadLibraryController)o1).setCloudDescriptor(cloudDescriptor));
        } else {
            // A cancelled password prompt has already cleared the pane, so returning here also
            // skips the status-bar rebinding.
            if (!checkEncryptedLibraryPass(localLibrary))  return;
            openMainContent("/views/library.fxml", o1 -> ((LibraryController)o1).init(localLibrary, cloudDescriptor, selectEntryUUID.getAndSet(null)));
        }
        System.gc();
        // Using the library UUID as the source key matches LibraryOperationEvent.getLibUUID, so
        // the status bar shows this library's operations.
        setCurrentStatusSource(cloudDescriptor.mModel.mUUID);
    }

    /**
     * Asks for the password only when the library is encrypted and the stored key does not match
     * the current password. A cancelled prompt clears the pane and returns false. An entered
     * password decrypts the key, which is stored as a new LibraryKeyItem and persisted.
     */
    private boolean checkEncryptedLibraryPass(LocalLibrary localLibrary) {
        if (localLibrary.isEncrypted() && !localLibrary.getLibKey().isRightCurrentPass()) {
            EnterLibraryPassDialog dialog = new EnterLibraryPassDialog(localLibrary.getLibKey().getPassHash());
            Optional<String> result = dialog.showAndWait();
            if (!result.isPresent()) {
                clearContent();
                return false;
            } else {
                localLibrary.setLibKey(LibraryKeyItem.create(localLibrary.getLibKey().getLibraryKeyDecrypted(result.get())));
                localLibrary.persist();
            }
        }
        return true;
    }

    /**
     * Passes an entry UUID from showEntry to openLibrary across the selection listener. It is set
     * before the selection and read once.
     */
    private AtomicReference<String> selectEntryUUID = new AtomicReference<>();
    /**
     * If the entry's library is already selected, selecting it again is not a change, so the
     * listener does not run and the UUID waits for the next openLibrary.
     */
    public void showEntry(Entry entry) {
        selectEntryUUID.set(entry.getUUID());
        librariesTree.getSelectionModel().select(librariesTreeItems.get(entry.getLibUUID()));
    }

    /**
     * A UUID with no node passes null, which elsewhere in this class is used to clear the
     * selection.
     */
    public void showLibrary(String libUUID) {
        librariesTree.getSelectionModel().select(librariesTreeItems.get(libUUID));
    }

    /**
     * Swaps the centre view in a fixed order: unsubscribe the old controller, load the FXML with
     * the string bundle, inject this controller, run the init function, rebuild the menus, then
     * subscribe. The new controller is therefore initialized before it receives any event-bus
     * events.
     */
    private Object openMainContent(String resource, Consumer<Object> initFunction) {
        if (contentController != null) {
            MementoApp.app.getEventBus().unsubscribe(contentController);
        }
        FXMLLoader loader = new FXMLLoader(getClass().getResource(resource));
        loader.setResources(UIUtils.getStringResourceBundle());
        // THIN builds let ThinFXMLLoaderCustomizer adjust the loader before anything is loaded.
        if (MementoBuild.type == MementoBuild.MementoBuildType.THIN) {
            new ThinFXMLLoaderCustomizer().customize(loader);
        }
        try {
            // setAll replaces the previous view in one step. A load failure surfaces as an
            // unchecked exception that names the resource.
            libraryContainer.getChildren().setAll((Node) loader.load());
        } catch (IOException e) {
            throw new RuntimeException("Can't load fxml " + resource, e);
        }
        contentController = loader.getController();
        if (contentController instanceof IMainControllerChildren) {
            ((IMainControllerChildren)contentController).setMainController(this);
        }
        if (initFunction != null) initFunction.accept(contentController);
        customizeMainMenu(contentController);
        MementoApp.app.getEventBus().subscribe(contentController);
        return contentController;
    }

    /**
     * Leaves the pane empty with no controller, and customizeMainMenu(null) empties the three
     * content menus, which hides them.
     */
    public void clearContent() {
        if (contentController != null) {
            MementoApp.app.getEventBus().unsubscribe(contentController);
        }
        libraryContainer.getChildren().clear();
        contentController = null;
        customizeMainMenu(contentController);
    }

    /**
     * Clears the three menus that belong to the content view and lets the controller refill them
     * if it implements IMainMenuCustomizer. Their visibility is bound to being non-empty, so a
     * controller that adds nothing hides them.
     */
    public void customizeMainMenu(Object controller) {
        mainMenuEdit.getItems().clear();
        mainMenuData.getItems().clear();
        mainMenuView.getItems().clear();

        if (controller != null && controller instanceof IMainMenuCustomizer) {
            ((IMainMenuCustomizer)controller).customizeMainMenu(mainMenuEdit, mainMenuData, mainMenuView);
        }
    }

    /**
     * Single-use flags read with getAndSet by openSearch, so each applies to the next search
     * opening only.
     */
    private final AtomicBoolean searchByLibrary = new AtomicBoolean(false);
    private final AtomicReference<String> searchQuery = new AtomicReference<>();

    /**
     * The library filter is read before openMainContent replaces contentController. At that point
     * the controller is still the library view the search was opened from.
     */
    private void openSearch() {
        String searchLibraryFilterUUID = searchByLibrary.getAndSet(false)
                && contentController instanceof LibraryController ? ((LibraryController) contentController).getLibrary().getUuid() : null;
        SearchController controller = (SearchController) openMainContent("/views/search.fxml", null);
        if (searchLibraryFilterUUID != null)  controller.setFilterLibrary(searchLibraryFilterUUID);

        // A pending query from openSearch(String) is consumed and run once.
        String query = searchQuery.getAndSet(null);
        if (query != null) controller.searchForce(query);
        setCurrentStatusSource("search");
    }

    /**
     * Stores the query for openSearch() to pick up, then selects and scrolls to the Search node.
     * If Search is already selected, the listener does not run and the query stays pending.
     */
    public void openSearch(String query) {
        searchQuery.set(query);
        librariesTree.getSelectionModel().select(searchTreeItem);
        librariesTree.scrollTo(librariesTree.getRow(searchTreeItem));
    }

    /**
     * Runs after FXML injection and before setCloudLibs. It subscribes this controller to the
     * event bus, hooks the list-reload handler, ties the content menus' visibility to having
     * items, and disables pricing and user management for accounts that have a master user.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Binding managed to visible removes the hidden console from layout instead of leaving
        // empty space.
        console.managedProperty().bind(console.visibleProperty());
        MementoApp.app.getEventBus().subscribe(this);
        updateLibraryListService.setOnSucceeded(this::onUpdateLibrariesList);
        mainMenuData.visibleProperty().bind(Bindings.isNotEmpty(mainMenuData.getItems()));
        mainMenuView.visibleProperty().bind(Bindings.isNotEmpty(mainMenuView.getItems()));
        mainMenuEdit.visibleProperty().bind(Bindings.isNotEmpty(mainMenuEdit.getItems()));
        pricingMenuItem.disableProperty().bind(masterUser.isNotEmpty());
        usersManagerMenuItem.disableProperty().bind(masterUser.isNotEmpty());
        customizeMainMenu(null);
        mainMenuBetaChannel.setSelected(MementoApp.app.getUserConfigHelper().isBetaChannel());
        mainMenuBetaChannel.selectedProperty().addListener((observable, oldValue, newValue) -> MementoApp.app.getUserConfigHelper().setBetaChannel(newValue));

    }

    /**
     * Saves the new locale, reports it, and goes back to the login screen.
     */
    private void onChangeLanguage(Locale locale) {
        LanguageManager.GET.selectLang(locale);
        MementoApp.app.gaEventHit("config", "lang", locale.getLanguage());
        MementoApp.app.gotoLogin();
    }

    /**
     * Rebuilds the tree after a reload and keeps the user's place in it. The selected library and
     * the expanded group ids are read before the sections are cleared. Public nodes are kept but
     * were dropped from the cleared map, so they are registered again with putIfAbsent, which
     * leaves owned or shared nodes with the same UUID in place.
     */
    private void onUpdateLibrariesList(WorkerStateEvent workerStateEvent) {
        cloudLibs = new ArrayList<>(updateLibraryListService.getValue().getLibraries());
        if (updateLibraryListService.getValue().getManagedLibraries() != null)  cloudLibs.addAll(updateLibraryListService.getValue().getManagedLibraries());
        MementoApp.updateActiveLibraries(cloudLibs);
        sortLibs();
        LibraryDescriptor3 selectedLibrary = getSelectedLibrary();
        Set<Long> expandedGroups = getExpandedGroups();
        // Nodes are rebuilt as new objects, so the selection is restored by UUID lookup, not by
        // the old node.
        myLibrariesRoot.getChildren().clear();
        sharedLibrariesRoot.getChildren().clear();
        setStorageSpace(updateLibraryListService.getValue().getUserStorage());
        buildLibrariesTreeContent(updateLibraryListService.getValue().getLibrariesGroups());
        if (publicLibraries != null) {
            for (Object child : publicLibraries.getChildren()) {
                TreeItem<LibraryTreeItem> publicItem = (TreeItem<LibraryTreeItem>) child;
                librariesTreeItems.putIfAbsent(publicItem.getValue().cloudDescriptor.mModel.mUUID, publicItem);
            }
        }
        if (selectedLibrary != null) {
            // A library that is no longer listed gives a null lookup here.
            librariesTree.getSelectionModel().select(librariesTreeItems.get(selectedLibrary.mModel.mUUID));
        }
        // New group nodes start collapsed; only ids that still exist are expanded again.
        expandedGroups.stream().filter(groupsTreeItems::containsKey).forEach(id -> groupsTreeItems.get(id).setExpanded(true));

        if (contentController instanceof UpgradeStorageController) {
            ((UpgradeStorageController)contentController).setCurrentPlan(storage);
        }
    }

    /**
     * Ids of the groups that are expanded right now, collected before a rebuild.
     */
    private Set<Long> getExpandedGroups() {
        return groupsTreeItems.values().stream().filter(TreeItem::isExpanded).map(g -> g.getValue().group.getId()).collect(Collectors.toSet());
    }

    private void sortLibs() {
        cloudLibs.sort(getLibraryDescriptorComparator());
    }

    /**
     * Titles are compared with a collator through TextUtils, so ordering follows the locale
     * instead of raw character codes.
     */
    private Comparator<LibraryDescriptor3> getLibraryDescriptorComparator() {
        return (o1, o2) -> TextUtils.compareWithCollator(o1.mModel.mTitle, o2.mModel.mTitle);
    }

    /**
     * Returns the library controller only when the library view actually loaded. A frozen library,
     * a missing local copy or a cancelled password gives null.
     */
    public LibraryController reopenLibrary() {
        LibraryDescriptor3 library = getSelectedLibrary();
        if (library != null) {
            openLibrary(library);
            return contentController instanceof LibraryController ? (LibraryController)contentController : null;
        } else {
            return null;
        }
    }

    /**
     * Observable status of one source (a library UUID or a view name). setCurrentStatusSource
     * binds the status-bar controls to it; set copies an event's text, progress, icon and console
     * builder.
     */
    public static class StatusDescription {
        public StringProperty text = new SimpleStringProperty();
        public BooleanProperty progress = new SimpleBooleanProperty();
        public SimpleObjectProperty<Image> iconImage = new SimpleObjectProperty<>();
        public SimpleObjectProperty<IConsoleBuilder> consoleBuilder = new SimpleObjectProperty<>();

        public void set(LibraryOperationEvent event) {
            text.set(event.getText());
            progress.set(event.isProgress());
            iconImage.set(event.getIcon());
            consoleBuilder.set(event.getConsoleBuilder());
        }
    }

    /**
     * Lets a status source fill the console list and give its title when the user clicks the
     * status bar's "more" link.
     */
    public interface IConsoleBuilder {
        void customizeConsoleList(ListView consoleList);
        String getConsoleTitle();
    }

    /**
     * Entries are created on first use by getStatusDescription and never removed, so a source
     * keeps its last status between visits.
     */
    private ConcurrentMap<String, StatusDescription> statusMap = new ConcurrentHashMap<>();

    /**
     * bind replaces any earlier binding on each control, so the status bar follows one source at a
     * time. The "more" action reads the console builder at click time, which gets the latest one
     * set by an event.
     */
    public void setCurrentStatusSource(String sourceKey) {
        StatusDescription statusDescription = getStatusDescription(sourceKey);
        statusText.textProperty().bind(statusDescription.text);
        statusProgress.visibleProperty().bind(statusDescription.progress);
        statusIcon.imageProperty().bind(statusDescription.iconImage);
        statusIcon.visibleProperty().bind(statusDescription.iconImage.isNotNull());
        statusMore.visibleProperty().bind(statusDescription.consoleBuilder.isNotNull());
        statusMore.setOnAction(event -> {
            consoleList.getItems().clear();
            statusDescription.consoleBuilder.get().customizeConsoleList(consoleList);
            consoleTitle.setText(statusDescription.consoleBuilder.get().getConsoleTitle());
            console.setVisible(true);
        });
    }

    /**
     * Checks and creates under the instance lock, so two callers asking for the same new key get
     * the same description.
     */
    private synchronized StatusDescription getStatusDescription(String sourceKey) {
        StatusDescription status = statusMap.get(sourceKey);
        if (status == null) {
            status = new StatusDescription();
            statusMap.put(sourceKey, status);
        }
        return status;
    }

    /**
     * Shows the quota as a readable size, and the APPLY button opens the upgrade view.
     */
    @Handler
    public void onFullStorageEvent(FullStorageEvent event) {
        new CloudLimitDialog("limit.storage.title", String.format(CommonStrings.getString("limit.storage.text"), FileUtils.byteCountToDisplaySize(storage.getMax()))).showAndWait().ifPresent(ifPresentOpenUpgrade());
    }

    /**
     * Acts only while the API reports a session, so the saved credentials are cleared and the
     * login screen shown only when a session exists.
     */
    @Handler
    public void onLogoutEvent(LogoutEvent event) {
        if (MementoAPI.GET.isHaveSession()) {
            logout(null);
        }
    }

    /**
     * Shared dialog callback: only a button whose data is APPLY opens the upgrade view, and any
     * other button does nothing.
     */
    private Consumer<ButtonType> ifPresentOpenUpgrade() {
        return buttonType -> {
            if (buttonType.getButtonData() == ButtonBar.ButtonData.APPLY) {
                openUpgrade();
            }
        };
    }

    /**
     * The update is posted to the FX thread because these properties are bound to status-bar
     * controls.
     */
    @Handler
    public void onLibraryOperationEvent(LibraryOperationEvent event) {
        Platform.runLater(() -> getStatusDescription(event.getLibUUID()).set(event));
    }

    @Handler
    public void onUpdateStorageEvent(UpdateStorageEvent event) {
        setStorageSpace(event.getStorage());
    }

    /**
     * A new library clears the selection and reloads the whole list. A local change to the open
     * library refreshes that view in place. In every other case the library's node gets a
     * descriptor updated from the local library and a 16px icon, and an open welcome view is
     * reloaded.
     */
    @Handler
    public void onChangeLibraryEvent(ChangeLibraryEvent event) {
        if (event.isNewLibrary()) {
            librariesTree.getSelectionModel().select(null);
            refresh(null);
            return;
        } else if (event.isLocally() && contentController instanceof LibraryController) {
            ((LibraryController)contentController).refreshLocally(event.getLibrary());
        }
        LocalLibrary library = event.getLibrary();
        TreeItem<LibraryTreeItem> treeItem = librariesTreeItems.get(library.getUuid());
        if (treeItem != null) {
            // A new LibraryTreeItem is set instead of editing the old one, so the tree cell
            // redraws the title.
            treeItem.setValue(new LibraryTreeItem(library.updateDescriptor(treeItem.getValue().cloudDescriptor)));
            treeItem.setGraphic(new ImageView(LibraryIconLoader.GET.loadLibraryIcon(library, 16)));
        }
        if (isWelcomeScreen()) {
            refreshWelcome();
        }
    }

    /**
     * Selecting the library opens it. The shortcut item goes to the library view only if the open
     * view is that same library.
     */
    @Handler
    public void onShortcutsWidgetEvent(ShortcutsWidgetEvent event) {
        showLibrary(event.getLibraryUUID());
        if (contentController instanceof LibraryController && ((LibraryController)contentController).getLibrary().getUuid().equals(event.getLibraryUUID())) {
            ((LibraryController)contentController).libraryWidgetShortcut(event.getItem());
        }
    }

    /**
     * The lite flag needs a "lite" desktop version on a non-corporate account, and missing AI
     * credits count as 0. The percentage uses long math and integer division, so 250 MB used of
     * 1000 MB gives 250*100/1000 = 25%, and 999 of 1000 shows 99%.
     */
    public void setStorageSpace(UserStorageModel3 storage) {
        MementoApp.app.setLite("lite".equals(storage.getDesktopVersion()) && !MementoAPI.GET.isCorporate());
        MementoApp.app.setAiCredits(storage.getAiCredits() != null ? (int)storage.getAiCredits().getCredits() : 0);
        this.storage = storage;
        storageSpaceLabel.setText(String.format(CommonStrings.getString("cloud_storage_space"), FileUtils.byteCountToDisplaySize(storage.getUsed()), String.valueOf((int) (storage.getUsed() * 100L / storage.getMax())) + "%", FileUtils.byteCountToDisplaySize(storage.getMax())));
    }

    public UserStorageModel3 getStorage() {
        return storage;
    }

    /**
     * A corporate account never counts as free, whatever plan the storage reports.
     */
    public boolean isFree() {
        return storage.getPlan().equals("FREE") && !MementoAPI.GET.isCorporate();
    }

    /**
     * Gives the dialog the live section roots, so it offers the same owned and shared libraries as
     * the tree.
     */
    public Optional<LocalLibrary> openSelectLibraryDialog() {
        return new SelectLibraryDialog(myLibrariesRoot, sharedLibrariesRoot).showAndWait();
    }

    /**
     * New proxy settings are saved and followed by a return to the login screen, so the next
     * session starts with them.
     */
    public void onNetworkSettings(ActionEvent actionEvent) {
        new ProxySettingsDialog().showAndWait().ifPresent(mementoClientSettings -> {
            mementoClientSettings.save();
            MementoApp.app.gotoLogin();
        });
    }

    public void onSelectLanguage(ActionEvent actionEvent) {
        new SelectLanguageDialog().showAndWait().ifPresent(this::onChangeLanguage);
    }

    public void onEmailSettings(ActionEvent actionEvent) {
        EmailSMTPSettingsDialog.openEmailSettings();
    }

}
