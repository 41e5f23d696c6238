/*
 * Shows the iframe snippet that embeds the page and copies it to the clipboard. The text is bound
 * to page.path(), so it is rebuilt whenever the path changes, for example after a rename.
 */
package com.ixvara.mementofx.controllers;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class WebPageEmbedTabController {
    public TextArea embedCode;

    /**
     * %s receives the root URL plus path; %% yields the literal percent sign; the \s keeps the
     * space after "<iframe".
     */
    public static final String EMBED_CODE = """
        <iframe\s
          src="%s?embed=true"
          width="100%%"
          height="600"
          style="border: none;">
        </iframe>""";


    public void init(WebPagesController webPagesController, WebPagesController.WebPageModelObservable page){
        embedCode.textProperty().bind(Bindings.createStringBinding(()-> String.format(EMBED_CODE, webPagesController.getPageRootURL() + page.path().get()), page.path()));
    }

    public void onCopyEmbedButton(ActionEvent actionEvent) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(embedCode.getText());
        clipboard.setContent(content);
    }
}
