/*
 * Saves and loads per-user workspace settings as JSON through Gson. On export, Workspace.create
 * gathers dashboards, entry view types and one WorkspaceLibrary per library from Database.DB,
 * including each library's report template text. On import, the file is parsed into a Workspace
 * whose apply replaces each library's stored collections, then dashboards and view types, and
 * commits once at the end. Errors on either path are logged and not passed to the caller.
 */
package com.ixvara.mementofx.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class WorkspaceExporter {

    private static final Logger log = Logger.getLogger(WorkspaceExporter.class.getName());

    /**
     * The dialog opens in the home directory with the user name plus ".workspace" as the suggested
     * name. A chosen name such as "backup" becomes "backup.workspace". Cancelling returns null,
     * and nothing is written.
     */
    public static void exportWorkspace(Window window) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("export"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName(MementoAPI.GET.getUserName() + ".workspace");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Workspace", "*.workspace"));

        File file = fileChooser.showSaveDialog(window);
        if (file != null) {
            if (!file.getPath().endsWith(".workspace")) {
                file = new File(file.getPath() + ".workspace");
            }
            exportWorkspace(file);
        }
    }

    /**
     * The whole workspace is serialized to one pretty-printed string and then written as UTF-8.
     * Any failure is logged at SEVERE only.
     */
    private static void exportWorkspace(File file) {
        try(OutputStreamWriter fos = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
            var gson = new GsonBuilder().setPrettyPrinting().create();
            fos.write(gson.toJson(Workspace.create()));
        } catch (Exception e) {
            log.log(Level.SEVERE, "Can't export workspace", e);
        }
    }

    /**
     * Unlike export, the chosen file's extension is not checked.
     */
    public static void importWorkspace(Window window) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("import"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Workspace", "*.workspace"));

        File file = fileChooser.showOpenDialog(window);
        if (file != null) {
            importWorkspace(file);
        }
    }

    /**
     * Gson returns null for an empty file, and in that case nothing is applied.
     */
    private static void importWorkspace(File file) {
        try(InputStreamReader fos = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            Workspace workspace = (new Gson()).fromJson(fos, Workspace.class);
            if (workspace != null) {
                workspace.apply();
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Can't import workspace", e);
        }
    }

    /**
     * The public field names are the JSON keys. The no-arg constructor starts with empty
     * collections, so Gson leaves a field empty when its key is absent from the file.
     */
    public static class Workspace {
        public List<WorkspaceLibrary> libraries;
        public Map<String, Dashboard> dashboards;
        public Map<String, String> viewTypes;

        public Workspace() {
            libraries = new ArrayList<>();
            dashboards = new HashMap<>();
            viewTypes = new HashMap<>();
        }

        /**
         * The constructor's empty collections are replaced by the database's own maps, which are
         * serialized straight away.
         */
        public static Workspace create() {
            Workspace workspace = new Workspace();
            workspace.dashboards = Database.DB.dashboards();
            workspace.libraries = Database.DB.libraries().values().stream().map(WorkspaceLibrary::new).collect(Collectors.toList());
            workspace.viewTypes = Database.DB.getEntriesViewTypeMap();
            return workspace;
        }

        /**
         * Libraries are applied first, and the single commit at the end covers their changes too.
         * Dashboards and view types are cleared before being refilled, so entries missing from the
         * file are removed.
         */
        public void apply() {
            this.libraries.forEach(WorkspaceLibrary::apply);
            Database.DB.dashboards().clear();
            Database.DB.dashboards().putAll(dashboards);
            Database.DB.getEntriesViewTypeMap().clear();
            Database.DB.getEntriesViewTypeMap().putAll(viewTypes);
            Database.DB.commit();
        }
    }

    /**
     * Snapshot of one library's stored settings, keyed by its UUID; the no-arg constructor is used
     * by Gson.
     */
    public static class WorkspaceLibrary {
        public String id;
        public List<String> filters;
        public Map<String, PrefillEntry> prefills;
        public Set<String> favorites;
        public Map<String, String> optionsString;
        public Map<String, Integer> optionsInt;
        public String triggerPermissions;
        public SortOptions sortOptions;
        public GroupOptions groupOptions;
        public String reports;

        public WorkspaceLibrary() {
        }

        /**
         * Filters are stored as export JSON strings. The reports file is read as text with the
         * platform default charset. If reading fails, it is logged, reports stays null and the
         * other settings are still exported.
         */
        public WorkspaceLibrary(LocalLibrary library) {
            this.id = library.getUuid();
            this.prefills = Database.DB.prefilled(id);
            this.favorites = Database.DB.favorites(id);
            this.optionsString = Database.DB.libraryOptionsString(id);
            this.optionsInt = Database.DB.libraryOptionsInt(id);
            this.triggerPermissions = Database.DB.triggerPermissions().get(id);
            this.filters = Database.DB.filters(id).values().stream().map(LibraryFilter::toExportFilterJSON).collect(Collectors.toList());
            this.sortOptions = library.getSortOptions();
            this.groupOptions = library.getGroupOptions();
            try {
                File reportsFile = (new ReportTemplatesStorage(library.getUuid())).getReportsFile();
                if (reportsFile != null) {
                    this.reports = FileUtils.readFileToString(reportsFile);
                }
            } catch (IOException e) {
                log.log(Level.SEVERE, "Can't read reports file", e);
            }
        }

        /**
         * Each collection is cleared and refilled, which replaces the stored data rather than
         * merging it. Filters for which importFilter returns null are dropped, and the rest are
         * keyed by their own UUID. Sort and group options are changed only when present and only
         * if a local library with this id exists. Reports are written only when non-empty, so an
         * import without reports keeps the existing file.
         */
        public void apply() {
            Database.DB.prefilled(id).clear();
            Database.DB.prefilled(id).putAll(prefills);

            Database.DB.favorites(id).clear();
            Database.DB.favorites(id).addAll(favorites);

            Database.DB.libraryOptionsString(id).clear();
            Database.DB.libraryOptionsString(id).putAll(optionsString);

            Database.DB.libraryOptionsInt(id).clear();
            Database.DB.libraryOptionsInt(id).putAll(optionsInt);

            Database.DB.triggerPermissions().remove(id);
            if (triggerPermissions != null) {
                Database.DB.triggerPermissions().put(id, triggerPermissions);
            }

            Map<String, LibraryFilter> dbFilters = Database.DB.filters(id);
            dbFilters.clear();
            filters.stream().map(LibraryFilter::importFilter).filter(Objects::nonNull).forEach(f -> dbFilters.put(f.getUuid(), f));

            LocalLibrary library = Database.DB.libraries().get(id);
            if (library != null) {
                if (sortOptions != null) {
                    library.setSortOptions(sortOptions);
                }
                if (groupOptions != null) {
                    library.setGroupOptions(groupOptions);
                }
                library.persist();
            }

            if (StringUtils.isNotEmpty(reports)) {
                File reportsFile = new ReportTemplatesStorage(id).getReportsFile();
                try {
                    FileUtils.write(reportsFile, reports);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Can't write reports file", e);
                }
            }
        }
    }
}
