/*
 * Runs a template catalog pane: choosing a node in the category tree loads that category's
 * templates from the server into templatesList, and more pages are fetched as the user scrolls
 * near the bottom. A search field drives a separate service whose results appear under the
 * "search" node. Three background services share the observable templatesListSource and the
 * nextCursor field: LoadTemplatesService appends pages, SearchTemplatesService replaces the list,
 * and GetTemplateService fetches one template body. On download, that JSON body is parsed into
 * TemplateContainer, which builds new local libraries with fresh UUIDs and opens them in an
 * editor; initialize must have wired the controls before any handler runs, and setMainController
 * must be called before onDownload.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.templcat.GetTemplateResult;
import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.automation.AutomationMigrator;
import com.ixvara.mementofx.client.DeleteLibraryTemplateService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.search.SearchServiceBase;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Catalog view controller; the public control fields are expected to be filled in before
 * initialize, which binds them all to the services and the selection state.
 */
public class CatalogController extends BorderPane implements Initializable, MainController.IMainControllerChildren, IMainMenuCustomizer {
    public ListView<ListTemplatesResult.TemplatesListItem> templatesList;
    public ToolBar toolbar;
    public TreeView categoryTreeView;
    public ProgressIndicator progress;
    public Label templateDescription;
    public Button downloadButton;
    public MenuButton sortButton;
    public RadioMenuItem sortByTime;
    public RadioMenuItem sortByDownloads;
    public RadioMenuItem sortByName;
    public Button deleteButton;
    public Label templateAddress;
    public Button templateAddressCopy;
    public TextField searchField;
    public HBox searchFieldContainer;
    public ProgressIndicator searchProgress;
    public Separator deleteButtonSeparator;

    /**
     * A single instance is reused through restart, so its category, cursor and sort values carry
     * over between runs until they are set again.
     */
    private LoadTemplatesService loadTemplatesService = new LoadTemplatesService();
    private GetTemplateService getTemplateService = new GetTemplateService();
    private MainController mainController;
    private SearchTemplatesService searchTemplatesService = new SearchTemplatesService();
    /**
     * Read once in initialize; it shows the delete button in every category and enables the
     * feature menu item.
     */
    private SimpleBooleanProperty moderator = new SimpleBooleanProperty(false);
    /**
     * Backing list of templatesList; after a page load it may end with a LoadingTemplatesListItem
     * placeholder row.
     */
    private ObservableList<ListTemplatesResult.TemplatesListItem> templatesListSource = FXCollections.observableArrayList();
    /**
     * Holds the latest search results so that reselecting the search node can show them again
     * without a new query.
     */
    private List<ListTemplatesResult.TemplatesListItem> lastSearchResult = new ArrayList<>();
    private TreeItem searchCategoryItem;
    /**
     * Cursor returned with the last loaded page; null means a fresh list or no further page, and
     * infinite scrolling fires only while it is non-null.
     */
    private String nextCursor;
    /**
     * Captured when the download starts, because the list selection may change before
     * GetTemplateService finishes.
     */
    private ListTemplatesResult.TemplatesListItem downloadItem;

    /**
     * Maps the sort radio items to server sort keys; time takes precedence over downloads, and
     * "title" is used when neither of those is selected.
     */
    public String getSort(){
        return sortByTime.isSelected()?"create_time":(sortByDownloads.isSelected()?"used":"title");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        categoryTreeView.setRoot(new TreeItem(CommonStrings.getString("categories")));
        categoryTreeView.getRoot().setGraphic(new ImageView("/images/toolbar/catalog.png"));
        categoryTreeView.getRoot().setExpanded(true);

        // Each text change is handed to the search service; its success handler decides where the
        // results go.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            searchTemplatesService.search(newValue);
        });
        searchProgress.visibleProperty().bind(searchTemplatesService.stateProperty().isEqualTo(Worker.State.RUNNING));

        // Fixed categories come first, in this order, and their tree labels come from resource
        // strings keyed by category name.
        categoryTreeView.getRoot().getChildren().addAll(
                Arrays.asList(new CategoryItem("my"), new CategoryItem("features"),
                        new CategoryItem(CATEGORY_POPULAR), new CategoryItem(CATEGORY_LATEST)).stream()
                        .map(v -> new TreeItem(v)).collect(Collectors.toList()));
        // Adds fifteen numbered categories, "0" through "14", which are sent to the server as
        // their digit strings.
        categoryTreeView.getRoot().getChildren().addAll(IntStream.range(0, 15).boxed()
                .map(value -> new TreeItem(new CategoryItem(String.valueOf(value)))).collect(Collectors.toList()));

        // Kept in a field so onSearchTemplates can compare against it and select it.
        searchCategoryItem = new TreeItem(new CategoryItem("search"));
        categoryTreeView.getRoot().getChildren().add(searchCategoryItem);
        categoryTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            TreeItem item = (TreeItem) newValue;
            if(item != null && item.getValue() instanceof CategoryItem) {
                String category = ((CategoryItem) item.getValue()).cat;
                // Cancelling the load keeps a late page from being appended to the search results,
                // and a null cursor turns off infinite scrolling there.
                if("search".equals(category)){
                    loadTemplatesService.cancel();
                    nextCursor = null;
                    templatesListSource.setAll(lastSearchResult);
                } else {
                    // Every category except "features" gets cells built with displayFav true.
                    templatesList.setCellFactory(param -> new TemplateListCell(!category.equals("features")));
                    nextCursor = null;
                    templatesListSource.clear();
                    loadTemplatesService.setSort(getSort());
                    // setCategory also clears the service's cursor, so the first page of the new
                    // category is requested; restart cancels any load still running.
                    loadTemplatesService.setCategory(category).restart();
                }
            }
        });

        // Selecting row 2 fires the listener above at once and starts the first load; the root row
        // counts as index 0 when it is shown.
        categoryTreeView.getSelectionModel().select(2);

        //Controls
        progress.visibleProperty().bind(Bindings.and(loadTemplatesService.runningProperty(), Bindings.isEmpty(templatesListSource)));
        moderator.set(MementoAPI.GET.isCatalogModerator());
        // Exactly the complement of the spinner condition, so the list and the spinner take turns.
        templatesList.visibleProperty().bind(Bindings.or(loadTemplatesService.runningProperty().not(), Bindings.isNotEmpty(templatesListSource)));
        // Replaces the cell factory set by the initial selection above, so the first category
        // shown uses cells with displayFav false until another node is picked.
        templatesList.setCellFactory(param -> {
            return new TemplateListCell(false);
        });
        // Handlers can be attached after the restart above because service success events are
        // delivered later on the FX thread.
        loadTemplatesService.setOnSucceeded(this::onLoadTemplates);
        getTemplateService.setOnSucceeded(this::onGetTemplate);
        searchTemplatesService.setOnSucceeded(this::onSearchTemplates);

        templateDescription.textProperty().bind(Bindings.createObjectBinding(()->
                        templatesList.getSelectionModel().getSelectedItem() != null ?
                                templatesList.getSelectionModel().getSelectedItem().getDescription() : null,
                    templatesList.getSelectionModel().selectedItemProperty()));

        templateAddress.textProperty().bind(Bindings.createStringBinding(()->
                        templatesList.getSelectionModel().getSelectedItem() != null ?
                                getTemplateURL(templatesList.getSelectionModel().getSelectedItem()) : null,
                templatesList.getSelectionModel().selectedItemProperty()));
        // A null address counts as empty here, so the copy button hides when nothing is selected.
        templateAddressCopy.visibleProperty().bind(templateAddress.textProperty().isNotEmpty());


        downloadButton.disableProperty().bind(templatesList.getSelectionModel().selectedItemProperty().isNull());

        templatesList.setItems(templatesListSource);
        templatesList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && templatesList.getSelectionModel().getSelectedItem() != null) {
                onDownload(null);
            }
        });
        // Visible on tree row 1 or for moderators; the bound managed property below removes the
        // hidden button from the layout.
        deleteButton.visibleProperty().bind(Bindings.or(categoryTreeView.getSelectionModel().selectedIndexProperty().isEqualTo(1), moderator));
        // Also disabled while hidden, which keeps the Delete menu item, bound to this property,
        // from firing when deletion is not offered.
        deleteButton.disableProperty().bind(Bindings.or(templatesList.getSelectionModel().selectedItemProperty().isNull(), deleteButton.visibleProperty().not()));

        deleteButton.managedProperty().bind(deleteButton.visibleProperty());

        setupInfiniteScrolling(templatesList);
    }
    /**
     * Deferred with runLater because the vertical scroll bar exists only after the list's skin is
     * built; if the lookup still finds none, no paging listener is installed.
     */
    private void setupInfiniteScrolling(ListView<?> listView) {
        Platform.runLater(() -> {
            ScrollBar scrollBar = (ScrollBar) listView.lookup(".scroll-bar:vertical");
            if (scrollBar != null) {
                scrollBar.valueProperty().addListener((obs, oldVal, newVal) -> {
                    // Fires at 95% of the range, for example at a value of 0.95 when the max is
                    // 1.0, and never while a load is running, so one page is requested at a time.
                    if (newVal.doubleValue() >= scrollBar.getMax() * 0.95 &&
                            !loadTemplatesService.isRunning() && nextCursor != null) {
                            loadTemplatesService.setCursor(nextCursor);
                            loadTemplatesService.restart();
                    }
                });
            }
        });
    }

    private String getTemplateURL(ListTemplatesResult.TemplatesListItem item){
        return "https://mementodb.com/t/"+item.getId();
    }

    /**
     * The row is removed from the list at once, and the server deletion runs on its own service
     * afterwards.
     */
    public void onDelete(ActionEvent actionEvent) {
        ListTemplatesResult.TemplatesListItem item = templatesList.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("catalog.template.delete.confirmation"), item.getTitle()));
        if(alert.showAndWait().get() == ButtonType.OK) {
            templatesListSource.remove(item);
            new DeleteLibraryTemplateService(item.getId()).start();
        }
    }

    /**
     * Flips the selected template's featured flag on the server from a daemon thread, so it does
     * not block application exit.
     */
    public void onFeature(ActionEvent actionEvent) {
        ListTemplatesResult.TemplatesListItem item = templatesList.getSelectionModel().getSelectedItem();
        Task<MementoResultBase> task = new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                return MementoAPI.GET.setTemplateFeature(item.getId(), !item.isFeatured());
            }
        };
        // Setting the same object at its own index fires a replace change, which makes the list
        // rebuild that row's cell with the new flag.
        task.setOnSucceeded(event -> {
            item.setFeatured(!item.isFeatured());
            templatesListSource.set(templatesListSource.indexOf(item), item);
        });
        task.setOnFailed(event -> new Alert(Alert.AlertType.ERROR, String.valueOf(task.getException())).show());
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }



    /**
     * The menu items reuse the delete button's state; Feature is disabled when Delete is, or for
     * non-moderators, and is shown only to moderators.
     */
    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu) {
        editMenu.getItems().addAll(
                UIUtils.createMenuItem("delete", new KeyCodeCombination(KeyCode.DELETE), this::onDelete, deleteButton.disableProperty(), deleteButton.visibleProperty()),
                UIUtils.createMenuItem("feature", new KeyCodeCombination(KeyCode.F, KeyCombination.ALT_DOWN), this::onFeature, Bindings.or(deleteButton.disableProperty(), moderator.not()), moderator));
    }

    /**
     * Copies the displayed address text, which is the URL built by getTemplateURL for the selected
     * item.
     */
    public void copyTemplateAddress(ActionEvent actionEvent) {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(templateAddress.getText());
        clipboard.setContent(content);
    }

    /**
     * Keeps the current category but restarts from the first page, since the cursor of the old
     * sort order no longer applies.
     */
    public void onChangeSort(ActionEvent actionEvent) {
        loadTemplatesService.setCursor(null);
        nextCursor = null;
        templatesListSource.clear();

        loadTemplatesService.setSort(getSort()).restart();
    }

    /**
     * Gson shape of a catalog template body: field templates, entry page layout, triggers, and
     * optional related libraries that are imported with it.
     */
    public static class TemplateContainer {
        @SerializedName("templates")
        private List<FieldTemplate> templates = new ArrayList<>();

        @SerializedName("entry_pages")
        private String pages;

        @SerializedName("title")
        private String title;

        @SerializedName("icon")
        private String icon;

        /**
         * Stays 26 unless the parsed JSON supplies another value, because the no-argument
         * constructor runs this initializer.
         */
        @SerializedName("version")
        private Integer version = 26;

        /**
         * Each nested container becomes a separate library when createLibrary runs.
         */
        @SerializedName("related_libraries")
        private List<TemplateContainer> relatedLibraries;

        @SerializedName("triggers")
        private String triggers;

        public TemplateContainer(){}

        /**
         * Link-to-entry fields whose slave library UUID equals their own library UUID get the
         * content "self", so the stored template does not carry that library's UUID.
         */
        public TemplateContainer(List<FieldTemplate> templates, String pages) {
            this.templates = templates;
            this.pages = pages;

            this.templates.stream().filter(t -> t.getController() instanceof LinkToEntryFieldController)
                    .filter(t -> t.getLibUUID().equals(LinkToEntryFieldController.getSlaveLibraryUUID(t)))
                    .forEach(t -> t.getContent().setStringContent("self"));
        }

        public List<TemplateContainer> getRelatedLibraries() {
            return relatedLibraries;
        }

        public void setRelatedLibraries(List<TemplateContainer> relatedLibraries) {
            this.relatedLibraries = relatedLibraries;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getIcon() {
            return icon;
        }

        public String getTriggers() {
            return triggers;
        }

        public void setTriggers(String triggers) {
            this.triggers = triggers;
        }

        /**
         * Creates the main library and, when related libraries are present, one library for each
         * of them, then opens all of them in the multi-library editor; otherwise only the single
         * library editor opens.
         */
        public void createLibrary(String title, String icon){
            LocalLibrary library = createLibrary(title, icon, this);
            if(relatedLibraries != null && !relatedLibraries.isEmpty()){
                List<Pair<LocalLibrary, List<FieldTemplate>>> libraries = new ArrayList<>();
                libraries.add(Pair.of(library, templates));
                relatedLibraries.stream()
                        .map(tc -> Pair.of(createLibrary(tc.title, tc.icon, tc), tc.templates)).forEach(libraries::add);
                MementoApp.app.openEditLibrariesStage(libraries, null);
                return;
            }
            MementoApp.app.openEditLibrary(library, templates);
        }

        @NotNull
        private LocalLibrary createLibrary(String title, String icon, TemplateContainer templateContainer) {
            LocalLibrary library = new LocalLibrary(
                    MyUUIDGenerator.generate(), MementoAPI.GET.getUserName(), icon);
            library.setTitle(title);
            if (StringUtils.isNotEmpty(templateContainer.pages)) {
                library.getOptions().mEntryPages = templateContainer.pages;
            } else {
                // Without stored pages, a default page lists every field number in template order.
                EntryPages.EntryPage defPage = EntryPages.createDefaultPage(
                        templateContainer.templates.stream().map(FieldTemplate::getNumber).collect(Collectors.toList()));
                EntryPages pages = new EntryPages();
                pages.addPage(defPage);
                library.getOptions().mEntryPages = pages.toJsonString();
            }

            // Old field UUID to field number, recorded before the UUIDs are replaced, so trigger
            // references to old UUIDs can still be resolved.
            Map<String, Integer> fieldIdToNumber = new HashMap<>();

            // The peek side effects run because collect consumes the stream; each field gets a new
            // UUID, the new library's UUID and its controller, and when two fields share a number
            // the later one is kept in the map.
            Map<Integer, FieldTemplate> fieldsMap = templateContainer.templates.stream().peek(t -> {
                fieldIdToNumber.put(t.getUuid(), t.getNumber());
                t.setUuid(MyUUIDGenerator.generate());
                t.setLibUUID(library.getUuid());
                t.setController();
            }).collect(Collectors.toMap(FieldTemplate::getNumber, f -> f, (t, t2) -> t2));

            library.getOptions().mTriggers = templateContainer.getTriggers();

            //В конце конвертируем ссылки на поля в автоматизации каждого триггера.
            List<Trigger> triggers = Trigger.fromJson(library.getOptions().mTriggers);
            // Only automation triggers are migrated: for example, a field stored with old UUID "A"
            // and number 3 maps "A" to 3, and number 3 to the field template that now carries its
            // new UUID.
            triggers.stream().filter(Trigger::isAutomation)
                    .forEach(t -> new AutomationMigrator(t)
                            .migrateFields(fieldIdToNumber, fieldsMap::get));
            // Writes the migrated triggers back over the raw JSON copied from the container.
            library.getOptions().mTriggers = Trigger.toJson(triggers);
            return library;
        }
    }

    /**
     * Uses downloadItem rather than the current selection for the title and icon of the new
     * library.
     */
    private void onGetTemplate(WorkerStateEvent workerStateEvent){
        ListTemplatesResult.TemplatesListItem templateItem = downloadItem;
        TemplateContainer templateContainer = ModelUtils.gson.fromJson(
                getTemplateService.getValue().getTemplateBody(), TemplateContainer.class);

        templateContainer.createLibrary(templateItem.getTitle(), templateItem.getIcon());

        // Records a usage event after the library editor has been opened.
        MementoApp.app.gaEventHit("feature", "get_library_from_catalog", null);
    }

    /**
     * A cancelled run is reset and started again so the latest query is still executed; otherwise
     * the results are stored and shown through the search node.
     */
    private void onSearchTemplates(WorkerStateEvent workerStateEvent){
        if(searchTemplatesService.isCanceled()){
            searchTemplatesService.reset();
            searchTemplatesService.start();
        } else {
            lastSearchResult.clear();
            lastSearchResult.addAll(searchTemplatesService.getValue().getTemplates());
            // Selecting the search node lets the tree listener fill the list; when it is already
            // selected, that listener would not fire, so the list is refilled here.
            if(!searchCategoryItem.equals(categoryTreeView.getSelectionModel().selectedItemProperty().get())) {
                categoryTreeView.getSelectionModel().select(searchCategoryItem);
            } else {
                templatesListSource.setAll(lastSearchResult);
            }
        }
    }

    /**
     * Removes the previous placeholder row, appends the new page, and adds a placeholder only when
     * a next cursor exists and this page was non-empty.
     */
    private void onLoadTemplates(WorkerStateEvent workerStateEvent) {
        if (!templatesListSource.isEmpty() &&
                templatesListSource.get(templatesListSource.size() - 1) instanceof LoadingTemplatesListItem) {
            templatesListSource.remove(templatesListSource.size() - 1);
        }

        templatesListSource.addAll(loadTemplatesService.getValue().getTemplates());
        nextCursor = loadTemplatesService.getValue().getNext();
        // For example, 20 items with a next cursor give 20 rows plus a placeholder; an empty page
        // with a cursor adds no placeholder, though nextCursor stays set for scrolling.
        if (nextCursor != null && !loadTemplatesService.getValue().getTemplates().isEmpty()) {
            templatesListSource.add(new LoadingTemplatesListItem());
        }
    }

    public void onDownload(ActionEvent actionEvent) {
        // Free accounts are stopped at three or more libraries; for example, a free user with
        // exactly 3 libraries gets the limit dialog and no download starts.
        if(mainController.isFree() && mainController.getMyLibrariesCount() >= 3){
            mainController.showLibraryLimitDialog();
            return;
        }

        downloadItem = templatesList.getSelectionModel().getSelectedItem();
        getTemplateService.setId(downloadItem.getId()).restart();
    }

    /**
     * Wraps a server category key; toString gives the tree label from the resource key
     * "catalog.cat." plus that key.
     */
    private static class CategoryItem {
        private String cat;

        public CategoryItem(String cat) {
            this.cat = cat;
        }

        @Override
        public String toString() {
            return CommonStrings.getString("catalog.cat." + cat);
        }

    }

    /**
     * Fetches one page of catalog templates for the stored category, cursor and sort.
     */
    private static class LoadTemplatesService extends Service<ListTemplatesResult> {
        private String category;
        private String cursor;
        private String sort;

        /**
         * Changing the category also clears the cursor, so the next run returns the first page.
         */
        public LoadTemplatesService setCategory(String category) {
            this.category = category;
            cursor = null;
            return this;
        }

        public LoadTemplatesService setCursor(String cursor) {
            this.cursor = cursor;
            return this;
        }

        public LoadTemplatesService setSort(String sort){
            this.sort = sort;
            return this;
        }
        @Override
        protected Task<ListTemplatesResult> createTask() {
            return new Task<ListTemplatesResult>() {
                @Override
                protected ListTemplatesResult call() throws Exception {
                    // The "my" category ignores both cursor and sort.
                    return "my".equals(category) ? MementoAPI.GET.listMyCatalogTemplates() :
                            MementoAPI.GET.listCatalogTemplates(category, cursor, LoadTemplatesService.this.sort);
                }
            };
        }
    }

    /**
     * Fetches the full body of a single catalog template by its numeric ID.
     */
    private static class GetTemplateService extends Service<GetTemplateResult> {
        private long id;

        public GetTemplateService setId(long id) {
            this.id = id;
            return this;
        }

        @Override
        protected Task<GetTemplateResult> createTask() {
            return new Task<GetTemplateResult>() {
                @Override
                protected GetTemplateResult call() throws Exception {
                    return MementoAPI.GET.getCatalogTemplate(id);
                }
            };
        }
    }

    /**
     * Text search whose query field comes from SearchServiceBase; a pasted template address is
     * turned into a direct ID lookup.
     */
    private static class SearchTemplatesService extends SearchServiceBase<ListTemplatesResult> {

        @Override
        protected Task<ListTemplatesResult> createTask() {
            return new Task<ListTemplatesResult>() {
                @Override
                protected ListTemplatesResult call() throws Exception {
                    // The last path segment is parsed as a long, with 0 when parsing fails, so an
                    // address ending in 123 searches by ID 123, while a non-numeric segment falls
                    // back to text search.
                    if(query != null && query.startsWith("https://mementodb.com/")){
                        long id = NumberUtils.toLong(URIUtils.getLastUriPath(query), 0l);
                        if(id > 0){
                            return MementoAPI.GET.searchCatalogTemplateById(id);
                        }
                    }
                    return MementoAPI.GET.searchCatalogTemplates(query);
                }
            };
        }
    }

    /**
     * Marker row type at the end of the list, which TemplateListCell renders as a loading
     * indicator.
     */
    private static class LoadingTemplatesListItem extends ListTemplatesResult.TemplatesListItem {
    }

    /**
     * Loads a new FXML layout on each update instead of keeping one per cell.
     */
    private static class TemplateListCell extends ListCell<ListTemplatesResult.TemplatesListItem> {
        private boolean displayFav;

        public TemplateListCell(boolean displayFav) {
            this.displayFav = displayFav;
        }

        @Override
        protected void updateItem(ListTemplatesResult.TemplatesListItem item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell must drop the graphic left from its previous
            // item.
            if (empty){
                setGraphic(null);
            } else {
                if (item instanceof LoadingTemplatesListItem) {
                    FXMLLoaderHelper<TemplateListCellController> loader = new FXMLLoaderHelper<>("/views/list_cell_loading.fxml");
                    setGraphic(loader.getLayout());
                } else {
                    FXMLLoaderHelper<TemplateListCellController> loader = new FXMLLoaderHelper<>("/views/template_list_cell.fxml");
                    loader.getController().init(item, displayFav);
                    setGraphic(loader.getLayout());
                }

            }
        }
    }

    private final static String CATEGORY_POPULAR = "popular";
    private final static String CATEGORY_LATEST = "latest";



    /**
     * Newest first, because the natural order of the create times is negated.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byTimeComparator =
            (o1, o2) -> -o1.getCreateTime().compareTo(o2.getCreateTime());
    /**
     * Higher download counts sort first.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byDownloadComparator =
            (o1, o2) -> (int) (o2.getUsed() - o1.getUsed());
    /**
     * Titles are compared through a collator instead of by raw string order.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byTitleComparator =
            (o1, o2) -> TextUtils.compareWithCollator(o1.getTitle(), o2.getTitle());



}
