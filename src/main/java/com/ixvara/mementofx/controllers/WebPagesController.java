/*
 * Edits the set of web pages for one library in a JavaFX screen. init stores the library and cloud
 * descriptor, then wires the list cells, the selection listener and the button bindings. It then
 * starts a background fetch whose success handler fills the list and sets the loaded flag. Each
 * page lives as nested records of observable properties built from a WebPageModel, whose JSON body
 * Gson parses; toModel turns them back into a model, re-serializing the body and re-encrypting the
 * password with the session id. Selecting a page shows a form or view settings pane that is handed
 * this controller. Add, copy and delete change the list, and getWebPages returns the listed pages
 * followed by the deleted ones.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.client.GetWebPagesService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.UpdateWebPagesService;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.web.WebPageBodyBase;
import com.ixvara.web.WebPageFormBody;
import com.ixvara.web.WebPageModel;
import com.ixvara.web.WebPageThemeSettings;
import com.ixvara.web.WebPageViewBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringPropertyBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.jasypt.util.text.BasicTextEncryptor;
import org.json.JSONObject;

/**
 * init dereferences all four public node fields, so they must be set before init runs, and init
 * must run before any button handler.
 */
public class WebPagesController {

    /**
     * Holds the live pages in display order; getWebPages emits them in this same order.
     */
    public ListView<WebPageModelObservable> pagesList;
    public StackPane pageSettingsContainer;
    public Button copyButton;
    public Button deleteButton;

    private LocalLibrary library;
    private LibraryDescriptor3 cloudDescriptor;
    private GetWebPagesService getWebPagesService;

    /**
     * Models of pages removed by onDeleteButton, captured with deleted status and appended after
     * the live pages in getWebPages.
     */
    private final List<WebPageModel> deletedPages = new ArrayList<>();
    /**
     * Stays false until onWebPages has added the fetched pages; loadedProperty exposes it.
     */
    private final SimpleBooleanProperty loaded = new SimpleBooleanProperty(false);

    /**
     * Editable state of one page; body holds either a WebPageFormBodyModel or a
     * WebPageViewBodyModel, chosen from the type when the record is created.
     */
    public record WebPageModelObservable(String id,
                                   SimpleStringProperty path,
                                   SimpleStringProperty name,
                                   SimpleIntegerProperty status,
                                   SimpleIntegerProperty type,
                                   SimpleObjectProperty<Object> body,
                                   WebPageAuthModel auth) {
        /**
         * TYPE_FORM gives a form body; any other type, TYPE_VIEW included, gives a view body
         * parsed against the library. The password is decrypted inside WebPageAuthModel.create.
         */
        public static WebPageModelObservable create(WebPageModel model, LocalLibrary library) {
            return new WebPageModelObservable(model.getId(),
                    new SimpleStringProperty(model.path),
                    new SimpleStringProperty(model.name),
                    new SimpleIntegerProperty(model.status),
                    new SimpleIntegerProperty(model.type),
                    new SimpleObjectProperty<>(model.type == WebPageModel.TYPE_FORM? WebPageFormBodyModel.create(model.body): WebPageViewBodyModel.create(model.body, library)),
                    WebPageAuthModel.create(model));
        }

        /**
         * bodyJson stays null when body holds neither record type, so the model then carries no
         * body.
         */
        public WebPageModel toModel() {
            String bodyJson = null;
            if (body.get() instanceof WebPageFormBodyModel)
                bodyJson = new Gson().toJson(((WebPageFormBodyModel)body.get()).toModel());
            else if (body.get() instanceof WebPageViewBodyModel)
                bodyJson = new Gson().toJson(((WebPageViewBodyModel)body.get()).toModel());

            // Users are copied into a new HashSet, so the model does not share the observable
            // list.
            return new WebPageModel()
                    .setId(id)
                    .setPath(path.get())
                    .setName(name.get())
                    .setStatus(status.get())
                    .setType(type.get())
                    .setAuth(auth.authType.get())
                    .setUsers(new HashSet<>(auth.users))
                    .setPass(encryptPassword(auth.pass.get()))
                    .setBody(bodyJson);
        }

        /**
         * An empty or null password yields null, so no password is stored. Otherwise the
         * ciphertext depends on the current session id, and decryptPassword can only read it back
         * under that same id.
         */
        private String encryptPassword(String password) {
            if (StringUtils.isEmpty(password))
                return null;

            //пароль шифруется ключом сессии пользователя
            BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
            textEncryptor.setPassword(MementoAPI.GET.getSessionId());
            return textEncryptor.encrypt(password);
        }
    }

    /**
     * fields is the ordered list of field numbers shown on the form; it is a plain list, not an
     * observable one.
     */
    public record WebPageFormBodyModel(List<Integer> fields,
                                 SimpleStringProperty desc,
                                 SimpleStringProperty success,
                                 SimpleIntegerProperty fieldLabel,
                                 SimpleStringProperty title,
                                 WebPageThemeSettingsModel themeSettings,
                                 SimpleStringProperty theme) {
        /**
         * A null or empty json yields a default WebPageFormBody; the body's description maps to
         * desc.
         */
        public static WebPageFormBodyModel create(String json) {
            WebPageFormBody body = StringUtils.isNotEmpty(json) ?
                                    new Gson().fromJson(json, WebPageFormBody.class):
                                    new WebPageFormBody();

            return new WebPageFormBodyModel(body.fields,
                    new SimpleStringProperty(body.description),
                    new SimpleStringProperty(body.success),
                    new SimpleIntegerProperty(body.fieldLabel),
                    new SimpleStringProperty(body.title),
                    WebPageThemeSettingsModel.create(body),
                    new SimpleStringProperty(body.theme));
        }

        /**
         * fields is passed as is, so the returned model and this record share one list.
         */
        public WebPageFormBody toModel() {
            final WebPageFormBody m = new WebPageFormBody()
                    .setSuccess(success.get())
                    .setFieldLabel(fieldLabel.get());
            m.setFields(fields);
            m.setDescription(desc.get());
            m.setTitle(title.get());
            m.setTheme(theme.get());
            m.setThemeSettings(themeSettings.toModel());
            return m;
        }
    }

    /**
     * The stored gradient string is split into three properties, start color, end color and
     * direction, so each can be edited on its own.
     */
    public record WebPageThemeSettingsModel(SimpleStringProperty background,
                                      SimpleObjectProperty<Color> backgroundColor,
                                      SimpleStringProperty backgroundURL,
                                      SimpleObjectProperty<Color> backgroundGradientStart,
                                      SimpleObjectProperty<Color> backgroundGradientEnd,
                                      SimpleObjectProperty<Integer> backgroundGradientDirection) {

        /**
         * Missing themeSettings fall back to a default WebPageThemeSettings. When ColorUtils
         * cannot parse the gradient and returns null, a fixed color pair with direction 135 is
         * used.
         */
        public static WebPageThemeSettingsModel create(WebPageBodyBase body) {
            WebPageThemeSettings settings = body.themeSettings != null?
                                            body.themeSettings: new WebPageThemeSettings();

            Triple<Color, Color, Integer> gradient = ColorUtils.parseGradient(settings.backgroundGradient);

            if (gradient == null) {
                gradient = Triple.of(Color.web("#3B82F6"), Color.web("#8B5CF6"), 135);
            }

            // An empty background color is replaced by a fixed color, because Color.web rejects an
            // empty string with IllegalArgumentException.
            return new WebPageThemeSettingsModel(new SimpleStringProperty(settings.background),
                    new SimpleObjectProperty<>(Color.web(StringUtils.isEmpty(settings.backgroundColor)?"#0F172A":settings.backgroundColor)),
                    new SimpleStringProperty(settings.backgroundURL),
                    new SimpleObjectProperty<>(gradient.getLeft()),
                    new SimpleObjectProperty<>(gradient.getMiddle()),
                    new SimpleObjectProperty<>(gradient.getRight()));
        }

        /**
         * The gradient is written as direction, then start color, then end color, comma-separated
         * and each color prefixed with '#'; direction 135 gives "135,#<start>,#<end>". The
         * background color is always written, so a defaulted color becomes explicit.
         */
        public WebPageThemeSettings toModel() {
            return new WebPageThemeSettings()
                    .setBackground(background.get())
                    .setBackgroundURL(backgroundURL.get())
                    .setBackgroundGradient(backgroundGradientDirection.getValue() + ",#" + ColorUtils.getHexString(backgroundGradientStart.get())
                                    + ",#" + ColorUtils.getHexString(backgroundGradientEnd.get()))
                    .setBackgroundColor("#" + ColorUtils.getHexString(backgroundColor.get()));
        }
    }

    /**
     * Keeps the library so toWebFilter can build the filter expression against its fields.
     */
    public static record WebPageViewBodyModel(List<Integer> fields,
                                        SimpleStringProperty viewType,
                                        SimpleStringProperty detailMode,
                                        SimpleIntegerProperty sortField,
                                        SimpleIntegerProperty sortDirection,
                                        SimpleStringProperty updateMode,
                                        SimpleStringProperty desc,
                                        SimpleStringProperty pageWidth,
                                        SimpleStringProperty viewListSize,
                                        SimpleIntegerProperty viewCardsColumns,
                                        SimpleStringProperty theme,
                                        SimpleStringProperty title,
                                        WebPageThemeSettingsModel themeSettings,
                                        SimpleObjectProperty<LibraryFilter> filter,
                                        LocalLibrary library) {

        /**
         * The filter property is built from the parsed body and the library by
         * LibraryFilter.webPageFilter.
         */
        public static WebPageViewBodyModel create(String json, LocalLibrary library) {
            WebPageViewBody body = StringUtils.isNotEmpty(json)?
                    new Gson().fromJson(json, WebPageViewBody.class):
                    new WebPageViewBody();
            return new WebPageViewBodyModel(body.fields,
                    new SimpleStringProperty(body.viewType),
                    new SimpleStringProperty(body.detailMode),
                    new SimpleIntegerProperty(body.sortField),
                    new SimpleIntegerProperty(body.sortDirection),
                    new SimpleStringProperty(body.updateMode),
                    new SimpleStringProperty(body.description),
                    new SimpleStringProperty(body.pageWidth),
                    new SimpleStringProperty(body.viewListSize),
                    new SimpleIntegerProperty(body.viewCardsColumns),
                    new SimpleStringProperty(body.theme),
                    new SimpleStringProperty(body.title),
                    WebPageThemeSettingsModel.create(body),
                    new SimpleObjectProperty<>(LibraryFilter.webPageFilter(body, library)),
                    library);
        }

        /**
         * The filter is stored as the JSON string from toWebFilter, or null when it has no
         * conditions.
         */
        public WebPageViewBody toModel() {
            final WebPageViewBody m = new WebPageViewBody()
                    .setDetailMode(detailMode.get())
                    .setViewType(viewType.get())
                    .setSortField(sortField.get())
                    .setSortDirection(sortDirection.get())
                    .setPageWidth(pageWidth.get())
                    .setViewListSize(viewListSize.get())
                    .setViewCardsColumns(viewCardsColumns.get())
                    .setFilter(toWebFilter(filter.get()))
                    .setUpdateMode(updateMode.get());
            m.setFields(fields);
            m.setDescription(desc.get());
            m.setTitle(title.get());
            m.setTheme(theme.get());
            m.setThemeSettings(themeSettings.toModel());
            return m;
        }

        /**
         * Returns null when there is no filter or its root group has no children, so clearing
         * every condition removes the filter. Otherwise it returns a JSON object with a "filter"
         * script form and an "expr" expression.
         */
        public String toWebFilter(LibraryFilter filter) {
            if (filter == null || filter.getRootGroup().getChilds().isEmpty())
                return null;

            return new JSONObject()
                    .put("filter", filter.toScriptFilterJSON())
                    .put("expr", filter.toExpr(library))
                    .toString();
        }
    }

    /**
     * Holds the auth type, the plain-text password (only in memory) and the allowed user names.
     */
    public record WebPageAuthModel(SimpleIntegerProperty authType,
                             SimpleStringProperty pass,
                             ObservableList<String> users) {
        public static WebPageAuthModel create(WebPageModel model) {
            return new WebPageAuthModel(new SimpleIntegerProperty(model.getAuth()),
                    new SimpleStringProperty(decryptPassword(model.getPass())),
                    FXCollections.observableArrayList(model.getUsers()));
        }

        /**
         * Mirrors encryptPassword: an empty value gives null, and any other value is decrypted
         * with the current session id as key.
         */
        private static String decryptPassword(String password) {
            if (StringUtils.isEmpty(password))
                return null;

            BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
            textEncryptor.setPassword(MementoAPI.GET.getSessionId());
            return textEncryptor.decrypt(password);
        }
    }

    /**
     * Listeners and bindings are set before the fetch starts, so the first selection made in
     * onWebPages already fills the settings pane.
     */
    public void init(LocalLibrary library, LibraryDescriptor3 cloudDescriptor) {
        this.library = library;
        this.cloudDescriptor = cloudDescriptor;

        pagesList.setCellFactory((listView) -> new PageListItemCell());

        // The pane is cleared on every change, so clearing the selection leaves it empty; a new
        // selection loads a fresh settings node.
        pagesList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            pageSettingsContainer.getChildren().clear();
            if (newValue != null) {
                pageSettingsContainer.getChildren().setAll(createPageSettingsNode(newValue));
            }
        });

        // Delete and copy are disabled while nothing is selected, so their handlers can read the
        // selected item without a null check.
        deleteButton.disableProperty().bind(Bindings.isNull(pagesList.getSelectionModel().selectedItemProperty()));
        copyButton.disableProperty().bind(Bindings.isNull(pagesList.getSelectionModel().selectedItemProperty()));

        // Only success is handled; the list stays as it is and loaded stays false unless the fetch
        // succeeds.
        getWebPagesService = new GetWebPagesService(library.getUuid());
        getWebPagesService.setOnSucceeded(this::onWebPages);
        getWebPagesService.start();
    }

    public SimpleBooleanProperty loadedProperty() {
        return loaded;
    }

    /**
     * Fetched pages are appended after any already in the list. The first item is selected only
     * when nothing is selected yet, so an existing selection is kept.
     */
    private void onWebPages(WorkerStateEvent workerStateEvent) {
        getWebPagesService.getValue().forEach(pageModel -> {
            pagesList.getItems().add(WebPageModelObservable.create(pageModel, library));
        });

        if (!pagesList.getItems().isEmpty() && pagesList.getSelectionModel().isEmpty())
            pagesList.getSelectionModel().select(0);

        loaded.set(true);
    }

    /**
     * Form and view pages load their own FXML settings layout, whose controller receives the
     * library, this controller and the page. Any other type gets a placeholder label.
     */
    private Node createPageSettingsNode(WebPageModelObservable page) {
        if (page.type().get() == WebPageModel.TYPE_FORM) {
            FXMLLoaderHelper<WebPageFormSettingsController> helper = new FXMLLoaderHelper<>("/views/web_page_form_settings.fxml");
            helper.getController().init(library, this, page);
            return new AnchorPane(helper.getLayout());
        } else if (page.type().get() == WebPageModel.TYPE_VIEW) {
            FXMLLoaderHelper<WebPageViewSettingsController> helper = new FXMLLoaderHelper<>("/views/web_page_view_settings.fxml");
            helper.getController().init(library, this, page);
            return new AnchorPane(helper.getLayout());
        }

        return new Label("Not implemented yet");
    }

    /**
     * Initial form fields are the library's field templates in sorted order that are not hidden
     * and whose controller is an IImportedField or a SubheaderFieldController, reduced to their
     * numbers.
     */
    public void onAddFormButton(ActionEvent actionEvent) {
        WebPageFormBody body = new WebPageFormBody(ModelUtils.getFields(library.getUuid()).stream().sorted()
                .filter(f -> !f.isHidden() &&
                        ((f.getController() instanceof IImportedField) || (f.getController() instanceof SubheaderFieldController)))
                .map(FieldTemplate::getNumber).toList());

        // The name is unique among the current page names, the path is derived from it by
        // URIUtils.toUrlSafe, and the page starts unpublished with a random UUID id.
        String name = TextUtils.generateUniqueName("Form", pagesList.getItems().stream().map(WebPageModelObservable::name).map(StringPropertyBase::get).collect(Collectors.toSet()));
        WebPageModel model = new WebPageModel()
                .setId(UUID.randomUUID().toString())
                .setPath(URIUtils.toUrlSafe(name))
                .setName(name)
                .setType(WebPageModel.TYPE_FORM)
                .setBody(new Gson().toJson(body))
                .setStatus(WebPageModel.STATUS_UNPUBLISHED);
        addPageModel(model);
    }

    /**
     * Appends the page and selects the last index, which makes the selection listener show its
     * settings.
     */
    private void addPageModel(WebPageModel model) {
        pagesList.getItems().add(WebPageModelObservable.create(model, library));
        pagesList.getSelectionModel().select(pagesList.getItems().size()-1);
    }

    /**
     * A new view starts with the fields used in the title, hint, icon or status slots, in sorted
     * template order.
     */
    public void onAddViewButton(ActionEvent actionEvent) {
        Set<FieldUsage> defaultFieldUsage = new HashSet<>(Arrays.asList(FieldUsage.USAGE_IN_TITLE, FieldUsage.USAGE_IN_HINT, FieldUsage.USAGE_IN_ICON, FieldUsage.USAGE_IN_STATUS));

        WebPageViewBody body = new WebPageViewBody();
        body.setFields(ModelUtils.getFields(library.getUuid())
                .stream().sorted().filter(f -> (defaultFieldUsage.contains(f.getUsage())))
                .map(FieldTemplate::getNumber).toList());

        String name = TextUtils.generateUniqueName("View", pagesList.getItems().stream().map(WebPageModelObservable::name).map(StringPropertyBase::get).collect(Collectors.toSet()));
        WebPageModel model = new WebPageModel()
                .setId(UUID.randomUUID().toString())
                .setPath(URIUtils.toUrlSafe(name))
                .setName(name)
                .setType(WebPageModel.TYPE_VIEW)
                .setBody(new Gson().toJson(body))
                .setStatus(WebPageModel.STATUS_UNPUBLISHED);
        addPageModel(model);
    }

    /**
     * Runs only after the user confirms. A published page is first sent as unpublished through
     * updateWebPage, so the server is told at once; then the page leaves the list.
     */
    public void onDeleteButton(ActionEvent actionEvent) {
        WebPageModelObservable page = pagesList.getSelectionModel().getSelectedItem();

        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("web.page.delete.confirmation"), page.name().get()));

        if (alert.showAndWait().get() == ButtonType.OK) {
            if (page.status.get() == WebPageModel.STATUS_PUBLISHED) {
                page.status.set(WebPageModel.STATUS_UNPUBLISHED);
                updateWebPage(page);
            }

            page.status.set(WebPageModel.STATUS_DELETED); //помечаем как удаленную, она вернется в getWebPages
            // toModel runs after the status change, so the kept model carries the deleted status.
            deletedPages.add(page.toModel());
            pagesList.getItems().remove(page);
        }
    }

    /**
     * The copy comes from toModel, so its body is re-serialized and its password re-encrypted. It
     * gets a new id, a " (Copy)" suffix, a path built from the new name and unpublished status,
     * then is appended and selected.
     */
    public void onCopyButton(ActionEvent actionEvent) {
        WebPageModelObservable page = pagesList.getSelectionModel().getSelectedItem();
        WebPageModel copy = page.toModel();
        copy.setId(UUID.randomUUID().toString());
        copy.setName(copy.getName() + " (Copy)");
        copy.setPath(URIUtils.toUrlSafe(copy.getName()));
        copy.setStatus(WebPageModel.STATUS_UNPUBLISHED);

        pagesList.getItems().add(WebPageModelObservable.create(copy, library));
        pagesList.getSelectionModel().select(pagesList.getItems().get(pagesList.getItems().size()-1));
    }

    /**
     * Sends this one page to the server right away, without waiting for getWebPages; only failure
     * has a handler.
     */
    public void updateWebPage(WebPageModelObservable page) {
        UpdateWebPagesService service = new UpdateWebPagesService(library.getUuid(), List.of(page.toModel()));
        service.setOnFailed(workerStateEvent -> onUpdateWebPageFail(workerStateEvent, page));
        service.start();
    }

    /**
     * Handles only the server's publish-limit error. The page goes back to unpublished, and the
     * selection is cleared and set again so the settings pane is rebuilt with that status, then
     * the limit dialog is shown.
     */
    private void onUpdateWebPageFail(WorkerStateEvent workerStateEvent, WebPageModelObservable page) {
        if (workerStateEvent.getSource().getException() instanceof MementoAPI.MementoRequestException &&
            "too many published web pages".equals(((MementoAPI.MementoRequestException) workerStateEvent.getSource().getException()).getErrorMessage())) {

            page.status.set(WebPageModel.STATUS_UNPUBLISHED);
            pagesList.getSelectionModel().select(null);
            pagesList.getSelectionModel().select(page);

            new CloudLimitDialog("web.pages.limit.title", CommonStrings.getString("web.pages.limit.text"), false).showAndWait();
        }
    }

    /**
     * Returns fresh models for the listed pages in list order, followed by the kept models of
     * deleted pages.
     */
    public List<WebPageModel> getWebPages() {
        List<WebPageModel> pages = new ArrayList<>();
        pagesList.getItems().stream().map(WebPageModelObservable::toModel).forEach(pages::add);
        pages.addAll(deletedPages);
        return pages;
    }

    /**
     * Built from the cloud descriptor's mShorter value, so cloudDescriptor and its model must be
     * non-null.
     */
    public String getPageRootURL() {
        return "https://mementodb.com/s/" + cloudDescriptor.mModel.mShorter + "/";
    }

    /**
     * Shows a page's name and a web icon, dimmed unless the page is published.
     */
    private static class PageListItemCell extends ListCell<WebPageModelObservable> {
        @Override
        protected void updateItem(WebPageModelObservable item, boolean empty) {
            super.updateItem(item, empty);

            // Cells are reused across items, so the old name binding is dropped first; otherwise
            // the text would keep following the previous item.
            textProperty().unbind();
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                textProperty().bind(item.name());

                ImageView image = new ImageView("/images/toolbar/icons8-web-48.png");
                image.setFitHeight(20);
                image.setFitWidth(20);
                setGraphic(image);

                // The new property is bound to the page status, so the icon's disabled effect
                // follows publish and unpublish changes.
                SimpleBooleanProperty enabled = new SimpleBooleanProperty();
                enabled.bind(item.status.isEqualTo(WebPageModel.STATUS_PUBLISHED));

                UIUtils.bindDisabledColorEffect(image, enabled);
            }
        }
    }
}
