/*
 * Asks for the name, category and description under which a library template is shared. On OK it
 * builds a TemplateItem from them, together with the icon id and body passed in, which pass
 * through unchanged.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.ShareLibraryTemplateService;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.stream.IntStream;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Collects what the catalog shows of a shared library template: title, description and category.
 * The result is the template to publish on OK.
 */
public class ShareTemplateDialog extends Dialog<ShareLibraryTemplateService.TemplateItem> {

    public ShareTemplateDialog(String title, String iconId, String body) {
        setTitle(CommonStrings.getString("template.share"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        TextField name = new TextField(title);
        TextArea description = new TextArea();
        description.setPrefRowCount(5);
        description.setWrapText(true);
        ChoiceBox<String> category = new ChoiceBox<>();
        // Categories are the strings "0" to "14"; the value returned is that number as text, not
        // its label.
        IntStream.range(0, 15).mapToObj(String::valueOf).forEach(category.getItems()::add);
        // Each category is shown by its localised label under "catalog.cat." plus the number, so
        // "3" shows the text for "catalog.cat.3"; when nothing is chosen, nothing is shown.
        category.setConverter(TextUtils.creteStringConverter(c -> c == null ? "" : CommonStrings.getString("catalog.cat." + c)));
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label(CommonStrings.getString("name")), name);
        grid.addRow(1, new Label(CommonStrings.getString("template.category")), category);
        grid.addRow(2, new Label(CommonStrings.getString("template.description")), description);
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // OK needs a non-empty name and a chosen category.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(name.textProperty().isEmpty()
                .or(category.valueProperty().isNull()));
        // Name and description are trimmed; Cancel gives null.
        setResultConverter(b -> b == ButtonType.OK ? new ShareLibraryTemplateService.TemplateItem(name.getText().trim(), iconId,
                description.getText().trim(), category.getValue(), body) : null);
    }
}
