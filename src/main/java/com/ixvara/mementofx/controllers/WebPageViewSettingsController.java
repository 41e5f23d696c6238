/*
 * Sets up the settings screen for a view page that presents library entries. After the base tabs
 * are wired, it binds the view type, detail mode, width, list size, theme, card columns, title,
 * description, sort field and direction, and an optional filter to the page's
 * WebPageViewBodyModel. All of this is skipped when the body is of another kind. The sort choices
 * come from the field selector's fields at init time, plus a creation-time entry. The filter is
 * edited in a FilterDialog, and a result that uses no fields is stored as null.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.fields.ButtonFieldController;
import com.ixvara.mementofx.fields.LookupFieldController;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class WebPageViewSettingsController extends WebPageSettingsControllerBase {
    public ChoiceBox<String> viewChoiceBox;
    public ChoiceBox<String> detailModeChoiceBox;
    public ChoiceBox<FieldTemplate> sortChoiceBox;
    public Button sortDirection;
    public TextArea viewDescription;
    public ChoiceBox<String> pageWidthChoiceBox;
    public ChoiceBox<String> listSizeChoiceBox;
    public ChoiceBox<Integer> cardColumnsChoiceBox;
    public VBox listSettings;
    public ChoiceBox<String> themeChoiceBox;
    public TextField viewTitle;
    public WebPageThemeSettingsController themeSettingsController;
    public TextField filterTextField;
    public Button editFilterButton;

    @Override
    public void init(LocalLibrary library, WebPagesController webPagesController, WebPagesController.WebPageModelObservable page){
        super.init(library, webPagesController, page);

        if(page.body().get() instanceof WebPagesController.WebPageViewBodyModel body) {
            // The field selector offers every field except buttons, lookups and subheaders, as
            // decided by isCanBeInView.
            fieldSelectionController.init(library, body.fields(), "sort.available_fields", "report.fields.display", this::isCanBeInView);

            UIUtils.setupChoiceBox(viewChoiceBox, "web.page.view.type.", FXCollections.observableArrayList("list", "cards", "table"), body.viewType());
            UIUtils.setupChoiceBox(detailModeChoiceBox, "web.page.view.detail.", FXCollections.observableArrayList("sidebar", "dialog"), body.detailMode());
            UIUtils.setupChoiceBox(pageWidthChoiceBox, "web.page.width.", FXCollections.observableArrayList("centered", "full"), body.pageWidth());
            UIUtils.setupChoiceBox(listSizeChoiceBox, "web.page.view.list.size.", FXCollections.observableArrayList("compact", "standard"), body.viewListSize());
            UIUtils.setupChoiceBox(themeChoiceBox, "web.page.theme.", FXCollections.observableArrayList("system", "light", "dark"), body.theme());

            themeSettingsController.init(body.themeSettings());

            // These are the only column counts offered, so 5 can't be picked.
            cardColumnsChoiceBox.setItems(FXCollections.observableArrayList(1, 2, 3, 4, 6));
            // getValue returns an Integer, so this selects by value rather than by index: a stored
            // 4 selects the item 4, not the fifth item.
            cardColumnsChoiceBox.getSelectionModel().select(body.viewCardsColumns().getValue());
            cardColumnsChoiceBox.setConverter(TextUtils.creteStringConverter(String::valueOf));
            cardColumnsChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> body.viewCardsColumns().set(newValue));

            // The list and card settings are shown for "list" or "cards" and hidden for "table".
            listSettings.visibleProperty().bind(Bindings.or(viewChoiceBox.valueProperty().isEqualTo("list"), viewChoiceBox.valueProperty().isEqualTo("cards")));
            listSettings.managedProperty().bind(listSettings.visibleProperty());

            // Only fields whose controller reports isSorted are offered; the list is read once
            // here, so later changes in the field selector don't update it.
            sortChoiceBox.setItems(FXCollections.observableArrayList(fieldSelectionController.getFields().stream().filter(t->t.getController().isSorted()).toList()));
            // Pseudo field for sorting by creation time, identified by number -1
            FieldTemplate creationTimeSort = new FieldTemplate("creation_time", CommonStrings.getString("sort.creation_time"));
            creationTimeSort.setNumber(-1);
            sortChoiceBox.getItems().add(0, creationTimeSort);
            // If the stored number matches no offered field, creation time is selected instead, so
            // an unmatched sort field falls back to -1 once the user picks again.
            sortChoiceBox.getSelectionModel().select(sortChoiceBox.getItems().stream().
                    filter(f -> f.getNumber() == body.sortField().get()).
                    findFirst().orElse(creationTimeSort));
            sortChoiceBox.setConverter(TextUtils.creteStringConverter(FieldTemplate::getTitle));
            // Stores the chosen field's number, which is -1 for the creation-time entry.
            sortChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> body.sortField().set(newValue.getNumber()));

            // A value of 0 shows the ascending label, and any other value shows the descending
            // label.
            sortDirection.textProperty().bind(Bindings.createStringBinding(()-> body.sortDirection().get() == 0 ? CommonStrings.getString("sort.asc") : CommonStrings.getString("sort.desc"), body.sortDirection()));

            // Toggles the direction: 0 becomes 1, and any other value becomes 0.
            sortDirection.setOnAction(event -> body.sortDirection().set(body.sortDirection().get() == 0 ? 1 : 0));
            viewDescription.textProperty().bindBidirectional(body.desc());
            viewTitle.textProperty().bindBidirectional(body.title());

            editFilterButton.setOnAction(actionEvent -> openFilterDialog(library, body));
            // Shows "none" when there is no filter; otherwise it shows the "fields.count" plural
            // for the number of direct children in the root group, so three top-level conditions
            // show the text for 3.
            filterTextField.textProperty().bind(Bindings.createStringBinding(()-> body.filter().get() == null ? CommonStrings.getString("none") : TextUtils.plural("fields.count", body.filter().get().getRootGroup().getChilds().size()), body.filter()));
        }
    }


    private void openFilterDialog(LocalLibrary library, WebPagesController.WebPageViewBodyModel body){
        // Edits the stored filter, or a new one from LibraryFilter.create() when none is set,
        // against the library's fields map looked up by its UUID.
        FilterDialog filterDialog = new FilterDialog(body.filter().get() != null ? body.filter().get() : LibraryFilter.create(), ModelUtils.getFieldsMap(library.getUuid()));
        filterDialog.getController().hideFilterName();
        filterDialog.showAndWait().ifPresent(lf->{
            // A cancelled dialog leaves the filter unchanged, and a result that uses no fields is
            // stored as null, which the filter text then shows as "none".
            body.filter().set(lf.getUsedFieldUUIDs().isEmpty() ? null : lf);
        });
    }

    /**
     * Used as the field selector's filter: buttons, lookups and subheaders are excluded from the
     * view, and every other field type is allowed.
     */
    private boolean isCanBeInView(FieldTemplate f) {
        return !(f.getController() instanceof ButtonFieldController) &&
                !(f.getController() instanceof LookupFieldController) &&
                !(f.getController() instanceof SubheaderFieldController);
    }
}
