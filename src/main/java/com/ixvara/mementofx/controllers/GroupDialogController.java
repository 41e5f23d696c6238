/*
 * Builds a dialog for choosing which grouped fields to group by and in what order, using a
 * two-list selection view whose target list is the group order. initialize fills the source list
 * with grouped fields not already in the default options and the target list with the saved
 * defaults. It also creates one option editor per field that has a group builder, stacking all of
 * them in one pane. Only the editor of the field selected in the target list is shown, through a
 * property bound once the view's skin exists. getGroupOptions pairs the target order with each
 * field's latest option string.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.resources.CommonStrings;

import impl.org.controlsfx.skin.ListSelectionViewSkin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.ListSelectionView;

public class GroupDialogController {
    @FXML
    private ListSelectionView<FieldTemplate> listSelectionView;
    @FXML
    private StackPane stackPane;

    /**
     * Guards optionTargetListView so the selection binding is made once, even if the skin property
     * fires again.
     */
    private boolean initTargetList;
    /**
     * Field currently selected in the target list. Each option editor's visibility compares
     * against it, so while it is null every editor is hidden.
     */
    private final SimpleObjectProperty<FieldTemplate> selectTargetField = new SimpleObjectProperty<>();
    /**
     * Field UUID to current option string. It is seeded from the defaults and updated by each
     * editor's callback, then read by getGroupOptions.
     */
    private final Map<String, String> fieldsGroupOptions = new HashMap<>();

    /**
     * Relies on the FXML-injected controls, so it must run after loading. The list is set up
     * before the option editors are created.
     */
    public void initialize(Map<String, FieldTemplate> fields, GroupOptions defaultGroupOptions) {
        setupListSelectionView(fields, defaultGroupOptions);
        optionFieldGroupOptions(fields, defaultGroupOptions);
    }

    private void setupListSelectionView(Map<String, FieldTemplate> fields, GroupOptions defaultGroupOptions) {
        listSelectionView.setSourceHeader(new Label(CommonStrings.getString("sort.available_fields")));
        listSelectionView.setTargetHeader(new Label(CommonStrings.getString("group.group_order")));

        // Offers only fields whose controller reports grouping and that are not already in the
        // defaults, sorted by FieldTemplate's natural order.
        fields.values().stream()
                .filter(f -> f.getController().isGrouped() && !defaultGroupOptions.isExists(f))
                .sorted()
                .forEach(f -> listSelectionView.getSourceItems().add(f));

        // Resolves the saved field keys through the fields map and keeps their saved order. Keys
        // with no matching field are dropped by the non-null filter.
        defaultGroupOptions.getFields().stream()
                .map(f -> fields.get(f)).filter(Objects::nonNull)
                .forEach(f -> listSelectionView.getTargetItems().add(f));

        listSelectionView.setCellFactory(p -> new ListCell<>() {
            @Override
            protected void updateItem(FieldTemplate item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null items get null text, so a reused cell does not keep an old title.
                setText(item != null ? item.getTitle() : null);
            }
        });

        // the target list view only exists once the skin has been created
        listSelectionView.skinProperty().addListener(observable -> optionTargetListView());
    }

    private void optionFieldGroupOptions(Map<String, FieldTemplate> fields, GroupOptions defaultGroupOptions) {
        // Every field with a group builder gets an editor, whether it is in the target list or
        // not.
        fields.values().forEach(f -> {
            IFieldGroupBuilder groupBuilder = f.getController().getGroupBuilder();
            if(groupBuilder != null) {
                String option = defaultGroupOptions.getFieldsGroupOptions(f);
                Node node = groupBuilder.createGroupOptionNode(option,
                        s -> fieldsGroupOptions.put(f.getUuid(), s));
                stackPane.getChildren().add(node);
                // Seeds the map with the default option, so a field the user never edits still
                // returns its default.
                fieldsGroupOptions.put(f.getUuid(), option);
                // Visible only while this field is selected in the target list. managed follows
                // visible, so hidden editors take no layout space.
                node.visibleProperty().bind(selectTargetField.isEqualTo(f));
                node.managedProperty().bind(node.visibleProperty());
            }
        });
    }

    private void optionTargetListView() {
        if(initTargetList) return;
        // The cast relies on the view using the ControlsFX ListSelectionViewSkin. A null skin
        // leaves the flag unset, so a later skin change can still bind.
        ListSelectionViewSkin skin = (ListSelectionViewSkin) listSelectionView.getSkin();
        if(skin == null) return;
        // Binding makes selectTargetField follow the target list's selection, so it cannot be set
        // directly afterwards.
        selectTargetField.bind(((ListView<FieldTemplate>)skin.getTargetListView()).getSelectionModel().selectedItemProperty());
        initTargetList = true;
    }

    public GroupOptions getGroupOptions() {
        GroupOptions groupOptions = new GroupOptions();
        // Fields are added in target order. A field without a group builder never got an entry, so
        // its option is null.
        listSelectionView.getTargetItems().forEach(f -> groupOptions.addField(f, fieldsGroupOptions.get(f.getUuid())));
        return groupOptions;
    }
}
