/*
 * Lets the user pick a colour theme, font family and font size, and returns them together as new
 * settings on OK, or null otherwise. Each control starts from the theme settings stored in the
 * user config.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

public class SelectThemeDialog extends Dialog<MementoThemeSettings> {

    public SelectThemeDialog(){
        MementoThemeSettings currentTheme = MementoApp.app.getUserConfigHelper().getTheme();
        ChoiceBox<MementoTheme> themeChoiceBox = new ChoiceBox<>();
        themeChoiceBox.getItems().setAll(MementoTheme.values());
        themeChoiceBox.getSelectionModel().select(currentTheme.getTheme());
        // The label key is built from the enum constant's name in lower case with the ROOT locale,
        // so a constant named DARK would look up "theme.dark" whatever the system locale.
        themeChoiceBox.setConverter(TextUtils.creteStringConverter(mementoTheme -> CommonStrings.getString("theme." + mementoTheme.name().toLowerCase(Locale.ROOT))));
        themeChoiceBox.setPrefWidth(310);

        ComboBox<String> fontFamily = new ComboBox<>();
        fontFamily.setPrefWidth(200);
        // "Default" is listed first and is selected when the stored family is null or empty; if it
        // is left selected, the literal string "Default" goes into the returned settings.
        fontFamily.getItems().add("Default");
        fontFamily.getItems().addAll(FXCollections.observableArrayList(Font.getFamilies()));
        fontFamily.getSelectionModel().select(StringUtils.defaultIfEmpty(currentTheme.getFontFamily(), "Default"));

        // The size can be chosen from 8 to 28 inclusive and starts at the stored font size.
        Spinner<Integer> fontSize = new Spinner<>(8, 28, currentTheme.getFontSize());
        fontSize.setPrefWidth(100);

        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(10);
        grid.addRow(0, new Label(CommonStrings.getString("theme")), themeChoiceBox);
        grid.addRow(1, new Label(CommonStrings.getString("field.property.font")), new HBox(10, fontFamily, fontSize));
        getDialogPane().setContent(grid);
        setTitle(CommonStrings.getString("theme"));
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        MementoApp.app.initTheme(this);
        setResultConverter(dialogButton -> {
            // Only a button with OK_DONE data builds new settings from the three controls; Cancel
            // or a null button returns null.
            ButtonBar.ButtonData data = dialogButton == null ? null : dialogButton.getButtonData();
            return data == ButtonBar.ButtonData.OK_DONE?
                    new MementoThemeSettings(themeChoiceBox.getSelectionModel().getSelectedItem(), fontFamily.getSelectionModel().getSelectedItem(), fontSize.getValue()):
                    null;
        });
    }
}
