/*
 * Edits the script of a computed field: it loads the field's calc options into a script text area
 * and a result type choice and hands every change back through the supplied saver. Subclasses
 * decide which fields can be inserted as variables and how a variable is written into the script.
 * After a preview entry is picked, each change re-evaluates the script on that entry and shows the
 * computed value in a label. initialize must run before setScriptOptions, and the template's
 * controller has to be a ScriptFieldControllerBase because of the casts.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.PutCalcFunctionDialog;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

public abstract class ScriptFieldPropertiesControllerBase extends VBox implements Initializable {
    public TextArea scriptArea;
    public MenuButton addFieldButton;
    public Button addFunctionButton;
    public Button selectPreviewButton;
    public ChoiceBox<Integer> resultType;
    public Label preview;

    private FieldTemplate template;
    /**
     * Stays null until the user picks an entry, and recalcPreview does nothing while it is null.
     */
    private ObjectProperty<Entry> previewEntry = new SimpleObjectProperty<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Offers result types 0 to 4, each labelled with the string "field.calc.result." plus its
        // number; for example 2 uses "field.calc.result.2".
        resultType.setItems(FXCollections.observableArrayList(IntStream.range(0,5).boxed().collect(Collectors.toList())));
        resultType.setConverter(TextUtils.creteStringConverter(o -> CommonStrings.getString("field.calc.result." + o.intValue())));

        selectPreviewButton.setOnAction(this::onSelectPreviewEntry);

        addFunctionButton.setOnAction(this::onAddFunction);
    }

    /**
     * Initial values are set before each listener is added, so loading the options does not
     * trigger a save. Each listener reads the options again from the template's controller,
     * changes one property and passes the object to the saver, then refreshes the preview.
     */
    public void setScriptOptions(FieldTemplate template, Consumer<CalcOptions> saver, ILibraryFieldsGetter fieldsGetter) {
        this.template = template;

        CalcOptions options = getScriptOptions(template);

        scriptArea.setText(options.getExpression());
        scriptArea.textProperty().addListener((observable1, oldValue1, newValue1) -> {
            saver.accept(getScriptOptions(template).setExpression(newValue1));
            recalcPreview(template);
        });

        // Integer.valueOf selects the boxed item that equals one of the choice box entries.
        resultType.getSelectionModel().select(Integer.valueOf(options.getResultType()));
        resultType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            saver.accept(getScriptOptions(template).setResultType(newValue));
            recalcPreview(template);
        });

        // One menu item per field passing the subclass filter; choosing it replaces the script's
        // selection, or inserts at the caret, with that field's variable syntax.
        addFieldButton.getItems().setAll(fieldsGetter.getFields().stream()
                .filter(fieldVariableFilter())
                .map(t -> {
            MenuItem menuItem = new MenuItem(t.getTitle());
            menuItem.setGraphic(new FontIcon(t.getController().getIconId()));
            menuItem.setOnAction(event -> {
                String variable = getVariableSyntax(t);
                scriptArea.replaceSelection(variable);
            });
            return menuItem;
        }).collect(Collectors.toList()));
    }

    protected abstract Predicate<FieldTemplate> fieldVariableFilter();

    protected abstract String getVariableSyntax(FieldTemplate field);

    /**
     * The evaluator writes its result into the preview entry's field with the template's number,
     * and that field's string value becomes the preview text; onSelectPreviewEntry makes sure the
     * field exists.
     */
    private void recalcPreview(FieldTemplate template) {
        if (previewEntry.get() == null) return;
        IScriptEvaluator evaluator = ((ScriptFieldControllerBase)template.getController()).createEvaluator(template);
        evaluator.evaluate(previewEntry.get());
        preview.setText(previewEntry.get().getField(template.getNumber()).getStringValue());
    }

    private CalcOptions getScriptOptions(FieldTemplate template) {
        return ((ScriptFieldControllerBase)template.getController()).getCalcOptions(template);
    }

    /**
     * An empty Optional from the dialog leaves the script unchanged.
     */
    public void onAddFunction(ActionEvent actionEvent) {
        Optional<String> function = new PutCalcFunctionDialog().showAndWait();
        if (function.isPresent()) {
            scriptArea.replaceSelection(function.get());
        }
    }

    /**
     * Only the first selected entry is used. A default field for the template is put on it so
     * evaluation has a field to write into, and a null or empty selection changes nothing.
     */
    public void onSelectPreviewEntry(ActionEvent actionEvent) {
        List<Entry> entries = MementoApp.app.openSelectEntry(template.getLibUUID(), actionEvent);
        if (entries != null && entries.size() > 0) {
            previewEntry.set(entries.get(0));
            previewEntry.get().putField(EntryField.createDefault(template));
            recalcPreview(template);
        }
   }
}
