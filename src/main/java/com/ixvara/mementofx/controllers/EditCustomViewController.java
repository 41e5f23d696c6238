/*
 * Edits a CustomView in one of two modes chosen by isSQL(). SQL mode shows a query editor with a
 * run button; otherwise a tab pane holds the FXML-injected filter, sort, group, column and
 * tab-field sub-controllers. init fills the UI from the view and must come before getResult and
 * validate. getResult writes the UI state back into the same CustomView object and returns it.
 * validate only checks SQL mode, and reports failures as a toast over stackPane.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.db.models.CustomView;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.mementofx.ui.ToastMessageBuilder;
import com.ixvara.mementofx.ui.controls.Toast;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

public class EditCustomViewController {

    public ComboBox<EntriesViewType> viewType;
    public TabPane tabPane;
    public AnchorPane sql;
    public Button runButton;
    public VBox sqlPane;
    public StackPane stackPane;
    /**
     * Field templates passed to init, used to fill the sub-controllers and to decide which view
     * types are offered.
     */
    private Map<String, FieldTemplate> fields;
    public TextField name;

    private CustomView customView;

    @FXML
    private FilterDialogController filterController;

    @FXML
    private SortDialogController sortController;

    @FXML
    private GroupDialogController groupController;

    @FXML
    private FieldSelectorController columnsController;

    @FXML
    private FieldSelectorController tabsController;

    @FXML
    private SQLExplorerTabController sqlController;

    /**
     * Toast shown over stackPane; validate uses it to report SQL problems.
     */
    private Toast snackbar;

    public void init(LocalLibrary library, CustomView customView, Map<String, FieldTemplate> fields) {
        this.fields = fields;
        this.customView = customView;
        name.setText(customView.getTitle());
        snackbar = new Toast(stackPane);

        // In SQL mode the run button is visible and managed, so it takes layout space; in the
        // other mode it is unmanaged, so it collapses entirely.
        if (customView.isSQL()) {
            tabPane.setVisible(false);
            sqlPane.setVisible(true);
            runButton.setVisible(true);
            runButton.setManaged(true);
            sqlController.init(library, customView.getSql());
        } else {
            runButton.setVisible(false);
            runButton.setManaged(false);
            tabPane.setVisible(true);
            sqlPane.setVisible(false);
            // If the stored filter cannot be imported into a filter, an empty new filter is used
            // instead.
            LibraryFilter filter = LibraryFilter.importFilter(customView.getFilter());
            filterController.setFilter(filter != null ? filter : LibraryFilter.create(), fields);
            filterController.hideFilterName();
            sortController.initialize(fields, customView.getSortOptions());
            groupController.initialize(fields, customView.getGroupOptions());
            // When the view has no saved columns, all fields are offered as selected in their
            // natural sort order (by number); otherwise a copy of the saved column numbers is
            // used.
            columnsController.init(library, customView.getColumns().isEmpty() ?
                            fields.values().stream().sorted().map(FieldTemplate::getNumber).collect(Collectors.toList()) :
                            new ArrayList<>(customView.getColumns()),
                    "sort.available_fields",
                    "report.fields.display",
                    template -> true);

            // Column selection is disabled unless the chosen view type is TABLE.
            columnsController.fieldSelection.disableProperty().bind(viewType.getSelectionModel().selectedItemProperty().isNotEqualTo(EntriesViewType.TABLE));

            tabsController.init(library, customView.getTabsFields(),
                    "sort.available_fields",
                    "field.property.choice_field_auto_tabs",
                    template -> template.getController() instanceof ChoiceFieldControllerBase);
        }

        viewType.setButtonCell(new ViewTypeCell());
        viewType.setCellFactory(c -> new ViewTypeCell());
        // Only view types supported by the library's fields are offered; for example, MAP is
        // dropped when no field has a map controller.
        viewType.setItems(FXCollections.observableArrayList(Stream.of(EntriesViewType.values()).filter( t -> isSupportViewType(fields, t)).toList()));
        viewType.getSelectionModel().select(customView.getView());
    }

    /**
     * Runs the SQL query in the SQL editor; validate later checks the result.
     */
    public void onRunButton(ActionEvent actionEvent) {
        sqlController.run();
    }

    /**
     * Combo box cell labeled from the resource key "layers.type." plus the enum name lowercased
     * with Locale.ROOT (TABLE gives "layers.type.table"), with the type's icon.
     */
    public static class ViewTypeCell extends ListCell<EntriesViewType> {
        @Override
        protected void updateItem(EntriesViewType type, boolean isEmpty) {
            super.updateItem(type, isEmpty);
            if (isEmpty) {
                setText(null);
                setGraphic(null);
            } else {
                setText(CommonStrings.getString("layers.type." + type.name().toLowerCase(Locale.ROOT)));
                setGraphic(new FontIcon(type.getIcon()));
            }
        }
    }

    /**
     * MAP requires at least one map field and CALENDAR at least one date-time field; every other
     * type is always allowed.
     */
    private boolean isSupportViewType(Map<String, FieldTemplate> fields, EntriesViewType type) {
        if (type == EntriesViewType.MAP) {
            return fields.values().stream().anyMatch( t -> t.getController() instanceof MapFieldController);
        } else if (type == EntriesViewType.CALENDAR) {
            return fields.values().stream().anyMatch( t -> t.getController() instanceof DateTimeFieldController);
        }
        return true;
    }

    public CustomView getResult() {
        if (customView.isSQL()) {
            customView.setSql(sqlController.getCode());
            // In SQL mode the columns come from the query's field columns, not from a selector.
            customView.setColumns(sqlController.getFieldColumns().stream().map(FieldTemplate::getNumber).collect(Collectors.toList()));
        } else {
            LibraryFilter filter = filterController.getResult();
            // A filter whose root group has no children is stored as null rather than as an empty
            // JSON filter.
            customView.setFilter(filter.getRootGroup().getChilds().isEmpty() ? null : filter.toExportFilterJSON());
            customView.setSortOptions(sortController.getSortOptions());
            customView.setGroupOptions(groupController.getGroupOptions());
            // Field numbers are taken in the order they appear in the target list, which becomes
            // the column order.
            List<Integer> selectedColumns = columnsController.fieldSelection.getTargetItems().stream().map(FieldTemplate::getNumber).collect(Collectors.toList());
            customView.setColumns(selectedColumns);
            customView.setTabsFields(tabsController.fieldSelection.getTargetItems().stream().map(FieldTemplate::getNumber).collect(Collectors.toList()));
        }
        // Title and view type are saved in both modes.
        customView.setTitle(name.getText());
        customView.setView(viewType.getSelectionModel().getSelectedItem());
        return customView;
    }


    /**
     * Non-SQL views always pass. An SQL view fails if the result table has no columns (for
     * example, the query was never run), or if the result does not include entries.
     */
    public boolean validate() {
        if (customView.isSQL()) {
            if (sqlController.resultTable.getColumns().isEmpty()) {
                snackbar.enqueue(
                        new ToastMessageBuilder()
                                .setMessage(CommonStrings.getString("custom_view.sql.validation.empty"))
                                .build());
                return false;
            }

            if (!sqlController.isHaveEntriesResult().get()) {
                snackbar.enqueue(
                        new ToastMessageBuilder()
                                .setMessage(CommonStrings.getString("custom_view.sql.validation.id"))
                                .build());
                return false;
            }
        }

        return true;
    }
}
