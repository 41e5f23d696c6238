/*
 * Sets up the settings screen for a form page. The base class first wires the shared tabs, then
 * this class binds the title, description, success message, field-label style, theme and
 * background settings to the form body. All of that is skipped when the page body is not a
 * WebPageFormBodyModel.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class WebPageFormSettingsController extends WebPageSettingsControllerBase{

    public TextArea formDescription;
    public TextArea formSuccessMessage;
    public ChoiceBox<Integer> fieldLabelChoiceBox;
    public TextField formTitle;
    public ChoiceBox<String> themeChoiceBox;
    public WebPageThemeSettingsController themeSettingsController;

    /**
     * Used as the field selector's filter: only fields whose controller is an IImportedField or a
     * SubheaderFieldController can be placed on the form.
     */
    private boolean isCanBeInForm(FieldTemplate f) {
        return f.getController() instanceof IImportedField || f.getController() instanceof SubheaderFieldController;
    }

    @Override
    public void init(LocalLibrary library, WebPagesController webPagesController, WebPagesController.WebPageModelObservable page){
        // Runs first, so the common, access and embed tabs are wired even when the body check
        // below fails.
        super.init(library, webPagesController, page);
        if(page.body().get() instanceof WebPagesController.WebPageFormBodyModel body) {
            fieldSelectionController.init(library, body.fields(), "sort.available_fields", "report.fields.display", this::isCanBeInForm);

            formDescription.textProperty().bindBidirectional(body.desc());
            formTitle.textProperty().bindBidirectional(body.title());
            formSuccessMessage.textProperty().bindBidirectional(body.success());
            fieldLabelChoiceBox.setItems(FXCollections.observableArrayList(0, 1));
            fieldLabelChoiceBox.setConverter(TextUtils.creteStringConverter(i -> CommonStrings.getString("web.page.form.field.label." + i)));
            // The stored value is selected before the listener is attached, so it is not written
            // back; items 0 and 1 take their labels from "web.page.form.field.label.0" and ".1".
            fieldLabelChoiceBox.getSelectionModel().select(body.fieldLabel().get());
            fieldLabelChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> body.fieldLabel().set(newValue));

            UIUtils.setupChoiceBox(themeChoiceBox, "web.page.theme.", FXCollections.observableArrayList("system", "light", "dark"), body.theme());

            themeSettingsController.init(body.themeSettings());
        }
    }
}
