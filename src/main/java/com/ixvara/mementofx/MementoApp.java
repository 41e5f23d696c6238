/*
 * Bootstraps the JavaFX desktop client and acts as a process-wide hub for its windows. main calls
 * prepare, which sets the portable flag, the HTTP header property and a global crash handler, and
 * only then calls launch. start initializes logging, user config, bundled settings, strings, the
 * image cache and the theme in that order, then opens the splash screen. The splash screen leads
 * to login, and the login result fills the main window. Other code reaches the event bus, user
 * config and the open* helpers through the static app field; those helpers reuse an open window
 * for the same entry or library, or else create, center and theme a new one, while stop shuts the
 * shared executors, caches and databases down.
 */
package com.ixvara.mementofx;

import com.google.common.base.Throwables;
import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.client.CloudFilesManager;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.client.MementoServerProfile;
import com.ixvara.mementofx.controllers.EditLibraryController;
import com.ixvara.mementofx.controllers.EditMultipleLibrariesController;
import com.ixvara.mementofx.controllers.IControllerStageCustomizer;
import com.ixvara.mementofx.controllers.LoginController;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.controllers.SQLExplorerController;
import com.ixvara.mementofx.controllers.SelectEntryController;
import com.ixvara.mementofx.controllers.SplashScreenController;
import com.ixvara.mementofx.controllers.thin.ThinFXMLLoaderCustomizer;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ExceptionDialog;
import com.ixvara.mementofx.resources.CommonStringResourcesProvider;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.ScriptDownloader;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.sql.ShadowDatabase;
import com.ixvara.mementofx.stages.BulkEditEntriesStage;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.mementofx.stages.EditLibraryStage;
import com.ixvara.mementofx.stages.PreviewEntryStage;
import com.ixvara.mementofx.stages.SQLExplorerStage;
import com.ixvara.mementofx.stages.ViewEntryStage;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.mementofx.utils.UserConfigHelper;
import com.ixvara.mementofx.widgets.ScriptWidgetBuilder;
import com.ixvara.resources.CommonStrings;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Pair;

import net.engio.mbassy.bus.MBassador;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class MementoApp extends Application {

    private static final Logger log = Logger.getLogger(MementoApp.class.getName());
    /**
     * Primary stage handed to start; it is hidden during login, later receives the main scene, and
     * every sub-stage is centered against its current bounds.
     */
    private Stage mainStage;
    /**
     * Assigned at the start of start, so postEvent, openCopyLibrary and any other code going
     * through it must only run after the FX application has started.
     */
    public static MementoApp app;
    private MBassador<Object> eventBus = new MBassador<>();
    /**
     * Bundled build settings loaded from /settings.properties in start; writeAppInfoToLog reads
     * its version, build_number and build_time keys.
     */
    Properties prop = new Properties();
    /**
     * Per-user settings from config.properties in the app directory; userConfigHelper wraps this
     * same object, so values put here are what saveUserConfig writes.
     */
    private final Properties userConfig = new Properties();
    private final UserConfigHelper userConfigHelper = new UserConfigHelper(userConfig);

    private boolean lite;
    private int aiCredits;
    private MementoServerProfile mementoServerProfile = new MementoServerProfile();
    /**
     * Static set of library UUIDs; updateActiveLibraries replaces it with a new set instead of
     * merging into it.
     */
    private static Set<String> activeLibraries = new HashSet<>();

    /**
     * prepare must run before launch so that the portable flag and the crash handler exist before
     * start, whose initLogs branches on the portable flag.
     */
    public static void main(String[] args) {
        prepare(args);
        launch(args);
    }

    public static void prepare(String[] args) {
        // The JDK's HttpURLConnection reads this property to allow restricted request headers to
        // be set, so it is set here before any HTTP code runs.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        if (isPortable(args)) {
            SystemUtils.portable = true;
        }
        setUncaughtExceptionHandler();
    }

    /**
     * Any argument equal to --portable, ignoring case, turns portable mode on; a null array yields
     * false.
     */
    private static boolean isPortable(String[] args) {
        return args != null && Stream.of(args).anyMatch(s -> s.equalsIgnoreCase("--portable"));
    }

    private static void setUncaughtExceptionHandler() {
        // The work is posted to the FX thread because the dialog must be shown there; the handler
        // logs the error, shows its root cause and then ends the application.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> Platform.runLater(() -> {
            log.log(Level.SEVERE, e.getMessage(), e);
            try {
                // Clearing the default handler first means a failure while showing the dialog is
                // not fed back into this handler; such a failure is swallowed and Platform.exit
                // still runs.
                Thread.setDefaultUncaughtExceptionHandler(null);
                new ExceptionDialog(Throwables.getRootCause(e)).showAndWait();
            } catch (Throwable ignore) {}
            Platform.exit();
        }));

    }

    /**
     * Order matters: initLogs installs the handlers that initLogLevel, called from loadUserConfig,
     * then adjusts, and the user config must be loaded before MementoClientSettings and the theme
     * read it. Any throwable is logged and shown in a dialog, and the main window then never
     * opens.
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        try {
            app = this;
            initLogs();
            loadUserConfig();
            prop.load(getClass().getResourceAsStream("/settings.properties"));
            writeAppInfoToLog();
            new MementoClientSettings(userConfig).apply();
            CommonStrings.GET.init(new CommonStringResourcesProvider());
            initImageLoader();

            // When no theme is stored, the helper's default theme is used; if obtaining it fails
            // for any reason, a fixed light theme named Default with size 14 is stored instead.
            if (!userConfigHelper.isHaveThemeSettings()) {
                try {
                    userConfigHelper.setTheme(userConfigHelper.obtainDefaultTheme());
                } catch (Throwable th) {
                    userConfigHelper.setTheme(new MementoThemeSettings(MementoTheme.CUPERTINO_LIGHT, "Default", 14));
                }
            }
            // A null user-agent stylesheet leaves JavaFX's built-in stylesheet in place.
            String userAgentStylesheet = userConfigHelper.getTheme().getTheme().getUserAgentStylesheet();
            if (userAgentStylesheet != null) {
                Application.setUserAgentStylesheet(userAgentStylesheet);
            }

            setupMainStage(primaryStage);
            gotoSplashScreen();
        } catch (Throwable ex) {
            log.log(Level.SEVERE, null, ex);
            new ExceptionDialog(ex).showAndWait();
        }
    }

    /**
     * The disk cache sits under cache/images in the app directory, with MD5-derived file names and
     * no size limit. The memory cache takes a fifth of the maximum heap with a 10 MiB floor: a 2
     * GiB heap gives about 409.6 MiB, while a 32 MiB heap gives 6.4 MiB, which is raised to 10
     * MiB.
     */
    private void initImageLoader() {
        File cacheDir = new File(SystemUtils.getAppDir().getPath() + File.separator + "cache" + File.separator + "images");
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(
                new ImageLoaderConfiguration.Builder()
                        .diskCache(new UnlimitedDiskCache(cacheDir, new Md5FileNameGenerator()))
                        .memoryCache(new LruMemoryCache(Math.max(10 * 1024 * 1024, (int) (Runtime.getRuntime().maxMemory() / 5))))
                        .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build())
                        .build());
    }

    /**
     * Writes build version, build number and build time from the bundled properties, plus JRE and
     * JVM names and the maximum heap as a readable size.
     */
    private void writeAppInfoToLog() {
        log.info("Memento Database Desktop " + getProperties().getProperty("version") + " Build " + getProperties().getProperty("build_number") + " " +
                getProperties().getProperty("build_time") + " JRE: " + System.getProperty("java.version") + " JVM: " +
                ManagementFactory.getRuntimeMXBean().getVmName() + " " + FileUtils.byteCountToDisplaySize(Runtime.getRuntime().maxMemory()));
        log.info("JavaFX version: " + System.getProperty("javafx.runtime.version"));
    }

    /**
     * A missing main_window_maximized key means the window opens maximized. Otherwise the stored
     * bounds are applied, with 0, 0, 1150, 800 used when keys are absent; a value that is present
     * but not a number becomes 0, because NumberUtils.toInt returns 0 on a failed parse.
     */
    public void setupMainStage(Stage primaryStage) {
        mainStage = primaryStage;
        mainStage.setResizable(true);
        mainStage.getIcons().add(new Image(MementoBuild.type.getIcon()));
        mainStage.setOnCloseRequest(this::onCloseMainStage);

        if (BooleanUtils.toBoolean(userConfig.getProperty("main_window_maximized", "true"))) {
            mainStage.setMaximized(true);
        } else {
            mainStage.setX(NumberUtils.toInt(userConfig.getProperty("main_window_x", "0")));
            mainStage.setY(NumberUtils.toInt(userConfig.getProperty("main_window_y", "0")));
            mainStage.setWidth(NumberUtils.toInt(userConfig.getProperty("main_window_width", "1150")));
            mainStage.setHeight(NumberUtils.toInt(userConfig.getProperty("main_window_height", "800")));
        }
    }

    /**
     * Snapshot of all open windows that are Stages; the open* methods scan it to find an existing
     * window for the same entry or library.
     */
    private List<Stage> getStages() {
        return Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast).collect(Collectors.toList());
    }

    /**
     * Edit-entry windows get their close-notification dialog and view-entry windows are closed;
     * all other stages are left alone here.
     */
    private void onCloseMainStage(WindowEvent windowEvent) {
        for (Stage stage : getStages()) {
            if (stage instanceof EditEntryStage) {
                ((EditEntryStage)stage).showCloseNotificationDialog();
            } else if (stage instanceof ViewEntryStage) {
                stage.close();
            }
        }
        // Window bounds are not saved while the window is minimized
        if (!mainStage.isIconified() && !(mainStage.getX() <= -32000) && !(mainStage.getY() <= -32000)) {
            // Width, height and position are truncated to whole numbers and written to disk at
            // once.
            userConfig.put("main_window_maximized", BooleanUtils.toStringTrueFalse(mainStage.isMaximized()));
            userConfig.put("main_window_width", String.valueOf((int)mainStage.getWidth()));
            userConfig.put("main_window_height", String.valueOf((int)mainStage.getHeight()));
            userConfig.put("main_window_x", String.valueOf((int)mainStage.getX()));
            userConfig.put("main_window_y", String.valueOf((int)mainStage.getY()));
            saveUserConfig();
        }
    }

    /**
     * With no config file, userConfig stays empty and every getProperty default in this class
     * applies; the log level is applied only after a successful load.
     */
    private void loadUserConfig() {
        File configFile = new File(SystemUtils.getAppDir(), "config.properties");
        if (!configFile.exists()) {
            return;
        }

        try(FileInputStream inStream = new FileInputStream(configFile)) {
            userConfig.load(inStream);
            initLogLevel();
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't load user config from " + configFile.getPath(), e);
        }
    }

    /**
     * Level.parse accepts level names such as FINE or integer values. The level is set on the root
     * logger and on each of its current handlers, because a handler's own level would otherwise
     * still filter records; an unparsable value is logged and nothing changes.
     */
    private void initLogLevel() {
        if (userConfig.containsKey("log_level")) {
            try {
                Level level = Level.parse(userConfig.getProperty("log_level"));
                Logger rootLogger = LogManager.getLogManager().getLogger("");
                rootLogger.setLevel(level);
                for (Handler handler : rootLogger.getHandlers()) {
                    handler.setLevel(level);
                }
            } catch (Exception ex) {
                log.log(Level.WARNING, "Can't parse log level", ex);
            }
        }
    }

    /**
     * A missing or unparsable script_log_level yields INFO.
     */
    public Level getScriptLogLevel() {
        if (userConfig.containsKey("script_log_level")) {
            try {
                return Level.parse(userConfig.getProperty("script_log_level"));
            } catch (Exception ex) {
            }
        }
        return Level.INFO;
    }

    public void saveUserConfig() {
        userConfigHelper.save();
    }

    public Properties getUserConfig() {
        return userConfig;
    }

    public UserConfigHelper getUserConfigHelper() {
        return userConfigHelper;
    }

    /**
     * The logs directory is created first in both modes. Non-portable runs replace the LogManager
     * configuration with the bundled logging.properties; portable runs add a file handler to the
     * root logger.
     */
    private void initLogs() throws IOException {
        FileUtils.forceMkdir(new File(SystemUtils.getAppDir(), "logs"));
        if (SystemUtils.portable) {
            initPortableLogs();
        } else {
            LogManager.getLogManager().readConfiguration(MementoApp.class.getResourceAsStream("/logging.properties"));
        }
    }

    private void initPortableLogs() throws IOException {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        // The second argument makes the handler append, so memento.log grows across runs instead
        // of being overwritten.
        FileHandler fileHandler = new FileHandler(SystemUtils.getAppDir() + File.separator + "logs" + File.separator + "memento.log", true);
        fileHandler.setFormatter(new SimpleFormatter());
        fileHandler.setLevel(Level.INFO);
        rootLogger.addHandler(fileHandler);
    }

    /**
     * Runs when the FX application exits. shutdown() on the executors lets tasks already queued
     * finish but accepts no new ones, and the shadow database is closed only when isInit reports
     * it was initialised.
     */
    @Override
    public void stop() throws Exception {
        super.stop();
        CloudFilesManager.GET.stop();
        TriggersManager.INSTANCE.stop();
        ModelCache.INSTANCE.stop();
        JavaScriptSource.executorService.shutdown();
        ScriptDownloader.downloadService.shutdown();
        ScriptWidgetBuilder.scriptExecutor.shutdown();
        ImageLoader.getInstance().stop();
        Search.GET.close();
        HttpClientHelper.okClient.connectionPool().evictAll();
        Database.DB.close();
        if (ShadowDatabase.isInit()) {
            ShadowDatabase.get().close();
        }

    }

    /**
     * The splash controller's callback closes the splash stage and moves on to login; a failure
     * while building the stage is only logged.
     */
    public void gotoSplashScreen() {
        try {
            Stage splashStage = new Stage();
            splashStage.getIcons().add(new Image(MementoBuild.type.getIcon()));
            splashStage.centerOnScreen();
            splashStage.setResizable(false);
            SplashScreenController splashScreenController = (SplashScreenController) loadScene(splashStage, "/views/splashscreen.fxml");
            splashScreenController.init(() -> {
                splashStage.close();
                gotoLogin();
            });
            initTheme(splashStage.getScene());
            splashStage.show();
        } catch (Exception ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The main stage is hidden while login is shown, and changeTheme also comes back through here
     * to rebuild the UI. The login controller passes its result to gotoMain after closing the
     * login stage.
     */
    public void gotoLogin() {
        try {
            if (mainStage.isShowing()) {
                mainStage.hide();
            }
            gaPageView("login");
            Stage loginStage = new Stage();
            loginStage.getIcons().add(new Image(MementoBuild.type.getIcon()));
            loginStage.centerOnScreen();
            loginStage.setResizable(false);
            loginStage.setTitle(CommonStrings.getString("login_title"));
            LoginController login = (LoginController) loadScene(loginStage, "/views/login.fxml");
            login.init(r -> {
                loginStage.close();
                gotoMain(r);
            });
            initTheme(loginStage.getScene());
            loginStage.show();
        } catch (Exception ex) {
            log.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stores the server's maximum single-file size on the profile, then replaces the main stage's
     * scene with main.fxml and hands the cloud library list to its controller.
     */
    private void gotoMain(MementoGetMyLibrariesCommand3.GetMyLibrariesResult myLibraries) {
        gaPageView("main");
        mementoServerProfile.setMaxOneFileSize(myLibraries.getUserStorage().getMaxOneFileSize());

        MainController mainController = (MainController) loadScene(mainStage, "/views/main.fxml");
        mainController.setCloudLibs(myLibraries);
        initTheme(mainStage.getScene());
        mainStage.show();
    }

    /**
     * Every new scene and dialog in this class goes through here so that the stored theme settings
     * are applied to it.
     */
    public void initTheme(Scene scene) {
        userConfigHelper.getTheme().initScene(scene);
    }

    public void initTheme(Dialog<?> dialog) {
        initTheme(dialog.getDialogPane().getScene());
    }

    /**
     * The title combines the Lite or Pro label with the current user name; mainStage must already
     * be set.
     */
    public void setLite(boolean lite) {
        this.lite = lite;
        mainStage.setTitle("Memento Database " + (lite ? "Lite" : "Pro") + " - " + MementoAPI.GET.getUserName());
    }

    public void setAiCredits(int aiCredits) {
        this.aiCredits = aiCredits;
    }

    public Stage openEditEntry(LocalLibrary library, Entry entry) {
        return openEditEntry(library, entry, EditEntryStage.EntryEditMode.AUTO);
    }

    /**
     * Matching is by entry UUID, so a different Entry object for the same record brings the open
     * editor to the front instead of creating a second one.
     */
    public Stage openEditEntry(LocalLibrary library, Entry entry, EditEntryStage.EntryEditMode editMode) {

        EditEntryStage editStage = (EditEntryStage) getStages().stream().filter(s-> s instanceof EditEntryStage && ((EditEntryStage)s).getEntry().getUUID().equals(entry.getUUID()))
                .findFirst().orElse(null);
        if (editStage != null) {
            editStage.toFront();
        } else {
            editStage = createEditEntryStage(library, entry, editMode);
            editStage.show();
        }
        return editStage;
    }

    public void openEditLibrary(LocalLibrary library) {
        // The library's field templates are looked up by its UUID and passed on as the editor's
        // field list.
        openEditLibrary(library, ModelUtils.getFieldsMap(library.getUuid()).values());
    }

    public void openNewLibrary(LibrariesGroupModel3 group) {
        // A null group passes a null target group id to the new library's editor.
        createEditLibraryStage(LocalLibrary.create(), Collections.emptyList(), c -> c.setTargetGroupId(group != null ? group.getId() : null)).show();
    }

    public void openNewLibrariesAI(LibrariesGroupModel3 group) {
        openEditLibrariesStage(Collections.emptyList(), group != null ? group.getId() : null).initAI();
    }

    /**
     * structureCopy yields a new library together with its field templates, and both are opened in
     * the library editor.
     */
    public EditLibraryStage openCopyLibrary(LocalLibrary library) {
        Pair<LocalLibrary, List<FieldTemplate>> copy = library.structureCopy();
        return app.openEditLibrary(copy.getKey(), copy.getValue());
    }

    /**
     * An editor already open for a library with the same UUID is brought to the front; otherwise a
     * new editor is created and shown.
     */
    public EditLibraryStage openEditLibrary(LocalLibrary library, Collection<FieldTemplate> fields) {
        EditLibraryStage editStage = (EditLibraryStage) getStages().stream().filter(s-> s instanceof EditLibraryStage && ((EditLibraryStage)s).getLibrary().getUuid().equals(library.getUuid()))
                .findFirst().orElse(null);
        if (editStage != null) {
            editStage.toFront();
        } else {
            createEditLibraryStage(library, fields, null).show();
        }
        return editStage;
    }

    /**
     * Reuses an open SQL explorer for the same library UUID, otherwise creates and shows one.
     */
    public SQLExplorerStage openSQLExplorer(LocalLibrary library) {
        SQLExplorerStage stage = (SQLExplorerStage) getStages().stream().filter(s-> s instanceof SQLExplorerStage && ((SQLExplorerStage)s).getLibrary().getUuid().equals(library.getUuid()))
                .findFirst().orElse(null);
        if (stage != null) {
            stage.toFront();
        } else {
            createSQLExplorerStage(library).show();
        }
        return stage;
    }

    /**
     * Unlike the edit methods, viewing and previewing always open a new window without looking for
     * an existing one.
     */
    public void openViewEntry(LocalLibrary library, Entry entry) {
        createViewEntryStage(library, entry).show();
    }

    public void openPreviewEntry(LocalLibrary library, Entry entry) {
        createPreviewEntryStage(library, entry).show();
    }

    /**
     * The stage is centered and themed but not shown; openEditEntry shows it.
     */
    public EditEntryStage createEditEntryStage(LocalLibrary library, Entry entry, EditEntryStage.EntryEditMode editMode) {
        gaPageView("edit_entry");
        EditEntryStage editStage = new EditEntryStage(library, entry, editMode);
        centerSubStage(editStage, editStage.getScene());
        initTheme(editStage.getScene());
        return editStage;
    }

    public EditEntryStage createEditEntryStage(LocalLibrary library, Entry entry) {
        return createEditEntryStage(library, entry, EditEntryStage.EntryEditMode.AUTO);
    }

    public void openBulkEditEntriesStage(LocalLibrary library, List<Entry> entries, final Collection<FieldTemplate> fields) {
        gaPageView("bulk_edit_entries");
        BulkEditEntriesStage editEntriesStage = new BulkEditEntriesStage(library, entries, fields);
        initTheme(editEntriesStage.getScene());
        centerSubStage(editEntriesStage, editEntriesStage.getScene());
        editEntriesStage.show();
    }

    /**
     * Opens a 1000 by 700 window with an 800 by 500 minimum. The controller is returned so that
     * callers such as openNewLibrariesAI can keep configuring it after the window is shown.
     */
    public EditMultipleLibrariesController openEditLibrariesStage(List<org.apache.commons.lang3.tuple.Pair<LocalLibrary, List<FieldTemplate>>> libraries, Long targetGroupId) {
        gaPageView("edit_libraries");
        Stage editStage = new Stage();
        FXMLLoaderHelper<EditMultipleLibrariesController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_multiple_libraries.fxml");
        EditMultipleLibrariesController controller = loaderHelper.getController();
        controller.setTargetGroupId(targetGroupId);
        controller.setLibraries(libraries);
        Scene editScene = new Scene(loaderHelper.getLayout(), 1000, 700);
        editStage.setMinHeight(500);
        editStage.setMinWidth(800);
        editStage.setTitle(CommonStrings.getString("libraries.new"));
        editStage.setScene(editScene);
        centerSubStage(editStage, editScene);
        initTheme(editScene);
        editStage.show();
        return controller;
    }

    /**
     * Closing the window calls the controller's onClose; the title combines the localized explorer
     * name with the library title.
     */
    public SQLExplorerStage createSQLExplorerStage(LocalLibrary library) {
        gaPageView("sql_explorer");
        SQLExplorerStage stage = new SQLExplorerStage(library);
        setStageLibraryIcon(library, stage);
        FXMLLoaderHelper<SQLExplorerController> loaderHelper = new FXMLLoaderHelper<>("/views/sql_explorer.fxml");
        stage.setTitle(CommonStrings.getString("sql_explorer.tooltip") + " - " + library.getTitle());
        stage.setMinHeight(500);
        stage.setMinWidth(500);
        loaderHelper.getController().init(library);
        Scene scene = new Scene(loaderHelper.getLayout(), 900, 600);
        stage.setScene(scene);
        centerSubStage(stage, scene);
        initTheme(scene);
        stage.setOnCloseRequest(windowEvent -> loaderHelper.getController().onClose());
        return stage;
    }

    /**
     * The optional consumer runs after setLibrary, so it sees the loaded library and fields, and
     * before theming. An empty or null title falls back to the localized new-library text.
     */
    public EditLibraryStage createEditLibraryStage(LocalLibrary library, Collection<FieldTemplate> fields, Consumer<EditLibraryController> controllerConsumer) {
        gaPageView("edit_library");
        EditLibraryStage editStage = new EditLibraryStage(library);

        setStageLibraryIcon(library, editStage);
        FXMLLoaderHelper<EditLibraryController> loaderHelper = new FXMLLoaderHelper<>("/views/edit_library.fxml");
        EditLibraryController controller = loaderHelper.getController();
        controller.setLibrary(library, fields);
        Scene editScene = new Scene(loaderHelper.getLayout(), 1000, 700);
        editStage.setMinHeight(500);
        editStage.setMinWidth(800);
        editStage.setTitle(StringUtils.isEmpty(library.getTitle()) ? CommonStrings.getString("library.new") : library.getTitle());
        editStage.setScene(editScene);
        centerSubStage(editStage, editScene);
        if (controllerConsumer != null) {
            controllerConsumer.accept(controller);
        }
        initTheme(editScene);
        return editStage;
    }

    public Stage createViewEntryStage(LocalLibrary library, Entry entry) {
        ViewEntryStage editEntryStage = new ViewEntryStage(library, entry);
        centerSubStage(editEntryStage, editEntryStage.getScene());
        initTheme(editEntryStage.getScene());
        return editEntryStage;
    }

    public Stage createPreviewEntryStage(LocalLibrary library, Entry entry) {
        PreviewEntryStage entryStage = new PreviewEntryStage(library, entry);
        centerSubStage(entryStage, entryStage.getScene());
        initTheme(entryStage.getScene());
        return entryStage;
    }

    /**
     * Replaces all window icons with the library's 48-pixel icon.
     */
    private void setStageLibraryIcon(LocalLibrary library, Stage viewStage) {
        viewStage.getIcons().setAll(LibraryIconLoader.GET.loadLibraryIcon(library, 48));
    }

    /**
     * Scene sizes are used because a stage's own size is not yet known before it is shown.
     * Example: a main stage at x 100, width 1150, with a 1000-wide scene gives x = 100 + 150 / 2 =
     * 175.
     */
    private void centerSubStage(Stage subStage, Scene subScene) {
        subStage.setX(mainStage.getX() + ((mainStage.getWidth() - subScene.getWidth()) / 2));
        subStage.setY(mainStage.getY() + ((mainStage.getHeight() - subScene.getHeight()) / 2));
    }

    /**
     * The event's source must be a Node whose scene is in a window; that window becomes the
     * dialog's owner.
     */
    public List<Entry> openSelectEntry(String libUUID, ActionEvent event) {
        return openSelectEntry(libUUID, ((Node) event.getSource()).getScene().getWindow(), null);
    }

    public List<Entry> openSelectEntry(String libUUID, Window window, Predicate<Entry> selectionFilter) {
        return openSelectEntry(libUUID, window, selectionFilter, true);
    }

    public List<Entry> openSelectEntry(String libUUID, Window window, Predicate<Entry> selectionFilter, boolean multiple) {
        return openSelectEntry(libUUID, false, window, selectionFilter, multiple);
    }

    /**
     * In single-library mode an unknown UUID shows an error alert and returns an empty list.
     * Otherwise the call blocks until the modal window closes, then reads the selection and
     * unsubscribes the controller from the event bus.
     */
    public List<Entry> openSelectEntry(String libUUID, boolean anyLibrary, Window window, Predicate<Entry> selectionFilter, boolean multiple) {
        gaPageView("select_entry");
        FXMLLoaderHelper<SelectEntryController> loaderHelper = new FXMLLoaderHelper<>("/views/select_entry_list.fxml");
        String title;
        if (anyLibrary) {
            loaderHelper.getController().setLibraries(Database.DB.listEnabledLibraries(), libUUID);
            title = CommonStrings.getString("select.entry");
        } else {
            LocalLibrary library = Database.DB.libraries().get(libUUID);
            if (library == null) {
                new Alert(Alert.AlertType.ERROR, CommonStrings.getString("error.linked_library_not_found"), ButtonType.CLOSE).showAndWait();
                return Collections.emptyList();
            }
            loaderHelper.getController().setLibrary(library);
            title = library.getUuid();
        }
        loaderHelper.getController().setSelectionFilter(selectionFilter);
        loaderHelper.getController().setSelectionMode(multiple);
        // The window opens at 350 by 600 and cannot shrink below 350 by 300.
        showModalSubStage(window, loaderHelper.getLayout(), title, new Point2D(350, 600), new Point2D(350, 300));
        List<Entry> entries = loaderHelper.getController().getSelectedEntries();
        app.getEventBus().unsubscribe(loaderHelper.getController());
        return entries;
    }

    /**
     * Modality and owner are set before the stage is shown, as JavaFX requires. WINDOW_MODAL
     * blocks only the owner window, and showAndWait returns only after this stage closes.
     */
    public void showModalSubStage(Window owner, Parent root, String title, Point2D size, Point2D minSize) {
        Scene selectScene = new Scene(root, size.getX(), size.getY());
        Stage selectStage = new Stage();
        selectStage.setTitle(title);
        selectStage.setScene(selectScene);
        selectStage.initModality(Modality.WINDOW_MODAL);
        selectStage.initOwner(owner);
        selectStage.setMinWidth(minSize.getX());
        selectStage.setMinHeight(minSize.getY());

        centerSubStage(selectStage, selectScene);
        initTheme(selectScene);
        selectStage.showAndWait();
    }

    /**
     * Loads FXML with the JavaFX builder factory, the UI string bundle and, for thin builds, an
     * extra loader customization. The new scene replaces the stage's current one, and a controller
     * that implements IControllerStageCustomizer may then adjust the stage.
     */
    private Object loadScene(Stage stage, String fxml) {
        log.info("Show scene content from " + fxml);
        FXMLLoader loader = new FXMLLoader();
        InputStream in = MementoApp.class.getResourceAsStream(fxml);
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        // The location is set even though the content comes from a stream, so that relative
        // references inside the FXML resolve against the resource.
        loader.setLocation(MementoApp.class.getResource(fxml));
        loader.setResources(UIUtils.getStringResourceBundle());
        if (MementoBuild.type == MementoBuild.MementoBuildType.THIN) {
            new ThinFXMLLoaderCustomizer().customize(loader);
        }
        Parent page;
        try {
            // IOException is rethrown unchecked, and the stream is closed in finally whether or
            // not loading succeeded.
            page = loader.load(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {}
        }
        Scene scene = new Scene(page);
        stage.setScene(scene);
        Object controller = loader.getController();
        if (controller instanceof IControllerStageCustomizer) {
            ((IControllerStageCustomizer)controller).customizeStage(stage);
        }
        return controller;
    }

    public Properties getProperties() {
        return prop;
    }

    public MBassador<Object> getEventBus() {
        return eventBus;
    }

    public void gaPageView(String title) {
    }

    public void gaEventHit(String cat, String action, String label) {
    }

    /**
     * Dispatches synchronously through now(), so handlers have run by the time this returns; app
     * must already be set.
     */
    public static void postEvent(Object message) {
        app.getEventBus().post(message).now();
    }

    public boolean isLite() {
        return lite;
    }

    public MementoServerProfile getMementoServerProfile() {
        return mementoServerProfile;
    }

    /**
     * Duplicate UUIDs collapse into one entry, and a set obtained earlier from getActiveLibraries
     * does not see the new contents.
     */
    public static void updateActiveLibraries(List<LibraryDescriptor3> libraries) {
        activeLibraries = libraries.stream().map(l-> l.mModel.mUUID).collect(Collectors.toSet());
    }

    public static boolean isActiveLibrary(String libUUID) {
        return activeLibraries.contains(libUUID);
    }

    /**
     * Returns the live set, which removeActiveLibrary changes in place.
     */
    public static Set<String> getActiveLibraries() {
        return activeLibraries;
    }

    public static void removeActiveLibrary(String libUUID) {
        activeLibraries.remove(libUUID);
    }

    /**
     * The category is appended as a query parameter to the help page address and opened through
     * URIUtils.
     */
    public static void openHelp(String cat) {
        URIUtils.openURI("https://help.mementodatabase.com/?ht_kb=" + cat);
    }

    /**
     * Only the application-wide stylesheet switches here, and a null stylesheet restores JavaFX's
     * default. The per-scene theme still comes from the stored settings in initTheme, and
     * gotoLogin rebuilds the windows so the change shows.
     */
    public void changeTheme(MementoTheme theme) {
        if (theme.getUserAgentStylesheet() != null) {
            Application.setUserAgentStylesheet(theme.getUserAgentStylesheet());
        } else {
            Application.setUserAgentStylesheet(null);
        }
        gaEventHit("config", "theme", theme.name());
        gotoLogin();
    }

    public Stage getMainStage() {
        return mainStage;
    }

    public int getAiCredits() {
        return aiCredits;
    }
}
