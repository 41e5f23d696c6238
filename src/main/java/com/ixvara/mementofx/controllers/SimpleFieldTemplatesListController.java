/*
 * Edits an ordered list of field templates shown in a ListView. Templates are added from a menu of
 * supported field types, edited by double-click, deleted after a confirmation and reordered with
 * the up and down buttons. init must run before any other call, because it stores the template
 * builder and property-sheet customizer that every add and edit dialog uses. Every change is
 * applied directly to templateListView's items, and callers read the result through
 * getTemplateListView. The setters return this for chaining and replace the resource ids used for
 * dialog titles and the delete message.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.EditScriptArgumentDialog;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.ui.SimpleFieldTemplateListCell;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.PropertySheet;
import org.kordamp.ikonli.javafx.FontIcon;

public class SimpleFieldTemplatesListController extends VBox {
    private LocalLibrary library;
    public ListView<FieldTemplate> templateListView;
    public Button deleteArgumentButton;
    public Button upArgumentButton;
    public Button downArgumentButton;
    public MenuButton addArgumentButton;
    /**
     * Turns the field type picked from the add menu into a new, unsaved template.
     */
    private Callback<FieldControllerBase, FieldTemplate> fieldTemplateBuilder;
    /**
     * Called with each dialog's property sheet and the template that dialog edits, so callers can
     * add their own properties.
     */
    private BiConsumer<PropertySheet, FieldTemplate> propertySheetCustomizer;
    private Consumer<EditScriptArgumentDialogController> dialogCustomizer;
    /**
     * Resource ids are looked up through CommonStrings. The delete message is passed to
     * String.format with the template title as its only argument.
     */
    private String deleteConfirmationMessageId = "arguments.delete.confirmation";
    private String editDialogTitleId =  "argument.edit";
    private String createDialogTitleId =  "argument.add";

    public void init(FieldControllerBase[] supportedTypes,
                     Callback<FieldControllerBase, FieldTemplate> fieldTemplateBuilder,
                     BiConsumer<PropertySheet, FieldTemplate> propertySheetCustomizer) {
        this.fieldTemplateBuilder = fieldTemplateBuilder;
        this.propertySheetCustomizer = propertySheetCustomizer;
        templateListView.setCellFactory(param -> new SimpleFieldTemplateListCell());
        // Delete is enabled only while an item is selected, so when the button triggers
        // onDeleteArgument there is always a selected item.
        deleteArgumentButton.disableProperty().bind(Bindings.isNull(templateListView.getSelectionModel().selectedItemProperty()));
        BindingUtils.bindingMoveButtonsToList(upArgumentButton, downArgumentButton, templateListView);

        templateListView.setOnMouseClicked(event -> {
            if(event.getClickCount() == 2 && templateListView.getSelectionModel().getSelectedItem() != null) {
                onEditArgument(templateListView.getSelectionModel().getSelectedItem());
            }
        });

        // Builds one menu item per supported type, with a localized title and the type's icon;
        // choosing it opens the add dialog for that type.
        addArgumentButton.getItems().addAll(Arrays.stream(supportedTypes).map(t -> {
            MenuItem menuItem = new MenuItem(CommonStrings.getString(t.getTitle()));
            menuItem.setGraphic(new FontIcon(t.getIconId()));
            menuItem.setOnAction(event -> onAddArgument(t));
            return menuItem;
        }).toList());
    }

    public ListView<FieldTemplate> getTemplateListView() {
        return templateListView;
    }

    /**
     * The dialog works on a copy made by a JSON round trip, so cancelling leaves the listed
     * template untouched. On OK, the dialog's result replaces the original at the original's
     * index.
     */
    public void onEditArgument(FieldTemplate argument) {
        FieldTemplate editingArgument = FieldTemplate.create(ModelUtils.gson, argument.toJson());
        EditScriptArgumentDialog editScriptArgumentDialog =
                new EditScriptArgumentDialog(editingArgument,
                        propertySheet -> propertySheetCustomizer.accept(propertySheet, editingArgument));

        editScriptArgumentDialog.setTitle(CommonStrings.getString(editDialogTitleId));
        if(dialogCustomizer !=null){
            dialogCustomizer.accept(editScriptArgumentDialog.getController());
        }
        editScriptArgumentDialog.showAndWait().ifPresent(a -> templateListView.getItems().set(templateListView.getItems().indexOf(argument), a));
    }

    public void onAddArgument(FieldControllerBase type) {
        FieldTemplate template = fieldTemplateBuilder.call(type);
        // The new number is one above the highest existing number, or 1 when the list is empty.
        // For example, numbers 1, 4 and 2 give 5. Gaps left by deletes are not reused.
        template.setNumber(templateListView.getItems().stream().map(FieldTemplate::getNumber).max(Integer::compare).orElse(0) + 1);

        EditScriptArgumentDialog dialog = new EditScriptArgumentDialog(template,
                propertySheet -> propertySheetCustomizer.accept(propertySheet, template));

        dialog.setTitle(CommonStrings.getString(createDialogTitleId));
        if(dialogCustomizer !=null){
            dialogCustomizer.accept(dialog.getController());
        }
        // The template is appended only if the dialog returns a value; otherwise the list is
        // unchanged.
        dialog.showAndWait().ifPresent(argument -> {
            templateListView.getItems().add(argument);
        });
    }

    public void onDeleteArgument(ActionEvent actionEvent) {
        FieldTemplate selectedItem = templateListView.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString(deleteConfirmationMessageId), selectedItem.getTitle()));

        // Only OK removes the item; any other button keeps it.
        if(alert.showAndWait().get() == ButtonType.OK) {
            templateListView.getItems().remove(selectedItem);
        }
    }

    public SimpleFieldTemplatesListController setDeleteConfirmationMessageId(String deleteConfirmationMessageId) {
        this.deleteConfirmationMessageId = deleteConfirmationMessageId;
        return this;
    }

    public SimpleFieldTemplatesListController setEditDialogTitleId(String editDialogTitleId) {
        this.editDialogTitleId = editDialogTitleId;
        return this;
    }

    /**
     * Also relabels the add menu button and its tooltip with the new text, so the button must
     * already have a tooltip set.
     */
    public SimpleFieldTemplatesListController setCreateDialogTitleId(String createDialogTitleId) {
        this.createDialogTitleId = createDialogTitleId;
        addArgumentButton.getTooltip().setText(CommonStrings.getString(createDialogTitleId));
        addArgumentButton.setText(CommonStrings.getString(createDialogTitleId));
        return this;
    }

    /**
     * Given the controller of each add or edit dialog opened after this call, before that dialog
     * is shown.
     */
    public SimpleFieldTemplatesListController setDialogCustomizer(Consumer<EditScriptArgumentDialogController> dialogCustomizer) {
        this.dialogCustomizer = dialogCustomizer;
        return this;
    }
}
