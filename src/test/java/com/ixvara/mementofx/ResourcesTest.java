/*
 * Checks that every resource the program loads by path is on the class path. Each line of the text
 * block is split into a folder and file names, and each joined path is looked up through the class
 * loader. All missing paths are collected and compared with an empty list, so a single failing run
 * reports every missing file at once.
 */
package com.ixvara.mementofx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Paths are checked by name only, so the test passes as long as a file of that name exists,
 * whatever its content. Adding a resource the code loads means adding its name under its folder,
 * either on a new line or at the end of an existing one.
 */
class ResourcesTest {
    /** Each line: a folder, then the files in it that the code names. */
    private static final String PATHS = """
            /com/ixvara/mementofx/markdown/ markdown-editor.css markdown-viewer.css
            /css/ bootstrap3.css classic.css common.css common_atlanta.css common_atlanta_dark.css
            /css/ common_atlanta_light.css common_legacy.css webview_dark_fix.css webview_engine_style.css
            /currency/ currency.index
            /date_formats/ date_formats.json
            /fonts/ Roboto-Bold.ttf Roboto-BoldItalic.ttf Roboto-Italic.ttf Roboto-Light.ttf Roboto-Regular.ttf
            /fonts/ RobotoMono-Bold.ttf RobotoMono-BoldItalic.ttf RobotoMono-Italic.ttf RobotoMono-Regular.ttf
            /fonts/ RobotoSlab-Bold.ttf RobotoSlab-Light.ttf RobotoSlab-Regular.ttf RobotoSlab-Thin.ttf
            /html/ chart_pie.html google_map.html
            /images/controls/ empty-image.png image_place_holder_gray.png star-filled-16.png
            /images/libs_icons/field_business_flat/ report.png
            /images/libs_icons/flat/ folder_blue.png
            /images/toolbar/ Autofill-16.png Comments5-16.png Folder-16.png Settings3-16.png Sigma-16.png
            /images/toolbar/ asort-16.png automation-48.png calendar-11-16.png catalog.png cloud-16.png
            /images/toolbar/ dashboard-16.png data-sheet-16.png document-16.png error-16.png filled-filter-16.png
            /images/toolbar/ folder-48.png gender_neutral_user_16px.png green-star-16.png icons8-check-48.png
            /images/toolbar/ icons8-error-48.png icons8-info-48.png icons8-list-48.png icons8-trash-48.png
            /images/toolbar/ icons8-web-48.png javascript-48.png link-16.png list-16.png list2-16.png
            /images/toolbar/ list3-16.png lock-16.png search-16.png security-lock-48.png source-code-32.png
            /images/toolbar/ trash-16.png user-group-16.png
            /images/toolbar/bootstrap/ close_grey_18dp.png close_white_18dp.png plus_grey_18dp.png
            /images/ui/ drag_vertical_grey600_18dp.png how_upload_to_cloud.png load_image_error.png share-62.png
            /images/ui/ user-groups-64.png
            / logging.properties settings.properties
            /templates/ templates.index
            /views/ add_autofill_data_source.fxml add_permission_user.fxml ai_chat_message_list_cell.fxml
            /views/ ai_chat_message_sql_table.fxml calc_field_properties.fxml catalog.fxml choice_items_tree.fxml
            /views/ comment_list_cell.fxml dashboard.fxml download_library.fxml edit_autofill_options.fxml
            /views/ edit_calendar_view_options.fxml edit_entry.fxml edit_field_aggregations.fxml
            /views/ edit_field_depends.fxml edit_field_permissions.fxml edit_library.fxml
            /views/ edit_library_fields.fxml edit_multiple_libraries.fxml edit_related_libraries_options.fxml
            /views/ edit_script_autofill_options.fxml frozen_library.fxml jasper_report.fxml
            /views/ javascript_field_libraries.fxml libraries_group.fxml library.fxml
            /views/ library_edit_filters_dialog.fxml library_filter_dialog.fxml library_list_cell.fxml
            /views/ list_cell_loading.fxml location_dialog.fxml login.fxml lookup_field_properties.fxml main.fxml
            /views/ move_entries_rules.fxml preview_entry_stage.fxml recent_library_item.fxml
            /views/ related_entries.fxml report_column_aggregation.fxml report_column_properties.fxml search.fxml
            /views/ select_entry_list.fxml select_user_list.fxml sort_dialog.fxml sort_items_dialog.fxml
            /views/ source_product_list_cell.fxml splashscreen.fxml sql_explorer.fxml sql_explorer_tab.fxml
            /views/ standard_templates_dialog.fxml template_list_cell.fxml test_script_data_source_dialog.fxml
            /views/ trigger_history_dialog.fxml triggers.fxml upgrade.fxml user_libraries_group.fxml
            /views/ view_entry_stage.fxml web_page_form_settings.fxml web_page_view_settings.fxml web_pages.fxml
            /views/ welcome.fxml
            /xml/ lib_icons_old_index.xml
            """;

    /**
     * Runs without the JavaFX toolkit or the store, because it only asks the class loader for each
     * path.
     */
    @Test
    void everyResourceTheCodeNamesIsOnTheClassPath() {
        // Missing paths are gathered here in PATHS order instead of failing at the first one.
        List<String> missing = new ArrayList<>();
        // Trimming removes any leftover indentation or trailing spaces. Blank lines are skipped so
        // they can separate groups without being read as an empty folder.
        PATHS.lines().map(String::trim).filter(l -> !l.isEmpty()).forEach(line -> {
            // Names are separated by single spaces. The folder must end with "/" because names are
            // appended directly: "/fonts/" + "Roboto-Bold.ttf" gives "/fonts/Roboto-Bold.ttf", and
            // the root line "/" gives "/logging.properties". A folder may repeat over several
            // lines to keep lines short.
            String[] parts = line.split(" ");
            // Index 0 is the folder, so file names start at index 1.
            for (int i = 1; i < parts.length; i++) {
                // The leading "/" makes getResource search from the class path root rather than
                // relative to this class's package. The lookup returns null when nothing of that
                // name exists.
                if (ResourcesTest.class.getResource(parts[0] + parts[i]) == null) {
                    // The full joined path is recorded, so the failure names the exact file and
                    // folder that are missing.
                    missing.add(parts[0] + parts[i]);
                }
            }
        });
        // Comparing with an empty list makes the failure message print every missing path.
        assertEquals(List.of(), missing);
    }
}
