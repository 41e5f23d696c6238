/*
 * Connects a page's name, public address and publish status to the general settings section.
 * Editing the name recomputes the URL-safe path, stores it in the model and shows the root URL
 * followed by that path. Changing the status writes it to the model and calls updateWebPage at
 * once, while name and path edits are only written to the model here. The copy, open and embed
 * buttons act on the displayed address or on the enclosing tab pane.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.web.WebPageModel;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class WebPageCommonSettingsController {
    public ComboBox<Integer> pageStatus;
    public TextField pageName;
    public TextField pagePath;

    public void init(WebPagesController webPagesController, WebPagesController.WebPageModelObservable page) {
        pageName.textProperty().bindBidirectional(page.name());
        // The first address comes from the stored path rather than the name, so it matches what
        // was saved.
        pagePath.setText(webPagesController.getPageRootURL() + URIUtils.toUrlSafe(page.path().get()));
        pageStatus.setItems(FXCollections.observableArrayList(0, 1));
        pageStatus.setConverter(TextUtils.creteStringConverter(s-> CommonStrings.getString("web.page.status." + s)));
        // Any status other than STATUS_UNPUBLISHED is shown as item 1, the second option.
        pageStatus.getSelectionModel().select(page.status().get() == WebPageModel.STATUS_UNPUBLISHED ? 0 : 1);
        pageStatus.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            page.status().set(newValue);
            webPagesController.updateWebPage(page);
        });
        pageName.textProperty().addListener((observable, oldValue, newValue) -> {
            // The path is derived from the name on each keystroke, so renaming changes the page's
            // address and also the embed code bound to page.path().
            String lastPath = URIUtils.toUrlSafe(newValue);
            pagePath.setText(webPagesController.getPageRootURL() + lastPath);
            page.path().set(lastPath);
        });
    }

    public void copyPath(ActionEvent actionEvent) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(pagePath.getText());
        clipboard.setContent(content);
    }

    public void onOpenButton(ActionEvent actionEvent) {
        URIUtils.openURI(pagePath.getText());
    }

    /** Opens the Embed tab, the last tab of the form and view settings, which holds the page's embed code. */
    public void onEmbedButton(ActionEvent actionEvent) {
        // Walks up the scene graph from the status box to the nearest enclosing TabPane.
        Parent parent = pageStatus.getParent();
        while (!(parent instanceof TabPane)) parent = parent.getParent();
        ((TabPane) parent).getSelectionModel().selectLast();
    }
}
