/*
 * Shows one library as a JavaFX pane: a switchable entries view (list, grouped, table, map or
 * calendar), the selected entry's card, status, filter and custom-view tabs, and a right panel
 * with widgets, comments or an AI assistant. init wires everything once: it picks the view,
 * creates the access manager and the background LoadEntriesService, and starts the first load.
 * Each later change (search text, filter, tab, sort, event-bus message) updates a setting on
 * loadService and restarts it, and onLoadEntries then rebuilds the shared entries list, the
 * uuid-to-row index, the fields and the comments. Layout and view choices are stored per library
 * in Database.DB option maps and read back when the library is reopened.
 */
package com.ixvara.mementofx.controllers;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;
import com.google.gson.reflect.TypeToken;
import com.ixvara.droidbase.lib.MoveRule;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.CalcAggregationService;
import com.ixvara.mementofx.client.CopyEntryService;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.MoveEntriesService;
import com.ixvara.mementofx.client.PullEntriesService;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.client.PushWorkplaceService;
import com.ixvara.mementofx.controllers.library.EntriesCalendarView;
import com.ixvara.mementofx.controllers.library.EntriesGroupView;
import com.ixvara.mementofx.controllers.library.EntriesListView;
import com.ixvara.mementofx.controllers.library.EntriesMapView;
import com.ixvara.mementofx.controllers.library.EntriesTableView;
import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.controllers.library.IEntriesView;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.ValidationEntriesService;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.dialogs.EditCustomViewDialog;
import com.ixvara.mementofx.dialogs.EditWidgetDialog;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.dialogs.GroupDialog;
import com.ixvara.mementofx.dialogs.LibraryFiltersDialog;
import com.ixvara.mementofx.dialogs.LibraryPermissionsDialog;
import com.ixvara.mementofx.dialogs.LibraryTriggersDialog;
import com.ixvara.mementofx.dialogs.LibraryWebPagesDialog;
import com.ixvara.mementofx.dialogs.MoveEntriesRulesDialog;
import com.ixvara.mementofx.dialogs.PrefilledEntriesDialog;
import com.ixvara.mementofx.dialogs.SortDialog;
import com.ixvara.mementofx.events.AddCommentEvent;
import com.ixvara.mementofx.events.ChangeCommentEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.ChangeLibrarySortEvent;
import com.ixvara.mementofx.events.ChangeReportsEvent;
import com.ixvara.mementofx.events.PullEntriesEvent;
import com.ixvara.mementofx.events.PushEntriesCompleteEvent;
import com.ixvara.mementofx.events.RefreshLibraryEvent;
import com.ixvara.mementofx.events.ReloadCurrentLibraryEvent;
import com.ixvara.mementofx.events.SelectEntryEvent;
import com.ixvara.mementofx.events.SetLibraryQuickFilterEvent;
import com.ixvara.mementofx.events.ShowLibraryCustomView;
import com.ixvara.mementofx.events.ShowNotificationEvent;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.ToastMessageBuilder;
import com.ixvara.mementofx.ui.WidgetView;
import com.ixvara.mementofx.ui.controls.Toast;
import com.ixvara.mementofx.utils.ClassUtils;
import com.ixvara.mementofx.utils.EntryOperationUtils;
import com.ixvara.mementofx.utils.ManualSortHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.LoadLibraryWidgetsService;
import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;
import com.ixvara.mementofx.widgets.WidgetActionType;
import com.ixvara.mementofx.workplace.WorkplaceLibraryDeletedNode;
import com.ixvara.mementofx.workplace.WorkplaceWidget;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.annotation.Nullable;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.SegmentedButton;
import org.controlsfx.dialog.ProgressDialog;
import org.jetbrains.annotations.NotNull;
import org.kordamp.ikonli.javafx.FontIcon;

public class LibraryController extends BorderPane implements Initializable, IMainMenuCustomizer, MainController.IMainControllerChildren {
    private static final Logger log = Logger.getLogger(LibraryController.class.getName());

    public StackPane entriesContainer;
    public Label loadEntriesError;
    public Button actionButton;
    public Separator actionButtonSeparator;
    public MenuButton actionMenuButton;
    public ToolBar entryActionToolbar;
    public VBox entryComments;
    public Button printButton;
    public MenuButton printButtonMenu;
    public ToolBar entryRevisionToolbar;
    public RadioMenuItem layerTypeList;
    public RadioMenuItem layerTypeMap;
    public RadioMenuItem layerTypeTable;
    public ToggleGroup layerTypeToggleGroup;
    public MenuButton layersButton;
    public RadioMenuItem layerTypeCalendar;
    public SplitPane splitPane;
    public BorderPane entriesPane;
    public BorderPane commentsPane;
    public Node searchPane;
    public TextField searchField;
    public ProgressIndicator searchProgress;
    public Label quickFilterTitle;
    public HBox quickFilter;
    public VBox nonUniquePane;
    public CheckComboBox<Object> searchFieldsFilter;
    public VBox entryPane;
    public Pane filterTabsPane;
    public SegmentedButton filterTabsButtons;
    public MenuButton createEntryMenu;
    public VBox widgetsPane;
    public ToolBar rightToolbar;
    public BorderPane borderPane;
    public VBox widgetsContainer;
    public ScrollPane filterTabsScrollPane;
    public Button groupButton;
    public Button editCustomViewButton;
    public Pane rightPane;
    public ToggleButton showWidgets;
    public ToggleButton showComments;
    public ToggleGroup rightToggleButtons;
    public Pane aiAssistantPane;
    public ToggleButton showAIAssistant;

    @FXML
    NonUniqueEntriesController nonUniquePaneController;

    @FXML
    EntryActionToolbarController entryActionToolbarController;

    @FXML
    EntryRevisionToolbarController entryRevisionToolbarController;

    @FXML
    EntryCommentsController entryCommentsController;

    @FXML
    LibraryCommentsController commentsPaneController;

    @FXML
    LibraryAiAssistantController aiAssistantPaneController;

    @FXML
    Button createButton;

    @FXML
    FlowPane aggregationPane;

    @FXML
    TabPane statusFilterTabs;

    @FXML
    ProgressIndicator loadEntriesProgress;

    @FXML
    AnchorPane entryContainer;

    @FXML Button sortButton;
    @FXML MenuButton filterButton;

    public ToolBar widgetsToolbar;
    /**
     * Library being shown, set by init; nearly every method reads its uuid, so calls made before
     * init fail.
     */
    private LocalLibrary library;
    private LibraryDescriptor3 cloudDescriptor;
    /**
     * Field templates from the latest load, keyed by uuid; replaced on each onLoadEntries and
     * passed to dialogs, new entries and aggregations.
     */
    private Map<String, FieldTemplate> fields = new HashMap<>();
    /**
     * Rows shown by the entries view; the same list object is handed to the view, the validator
     * and the reports menu, so it is changed in place with setAll, add and remove and never
     * replaced.
     */
    private final ObservableList<Entry> entries = FXCollections.observableArrayList();
    /**
     * Maps an entry uuid to its row in entries. Each load swaps in a fresh map; local moves and
     * removals patch it with updateEntriesPosIndex or direct puts so lookups keep pointing at the
     * right row.
     */
    private Map<String, Integer> entriesIndexMap = new HashMap<>();
    private LoadEntriesService loadService;
    private CalcAggregationService calcAggregationService;
    private LoadLibraryWidgetsService widgetsService;
    private EntryLayoutBuilder entryLayoutBuilder;
    private ObservableSet<String> favorites;
    private LibraryAccessManager accessManager;
    private IEntriesView entriesListView;
    private MainController mainController;
    /**
     * Comments from the latest load. New comments are added at index 0, and the comments panel
     * gets a filtered, time-sorted view of this list.
     */
    private final ObservableList<EntryCommentModel3> comments = FXCollections.observableArrayList();
    private ValidationEntriesService validationEntriesService;

    /**
     * Prefilled entry templates; while empty a plain create button shows, otherwise the create
     * menu with one item per template.
     */
    private final ObservableList<PrefillEntry> prefilled = FXCollections.observableArrayList();
    /**
     * Move/copy rules whose destination library exists locally; createMoveToSubMenuItems looks up
     * each destination title without a null check and relies on that filter.
     */
    private final ObservableList<MoveRule> moveRules = FXCollections.observableArrayList();
    private final ObservableList<Widget> widgets = FXCollections.observableArrayList();
    @FXML LibraryWidgetsToolbarController widgetsToolbarController;
    private Toast snackbar;

    /**
     * Every managed property bound to visible below lets a hidden node give its space back to the
     * layout instead of leaving a blank gap.
     */
    public void initialize(URL location, ResourceBundle resources) {
        aggregationPane.managedProperty().bind(aggregationPane.visibleProperty());
        // The aggregation strip hides itself whenever it has no children, for example before the
        // first aggregation result arrives.
        aggregationPane.visibleProperty().bind(Bindings.isNotEmpty(aggregationPane.getChildren()));
        entryActionToolbar.managedProperty().bind(entryActionToolbar.visibleProperty());
        entryRevisionToolbar.managedProperty().bind(entryRevisionToolbar.visibleProperty());
        searchPane.managedProperty().bind(searchPane.visibleProperty());
        quickFilter.managedProperty().bind(quickFilter.visibleProperty());
        filterTabsPane.managedProperty().bind(filterTabsPane.visibleProperty());
        createEntryMenu.managedProperty().bind(createEntryMenu.visibleProperty());
        createButton.managedProperty().bind(createButton.visibleProperty());
        // These two bindings are complementary, so exactly one of the create button and the create
        // menu is visible at any time.
        createButton.visibleProperty().bind(Bindings.isEmpty(prefilled));
        createEntryMenu.visibleProperty().bind(Bindings.isNotEmpty(prefilled));

        widgetsPane.managedProperty().bind(widgetsPane.visibleProperty());
        commentsPane.managedProperty().bind(commentsPane.visibleProperty());
        // The right toolbar is never narrower than the border pane's height, and otherwise as wide
        // as its preferred width.
        rightToolbar.minWidthProperty().bind(Bindings.max(borderPane.heightProperty(), rightToolbar.prefWidthProperty()));
        filterTabsScrollPane.visibleProperty().bind(filterTabsPane.visibleProperty());
        filterTabsScrollPane.managedProperty().bind(filterTabsPane.visibleProperty());
        filterTabsScrollPane.prefViewportHeightProperty().bind(filterTabsPane.heightProperty());
        // The right pane is visible while any one of the widgets, comments or AI assistant panes
        // is visible, and collapses when all three are hidden.
        rightPane.visibleProperty().bind(Bindings.or(Bindings.or(widgetsPane.visibleProperty(), commentsPane.visibleProperty()), aiAssistantPane.visibleProperty()));
        rightPane.managedProperty().bind(rightPane.visibleProperty());

        // Notifications from onShowNotificationEvent and copyTo are queued on this toast shown
        // over the entries container.
        snackbar = new Toast(entriesContainer);
    }


    /**
     * Status tabs carry the enum name as a String in user data, custom view tabs carry the
     * CustomView itself; any other user data is ignored.
     */
    private void onChangeStatusFilter(Tab tab) {
        if (tab.getUserData() instanceof String code) {
            changeStatusFilter(EntriesStatusFilter.valueOf(code));
        } else if (tab.getUserData() instanceof CustomView customView) {
            setCustomView(customView);
        }
    }

    /**
     * Creates a custom view through its dialog; the view is persisted and gets a selected tab only
     * if the dialog returns a result.
     */
    private void onAddCustomView() {
        CustomView customView = new CustomView(library);
        // The default title uses the tab count minus two; with five tabs open the new view is
        // numbered 3.
        customView.setTitle(String.format(CommonStrings.getString("custom_view.title"), statusFilterTabs.getTabs().size() - 2));
        new EditCustomViewDialog(library, customView, fields).showAndWait().ifPresent(customView1 -> {
            customView1.persist();
            @NotNull Tab customViewTab = createCustomViewTab(customView);
            statusFilterTabs.getTabs().add(customViewTab);
            statusFilterTabs.getSelectionModel().select(customViewTab);
        });
    }

    /**
     * Builds the tab for a custom view. Shared views get no context menu, so they cannot be edited
     * or deleted from their tab.
     */
    @NotNull
    private Tab createCustomViewTab(CustomView customView) {
        Tab customViewTab = new Tab(customView.getTitle());
        customViewTab.setGraphic(new FontIcon(customView.getDefaultIcon()));
        if (!customView.isShared()) {
            ContextMenu customViewContextMenu = new ContextMenu();
            customViewContextMenu.getItems().add(UIUtils.createMenuItem("menu.edit", "fth-edit", null, actionEvent -> onEditCustomView(customView)));
            customViewContextMenu.getItems().add(UIUtils.createMenuItem("custom_views.delete.title", "fth-trash", null, actionEvent -> onDeleteCustomView(customViewTab, customView)));
            customViewTab.setContextMenu(customViewContextMenu);
        }
        // The CustomView stored as user data is what onChangeStatusFilter, sortTabs and
        // saveStatusTabsOrder use to tell custom tabs from status tabs.
        customViewTab.setUserData(customView);
        return customViewTab;
    }

    /**
     * Deletes the view only after the confirmation returns OK; removing the tab also fires the
     * tabs listener that saves the new tab order.
     */
    private void onDeleteCustomView(Tab customViewTab, CustomView customView) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("custom_views.delete.confirmation"), customView.getTitle()));
        if (alert.showAndWait().get() == ButtonType.OK) {
            customView.delete();
            statusFilterTabs.getTabs().remove(customViewTab);
        }
    }

    /**
     * A saved edit reopens the whole library because view type, grouping, sorting and tab fields
     * of a custom view are read only in init.
     */
    private void onEditCustomView(CustomView customView) {
        new EditCustomViewDialog(library, customView, fields).showAndWait().ifPresent(customView1 -> {
            customView1.persist();
            mainController.reopenLibrary();
        });
    }

    /**
     * Selecting the tab of the view already stored as default does nothing; otherwise the choice
     * is stored and the library reopened so init builds the custom view.
     */
    private void setCustomView(CustomView customView) {
        String currentStatusTabId = getDefaultStatusTab();
        if (currentStatusTabId.equals(customView.getUuid())) {
            return;
        }
        setDefaultStatusTab(customView.getUuid());
        mainController.reopenLibrary();
    }

    @Handler
    public void onChangeReportsEvent(ChangeReportsEvent e) {
        // Events for other libraries are ignored; a report template change rebuilds the print menu
        // and the report button of the entry toolbar.
        if (e.getLibUUID().equals(library.getUuid())) {
            optionReportsMenu();
            entryActionToolbarController.optionReportButton(library, entriesListView.getSelectedEntry());
        }
    }

    /**
     * The event names an entry uuid; only entries present in the current rows can be selected,
     * others are silently ignored.
     */
    @Handler
    public void onSelectEntryEvent(SelectEntryEvent e) {
        if (entriesIndexMap.containsKey(e.entryUUID)) {
            clearSelection();
            int index = entriesIndexMap.get(e.entryUUID);
            entriesListView.select(index, entries.get(index).getUUID());
        }
    }

    @Handler
    public void onAddCommentEvent(AddCommentEvent e) {
        // New comments go first; the comments panel re-sorts its own view by creation time.
        if (e.getLibraryId().equals(library.getUuid())) {
            comments.add(0, e.getComment());
        }
    }

    @Handler
    public void onChangeCommentEvent(ChangeCommentEvent e) {
        if (e.getLibraryId().equals(library.getUuid())) {
            e.update(comments);
        }
    }

    /**
     * After a drag in manual sort, the order time of the moved entry is set between its
     * neighbours, and only rows from the lower of the two positions onward need reindexing. Moving
     * from 5 to 2 reindexes rows 2 and up.
     */
    @Handler
    public void onChangeEntryOrderEvent(ChangeEntryOrderEvent e) {
        if (e.getEntry().getLibUUID().equals(library.getUuid())) {
            ManualSortHelper.setOrderTimeBetween(entries, e.getTo());
            updateEntriesPosIndex(Math.min(e.getFrom(), e.getTo()));
        }
    }

    @Handler
    public void onSetLibraryQuickFilterEvent(SetLibraryQuickFilterEvent e) {
        // A non-null quick filter shows its name in the banner; null hides the banner. Either way
        // the load restarts with the new quick filter.
        if (e.getLibUUID().equals(library.getUuid())) {
            if (e.getFilter() != null) {
                quickFilter.setVisible(true);
                quickFilterTitle.setText(e.getFilter().getName());
            } else {
                quickFilter.setVisible(false);
            }
            loadService.setQuickFilter(e.getFilter()).restart();
        }
    }

    /**
     * Light changes only redraw the row, refresh the open card if that entry is selected, and
     * revalidate uniqueness when names must be unique or the changed field is unique. Other
     * changes reload the library and reselect the entry afterwards.
     */
    @Handler
    public void onChangeEntryEvent(final ChangeEntryEvent e) {
        if (e.getEntry().getLibUUID().equals(library.getUuid())) {
            if (e.isOnlyRefreshList()) {
                entriesListView.refresh(e.getEntry());
                if (entriesListView.getSelectedEntry().get() != null && entriesListView.getSelectedEntry().get().equals(e.getEntry())) {
                    openViewEntry(e.getEntry());
                }
                if (library.getOptions().mUniqueNames || e.getChangeField() != null && e.getChangeField().isUnique()) {
                    validationEntriesService.restart();
                }
            } else {
                loadService.setSelectEntryUUID(e.getEntry().getUUID());
                loadService.restart();
            }
        }
        // Runs for changes in any library, because the selected entry may have link fields that
        // show entries from another library.
        Entry entry = getSelectedEntry();
        if (entry != null && entryLayoutBuilder != null) {
            LinkToEntryFieldController.processOnChangeEntryEvent(e, entry, entryLayoutBuilder);
        }
    }

    @Handler
    public void onPushEntriesCompleteEvent(PushEntriesCompleteEvent e) {
        // After a push of this library, the revision history panel is refreshed if it is open, so
        // newly pushed revisions appear.
        if(e.getLibUUID().equals(library.getUuid()) && entryCommentsController != null) {
            entryCommentsController.updateHistoryIfOpen();
        }
    }

    @Handler
    public void onRefreshLibraryEvent(final RefreshLibraryEvent e) {
        if (e.getLibrary().getUuid().equals(library.getUuid())) {
            entriesListView.refresh();
        }
    }

    /**
     * Applies to whichever library is current: the filter tabs are rebuilt and entries reloaded.
     */
    @Handler
    public void onReloadCurrentLibraryEvent(final ReloadCurrentLibraryEvent e) {
        optionFilterTabs();
        loadService.restart();
    }

    @Handler
    public void onPullEntriesEvent(PullEntriesEvent e) {
        if (!e.getLibUUID().equals(library.getUuid())) {
            return;
        }
        // A pull may bring a new access right for this library, which the access manager takes
        // over before the reload.
        if (e.getRight() != null && accessManager != null) {
            accessManager.setRight(e.getRight());
        }
        // Custom views pulled with the workplace get their tabs now.
        Set<Object> shown = statusFilterTabs.getTabs().stream().map(t -> t.getUserData() instanceof CustomView cv ? cv.getUuid() : null).collect(Collectors.toSet());
        // Views pulled from elsewhere are added as tabs; existing tabs are matched by uuid, and
        // status tabs map to null so they match nothing.
        Database.DB.customViews(library.getUuid()).values().stream().filter(cv -> !shown.contains(cv.getUuid())).forEach(cv -> statusFilterTabs.getTabs().add(createCustomViewTab(cv)));
        loadService.restart();
    }

    @Handler
    public void onShowNotificationEvent(ShowNotificationEvent e) {
        snackbar.enqueue(new ToastMessageBuilder().setMessage(e.getMessage()).build());
    }

    /**
     * The view node goes to index 0 of the container so the progress indicator and error label
     * stay stacked above it. Selecting a row opens that entry's card.
     */
    private void initEntriesListView() {
        Node node = entriesListView.init(entries, library, accessManager);
        entriesContainer.getChildren().add(0, node);
        entriesListView.getSelectedEntry().addListener((observable, oldValue, newValue) -> openViewEntry(newValue));
    }

    /**
     * A custom view chooses its own view type and grouping; otherwise the stored library view type
     * and the library grouping apply. A list with group fields becomes a grouped view.
     */
    private IEntriesView obtainEntriesView(LocalLibrary library, @Nullable CustomView customView) {
        EntriesViewType viewType = customView != null ? customView.getView() : Database.DB.getEntriesViewType(library.getUuid());
        GroupOptions groupOptions = customView != null ? customView.getGroupOptions() : library.getGroupOptions();
        IEntriesView view;
        switch (viewType) {
            case LIST -> view = groupOptions.getFields().isEmpty() ? new EntriesListView() : new EntriesGroupView(groupOptions);
            case TABLE -> view = new EntriesTableView();
            case MAP -> view = new EntriesMapView();
            case CALENDAR -> view = new EntriesCalendarView();
            // Any view type not handled above throws instead of returning no view.
            default -> throw new IncompatibleClassChangeError();
        }
        return view;
    }

    /**
     * The stored default tab is either a status name or a custom view uuid; a status name yields
     * null, and a uuid that matches no stored view also yields null.
     */
    private CustomView getCurrentCustomView() {
        String id = getDefaultStatusTab();
        if (EntriesStatusFilter.names.contains(id)) {
            return null;
        }
        return Database.DB.customViews(library.getUuid()).get(id);
    }

    /**
     * Order matters here: the view must exist before the access manager that reads its selection,
     * and loadService must exist before bindings to its exception and before the tab filters read
     * it. loadService.start is called only after all of its settings are applied.
     */
    public void init(@NotNull LocalLibrary library, LibraryDescriptor3 cloudDescriptor, String selectEntryUUID) {
        this.library = library;
        this.cloudDescriptor = cloudDescriptor;

        // Stores now as the last access time of this library and commits at once.
        Database.DB.librariesAccessTime().put(library.getUuid(), new Date().getTime());
        Database.DB.commit();

        CustomView currentCustomView = getCurrentCustomView();
        entriesListView = obtainEntriesView(library, currentCustomView);
        loadPrefilledEntries(library);
        loadMoveRules(library);
        loadWidgets(library);

        accessManager = new LibraryAccessManager(library, entriesListView.getSelectedEntries());
        favorites = FXCollections.observableSet(Database.DB.favorites(library.getUuid()));
        calcAggregationService = new CalcAggregationService(accessManager);
        calcAggregationService.setOnSucceeded(this::onCalcAggregations);
        // The load service starts with the library sort and the library's persisted filter; tab,
        // status and custom view settings are added below before start.
        loadService = new LoadEntriesService(library.getUuid(), library.getSortOptions(), getCurrentFilter());
        // Lets the loader decide which calculated fields must be recalculated, namely those used
        // in grouping or aggregation.
        loadService.setCalcFieldFilter(this::isRecalculateField);
        loadService.setOnSucceeded(event -> onLoadEntries());
        loadService.setOnFailed(this::onLoadEntriesFailed);
        widgetsService = new LoadLibraryWidgetsService(library.getUuid());
        widgetsService.setOnSucceeded(this::onLoadWidgets);
        widgetsToolbarController.setLibrary(library, this::updateWidgets);
        widgetsToolbar.managedProperty().bind(widgetsToolbar.visibleProperty());
        widgetsToolbar.setVisible(accessManager.isOwner());
        // The right toggle group drives the right panel: no selected toggle closes it, otherwise
        // the matching pane is shown and the others hidden.
        rightToggleButtons.selectedToggleProperty().addListener((observableValue, oldToggle, toggle) -> {
            if (toggle == null) {
                closeRightPanel();
            }
            if (toggle == showWidgets) {
                showWidgets();
            }
            if (toggle == showComments) {
                showComments();
            }
            if (toggle == showAIAssistant) {
                showAIAssistant();
            }
        });

        // The error label shows while the last load left an exception behind and hides once a
        // later load clears it.
        loadEntriesError.visibleProperty().bind(loadService.exceptionProperty().isNotNull());
        validationEntriesService = new ValidationEntriesService(library, entries);
        validationEntriesService.setOnSucceeded(this::onValidationEntries);

        if (selectEntryUUID != null) {
            loadService.setSelectEntryUUID(selectEntryUUID);
        }

        // Encrypted libraries register their encryptor before any load so the entries can be
        // decrypted.
        if (library.isEncrypted()) {
            LibraryCryptManager.INSTANCE.setEncryptor(library);
        }

        initEntriesListView();

        // The stored tab filter must be applied before optionFilterTabs, which preselects the
        // toggle matching loadService's current tab filter.
        @NotNull List<LibraryFilter> tabFilters = getTabFilters();
        loadService.setTabFilter(getDefaultTabFilter(tabFilters));
        optionFilterTabs(tabFilters);

        loadCustomViews(library, currentCustomView);

        // A custom view fixes its own filter, sort, grouping and layout, so those toolbar buttons
        // are removed; only non-shared views offer editing.
        if (currentCustomView != null) {
            loadService.setCustomView(currentCustomView);
            filterButton.setVisible(false);
            filterButton.setManaged(false);
            sortButton.setVisible(false);
            sortButton.setManaged(false);
            groupButton.setVisible(false);
            groupButton.setManaged(false);
            layersButton.setVisible(false);
            layersButton.setManaged(false);
            editCustomViewButton.setVisible(!currentCustomView.isShared());
            editCustomViewButton.setManaged(!currentCustomView.isShared());
        } else {
            // A stored name that is not a status, or no stored name, falls back to NORMAL; a
            // non-default status is set on the loader and its tab selected.
            EntriesStatusFilter status = EnumUtils.getEnum(EntriesStatusFilter.class, getDefaultStatusTab(), EntriesStatusFilter.NORMAL);
            if (status != EntriesStatusFilter.NORMAL) {
                loadService.setStatusFilter(status);
                statusFilterTabs.getTabs().stream().filter(t -> status.name().equals(t.getUserData())).findFirst().ifPresent(t -> statusFilterTabs.getSelectionModel().select(t));
            }
        }

        loadService.start();
        optionFiltersMenu();

        optionReportsMenu();
        optionViewTypeMenu();
        optionCreateEntryMenu();

        // This listener is added after the initial tab selection so restoring the saved tab does
        // not trigger a status change and a reopen.
        statusFilterTabs.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onChangeStatusFilter(newValue));

        printButton.managedProperty().bind(printButton.visibleProperty());
        printButtonMenu.managedProperty().bind(printButtonMenu.visibleProperty());
        // The print button and print menu are complementary: the menu shows whenever the button is
        // hidden.
        printButtonMenu.visibleProperty().bind(printButton.visibleProperty().not());

        // Add-to-favorites shows when zero or several entries are selected, or the single selected
        // entry is not yet a favorite. With one favorite selected it hides while remove shows;
        // with two selected both show.
        visibleAddToFavorite.bind(Bindings.createBooleanBinding(() -> getSelectedEntries().size() != 1 || getSelectedEntry() != null && !favorites.contains(getSelectedEntry().getUUID()), getSelectedEntries(), entriesListView.getSelectedEntry(), favorites));
        visibleRemoveFromFavorite.bind(Bindings.createBooleanBinding(() -> getSelectedEntries().size() != 1 || getSelectedEntry() != null && favorites.contains(getSelectedEntry().getUUID()), getSelectedEntries(), entriesListView.getSelectedEntry(), favorites));

        createButton.disableProperty().bind(Bindings.not(accessManager.canCreate()));
        createEntryMenu.disableProperty().bind(Bindings.not(accessManager.canCreate()));

        // Delete and restore need a non-empty selection plus the matching right; edit needs a
        // selection plus the edit right.
        deleteEntriesDisable.bind(Bindings.or(bindingEntriesListEmpty(), Bindings.not(accessManager.canDelete())));
        editEntriesDisable.bind(Bindings.or(Bindings.isEmpty(getSelectedEntries()), Bindings.not(accessManager.canEdit())));
        restoreEntriesDisable.bind(Bindings.or(bindingEntriesListEmpty(), Bindings.not(accessManager.canEdit())));

        actionMenuButton.managedProperty().bind(actionMenuButton.visibleProperty());
        actionButton.managedProperty().bind(actionButton.visibleProperty());

        optionEntryActionToolbar();
        optionEntryComments();
        // The comments panel sees comments on the library root or on entries among the loaded
        // rows, oldest first by creation time.
        commentsPaneController.init(library, comments
            .filtered(c -> "root".equals(c.entryId) || entriesIndexMap.containsKey(c.entryId))
            .sorted((o1, o2) -> Longs.compare(o1.createTime, o2.createTime)), this);
        aiAssistantPaneController.init(library, this, getSelectedEntries());
        optionActionMenu();
        optionsDividers();

        // Every text change restarts the load with the trimmed query; blank text becomes null,
        // which clears the query.
        searchField.textProperty().addListener((observable, oldValue, newValue) ->
                loadService.setQuery(StringUtils.trimToNull(newValue)).restart(250));
        searchProgress.visibleProperty().bind(loadService.runningProperty());

        // Item 0 is the all-fields choice and is checked by default; field items are added when
        // the search pane opens.
        searchFieldsFilter.getItems().add(CommonStrings.getString("search.all_fields"));
        searchFieldsFilter.getCheckModel().check(0);
        searchFieldsFilter.getCheckModel().getCheckedIndices().addListener((ListChangeListener<Integer>) this::onSearchFieldsFilterChanged);
        searchFieldsFilter.setConverter(TextUtils.creteStringConverter(o -> o instanceof FieldTemplate ? ((FieldTemplate)o).getTitle():( o != null ? o.toString() : null)));

        // The non-unique panel lists fields whose values repeat; it is filled after each load and
        // after each validation run.
        nonUniquePaneController.init(nonUniquePane, library.getUuid());
        entryPane.managedProperty().bind(entryPane.visibleProperty());
        entryPane.visibleProperty().addListener((observable, oldValue, newValue) -> {
            // A hidden card takes no room: its divider follows the right one (see optionsDividers).
            // When shown, it needs at least 300 pixels.
            entryPane.setMinWidth(newValue ? 300 : 0);
        });
        // Deferred so the split pane has built its dividers; while the entry card is hidden the
        // dividers ignore the mouse and cannot be dragged.
        Platform.runLater(() -> splitPane.lookupAll(".split-pane-divider").forEach(div -> {
            div.mouseTransparentProperty().bind(entryPane.visibleProperty().not());
        }));

        // The scene is set only once the skins have added the view, so F5 is bound when it comes.
        entriesContainer.sceneProperty().addListener((observable, oldScene, scene) -> optionKeyAccelerators());
        Platform.runLater(this::optionKeyAccelerators);
    }

    /**
     * Adds a tab per stored custom view, selects the one that is current, then applies the saved
     * tab order.
     */
    private void loadCustomViews(LocalLibrary library, CustomView selected) {
        Database.DB.customViews(library.getUuid()).values().forEach(cv -> {
            @NotNull Tab cvt = createCustomViewTab(cv);
            statusFilterTabs.getTabs().add(cvt);
            if (selected != null && selected.getUuid().equals(cv.getUuid())) {
                statusFilterTabs.getSelectionModel().select(cvt);
            }
        });
        String orderJson = Database.DB.libraryOptionsString(library.getUuid()).get("library_status_tabs_order");
        if (orderJson != null) {
            // The saved order is a JSON list of tab ids: status names or custom view uuids.
            List<String> tabsOrder = ModelUtils.gson.fromJson(orderJson, new TypeToken<List<String>>(){}.getType());
            sortTabs(statusFilterTabs, tabsOrder);
        }
        // Added after sorting so restoring the order does not write it back; any later add, remove
        // or reorder saves it.
        statusFilterTabs.getTabs().addListener((ListChangeListener<Object>) change -> saveStatusTabsOrder());
    }

    /**
     * Tabs named in sortedIds come first in that order; tabs not named keep their relative order
     * at the end, and ids with no tab are skipped. With tabs A, B, C and ids [B, A, X] the result
     * is B, A, C.
     */
    public void sortTabs(TabPane tabPane, List<String> sortedIds)
    {
        // Get the list of unsorted tabs
        List<Tab> unsortedTabs = tabPane.getTabs().stream()
            .filter(tab -> {
                Object userData = tab.getUserData();
                return !sortedIds.contains(userData instanceof CustomView customView ? customView.getUuid() : tab.getUserData().toString());
            })
            .toList();

        // Sort the tabs based on the ids list
        List<Tab> sortedTabs = sortedIds.stream()
            .map(id -> tabPane.getTabs().stream()
                .filter(tab -> {
                    Object userData = tab.getUserData();
                    return id.equals(userData instanceof CustomView customView ? customView.getUuid() : tab.getUserData().toString());
                })
                .findFirst()
                .orElse(null))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        // Append any remaining unsorted tabs
        sortedTabs.addAll(unsortedTabs);

        // Set the sorted tabs back to the TabPane
        tabPane.getTabs().setAll(sortedTabs);
    }


    /**
     * Stores tab ids in display order as JSON; tabs without user data are left out of the list.
     */
    private void saveStatusTabsOrder() {
        Database.DB.libraryOptionsString(library.getUuid()).put("library_status_tabs_order", ModelUtils.gson.toJson(
            statusFilterTabs.getTabs().stream()
                .filter(t -> t.getUserData() != null)
                .map(t -> {
                    Object userData = t.getUserData();
                    return userData instanceof CustomView customView ? customView.getUuid() : t.getUserData().toString();
                })
                .toList())
        );
    }

    /**
     * Returns the tab filter stored as selected, or null when none is stored or the stored uuid no
     * longer matches any available tab filter.
     */
    private LibraryFilter getDefaultTabFilter(List<LibraryFilter> filters) {
        String tabFilterId = Database.DB.libraryOptionsString(library.getUuid()).get("selected_filter_tab");
        return tabFilterId != null ? filters.stream().filter(f -> f.getUuid().equals(tabFilterId)).findFirst().orElse(null) : null;
    }

    /**
     * Collects current widget views that can update in place, keyed by widget uuid, so a reload
     * can reuse them instead of rebuilding.
     */
    private Map<String, WidgetView> getWidgetUpdatableNodes() {
        return widgetsContainer.getChildren().stream()
            .filter(n -> n instanceof WidgetView).map(n -> (WidgetView)n)
            .filter(n -> n.getWidgetItem().getWidget().getType().builder().isSupportUpdate())
            .collect(Collectors.toMap(n -> n.getWidgetItem().getWidget().getUuid(), n -> n));
    }

    /**
     * Rebuilds the widgets column from the service result. A reused view keeps its node when
     * update accepts the new item; when update returns false a new view replaces it.
     */
    private void onLoadWidgets(WorkerStateEvent workerStateEvent) {
        Map<String, WidgetView> widgetNodes = getWidgetUpdatableNodes();
        widgetsContainer.getChildren().clear();
        widgetsContainer.getChildren().addAll(
            widgetsService.getValue().stream().map(wi -> {
                WidgetView wv;
                if (widgetNodes.containsKey(wi.getWidget().getUuid())) {
                    wv = widgetNodes.get(wi.getWidget().getUuid());
                    if (!wv.update(wi)) {
                        wv = new WidgetView(wi);
                    }
                } else {
                    wv = new WidgetView(wi);
                }
                // Read-only widgets get no edit, delete or copy actions.
                if (!wi.isReadonly()) {
                    setWidgetMenuCallback(wv);
                }
                return wv;
            }).collect(Collectors.toList())
        );
    }

    /**
     * Edit and copy reload widgets only when their dialog returns a result; delete asks for
     * confirmation first.
     */
    private void setWidgetMenuCallback(WidgetView widgetView) {
        widgetView.setOnEditListener(widgetItem -> new EditWidgetDialog(widgetItem.widget).showAndWait().ifPresent(b -> updateWidgets()));
        widgetView.setOnDeleteListener(widgetItem -> {
            Widget widget = widgetView.getWidgetItem().getWidget();
            Alert alert = UIUtils.createDeleteConfirmationDialog();
            alert.setContentText(String.format(CommonStrings.getString("widgets.delete.confirmation"), StringUtils.defaultIfEmpty(widget.getTitle(), widget.getType().getTitle())));
            if (alert.showAndWait().get() == ButtonType.OK) {
                widget.delete();
                // The deletion is also recorded as a workplace change and pushed, so other copies
                // of the library drop the widget too.
                new WorkplaceLibraryDeletedNode(new WorkplaceWidget(widgetItem.widget)).commit(library.getUuid());
                new PushWorkplaceService(library).start();
                updateWidgets();
            }
        });
        widgetView.setOnCopyListener(widgetItem -> {
            // The copy gets the next order after all stored widgets, e.g. orders 1 and 4 give 5,
            // and a cleared uuid before the edit dialog opens.
            Widget copy = ClassUtils.deepCopy(widgetItem.getWidget());
            copy.setOrder(Database.DB.widgets(library.getUuid()).values().stream()
                .map(Widget::getOrder).max(Integer::compare).orElse(0) + 1);
            copy.setUuid(null);
            new EditWidgetDialog(copy).showAndWait().ifPresent(b -> updateWidgets());
        });
    }

    private void updateWidgets() {
        widgetsService.restart();
    }

    /**
     * Divider positions are stored as whole percents: 0.37 is saved as 37. Defaults are 50 for the
     * first divider and 100 for the second, which places the right divider at the edge.
     */
    private void optionsDividers() {
        Map<String, Integer> libraryOptions = Database.DB.libraryOptionsInt(library.getUuid());
        double position1 = libraryOptions.getOrDefault("library_layouts_divider_position_1", 50) / 100.0;
        double position2 = libraryOptions.getOrDefault("library_layouts_divider_position_2", 100) / 100.0;
        boolean widgetsVisible = libraryOptions.getOrDefault("library_widgets_visible", 0) == 1;
        boolean aiAssistantVisible = libraryOptions.getOrDefault("library_ai_assistant_visible", 0) == 1;
        boolean commentsVisible = libraryOptions.getOrDefault("library_comments_visible", 0) == 1;
        boolean rightPaneVisible = widgetsVisible || commentsVisible || aiAssistantVisible;

        // If no right pane was open, the second divider is pushed to 1 to hide it, whatever
        // position was stored.
        splitPane.setDividerPositions(position1, rightPaneVisible ? position2 : 1);
        showWidgets.setSelected(widgetsVisible);
        showAIAssistant.setSelected(aiAssistantVisible);
        showComments.setSelected(commentsVisible);

        SplitPane.setResizableWithParent(rightPane, false);

        splitPane.getDividers().get(0).positionProperty().addListener((observable, oldValue, newValue) -> {
            // Casting truncates, so 0.379 is stored as 37; lateCommit defers the write while the
            // divider is dragged.
            Database.DB.libraryOptionsInt(library.getUuid()).put("library_layouts_divider_position_1", (int) (newValue.doubleValue() * 100));
            Database.DB.lateCommit();
        });

        // While the entry card is hidden the first divider tracks this one so the card stays
        // collapsed. A hidden right pane forces this divider back to 1, and only positions below 1
        // are stored, so the last open width survives closing.
        splitPane.getDividers().get(1).positionProperty().addListener((observable, oldValue, newValue) -> {
            if (!entryPane.isVisible()) {
                splitPane.getDividers().get(0).setPosition(newValue.doubleValue());
            }
            if (!rightPane.visibleProperty().get()) {
                splitPane.getDividers().get(1).setPosition(1);
            } else {
                if (newValue.doubleValue() < 1) {
                    Database.DB.libraryOptionsInt(library.getUuid()).put("library_layouts_divider_position_2", (int) (newValue.doubleValue() * 100));
                    Database.DB.lateCommit();
                }
            }
        });

        // Each pane's visibility is stored as 1 or 0, read back by optionsDividers on the next
        // open.
        widgetsPane.visibleProperty().addListener((observableValue, oldValue, newValue) -> {
            Database.DB.libraryOptionsInt(library.getUuid()).put("library_widgets_visible", newValue ? 1 : 0);
            Database.DB.lateCommit();
        });

        aiAssistantPane.visibleProperty().addListener((observableValue, oldValue, newValue) -> {
            Database.DB.libraryOptionsInt(library.getUuid()).put("library_ai_assistant_visible", newValue ? 1 : 0);
            Database.DB.lateCommit();
        });

        commentsPane.visibleProperty().addListener((observableValue, oldValue, newValue) -> {
            Database.DB.libraryOptionsInt(library.getUuid()).put("library_comments_visible", newValue ? 1 : 0);
            Database.DB.lateCommit();
        });

        // Reapplied after layout: with the card hidden both dividers share position2 so the card
        // takes no space.
        if (rightPaneVisible) {
            Platform.runLater(() -> splitPane.setDividerPositions(entryPane.isVisible() ? position1 : position2, position2));
        }
    }

    /**
     * The three right panes are exclusive: showing one hides the other two before the panel is
     * opened.
     */
    public void showWidgets() {
        widgetsPane.setVisible(true);
        aiAssistantPane.setVisible(false);
        commentsPane.setVisible(false);
        openRightPanel();
    }

    /**
     * Moves the right divider to the edge before hiding the panes, keeping the first divider where
     * it is.
     */
    private void closeRightPanel() {
        double[] positions = splitPane.getDividerPositions();
        positions[1] = 1.0;
        splitPane.setDividerPositions(positions);
        widgetsPane.setVisible(false);
        commentsPane.setVisible(false);
        aiAssistantPane.setVisible(false);
    }

    /**
     * A panel closed at the edge reopens at 80% of the width; a divider already inside is left
     * where it is.
     */
    private void openRightPanel() {
        double[] positions = splitPane.getDividerPositions();
        if (positions[1] >= 1) {
            positions[1] = 0.8;
        }
        splitPane.setDividerPositions(positions);
    }

    /**
     * The comments controller is notified on each opening, before the panel width is restored.
     */
    public void showComments() {
        commentsPane.setVisible(true);
        widgetsPane.setVisible(false);
        aiAssistantPane.setVisible(false);
        commentsPaneController.onOpen();
        openRightPanel();
    }

    private void showAIAssistant() {
        aiAssistantPane.setVisible(true);
        widgetsPane.setVisible(false);
        commentsPane.setVisible(false);
        aiAssistantPaneController.onOpen();
        openRightPanel();
    }

    /**
     * Prefilled templates are sorted by their own ordering and replace the previous list, which
     * also flips the create button and menu bindings.
     */
    private void loadPrefilledEntries(LocalLibrary library) {
        prefilled.clear();
        prefilled.addAll(Database.DB.prefilled(library.getUuid()).values().stream().sorted().collect(Collectors.toList()));
    }

    /**
     * Rules whose destination library no longer exists locally are dropped here.
     */
    private void loadMoveRules(LocalLibrary library) {
        Map<String, LocalLibrary> libraries = Database.DB.libraries();
        moveRules.setAll(Database.DB.moveRules(library.getUuid()).values().stream().filter(r -> libraries.containsKey(r.getDestLibraryUUID())).toList());
    }

    private void loadWidgets(LocalLibrary library) {
        widgets.clear();
        widgets.addAll(Database.DB.widgets(library.getUuid()).values().stream().sorted().collect(Collectors.toList()));
    }

    /**
     * Binds F5 to pulling entries; does nothing until the view is in a scene, and is called again
     * when the scene is set.
     */
    private void optionKeyAccelerators() {
        if (entriesContainer.getScene() != null) {
            entriesContainer.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F5), this::pullEntries);
        }
    }

    private void saveLayoutsDividerPosition(double pos) {
        Database.DB.libraryOptionsInt(library.getUuid()).put("library_layouts_divider_position", (int)(pos * 100));
        Database.DB.lateCommit();
    }

    /**
     * A field needs recalculation if the library groups by it, or if the aggregation builder
     * yields at least one aggregation item for it.
     */
    private boolean isRecalculateField(FieldTemplate template) {
        return library.getGroupOptions().getFields().contains(template.getUuid()) ||
            new AggrBuilder(Collections.singletonList(template)).getAggrItems().size() > 0;
    }

    /**
     * The revision toolbar shows when an entry is selected and a revision is being viewed; the
     * action toolbar shows when an entry is selected and the revision toolbar is hidden, so at
     * most one shows.
     */
    public void optionEntryActionToolbar() {
        entryRevisionToolbar.visibleProperty().bind(Bindings.and(bindingEntriesListEmpty().not(), entryCommentsController.isVisibleRevision()));
        // Revert restores the revision currently shown in the comments panel.
        entryRevisionToolbarController.setRevertCallback(event -> EntryOperationUtils.revert(entryCommentsController.currentRevision().get()));
        entryActionToolbar.visibleProperty().bind(Bindings.and(bindingEntriesListEmpty().not(), entryRevisionToolbar.visibleProperty().not()));
        entryActionToolbarController.init(library, accessManager, entriesListView.getSelectedEntry(), visibleAddToFavorite.not());
        entryRevisionToolbarController.init(accessManager);
        // Toolbar actions always act on the single focused entry, unlike the menu actions that use
        // the whole selection.
        entryActionToolbarController.setDeleteCallback(event -> deleteEntry(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setEditCallback(event -> MementoApp.app.openEditEntry(library, getSelectedEntry()));
        entryActionToolbarController.setRestoreCallback(event -> restoreEntry(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setCopyCallback(event -> copyEntry(getSelectedEntry()));
        entryActionToolbarController.setAddToFavoriteCallback(event -> addToFavorites(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setRemoveFromFavoriteCallback(event -> removeFromFavorites(Collections.singletonList(getSelectedEntry())));
    }

    public void optionEntryComments() {
        entryComments.visibleProperty().bind(bindingEntriesListEmpty().not());
        entryCommentsController.init(library, entriesListView.getSelectedEntry(), comments);
        ((TitledPane)entryComments.lookup("#commentsPane")).minHeightProperty().bind(Bindings.max(200, ((Pane)entryComments.getParent()).heightProperty().multiply(0.4f)));
        // Picking a revision in the history redraws the entry card from that revision; clearing it
        // triggers nothing here.
        entryCommentsController.currentRevision().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                showRevision(newValue);
            }
        });
    }

    private void showRevision(EntryRevision revision) {
        entryContainer.getChildren().setAll(entryLayoutBuilder.build(revision));
    }

    /**
     * Logs the failure, puts the exception message in the error label and hides both the progress
     * and the view.
     */
    private void onLoadEntriesFailed(WorkerStateEvent event) {
        log.log(Level.SEVERE, "Can't load entries", event.getSource().getException());
        loadEntriesError.setText(String.format(CommonStrings.getString("load_entries_error"), event.getSource().getException().getMessage()));
        loadEntriesProgress.setVisible(false);
        entriesListView.setVisible(false);
    }

    private ObservableList<Entry> getSelectedEntries() {
        return entriesListView.getSelectedEntries();
    }

    /**
     * Rebuilds the aggregation strip: an encrypted library gets a lock icon first, then one label
     * per computed aggregation text.
     */
    private void onCalcAggregations(WorkerStateEvent workerStateEvent) {
        aggregationPane.getChildren().clear();
        if (library.isEncrypted()) {
            ImageView lockImage = new ImageView("/images/toolbar/lock-16.png");
            Tooltip.install(lockImage, new Tooltip(CommonStrings.getString("encryption.tooltip")));
            aggregationPane.getChildren().add(lockImage);
        }
        aggregationPane.getChildren().addAll(calcAggregationService.getValue().stream().map(Label::new).toList());
    }

    /**
     * Leaving a custom view needs a full reopen, because the view type and toolbar came from that
     * view. Between status tabs the change is done in place: the card is cleared, the view hidden
     * behind the progress indicator, and onLoadEntries shows it again.
     */
    private void changeStatusFilter(EntriesStatusFilter filter) {
        String currentStatusId = getDefaultStatusTab();
        if (!EntriesStatusFilter.names.contains(currentStatusId)) {
            // CustomView
            setDefaultStatusTab(filter.name());
            mainController.reopenLibrary();
        } else {
            setDefaultStatusTab(filter.name());
            openViewEntry(null);
            entriesListView.visible().set(false);
            entriesListView.onChangeStatusFilter();
            loadEntriesProgress.setVisible(true);

            loadService.setStatusFilter(filter);
            loadService.restart();
        }
    }

    /**
     * Returns the stored filter named by the library, or null when none is set or its uuid is not
     * found.
     */
    private LibraryFilter getCurrentFilter() {
        return library.getFilterUUID() != null ? Database.DB.filters(library.getUuid()).get(library.getFilterUUID()) : null;
    }

    /**
     * Library-context actions show as a single button when there is exactly one and as a menu when
     * there are several; with none both are hidden.
     */
    private void optionActionMenu() {
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.LIBRARY_CONTEXT);
        actionButton.setVisible(actions.size() == 1);
        actionMenuButton.setVisible(actions.size() > 1);

        if (actions.size() == 1) {
            actionButton.setTooltip(new Tooltip(actions.get(0).getName()));
            actionButton.setOnAction(event -> runScriptAction(actions.get(0)));
            if (actions.get(0).getIcon() != null) {
                actionButton.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(actions.get(0).getIcon(), 16)));
            }
        } else if (actions.size() > 1) {
            actionMenuButton.getItems().setAll(
                actions.stream().map(a -> {
                    MenuItem mi = new MenuItem(a.getName());
                    mi.setOnAction(event -> runScriptAction(a));
                    if (a.getIcon() != null) {
                        mi.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(a.getIcon(), 16)));
                    }
                    return mi;
                }).collect(Collectors.toList()));
        }
    }

    /**
     * The script sees the current selection and runs on a new background thread; only on success a
     * change event asks the library to reload.
     */
    private void runScriptAction(Trigger action) {
        ActionScriptScope scriptScope = new ActionScriptScope(library);
        scriptScope.setSelectedEntries(entriesListView.getSelectedEntries());
        TriggersManager.INSTANCE.createScriptActionTask(scriptScope, action).ifPresent(t -> {
            // reload library
            t.setOnSucceeded(event -> MementoApp.app.getEventBus()
                    .post(new ChangeLibraryEvent(library, true)).now());
            // run action task
            new Thread(t).start();
        });
    }

    private void optionReportsMenu() {
        ReportTemplatesStorage.optionMenuButtons(library, entries, printButton, printButtonMenu);
    }

    private void optionFilterTabs() {
        optionFilterTabs(getTabFilters());
    }

    /**
     * Rebuilds the filter tab strip. With no tab filters the strip hides and any tab filter is
     * dropped; a tab filter that is no longer offered is also dropped, so the all tab becomes
     * selected.
     */
    private void optionFilterTabs(List<LibraryFilter> tabFilters) {
        filterTabsPane.getChildren().clear();
        if (tabFilters.isEmpty()) {
            filterTabsPane.setVisible(false);
            if (loadService.getTabFilter() != null) {
                loadService.setTabFilter(null);
            }
        } else {
            filterTabsPane.setVisible(true);
            if (loadService.getTabFilter() != null && tabFilters.stream().noneMatch(t -> t.getUuid().equals(loadService.getTabFilter().getUuid()))) {
                loadService.setTabFilter(null);
            }
            ToggleGroup toggleGroup = new ToggleGroup();
            // keep one tab always selected
            toggleGroup.selectedToggleProperty().addListener((observableValue, oldValue, newValue) -> {
                if (newValue == null) {
                    oldValue.setSelected(true);
                }
            });

            ToggleButton allTab = new ToggleButton(CommonStrings.getString("filter.tab.all"));
            allTab.setMinWidth(100);
            allTab.getStyleClass().add("left-pill");
            allTab.setUserData("all");
            allTab.setSelected(loadService.getTabFilter() == null);
            allTab.setToggleGroup(toggleGroup);
            allTab.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
                if (newValue) {
                    // Choosing all clears the tab filter and forgets the stored selection.
                    setCurrentTabFilter(null);
                    Database.DB.libraryOptionsString(library.getUuid()).remove("selected_filter_tab");
                }
            });
            filterTabsPane.getChildren().add(allTab);

            tabFilters.forEach(f -> {
                ToggleButton tab = new ToggleButton(f.getName());
                tab.setToggleGroup(toggleGroup);
                tab.setSelected(loadService.getTabFilter() != null && loadService.getTabFilter().getUuid().equals(f.getUuid()));
                tab.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
                    // Choosing a filter tab reloads with it and stores its uuid, which init reads
                    // back via getDefaultTabFilter.
                    if (newValue) {
                        setCurrentTabFilter(f);
                        Database.DB.libraryOptionsString(library.getUuid()).put("selected_filter_tab", f.getUuid());
                        Database.DB.commit();
                    }
                });
                tab.setContextMenu(createFilterTabContextMenu(f));
                tab.setMinWidth(100);
                tab.setUserData(f.getUuid());
                // The children count is one more than the tabs added so far, so it equals the
                // filter count only for the last tab: with three filters the third tab gets the
                // right pill style.
                tab.getStyleClass().add(filterTabsPane.getChildren().size() == tabFilters.size() ? "right-pill" : "center-pill");
                filterTabsPane.getChildren().add(tab);
            });
        }
    }

    /**
     * Without a custom view, tab filters are stored filters marked as tabs followed by auto
     * filters from choice fields with auto tabs enabled. A custom view uses only its own tab
     * fields, in its listed order, and yields an empty list if it has none.
     */
    @NotNull
    private List<LibraryFilter> getTabFilters() {
        CustomView customView = getCurrentCustomView();
        if (customView == null) {
            List<LibraryFilter> tabFilters = new ArrayList<>(Database.DB.filtersList(library.getUuid()).stream().filter(LibraryFilter::isUseAsTab).collect(Collectors.toList()));
            ModelUtils.getFields(library.getUuid()).stream()
                .filter(f -> f.getController() instanceof ChoiceFieldControllerBase)
                .filter(f -> ((ChoiceFieldControllerBase)f.getController()).isAutoTabs(f))
                .flatMap(f -> ((ChoiceFieldControllerBase)f.getController()).getAutoTabFilters(f).stream())
                .forEach(tabFilters::add);
            return tabFilters;
        } else {
            if (!customView.getTabsFields().isEmpty()) {
                // Tab fields are given by field number; if two templates share a number, the later
                // one wins.
                Map<Integer, FieldTemplate> fieldsMap = ModelUtils.getFields(library.getUuid()).stream().filter(t -> customView.getTabsFields().contains(t.getNumber())).collect(Collectors.toMap(FieldTemplate::getNumber, t -> t, (template, template2) -> template2));
                return customView.getTabsFields().stream()
                    .map(fieldsMap::get)
                    .filter(Objects::nonNull)
                    .filter(f -> f.getController() instanceof ChoiceFieldControllerBase)
                    .flatMap(f -> ((ChoiceFieldControllerBase)f.getController()).getAutoTabFilters(f).stream())
                    .collect(Collectors.toList());
            } else {
                return new ArrayList<>();
            }
        }
    }

    private ContextMenu createFilterTabContextMenu(LibraryFilter filter) {
        if (!Database.DB.filters(library.getUuid()).containsKey(filter.getUuid())) {
            return null;
        }
        ContextMenu contextMenu = new ContextMenu();
        MenuItem editItem = new MenuItem(CommonStrings.getString("edit"));
        editItem.setOnAction(event -> openEditFilterDialog(filter, false));
        contextMenu.getItems().add(editItem);
        return contextMenu;
    }

    /**
     * The first item creates a blank entry, followed by a separator and one item per prefilled
     * template.
     */
    private void optionCreateEntryMenu() {
        createEntryMenu.getItems().clear();

        MenuItem createEmptyEntry = new MenuItem(CommonStrings.getString("create_entry"));
        createEmptyEntry.setOnAction(this::createEntry);
        createEntryMenu.getItems().add(createEmptyEntry);
        createEntryMenu.getItems().add(new SeparatorMenuItem());

        prefilled.forEach(p -> {
            MenuItem item = new MenuItem(p.getName());
            item.setOnAction(event -> createEntryByPrefilled(p));
            createEntryMenu.getItems().add(item);
        });
    }

    /**
     * Starts from an empty entry with all current fields, lets the template fill it, then opens
     * the editor in prefill mode.
     */
    private void createEntryByPrefilled(PrefillEntry template) {
        Entry entry = Entry.createEmpty(fields.values(), library.getUuid());
        template.fill(entry);
        MementoApp.app.openEditEntry(library, entry, EditEntryStage.EntryEditMode.PREFILL);
    }

    /**
     * The radio item of the active filter is selected and its name shown on the button; the
     * no-filter item appears only while a filter is active.
     */
    private void optionFiltersMenu() {
        filterButton.getItems().clear();
        ToggleGroup filterToggle = new ToggleGroup();
        Collection<LibraryFilter> filters = Database.DB.filtersList(library.getUuid());

        filters.forEach(f -> {
            RadioMenuItem filterItem = new RadioMenuItem(f.getName());
            filterItem.setOnAction(event -> selectFilter(f));
            filterItem.setToggleGroup(filterToggle);
            filterItem.setUserData(f);
            filterButton.getItems().add(filterItem);
            if (library.getFilterUUID() != null && library.getFilterUUID().equals(f.getUuid())) {
                filterButton.setText(f.getName());
                filterItem.setSelected(true);
            }
        });
        if (!filterButton.getItems().isEmpty()) {
            filterButton.getItems().add(new SeparatorMenuItem());
        }

        if (library.getFilterUUID() != null) {
            MenuItem noFilterItem = new MenuItem(CommonStrings.getString("filter.no"));
            noFilterItem.setOnAction(event -> selectFilter(null));
            filterButton.getItems().add(noFilterItem);
            filterButton.getItems().add(new SeparatorMenuItem());
        }

        MenuItem createItem = new MenuItem(CommonStrings.getString("new_filter"));
        createItem.setOnAction(event -> {
            if (mainController.checkLiteLimit()) {
                // A new filter is named after the filter count plus one, e.g. a third filter when
                // two exist, starts with an AND group, and becomes current once saved.
                openEditFilterDialog(new LibraryFilter(UUID.randomUUID().toString(), CommonStrings.getString("filter") + " " + (filters.size() + 1), new LibraryFilter.FilterGroup(LibraryFilter.FilterGroup.GROUP_BY_AND)), true);
            }
        });
        filterButton.getItems().add(createItem);

        MenuItem editFiltersItem = new MenuItem(CommonStrings.getString("edit_filters"));
        editFiltersItem.setOnAction(actionEvent -> {
            if (mainController.checkLiteLimit()) {
                openEditFiltersDialog(filters);
            }
        });
        filterButton.getItems().add(editFiltersItem);
    }

    /**
     * Map and calendar layouts are offered only if a visible field supports them, or if that
     * layout is already selected so the current choice never disappears.
     */
    private void optionViewTypeMenu() {
        EntriesViewType entriesViewType = Database.DB.getEntriesViewType(library.getUuid());
        layerTypeMap.setSelected(entriesViewType == EntriesViewType.MAP);
        layerTypeList.setSelected(entriesViewType == EntriesViewType.LIST);
        layerTypeCalendar.setSelected(entriesViewType == EntriesViewType.CALENDAR);
        layerTypeTable.setSelected(entriesViewType == EntriesViewType.TABLE);
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        layerTypeMap.setVisible(isSupportMapLayout(fields));
        layerTypeCalendar.setVisible(isSupportCalendarLayout(fields));

        layerTypeMap.selectedProperty().addListener((observable, oldValue, newValue) -> {if (newValue) changeViewType(EntriesViewType.MAP);});
        layerTypeList.selectedProperty().addListener((observable, oldValue, newValue) -> {if (newValue) changeViewType(EntriesViewType.LIST);});
        layerTypeCalendar.selectedProperty().addListener((observable, oldValue, newValue) -> {if (newValue) changeViewType(EntriesViewType.CALENDAR);});
        layerTypeTable.selectedProperty().addListener((observable, oldValue, newValue) -> {if (newValue) changeViewType(EntriesViewType.TABLE);});

        // The button text follows the selected layout item; an empty string is used when none is
        // selected.
        layersButton.textProperty().bind(Bindings.createStringBinding(() -> {
            return layersButton.getItems().stream()
                .filter(i -> ((RadioMenuItem)i).isSelected())
                .map(MenuItem::getText)
                .findFirst()
                .orElse("");
        }, layerTypeToggleGroup.selectedToggleProperty()));

        // A copy of the selected item's icon is made because a JavaFX node can have only one
        // parent and the original stays in the menu.
        layersButton.graphicProperty().bind(Bindings.createObjectBinding(() ->
            layerTypeToggleGroup.selectedToggleProperty().map(toggle -> new FontIcon(((FontIcon)((RadioMenuItem)toggle).getGraphic()).getIconLiteral())).getValue(),
            layerTypeToggleGroup.selectedToggleProperty()));
    }

    /**
     * The new layout is stored and the library reopened so init builds the matching view.
     */
    private void changeViewType(EntriesViewType map) {
        Database.DB.setEntriesViewType(library.getUuid(), map);
        reopenLibrary();
    }

    /**
     * If the search pane was open, the new controller gets the same query and an open search pane.
     */
    public void reopenLibrary() {
        LibraryController newController = mainController.reopenLibrary();
        if (newController != null && searchPane.isVisible()) {
            newController.searchField.setText(searchField.getText());
            newController.searchPane.setVisible(true);
        }
    }

    /**
     * The filter menu is rebuilt only when switching from or to no filter, since only then does
     * the no-filter item appear or disappear.
     */
    private void selectFilter(LibraryFilter filter) {
        String prevFilterUUID = library.getFilterUUID();
        filterButton.setText(filter != null ? filter.getName() : "");
        setCurrentLibraryFilter(filter);
        if (filter == null || prevFilterUUID == null) {
            optionFiltersMenu();
        }
    }

    /**
     * The dialog result replaces all stored filters and their order. If the active filter was
     * deleted, selecting null clears it and reloads; otherwise filters are invalidated and menus
     * and tabs rebuilt.
     */
    private void openEditFiltersDialog(Collection<LibraryFilter> filters) {
        new LibraryFiltersDialog(new ArrayList<>(filters), library.getFilterUUID(), accessManager.visibleFields(fields))
            .showAndWait().ifPresent(result -> {
                Map<String, LibraryFilter> filtersMap = result.stream().collect(Collectors.toMap(LibraryFilter::getUuid, f -> f));
                Database.DB.filters(library.getUuid()).clear();
                Database.DB.filters(library.getUuid()).putAll(filtersMap);
                Database.DB.setFiltersOrder(library.getUuid(), result);
                Database.DB.commit();
                if (library.getFilterUUID() != null && !filtersMap.containsKey(library.getFilterUUID())) {
                    selectFilter(null);
                } else {
                    loadService.invalidateFilters();
                    loadService.restart();
                    optionFiltersMenu();
                    optionFilterTabs();
                }
            });
    }

    /**
     * A filter not yet stored is appended to the saved filter order before it is stored.
     */
    private void openEditFilterDialog(LibraryFilter filter, boolean setAsCurrent) {
        FilterDialog filterDialog = new FilterDialog(filter, accessManager.visibleFields(fields));
        Optional<LibraryFilter> result = filterDialog.showAndWait();
        if (result.isPresent()) {
            LibraryFilter resultFilter = result.get();
            if (!Database.DB.filters(library.getUuid()).containsKey(resultFilter.getUuid())) {
                List<LibraryFilter> filters = new ArrayList<>(Database.DB.filtersList(library.getUuid()));
                filters.add(resultFilter);
                Database.DB.setFiltersOrder(library.getUuid(), filters);
            }
            Database.DB.filters(library.getUuid()).put(resultFilter.getUuid(), resultFilter);
            Database.DB.commit();

            // Both branches invalidate the loader's filters first so the edited definition is used
            // on the next load.
            if (setAsCurrent) {
                loadService.invalidateFilters();
                setCurrentLibraryFilter(resultFilter);
            } else {
                loadService.invalidateFilters();
                loadService.restart();
            }
            optionFiltersMenu();
            optionFilterTabs();
        }
    }

    private void setCurrentTabFilter(LibraryFilter filter) {
        loadService.setTabFilter(filter);
        loadService.restart();
    }
    /**
     * The choice is persisted on the library so init and the filter menu start from it next time.
     */
    private void setCurrentLibraryFilter(LibraryFilter filter) {
        library.setFilterUUID(filter != null ? filter.getUuid() : null);
        library.persist();
        loadService.setFilter(filter);
        loadService.restart();
    }

    /**
     * Applies a library changed elsewhere only when it is this one; tabs and the main menu are
     * rebuilt before reloading.
     */
    public void refreshLocally(LocalLibrary changed) {
        if (changed.getUuid().equals(library.getUuid())) {
            library.copy(changed);
            optionFilterTabs();
            mainController.customizeMainMenu(this);
            loadService.restart();
        }
    }

    /**
     * Pulls this library and then each slave library once; the set skips repeated uuids, and slave
     * uuids with no local library are skipped without a pull.
     */
    public void pullEntries() {
        new PullEntriesService(library).start();

        Set<String> pullUUIDs = new HashSet<>();
        pullUUIDs.add(library.getUuid());

        for (String slaveLibUUID : ModelUtils.listSlaveLibrariesUUIDs(library.getUuid())) {
            if (pullUUIDs.contains(slaveLibUUID)) {
                continue;
            }
            LocalLibrary slaveLib = Database.DB.libraries().get(slaveLibUUID);
            if (slaveLib != null) {
                new PullEntriesService(slaveLib).start();
            }
            pullUUIDs.add(slaveLibUUID);
        }
    }

    /**
     * Rewrites the index for every row from the given position to the end; rows before it are
     * unchanged.
     */
    private void updateEntriesPosIndex(int from) {
        for (int i = from; i < entries.size(); i++) {
            entriesIndexMap.put(entries.get(i).getUUID(), i);
        }
    }

    /**
     * Handles a finished load. The view's scroll state is saved first and restored at the end, so
     * the user keeps their place after replacing the rows.
     */
    private void onLoadEntries() {
        Object listState = entriesListView.onSaveState();

        entriesListView.onSetupFields(loadService.getValue().getFields());

        // Rebuilt on every load, before the rows are replaced, so the reselected entry is shown by
        // the new builder. Until the first load it is null, and openViewEntry shows nothing.
        entryLayoutBuilder =
            new EntryLayoutBuilder(library, new EntryLayoutBuilder.ViewEntryFieldBuilder(), () -> openViewEntry(getSelectedEntry()), "view_entry_layout_type");
        entryLayoutBuilder.setActionToolbarController(entryActionToolbarController);

        List<String> prevSelected = getSelectedEntries().stream().map(Entry::getUUID).collect(Collectors.toList());
        // The views keep selected row numbers across setAll, which would now point at other
        // entries; the previous selection is replayed by uuid below.
        entriesListView.clearSelection();
        entries.setAll(loadService.getValue().getEntries());
        fields = loadService.getValue().getFields();
        entriesIndexMap = loadService.getValue().getEntriesIndex();
        comments.setAll(loadService.getValue().getComments());
        CustomView customView = getCurrentCustomView();
        // Manual ordering is enabled only if the active sort options are manual and the user can
        // edit at least one entry; it shows the up and down items.
        manualSort.set((customView == null ? library.getSortOptions() : customView.getSortOptions()).isSortManually() && accessManager.canEditAny().get());

        ContextMenu contextMenu = new ContextMenu(createEntryControlMenuItems());

        entriesListView.onLoadEntries(contextMenu, favorites, fields, comments, getCurrentCustomView());

        String selectedEntryUUID = loadService.getAndClearSelectEntryUUID();
        // Without an entry named by the loader, the previous selection is restored by uuid in
        // reverse order, so the first previously selected entry is selected last; entries no
        // longer present are skipped.
        if (selectedEntryUUID == null && prevSelected.size() > 0) {
                ImmutableList.copyOf(prevSelected).reverse().stream()
                    .filter(entriesIndexMap::containsKey)
                    .forEach(e -> entriesListView.select(entriesIndexMap.get(e), e));
        } else if (entriesIndexMap.containsKey(selectedEntryUUID)) {
            entriesListView.select(entriesIndexMap.get(selectedEntryUUID), selectedEntryUUID);
        }

        entriesListView.onRestoreState(listState);
        // A view hidden for a status change is shown again here, and a pull is started to fetch
        // fresh entries.
        if (!entriesListView.visible().get()) {
            entriesListView.visible().set(true);
            loadEntriesProgress.setVisible(false);
            pullEntries();
        }

        optionActionMenu();
        calcAggregation();

        layerTypeMap.setVisible(isSupportMapLayout(fields.values()));
        layerTypeCalendar.setVisible(isSupportCalendarLayout(fields.values()));

        // If the library's scripts now ask for permissions beyond those granted, the user is asked
        // to allow them.
        TriggersPermissions requiredPermissions = TriggersPermissions.fromJson(library.getOptions().mScriptsPermissions);
        if (TriggersManager.INSTANCE.getPermissions(library.getUuid()).isRequiredAdditionPermission(requiredPermissions)) {
            showRequiredScriptPermissionsDialog(requiredPermissions);
        }

        // Non-unique fields come from the load result here and from ValidationEntriesService after
        // light edits.
        nonUniquePaneController.getNonUniqueFields().setAll(loadService.getValue().getNonUniqueFields());
    }

    private void onValidationEntries(WorkerStateEvent workerStateEvent) {
        nonUniquePaneController.getNonUniqueFields().setAll(validationEntriesService.getValue());
    }

    /**
     * The permissions alert while it is open; a second request only replaces its text instead of
     * opening another alert.
     */
    private Alert requiredScriptPermissionsDialog = null;

    private void showRequiredScriptPermissionsDialog(TriggersPermissions requiredPermissions) {
        if (requiredScriptPermissionsDialog != null) {
            requiredScriptPermissionsDialog.setContentText(CommonStrings.getString("scripts.permissions.required.dialog.text") + "\n"
                + ScriptHelper.getScriptPermissionTitles(requiredPermissions));
            return;
        }
        requiredScriptPermissionsDialog = UIUtils.createThemedDialog(Alert.AlertType.WARNING, library.getTitle());
        UIUtils.setDialogIcon(requiredScriptPermissionsDialog, LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(library.getUuid()), 48));
        requiredScriptPermissionsDialog.setContentText(CommonStrings.getString("scripts.permissions.required.dialog.text") + "\n"
            + ScriptHelper.getScriptPermissionTitles(requiredPermissions));
        requiredScriptPermissionsDialog.setHeaderText(CommonStrings.getString("scripts.permissions.required.dialog.title"));
        ButtonType allowButton = new ButtonType(CommonStrings.getString("scripts.permissions.required.dialog.allow"));
        ButtonType denyButton = new ButtonType(CommonStrings.getString("scripts.permissions.required.dialog.deny"));
        requiredScriptPermissionsDialog.getButtonTypes().setAll(denyButton, allowButton);
        // Allowing saves the requested permissions; denying leaves the library and goes to the
        // welcome screen. Both clear the field so a later load can ask again.
        if (requiredScriptPermissionsDialog.showAndWait().get() == allowButton) {
            TriggersManager.INSTANCE.savePermissions(library.getUuid(), TriggersPermissions.fromJson(library.getOptions().mScriptsPermissions));
            requiredScriptPermissionsDialog = null;
        } else {
            requiredScriptPermissionsDialog = null;
            mainController.gotoWelcome();
        }
    }

    /**
     * Aggregations are recomputed over all current rows, and widgets reloaded, since both depend
     * on the entries.
     */
    private void calcAggregation() {
        calcAggregationService.calc(fields.values(), entries);
        widgetsService.restart();
    }

    private Entry getSelectedEntry() {
        return entriesListView.getSelectedEntry().get();
    }

    /**
     * Does nothing until the first load has created the layout builder; a null entry clears the
     * card.
     */
    private void openViewEntry(Entry entry) {
        if (entryLayoutBuilder != null) {
            entryLayoutBuilder.showEntry(entryContainer, entry);
        }
    }

    /**
     * The index is checked against the row's uuid as well, so a comment whose entry moved or
     * vanished selects nothing.
     */
    public void openViewEntryByComment(EntryCommentModel3 comment) {
        clearSelection();
        if (entriesIndexMap.containsKey(comment.entryId)) {
            int index = entriesIndexMap.get(comment.entryId);
            if (index < entries.size() && entries.get(index).getUUID().equals(comment.entryId)) {
                entriesListView.select(index, entries.get(index).getUUID());
            }
        }
    }

    public void clearSelection() {
        openViewEntry(null);
        entriesListView.clearSelection();
    }

    public void openSortDialog(ActionEvent actionEvent) {
        SortDialog sortDialog = new SortDialog(accessManager.visibleFields(fields), library.getSortOptions());
        sortDialog.showAndWait().ifPresent(this::setLibrarySortOptions);
    }

    /**
     * The new sort is persisted on the library and passed to the loader before restarting.
     */
    private void setLibrarySortOptions(SortOptions sortOptions) {
        library.setSortOptions(sortOptions);
        library.persist();
        loadService.setSortOptions(library.getSortOptions());
        loadService.restart();
    }

    @Handler
    public void onChangeLibrarySortEvent(ChangeLibrarySortEvent event) {
        if (library.getUuid().equals(event.getLibUUID())) {
            setLibrarySortOptions(event.getSortOptions());
        }
    }

    @Handler
    public void onShowLibraryCustomView(ShowLibraryCustomView event) {
        if (library.getUuid().equals(event.getLibUUID())) {
            setCustomView(event.getCustomView());
        }
    }

    /**
     * New entries start empty with the fields from the last load.
     */
    public void createEntry(ActionEvent actionEvent) {
        MementoApp.app.openEditEntry(library, Entry.createEmpty(fields.values(), library.getUuid()));
    }

    /**
     * Copies in the background with a progress dialog; on success the copy opens in the editor in
     * copy mode, on failure the error is logged.
     */
    private void copyEntry(Entry entry) {
        CopyEntryService copyEntryService = new CopyEntryService(entry);
        copyEntryService.setOnSucceeded(e -> MementoApp.app.openEditEntry(library, copyEntryService.getValue(), EditEntryStage.EntryEditMode.COPY));
        copyEntryService.setOnFailed(event -> log.log(Level.SEVERE, "Can't copy entry", copyEntryService.getException()));
        ProgressDialog copyProgressDialog = new ProgressDialog(copyEntryService);
        copyProgressDialog.setTitle(CommonStrings.getString("copy"));
        copyProgressDialog.setHeaderText(null);
        copyEntryService.start();
    }

    /**
     * Only the library owner gets the menu items that change library structure.
     */
    protected boolean isCanEditLibraryStructure() {
        return library.isOwner();
    }

    /**
     * Fills the main menu for this library. Several items share enabled state with toolbar
     * bindings, such as import following the create button's disabled state.
     */
    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu) {
        editMenu.getItems().addAll(createEntryControlMenuItems());
        editMenu.getItems().addAll(
            new SeparatorMenuItem(),
            UIUtils.createMenuItem("select_all", new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN), event -> entriesListView.selectAll())
        );
        if (isCanEditLibraryStructure()) {
            editMenu.getItems().addAll(
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("edit_library", "fth-tool", null, event2 -> MementoApp.app.openEditLibrary(library)),
                UIUtils.createMenuItem("library.permissions", "fth-user", null, event -> new LibraryPermissionsDialog(library).show()),
                UIUtils.createMenuItem("automation", "fth-code", null, event -> new LibraryTriggersDialog(library).show())
            );
        }
        editMenu.getItems().addAll(
            new SeparatorMenuItem(),
                UIUtils.createMenuItem("find", "fth-search", new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN), this::openSearchPane)
        );

        dataMenu.getItems().addAll(
                UIUtils.createMenuItem("import.csv", "fth-download", null, event ->
                    CSVImportDialog.open(entriesContainer.getScene().getWindow(), library, event1 -> loadService.restart()), createButton.disableProperty(), null),
                UIUtils.createMenuItem("export.csv", "fth-upload", null, event ->
                    CSVExportDialog.open(entriesContainer.getScene().getWindow(), library, entries), Bindings.isEmpty(entries), null)
        );
        if (accessManager.canCreate().get()) {
            dataMenu.getItems().add(new SeparatorMenuItem());
            dataMenu.getItems().add(UIUtils.createMenuItem("prefilled", "fth-file-text", null, this::openPrefilledEntriesDialog));
        }
        dataMenu.getItems().addAll(
            new SeparatorMenuItem(),
            UIUtils.createMenuItem("sql_explorer.tooltip", "fth-codesandbox", null, this::openSQLExplorer));
        if (isCanEditLibraryStructure()) {
            dataMenu.getItems().addAll(
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("web.pages", "fth-globe", null, event -> new LibraryWebPagesDialog(library, cloudDescriptor).show())
            );
        }
        // Each layout item is bound both ways to its toolbar radio item, so choosing it from
        // either place selects the same layout.
        RadioMenuItem listViewMenuItem = new RadioMenuItem(layerTypeList.getText());
        listViewMenuItem.setGraphic(new FontIcon("fth-list"));
        listViewMenuItem.selectedProperty().bindBidirectional(layerTypeList.selectedProperty());
        RadioMenuItem calendarViewMenuItem = new RadioMenuItem(layerTypeCalendar.getText());
        calendarViewMenuItem.setGraphic(new FontIcon("fth-calendar"));
        calendarViewMenuItem.selectedProperty().bindBidirectional(layerTypeCalendar.selectedProperty());
        calendarViewMenuItem.disableProperty().bind(layerTypeCalendar.visibleProperty().not());
        RadioMenuItem mapViewMenuItem = new RadioMenuItem(layerTypeMap.getText());
        mapViewMenuItem.setGraphic(new FontIcon("fth-map"));
        mapViewMenuItem.selectedProperty().bindBidirectional(layerTypeMap.selectedProperty());
        mapViewMenuItem.disableProperty().bind(layerTypeMap.visibleProperty().not());
        RadioMenuItem tableViewMenuItem = new RadioMenuItem(layerTypeTable.getText());
        tableViewMenuItem.setGraphic(new FontIcon("bi-table"));
        tableViewMenuItem.selectedProperty().bindBidirectional(layerTypeTable.selectedProperty());

        CustomView customView = getCurrentCustomView();
        // Layout choices are only offered outside custom views, which fix their own layout.
        if (customView == null) {
            viewMenu.getItems().addAll(
                listViewMenuItem,
                tableViewMenuItem,
                calendarViewMenuItem,
                mapViewMenuItem
            );
        }
        entriesListView.customizeViewMainMenu(viewMenu, this);

        CheckMenuItem displayEntryCard = new CheckMenuItem(CommonStrings.getString("view.display_entry_card"));
        displayEntryCard.setGraphic(new FontIcon("fth-file-text"));
        // The entry card is shown unless the option was stored as 0. Toggling it moves the first
        // divider to 0.5 or onto the right divider.
        displayEntryCard.setSelected(Database.DB.libraryOptionsInt(library.getUuid()).getOrDefault("library_display_entry_card", 1) == 1);
        displayEntryCard.selectedProperty().addListener((observable, oldValue, newValue) -> {
            Database.DB.libraryOptionsInt(library.getUuid()).put("library_display_entry_card", newValue ? 1 : 0);
            Database.DB.commit();
            splitPane.getDividers().get(0).positionProperty().set(newValue ? 0.5 : splitPane.getDividerPositions()[1]);
        });
        // Any earlier binding is released first because this method runs again whenever the main
        // menu is rebuilt.
        entryPane.visibleProperty().unbind();
        entryPane.visibleProperty().bind(displayEntryCard.selectedProperty());

        if (!viewMenu.getItems().isEmpty()) {
            viewMenu.getItems().add(new SeparatorMenuItem());
        }

        viewMenu.getItems().add(displayEntryCard);

        viewMenu.getItems().addAll(
            new SeparatorMenuItem(),
            UIUtils.createMenuItem("custom_view.add", "fth-plus-square", null, actionEvent -> onAddCustomView())
        );
        if (customView != null && !customView.isShared()) {
            viewMenu.getItems().add(UIUtils.createMenuItem("custom_view.edit", "fth-sliders", null, actionEvent -> onEditCustomView(customView)));
        }
    }

    private void openPrefilledEntriesDialog(ActionEvent actionEvent) {
        new PrefilledEntriesDialog(library).showAndWait();
        loadPrefilledEntries(library);
        optionCreateEntryMenu();
    }

    /**
     * After rules change, the copy-to menu is rebuilt by customizing the main menu again and
     * entries reload.
     */
    private void openMoveRulesDialog(ActionEvent actionEvent) {
        new MoveEntriesRulesDialog(library, mainController).showAndWait();
        loadMoveRules(library);
        mainController.customizeMainMenu(this);
        loadService.restart();
    }

    /**
     * Visibility of the add and remove favorites items; bound in init from selection and the
     * favorites set.
     */
    private BooleanProperty visibleAddToFavorite = new SimpleBooleanProperty();
    private BooleanProperty visibleRemoveFromFavorite = new SimpleBooleanProperty();
    private BooleanProperty deleteEntriesDisable = new SimpleBooleanProperty();
    private BooleanProperty editEntriesDisable = new SimpleBooleanProperty();
    private BooleanProperty restoreEntriesDisable = new SimpleBooleanProperty();
    /**
     * True while manual ordering applies; shows the move up and down items and their separator.
     */
    private BooleanProperty manualSort = new SimpleBooleanProperty();

    /**
     * Builds the entry commands shared by the Edit menu and each view's context menu, so both
     * enable and hide items the same way.
     */
    private MenuItem[] createEntryControlMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.addAll(Arrays.asList(
            UIUtils.createMenuItem("create_entry", "fth-file", new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN), this::createEntry, createButton.disableProperty(), null),
            new SeparatorMenuItem()));
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.BULK_ACTIONS_CONTEXT);
        if (actions.size() > 0) {
            menuItems.addAll(actions.stream().map(this::createScriptActionMenuItem).collect(Collectors.toList()));
            menuItems.add(new SeparatorMenuItem());
        }
        menuItems.addAll(Arrays.asList(
            UIUtils.createMenuItem("add_to_favorites", "fth-star", null, ent -> addToFavorites(getSelectedEntries()), bindingEntriesListEmpty(), visibleAddToFavorite),
            UIUtils.createMenuItem("remove_from_favorites", null, ent -> removeFromFavorites(getSelectedEntries()), bindingEntriesListEmpty(), visibleRemoveFromFavorite),
            UIUtils.createMenuItem("open_in_new_window", "fth-external-link", null, ent -> openInNewWindow(getSelectedEntries()), bindingEntriesListEmpty(), null),
            UIUtils.createSeparatorMenuItem(manualSort),
            UIUtils.createMenuItem("edit_library.field.up", null, ent -> changeEntryOrder(getSelectedEntry(), -1),
                Bindings.or(Bindings.size(getSelectedEntries()).isNotEqualTo(1),
                    Bindings.createBooleanBinding(() -> entries.size() > 0 && entries.get(0) == getSelectedEntry(),
                        getSelectedEntries())), manualSort),
            UIUtils.createMenuItem("edit_library.field.down", null, ent -> changeEntryOrder(getSelectedEntry(), 1),
                Bindings.or(Bindings.size(getSelectedEntries()).isNotEqualTo(1),
                    Bindings.createBooleanBinding(() -> entries.size() > 0 && entries.get(entries.size() - 1) == getSelectedEntry(),
                        getSelectedEntries())), manualSort),
            new SeparatorMenuItem(),
            UIUtils.createMenuItem("edit", "fth-edit", new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN), ent -> {
                // One selected entry opens the normal editor; several open bulk editing over the
                // current fields.
                ObservableList<Entry> selected = getSelectedEntries();
                if (selected.size() == 1) {
                    MementoApp.app.openEditEntry(library, getSelectedEntry());
                } else {
                    MementoApp.app.openBulkEditEntriesStage(library, selected, fields.values());
                }
            }, editEntriesDisable, null),
            UIUtils.createMenuItem("copy", "fth-copy", new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN), e -> copyEntry(getSelectedEntry()), Bindings.or(createButton.disableProperty(), Bindings.size(getSelectedEntries()).isNotEqualTo(1)), null),
            createMoveToMenuItem(),
            UIUtils.createMenuItem("restore", new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN), event1 -> restoreEntry(getSelectedEntries()), restoreEntriesDisable,
                Bindings.equal(EntriesStatusFilter.TRASH.ordinal(), statusFilterTabs.getSelectionModel().selectedIndexProperty())),
            UIUtils.createMenuItem("delete", "fth-trash-2", new KeyCodeCombination(KeyCode.DELETE), event -> deleteEntry(getSelectedEntries()), deleteEntriesDisable, null)
        ));

        return menuItems.toArray(new MenuItem[0]);
    }

    /**
     * Builds the copy-to submenu, disabled with no selection; it lists one item per rule, then an
     * item to edit the rules.
     */
    private MenuItem createMoveToMenuItem() {
        Menu copyToRoot = new Menu(CommonStrings.getString("copy_to"));
        copyToRoot.disableProperty().bind(Bindings.size(getSelectedEntries()).isEqualTo(0));
        createMoveToSubMenuItems(copyToRoot);
        return copyToRoot;
    }

    private void createMoveToSubMenuItems(Menu moveToRoot) {
        moveToRoot.getItems().clear();
        Map<String, LocalLibrary> libraries = Database.DB.libraries();

        moveRules.forEach(r -> {
            MenuItem item = new MenuItem(libraries.get(r.getDestLibraryUUID()).getTitle());
            item.setOnAction(event -> copyTo(r));
            moveToRoot.getItems().add(item);
        });
        if (moveToRoot.getItems().size() > 0) {
            moveToRoot.getItems().add(new SeparatorMenuItem());
        }
        moveToRoot.getItems().add(UIUtils.createMenuItem("move.rules", null, this::openMoveRulesDialog));
    }

    /**
     * Copies the selection by the rule. For a moving rule with delete rights the returned entries
     * are then deleted here; the toast reports how many were copied.
     */
    private void copyTo(MoveRule rule) {
        MoveEntriesService service = new MoveEntriesService(rule, getSelectedEntries());
        service.setOnSucceeded(event -> {
            if (!rule.isCreateCopy() && accessManager.canDelete().get()) {
                deleteEntry(service.getValue());
            }
            onShowNotificationEvent(new ShowNotificationEvent(TextUtils.plural("copy_to_success", service.getValue().size())));
        });
        service.start();
    }

    /**
     * Swaps the entry with its neighbour, e.g. row 2 with delta -1 moves to row 1 and the entry
     * from row 1 takes row 2. Both index entries are updated and a new order time is given so the
     * order persists.
     */
    private void changeEntryOrder(Entry entry, int delta) {
        Integer index = entriesIndexMap.get(entry.getUUID());
        if (index != null) {
            int newIndex = index + delta;
            Entry displaced = entries.get(newIndex);
            entries.remove(index.intValue());
            entries.add(newIndex, entry);
            entriesListView.clearSelection();
            entriesListView.select(newIndex, entry.getUUID());
            entriesIndexMap.put(entry.getUUID(), newIndex);
            entriesIndexMap.put(displaced.getUUID(), index);
            ManualSortHelper.setOrderTimeBetween(entries, newIndex);
        }
    }

    @NotNull
    private MenuItem createScriptActionMenuItem(Trigger a) {
        MenuItem menuItem = new MenuItem(a.getName());
        menuItem.disableProperty().bind(bindingEntriesListEmpty());
        menuItem.setOnAction(event -> runScriptAction(a));
        return menuItem;
    }

    /**
     * Opens a separate viewer window for each selected entry.
     */
    private void openInNewWindow(ObservableList<Entry> selectedEntries) {
        selectedEntries.forEach(e -> MementoApp.app.openViewEntry(library, e));
    }

    /**
     * A new binding on each call, true while nothing is selected; used to disable commands that
     * need a selection.
     */
    private BooleanBinding bindingEntriesListEmpty() {
        return Bindings.size(getSelectedEntries()).isEqualTo(0);
    }

    /**
     * Adding to favorites is limited by the lite check; removing is not.
     */
    private void addToFavorites(List<Entry> entries) {
        if (mainController.checkLiteLimit()) {
            EntryOperationUtils.addToFavorites(entries, library, favorites);
            entriesListView.refresh();
        }
    }

    private void removeFromFavorites(List<Entry> entries) {
        EntryOperationUtils.removeFromFavorites(entries, library, favorites);
        entriesListView.refresh();
    }

    /**
     * Sets each entry's status to 0 and removes them from the rows, which are then fully
     * reindexed, reaggregated and pushed.
     */
    private void restoreEntry(List<Entry> entries) {
        for (Entry e : entries) {
            e.changeStatus(0);
        }
        this.entries.removeAll(entries);
        updateEntriesPosIndex(0);

        calcAggregation();
        pushEntries();
    }

    /**
     * Deletion may be refused or partial; only entries actually deleted leave the list, and
     * nothing else happens if none were deleted.
     */
    private void deleteEntry(List<Entry> entries) {
        List<Entry> deletedEntries = EntryOperationUtils.delete(entries, library, isCurrentTrash());
        if (deletedEntries.size() > 0) {
            this.entries.removeAll(deletedEntries);
            updateEntriesPosIndex(0);
            calcAggregation();
            pushEntries();
        }
    }

    private void pushEntries() {
        new PushEntriesService(library).start();
    }

    /**
     * True when the selected tab's user data is the TRASH name; custom view tabs never count.
     */
    public boolean isCurrentTrash() {
        return statusFilterTabs.getSelectionModel().getSelectedItem().getUserData() instanceof String s && EntriesStatusFilter.TRASH.name().equals(s);
    }

    public void openGroupDialog(ActionEvent actionEvent) {
        if (!mainController.checkLiteLimit()) {
            return;
        }

        // Group settings change the view class, so a saved result reopens the library.
        GroupDialog sortDialog = new GroupDialog(accessManager.visibleFields(fields), library.getGroupOptions());
        Optional<GroupOptions> result = sortDialog.showAndWait();
        if (result.isPresent()) {
            library.setGroupOptions(result.get());
            library.persist();
            reopenLibrary();
        }
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void onFullVersion(ActionEvent actionEvent) {
        mainController.openUpgrade();
    }

    public void onCloseCommentsPane(ActionEvent actionEvent) {
        commentsPane.setVisible(false);
        rightToggleButtons.selectToggle(null);
    }


    /**
     * Toggles the search pane and always clears the query and field restriction; opening it also
     * refreshes the searchable fields and focuses the input.
     */
    public void openSearchPane(ActionEvent actionEvent) {
        searchPane.setVisible(!searchPane.isVisible());
        loadService.clearQueryFields();
        searchField.setText("");
        if (searchPane.isVisible()) {
            optionSearchFieldsFilter();
            searchField.requestFocus();
        }
    }

    /**
     * Only visible fields that can be indexed are offered, sorted, after the all-fields item.
     * Checks are reset with the change handler muted.
     */
    private void optionSearchFieldsFilter() {
        searchFieldsFilter.getItems().clear();
        searchFieldsFilter.getItems().add(CommonStrings.getString("search.all_fields"));
        searchFieldsFilter.getItems().addAll(new ArrayList<>(accessManager.visibleFields(fields).values()).stream()
            .filter(f -> f.getController() instanceof IIndexField)
            .sorted()
            .toList());
        ignoreFieldsFilterChangeEvents = true;
        searchFieldsFilter.getCheckModel().clearChecks();
        searchFieldsFilter.getCheckModel().check(0);
        ignoreFieldsFilterChangeEvents = false;
    }

    /**
     * True while the check model is changed from code, so onSearchFieldsFilterChanged ignores the
     * events that causes.
     */
    private boolean ignoreFieldsFilterChangeEvents = false;

    /**
     * Checking all fields unchecks every field; checking a field unchecks all fields and searches
     * just the checked fields. The guard stops these programmatic check changes from recursing,
     * and the load restarts in every case.
     */
    private void onSearchFieldsFilterChanged(ListChangeListener.Change<? extends Integer> change) {
        if (ignoreFieldsFilterChangeEvents) {
            return;
        }
        ignoreFieldsFilterChangeEvents = true;
        boolean selectAllChecked = false;
        try {
            while (change.next()) {
                // Detects whether index 0, the all-fields item, was among the newly checked
                // indices.
                if (change.wasAdded() && change.getAddedSize() > 0 && change.getList().get(change.getFrom()) == 0) {
                    selectAllChecked = true;
                    break;
                }
            }
            if (selectAllChecked) {
                searchFieldsFilter.getCheckModel().clearChecks();
                searchFieldsFilter.getCheckModel().check(0);
                loadService.clearQueryFields();
            } else {
                searchFieldsFilter.getCheckModel().clearCheck(0);
                List<String> checkedFields = searchFieldsFilter.getCheckModel().getCheckedItems().stream()
                        .filter(i -> i instanceof FieldTemplate)
                        .map(t -> ((FieldTemplate)t).getUuid())
                        .collect(Collectors.toList());
                loadService.setQueryFields(checkedFields);
            }
        } finally {
            loadService.restart();
            ignoreFieldsFilterChangeEvents = false;
        }
    }

    public void onCloseSearch(ActionEvent actionEvent) {
        searchPane.setVisible(false);
        searchField.setText("");
    }

    public void onCloseQuickFilter(ActionEvent actionEvent) {
        quickFilter.setVisible(false);
        loadService.setQuickFilter(null).restart();
    }

    public void openSQLExplorer(ActionEvent actionEvent) {
        MementoApp.app.openSQLExplorer(library);
    }

    /**
     * Status tabs for the entries list. names lets stored tab ids be told apart from custom view
     * uuids.
     */
    public enum EntriesStatusFilter {
        NORMAL, FAVORITES, TRASH;
        static final Set<String> names;
        static {
            names = Stream.of(values()).map(Enum::name).collect(Collectors.toSet());
        }
    }

    public LocalLibrary getLibrary() {
        return library;
    }

    /**
     * Map layout needs a visible location field, unless map layout is already selected.
     */
    private boolean isSupportMapLayout(Collection<FieldTemplate> templates) {
        return templates.stream().anyMatch(t -> t.getController() instanceof MapFieldController && accessManager.isFieldVisible(t)) || layerTypeMap.isSelected();
    }

    private boolean isSupportCalendarLayout(Collection<FieldTemplate> templates) {
        return templates.stream().anyMatch(t -> t.getController() instanceof DateTimeFieldController && accessManager.isFieldVisible(t)) || layerTypeCalendar.isSelected();
    }

    /**
     * Favorites shortcut selects the tab at the FAVORITES ordinal position; comments shortcut
     * opens the comments panel.
     */
    public void libraryWidgetShortcut(ShortcutsWidgetBuilder.ShortcutsWidgetItem item) {
        if (item.getType() == WidgetActionType.OPEN_FAVORITES) {
            statusFilterTabs.getSelectionModel().select(EntriesStatusFilter.FAVORITES.ordinal());
        } else if (item.getType() == WidgetActionType.COMMENTS) {
            showComments();
        }
    }

    public void editCustomView(ActionEvent actionEvent) {
        onEditCustomView(getCurrentCustomView());
    }

    /**
     * The stored default tab id, a status name or a custom view uuid; NORMAL when nothing is
     * stored.
     */
    public String getDefaultStatusTab() {
        return Database.DB.libraryOptionsString(library.getUuid()).getOrDefault("default_status_tab", EntriesStatusFilter.NORMAL.name());
    }

    /**
     * Stores the id only in the options map; callers reopen or reload to apply it.
     */
    public void setDefaultStatusTab(String id) {
        Database.DB.libraryOptionsString(library.getUuid()).put("default_status_tab", id);
    }
}
