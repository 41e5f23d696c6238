/*
 * Shows the built-in templates in a dialog, with a category list that drives a grid of template
 * tiles. On the first initialize it reads a resource index of template file names. It parses each
 * file with Gson into a template container and with org.json for its category tags, then groups
 * the results in a multimap keyed by category. Picking a category refills the grid from that
 * multimap and clears the shared selection property. A single click on a tile sets that property
 * and re-sets the item so the tiles redraw their highlight, and a double click also passes the
 * tile to the consumer given to setOnSelector.
 */
package com.ixvara.mementofx.controllers;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import org.apache.commons.io.IOUtils;
import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandardTemplatesDialogController implements Initializable {
    /**
     * Both views are injected by the FXML loader and must be present when initialize runs.
     */
    public ListView<TemplateCategory> categories;
    public GridView<CatalogController.TemplateContainer> templatesGridView;

    /**
     * Built once per controller instance. A template tagged with several categories is stored
     * under each of them as the same instance, and a template with no category field is stored
     * under none.
     */
    private Multimap<TemplateCategory, CatalogController.TemplateContainer> templates;
    /**
     * Called only on a double click on a tile; it holds whatever setOnSelector last stored.
     */
    private Consumer<CatalogController.TemplateContainer> onSelector;
    /**
     * Shared by the grid cells, which compare it by identity to decide highlighting, and by
     * outside code through selectedTemplate. It is cleared whenever the category changes.
     */
    private final ObjectProperty<CatalogController.TemplateContainer> selected = new SimpleObjectProperty<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Templates load only once per instance, so a later initialize call reuses the parsed
        // multimap.
        if (templates == null) {
            loadTemplates();
        }

        categories.getItems().setAll(TemplateCategory.values());
        categories.setCellFactory(param -> new TemplateCategoryListItem());
        templatesGridView.setCellFactory(param -> new TemplateGridCell());

        // Registered before the default selection below, so selecting PERSONAL fills the grid at
        // startup.
        categories.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            templatesGridView.getItems().setAll(templates.get(newValue));
            // Prevents a tile from the previous category from staying selected.
            selected.set(null);
        });

        categories.getSelectionModel().select(TemplateCategory.PERSONAL);
    }

    /**
     * An unreadable or unparsable file, or an unknown category name, aborts the whole load with a
     * RuntimeException instead of skipping that one template.
     */
    private void loadTemplates() {
        templates = ArrayListMultimap.create();
        Gson gson = new Gson();
        for (String name : loadTemplatesNames()) {
            try(InputStream is = MementoApp.app.getClass().getResourceAsStream("/templates/"+name)){
                String json = IOUtils.toString(is, StandardCharsets.UTF_8);
                // The same JSON text is parsed twice: Gson fills the container, and
                // getTemplateCategory reads the category field separately.
                CatalogController.TemplateContainer t = gson.fromJson(json, CatalogController.TemplateContainer.class);
                getTemplateCategory(json).forEach(c -> templates.put(c, t));
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Accepts the category field as either a single string or an array of strings, each matched to
     * an enum constant by exact name. For example, {"category":["PERSONAL","TRAVEL"]} yields
     * [PERSONAL, TRAVEL] and {"category":"BUSINESS"} yields [BUSINESS]. A missing field yields an
     * empty list, and a name with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    private List<TemplateCategory> getTemplateCategory(String json) {
        List<TemplateCategory> categoryList = new ArrayList<>();

        JSONObject jsonObj = new JSONObject(json);
        if (jsonObj.has("category")) {
            if (jsonObj.get("category") instanceof JSONArray) {
                JSONArray categories = jsonObj.getJSONArray("category");
                for (int i=0; i<categories.length(); i++) {
                    categoryList.add(TemplateCategory.valueOf(categories.getString(i)));
                }
            } else {
                categoryList.add(TemplateCategory.valueOf(jsonObj.getString("category")));
            }
        }
        return categoryList;
    }

    /**
     * The index lists one template resource name per line, and each name is resolved under
     * /templates/. Every line of the index becomes a name.
     */
    private List<String> loadTemplatesNames() {
        try (InputStream is = MementoApp.app.getClass().getResourceAsStream("/templates/templates.index")) {
            assert is != null;
            return IOUtils.readLines(is, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static class TemplateCategoryListItem extends ListCell<TemplateCategory> {
        @Override
        protected void updateItem(TemplateCategory item, boolean empty) {
            super.updateItem(item, empty);
            this.setText(null);

            // Cells are reused, so an empty cell must drop the icon and context menu of any
            // previous item.
            if (isEmpty()) {
                setGraphic(null);
                setContextMenu(null);
            } else {
                // The icon is requested at 32 pixels and scaled down to 24 for display.
                ImageView iconView = new ImageView(LibraryIconLoader.GET.loadIconById(item.getIconId(), 32));
                iconView.setFitWidth(24);
                iconView.setFitHeight(24);
                setGraphic(iconView);
                setText(item.getTitle());
            }
        }
    }

    /**
     * Declaration order sets the order of the category list. The constant names are what the
     * category strings in template files must match.
     */
    public enum TemplateCategory implements ITitledObject {
        PERSONAL("templates_category_personal", "field_material:ic_account_circle_128.png"),
        COLLECTIONS("templates_category_collections", "field_material:ic_book_128.png"),
        BUSINESS("templates_category_business", "field_material:ic_business_128.png"),
        HEALTHY("templates_category_healthy", "field_material:ic_local_hospital_128.png"),
        TRAVEL("templates_category_travel", "field_material:ic_local_airport_128.png"),
        EDUCATION("templates_category_edu", "field_material:ic_local_library_128.png"),
        ;

        private final String titleId;
        private final String iconId;

        TemplateCategory(String titleId, String iconId) {
            this.titleId = titleId;
            this.iconId = iconId;
        }

        public String getTitleId() {
            return titleId;
        }

        public String getIconId() {
            return iconId;
        }

        @Override
        public String getTitle() {
            // Looks up the display text for titleId in the shared string table each time it is
            // called.
            return CommonStrings.getString(titleId);
        }
    }

    public ObjectProperty<CatalogController.TemplateContainer> selectedTemplate() {
        return selected;
    }

    /**
     * Non-static because its click handler updates the controller's selection, grid and selector.
     */
    private class TemplateGridCell extends GridCell<CatalogController.TemplateContainer> {
        @Override
        protected void updateItem(CatalogController.TemplateContainer item, boolean empty) {
            super.updateItem(item, empty);

            if (empty) {
                setGraphic(null);
            } else {
                // Requested at 64 pixels and shown at 48.
                ImageView icon =new ImageView(LibraryIconLoader.GET.loadIconById(item.getIcon(), 64));
                icon.setFitWidth(48);
                icon.setFitHeight(48);

                Label title = new Label(item.getTitle());
                title.setWrapText(true);
                // A fixed 70-pixel width makes long titles wrap under the icon, so all tiles keep
                // the same width.
                title.setMaxWidth(70);
                title.setPrefWidth(70);
                title.setLabelFor(icon);
                title.setTextAlignment(TextAlignment.CENTER);
                title.setAlignment(Pos.TOP_CENTER);

                VBox vBox =new VBox(2, icon, title);
                vBox.setAlignment(Pos.TOP_CENTER);
                vBox.setPadding(new Insets(5,5,0,5));

                // Identity comparison, so only the exact instance stored in selected is
                // highlighted. A new VBox is built on every update, so unselected tiles carry no
                // leftover style.
                if (selectedTemplate().get() == item) {
                    vBox.setStyle("-fx-background-color: -grid-view-selector-color;  -fx-background-radius: 5;");
                }

                setGraphic(vBox);

                // Each click stores the item as selected first, so a double click both selects the
                // item and hands it to onSelector.
                setOnMouseClicked(event -> {
                    selected.set(item);
                    if (event.getClickCount() == 2) {
                        onSelector.accept(item);
                    } else {
                        // re-set the item so the grid redraws the selection highlight
                        templatesGridView.getItems().set(templatesGridView.getItems().indexOf(item), item);
                    }
                });
            }
        }
    }

    /**
     * Must be set before any double click, because the click handler calls the stored consumer
     * directly.
     */
    public void setOnSelector(Consumer<CatalogController.TemplateContainer> onSelector) {
        this.onSelector = onSelector;
    }
}
