/*
 * Offers the available interface languages in a choice box and returns the chosen Locale on OK, or
 * null otherwise. The current language is preselected.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public class SelectLanguageDialog extends Dialog<Locale> {

    public SelectLanguageDialog(){
        Locale currentLang =  LanguageManager.GET.getLangLocale();
        // The list is sorted by each language's name as written in the current language, so the
        // order follows what the user reads.
        List<Locale> languages = Arrays.stream(LanguageManager.GET.getLanguages()).sorted(Comparator.comparing(l -> l.getDisplayLanguage(currentLang))).toList();
        ChoiceBox<Locale> langChoiceBox = new ChoiceBox<>();
        langChoiceBox.getItems().setAll(languages);
        langChoiceBox.getSelectionModel().select(currentLang);
        // Each entry shows its name in the current language, followed by its English name in
        // brackets; with a French interface, German shows as "allemand (German)".
        langChoiceBox.setConverter(TextUtils.creteStringConverter(locale -> locale.getDisplayLanguage(currentLang) + " (" + locale.getDisplayLanguage(Locale.US) + ")"));
        langChoiceBox.setPrefWidth(310);
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);
        grid.addRow(0, new Label(CommonStrings.getString("language")), langChoiceBox);
        getDialogPane().setContent(grid);
        setTitle(CommonStrings.getString("language"));
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        MementoApp.app.initTheme(this);
        setResultConverter(dialogButton -> {
            // A null button is handled before its data is read, and only the OK_DONE data returns
            // the selection; Cancel carries CANCEL_CLOSE and so yields null.
            ButtonBar.ButtonData data = dialogButton == null ? null : dialogButton.getButtonData();
            return data == ButtonBar.ButtonData.OK_DONE?langChoiceBox.getSelectionModel().getSelectedItem():null;
        });
    }
}
