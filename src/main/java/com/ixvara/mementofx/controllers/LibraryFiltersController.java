/*
 * Edits a library's saved filters. Each filter gets its own editor layout loaded from FXML, and
 * all layouts are stacked in one container with only the selected filter's layout visible. Two
 * maps keyed by filter UUID tie each list item to its editor controller and its layout, and list
 * cells bind their text to the editor's name. setFilters must run first, because it stores the
 * fields every new editor needs and installs the selection listener. getResult returns the edited
 * filters in list order.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.SerializationUtils;

public class LibraryFiltersController {

    public Button copyFilterButton;
    public Button deleteFilterButton;
    public Button upFilterButton;
    public Button downFilterButton;

    public ListView<LibraryFilter> filtersList;

    public StackPane filterContainer;

    /**
     * Passed to every editor created by createFilterLayout; set in setFilters.
     */
    private Map<String, FieldTemplate> fields;

    /**
     * Filter UUID to editor controller, filled on create and emptied on delete; getResult and the
     * list cells read it.
     */
    private final Map<String, FilterDialogController> controllerMap = new HashMap<>();
    private final Map<String, Node> nodeMap = new HashMap<>();

    public void onAddFilterButton(ActionEvent actionEvent) {
        // A new filter gets a random UUID, an empty AND root group and a numbered name, for
        // example the localized filter word plus 3 when two filters exist. Names can repeat after
        // deletions.
        LibraryFilter filter = new LibraryFilter(UUID.randomUUID().toString(),
                CommonStrings.getString("filter")+" "+(filtersList.getItems().size()+1),
                new LibraryFilter.FilterGroup(LibraryFilter.FilterGroup.GROUP_BY_AND));
        // The layout is created before the filter is added and selected, so the selection listener
        // finds its node and shows it.
        createFilterLayout(filter);
        filtersList.getItems().add(filter);
        filtersList.getSelectionModel().select(filter);
    }

    public void onDeleteFilterButton(ActionEvent actionEvent) {
        // The delete button is disabled when nothing is selected, so a filter is selected here.
        LibraryFilter selectedItem = filtersList.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("filter.delete_confirmation"),
                selectedItem.getName()));
        if(alert.showAndWait().get() == ButtonType.OK) {
            // Removes the filter from the list, both maps and the container, keeping them in step.
            filtersList.getItems().remove(selectedItem);
            controllerMap.remove(selectedItem.getUuid());
            filterContainer.getChildren().remove(nodeMap.get(selectedItem.getUuid()));
            nodeMap.remove(selectedItem.getUuid());
        }
    }

    public void onCopyFilterButton(ActionEvent actionEvent) {
        LibraryFilter sourceFilter = filtersList.getSelectionModel().getSelectedItem();
        // The root group is deep-copied by serialization, so editing the copy leaves the source
        // untouched. The name is the source name plus the new list size, e.g. Work 4 when three
        // filters exist.
        LibraryFilter filterCopy = new LibraryFilter(UUID.randomUUID().toString(),
                sourceFilter.getName()+" " + (filtersList.getItems().size() + 1),
                SerializationUtils.clone(sourceFilter.getRootGroup()));
        createFilterLayout(filterCopy);
        filtersList.getItems().add(filterCopy);
        filtersList.getSelectionModel().select(filterCopy);
    }

    public void setFilters(List<LibraryFilter> filters, String selectedFilterId, Map<String, FieldTemplate> fields) {
        this.fields = fields;
        filtersList.getItems().addAll(filters);
        filtersList.setCellFactory(libraryFilterListView -> new FilterListItemCell(controllerMap));

        // only the layout of the selected filter is shown
        filtersList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Hides the previous filter's layout and shows the new one, so at most one editor is
            // visible.
            if(oldValue != null && nodeMap.containsKey(oldValue.getUuid())){
                nodeMap.get(oldValue.getUuid()).setVisible(false);
            }
            if(newValue != null && nodeMap.containsKey(newValue.getUuid())){
                nodeMap.get(newValue.getUuid()).setVisible(true);
            }
        });

        // Layouts are created after the listener is installed, so the selection below shows the
        // chosen layout.
        filters.forEach(this::createFilterLayout);
        // Selects the saved filter when its id matches, otherwise null. The next step then falls
        // back to the first filter, if any.
        filtersList.getSelectionModel().select(selectedFilterId != null  ?
                filters.stream().filter(f -> f.getUuid().equals(selectedFilterId)).findFirst().orElse(null) : null);
        if(filtersList.getSelectionModel().getSelectedItem() == null && !filters.isEmpty()) {
            filtersList.getSelectionModel().select(filters.get(0));
        }

        BindingUtils.bindingMoveButtonsToList(upFilterButton, downFilterButton, filtersList);
        deleteFilterButton.disableProperty().bind(filtersList.getSelectionModel().selectedItemProperty().isNull());
        copyFilterButton.disableProperty().bind(filtersList.getSelectionModel().selectedItemProperty().isNull());
    }

    public List<LibraryFilter> getResult(){
        // Filters without an editor are skipped. Each editor's getResult builds the edited filter,
        // collected into an unmodifiable list.
        return filtersList.getItems().stream().filter(f -> controllerMap.containsKey(f.getUuid()))
                .map(f -> controllerMap.get(f.getUuid()).getResult()).toList();
    }

    private void createFilterLayout(LibraryFilter filter) {
        FXMLLoaderHelper<FilterDialogController> helper = new FXMLLoaderHelper<>("/views/library_filter_dialog.fxml");
        helper.getController().setFilter(filter, fields);
        controllerMap.put(filter.getUuid(), helper.getController());
        nodeMap.put(filter.getUuid(), helper.getLayout());
        filterContainer.getChildren().add(helper.getLayout());
        // Every new layout starts hidden and is shown only through selection.
        helper.getLayout().setVisible(false);
    }

    private static class FilterListItemCell extends ListCell<LibraryFilter>{
        private Map<String, FilterDialogController> controllerMap;

        public FilterListItemCell(Map<String, FilterDialogController> controllerMap){
            this.controllerMap = controllerMap;
        }

        @Override
        protected void updateItem(LibraryFilter item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so the old binding is dropped first: setting text while bound
            // would throw, and a stale binding would show another filter's name.
            textProperty().unbind();
            if(empty){
                setText(null);
                setGraphic(null);
            }else{
                // Text is bound only when the filter has an editor; otherwise it keeps the value
                // cleared above.
                if(controllerMap.containsKey(item.getUuid())){
                    textProperty().bind(controllerMap.get(item.getUuid()).nameProperty());
                }
            }
        }
    }
}
