/*
 * Binds an autofill source item's rules to a mapping list, an optional language choice and, for
 * JavaScript sources, a script box. init must run before any handler: it shows each mapping as a
 * source field title and a field title, enables Test only for stored libraries, and wires the
 * language and script editors to write back through the source item. Adding a mapping goes through
 * a separate dialog whose result is added to the source item, after which refresh rereads the
 * rules' map.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.TestScriptDataSourceDialog;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.util.Pair;

/**
 * Edits the autofill rules of a source (views edit_autofill_options.fxml and, for a script
 * source, edit_script_autofill_options.fxml): which source field fills which field, the language,
 * and a script source's script. Every change is saved into the rules at once.
 */
public class EditAutofillController {
    @FXML public ListView<Map.Entry<String, String>> mappingList;
    @FXML public Button deleteButton;
    @FXML public Button testButton;
    @FXML public ChoiceBox<String> lang;
    @FXML public TextArea script;

    private EditLibraryFieldsController.AutofillSourceItem sourceItem;
    private List<FieldTemplate> templates;

    public void init(EditLibraryFieldsController.AutofillSourceItem sourceItem, List<FieldTemplate> templates) {
        this.sourceItem = sourceItem;
        this.templates = templates;
        mappingList.setCellFactory(l -> new ListCell<>() {
            @Override
            protected void updateItem(Map.Entry<String, String> item, boolean empty) {
                super.updateItem(item, empty);
                // Each row reads source field → field, falling back to the raw code or number when
                // no title is found.
                setText(empty || item == null ? null : sourceFieldTitle(item.getKey()) + "  →  " + fieldTitle(item.getValue()));
            }
        });
        refresh();
        deleteButton.disableProperty().bind(mappingList.getSelectionModel().selectedItemProperty().isNull());
        // The test looks the library up in the store, so a library not saved yet cannot be tested.
        testButton.setDisable(!Database.DB.libraries().containsKey(sourceItem.template.getLibUUID()));
        // When the source has no language option the box is both hidden and unmanaged, so it takes
        // no space in the layout.
        boolean langOption = sourceItem.source.isSupportLangOption();
        lang.setVisible(langOption);
        lang.setManaged(langOption);
        if (langOption) {
            lang.getItems().setAll(sourceItem.source.listLanguages());
            // The current language is resolved by the rules against the source's list of
            // languages.
            lang.setValue(sourceItem.rules.getLang(sourceItem.source.listLanguages()));
            lang.valueProperty().addListener((o, ov, nv) -> sourceItem.setLang(nv));
        }
        script.setVisible(isScript());
        script.setManaged(isScript());
        if (isScript()) {
            script.setText(JavaScriptSource.ScriptOptions.fromRules(sourceItem.rules).script);
            // The script is saved when the box loses focus, not on every keystroke; onTest saves
            // it too, since Test may be pressed while the box still has focus.
            script.focusedProperty().addListener((o, ov, focused) -> {
                if (!focused) saveScript();
            });
        }
    }

    private void saveScript() {
        // The options are read back from the rules so every other script option is kept and only
        // the script text is replaced.
        JavaScriptSource.ScriptOptions options = JavaScriptSource.ScriptOptions.fromRules(sourceItem.rules);
        options.script = script.getText();
        sourceItem.setRulesOptions(options.toJson());
    }

    private boolean isScript() {
        return sourceItem.source instanceof JavaScriptSource;
    }

    private String sourceFieldTitle(String key) {
        // The key is reduced to its field code and matched against the source's desktop fields; a
        // code with no match is shown as the code itself.
        String code = AutoFillSourceBase.extractFieldCode(key);
        return sourceItem.source.listDesktopSourceFields(sourceItem.rules).stream().filter(f -> code.equals(f.getId()))
                .map(f -> sourceItem.source.getSourceFieldTitleConverter().toString(f)).findFirst().orElse(code);
    }

    private String fieldTitle(String number) {
        // Fields are matched by their number as text, since the map's values are strings.
        return templates.stream().filter(t -> Objects.equals(String.valueOf(t.getNumber()), number))
                .map(FieldTemplate::getTitle).findFirst().orElse(number);
    }

    private void refresh() {
        // The entries are copied, so the list view does not hold the rules' live entry set.
        mappingList.getItems().setAll(List.copyOf(sourceItem.rules.getAutofillMap().entrySet()));
    }

    public void onAddField(ActionEvent actionEvent) {
        FXMLLoaderHelper<AddAutofillSourceFieldDialogController> loader = new FXMLLoaderHelper<>("/views/add_autofill_source_field_dialog.fxml");
        loader.getController().init(sourceItem.source, sourceItem.rules, templates, isScript());
        Dialog<Pair<String, Integer>> dialog = new Dialog<>();
        dialog.setTitle(CommonStrings.getString("autofill.add_field"));
        dialog.getDialogPane().setContent(loader.getLayout());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // OK follows the dialog controller's disable binding, so it can only be pressed when that
        // controller allows a result.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(loader.getController().getDisableBinding());
        // Any button other than OK yields null, so ifPresent below runs only on OK.
        dialog.setResultConverter(b -> b == ButtonType.OK ? loader.getController().getResult() : null);
        MementoApp.app.initTheme(dialog);
        dialog.showAndWait().ifPresent(p -> {
            // The pair's key is the source field key and its value the field number.
            sourceItem.add(p.getKey(), p.getValue());
            refresh();
        });
    }

    public void onDeleteField(ActionEvent actionEvent) {
        // The Delete button is disabled without a selection, so the selected entry is not null
        // here.
        sourceItem.remove(mappingList.getSelectionModel().getSelectedItem().getKey());
        refresh();
    }

    public void onTest(ActionEvent actionEvent) {
        if (isScript()) {
            saveScript();
        }
        new TestScriptDataSourceDialog(sourceItem.rules, sourceItem.template.getLibUUID()).show();
    }
}
