/*
 * Reads and writes a library's report templates in one JSON array file per library, and builds the
 * print menu around them. load rebuilds every template and skips those that fail. edit and delete
 * instead rewrite the stored array by id through storeReplacing, which keeps unreadable entries
 * untouched and then posts a ChangeReportsEvent for the library. Menu actions run on click, so
 * each print copies the entries list as it is at that moment.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeReportsEvent;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report templates of one library, kept as a JSON array in a file of its own.
 */
public class ReportTemplatesStorage {
    private static final Logger log = Logger.getLogger(ReportTemplatesStorage.class.getName());

    /**
     * Used only to name the file; the same id always maps to the same file.
     */
    private final String libraryUUID;

    public ReportTemplatesStorage(String libraryUUID) {
        this.libraryUUID = libraryUUID;
    }

    /**
     * A short reference to a stored template, for choosing one.
     */
    public static class ReportTemplateRef implements ITitledObject {
        private final String id;
        private final String title;
        private final Class<?> reportClass;

        public ReportTemplateRef(String id, String title, Class<?> reportClass) {
            this.id = id;
            this.title = title;
            this.reportClass = reportClass;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        public Class<?> getReportClass() {
            return reportClass;
        }
    }

    /**
     * The file may not exist yet; writing it creates its folder.
     */
    public File getReportsFile() {
        return new File(new File(SystemUtils.getAppDir(), "reports"), libraryUUID + ".json");
    }

    /**
     * Templates that fail to read are left out and logged.
     */
    public List<ReportTemplateBase> load() {
        List<ReportTemplateBase> result = new ArrayList<>();
        File file = getReportsFile();
        // A missing file means there are no templates yet, not an error.
        if (!file.exists()) {
            return result;
        }
        try {
            // An unreadable file, or one that is not a JSON array, gives an empty list with a
            // warning.
            JSONArray array = new JSONArray(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(ReportTemplateBase.fromJson(array.getJSONObject(i)));
                } catch (ReflectiveOperationException | JSONException | IllegalArgumentException e) {
                    log.log(Level.WARNING, "Can't read report template", e);
                }
            }
        } catch (IOException | JSONException e) {
            log.log(Level.WARNING, "Can't read report templates", e);
        }
        return result;
    }

    public void save(List<ReportTemplateBase> templates) throws IOException {
        // Overwrites the whole file with exactly the given templates, in list order.
        JSONArray array = new JSONArray(templates.stream().map(ReportTemplateBase::toJson).collect(Collectors.toList()));
        FileUtils.write(getReportsFile(), array.toString(), StandardCharsets.UTF_8);
    }

    public List<ReportTemplateRef> loadRefs() {
        // Refs come from fully rebuilt templates, so a template that fails to load has no ref
        // either.
        return load().stream().map(t -> new ReportTemplateRef(t.getId(), t.getTitle(), t.getClass())).collect(Collectors.toList());
    }

    /**
     * The menu prints with each template, favourites first (or with a table of the visible fields
     * when there is none), and makes, edits or deletes templates. Each print takes the entries
     * shown at that moment. The plain print button is not used.
     */
    public static void optionMenuButtons(LocalLibrary library, List<Entry> entries, Button printButton, MenuButton printButtonMenu) {
        ReportTemplatesStorage storage = new ReportTemplatesStorage(library.getUuid());
        List<ReportTemplateBase> templates = storage.load();
        // Boolean orders false before true, so the reversed comparator puts favourites first;
        // List.sort is stable, so stored order holds within each group.
        templates.sort(Comparator.comparing(ReportTemplateBase::isFavorites).reversed());
        // All printing goes through the menu button.
        printButton.setVisible(false);
        printButtonMenu.getItems().clear();
        if (templates.isEmpty()) {
            // The default table is built at click time, from the fields visible then.
            printButtonMenu.getItems().add(menuItem(library.getTitle(), () -> ReportGenerator.generateReport(library, createDefaultTemplate(library), new ArrayList<>(entries))));
        }
        Menu edit = new Menu(CommonStrings.getString("edit"));
        Menu delete = new Menu(CommonStrings.getString("delete"));
        for (ReportTemplateBase template : templates) {
            // Each print gets its own copy of the entries list as it is at click time.
            printButtonMenu.getItems().add(menuItem(template.getTitle(), () -> ReportGenerator.generateReport(library, template, new ArrayList<>(entries))));
            edit.getItems().add(menuItem(template.getTitle(), () -> storage.edit(library, template)));
            delete.getItems().add(menuItem(template.getTitle(), () -> storage.delete(library, template)));
        }
        // Unlike the default print, new templates get the visible fields computed once, when the
        // menu is built.
        List<Integer> fields = createDefaultTemplate(library).getFields();
        // A new design template starts with an empty design string; all new templates are titled
        // after the library, are not favourites, and are stored only when edit ends with OK.
        printButtonMenu.getItems().addAll(new SeparatorMenuItem(),
                menuItem(CommonStrings.getString("report.new_table"), () -> storage.edit(library, new TableReportTemplate(library.getTitle(), false, fields))),
                menuItem(CommonStrings.getString("report.new_card"), () -> storage.edit(library, new CardReportTemplate(library.getTitle(), false, fields))),
                menuItem(CommonStrings.getString("report.new_design"), () -> storage.edit(library, new JasperReportTemplate(library.getTitle(), false, ""))));
        // The edit and delete submenus appear only when templates exist.
        if (!templates.isEmpty()) {
            printButtonMenu.getItems().addAll(edit, delete);
        }
    }

    private static MenuItem menuItem(String title, Runnable action) {
        MenuItem item = new MenuItem(title);
        // Mnemonic parsing is off so that underscores in titles show as typed.
        item.setMnemonicParsing(false);
        item.setOnAction(e -> action.run());
        return item;
    }

    /**
     * Edits a copy of the template in a dialog; OK stores it in place of the template with the
     * same id, or adds it.
     */
    private void edit(LocalLibrary library, ReportTemplateBase template) {
        ReportTemplateBase copy;
        try {
            // A JSON round trip gives a copy with the same id, so cancelling leaves the shown
            // template untouched and OK replaces the stored one.
            copy = ReportTemplateBase.fromJson(template.toJson());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(template.getTitle());
        dialog.setResizable(true);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The copy's settings node works on the copy, not on the template passed in.
        dialog.getDialogPane().setContent(copy.createReportConfigNode(library, dialog.getDialogPane().getScene()));
        MementoApp.app.initTheme(dialog);
        if (dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
            // Stored by rewriting the file rather than the menu's list, so other stored templates
            // stay as they are on disk.
            storeReplacing(library, copy.getId(), copy);
        }
    }

    private void delete(LocalLibrary library, ReportTemplateBase template) {
        // A null template removes the id without adding anything.
        storeReplacing(library, template.getId(), null);
    }

    /**
     * Drops the stored template with the given id and adds the given one, if any. Templates that
     * fail to read are kept as stored; nothing is written when the file fails to read.
     */
    private void storeReplacing(LocalLibrary library, String id, ReportTemplateBase template) {
        try {
            File file = getReportsFile();
            // A missing file starts from an empty array, so the first stored template creates it.
            JSONArray stored = file.exists() ? new JSONArray(FileUtils.readFileToString(file, StandardCharsets.UTF_8)) : new JSONArray();
            JSONArray array = new JSONArray();
            for (int i = 0; i < stored.length(); i++) {
                try {
                    // Each stored entry is rebuilt only to read its id; entries with a matching id
                    // are dropped, so an edited template moves to the end of the file.
                    if (ReportTemplateBase.fromJson(stored.getJSONObject(i)).getId().equals(id)) {
                        continue;
                    }
                } catch (ReflectiveOperationException | JSONException | IllegalArgumentException e) {
                    // an unreadable template is kept as it is stored
                }
                // The stored JSON is copied as it is, not the rebuilt template.
                array.put(stored.get(i));
            }
            if (template != null) {
                array.put(template.toJson());
            }
            // FileUtils creates the reports folder when it is needed.
            FileUtils.write(file, array.toString(), StandardCharsets.UTF_8);
        } catch (IOException | JSONException e) {
            log.log(Level.SEVERE, "Can't save report templates", e);
        }
        // Posted whether or not the write succeeded.
        MementoApp.app.getEventBus().post(new ChangeReportsEvent(library.getUuid())).now();
    }

    /**
     * A table of the fields the user may see that hold values, in field order.
     */
    public static TableReportTemplate createDefaultTemplate(LocalLibrary library) {
        LibraryAccessManager access = new LibraryAccessManager(library);
        // Fields that cannot hold a value, or that the user's access hides, are left out; sorted
        // uses FieldTemplate's own ordering.
        List<Integer> fields = ModelUtils.getFields(library.getUuid()).stream()
                .filter(t -> t.getController().isCanHaveValue() && access.isFieldVisible(t))
                .sorted().map(FieldTemplate::getNumber).collect(Collectors.toList());
        return new TableReportTemplate(library.getTitle(), false, fields);
    }
}
