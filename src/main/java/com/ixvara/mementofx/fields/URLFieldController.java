/*
 * Hyperlink field built on the advanced string field. Editing is always single-line, the card
 * shows the value as a clickable link opened through URIUtils, and table cells use URLTableCell.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.table.URLTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;

public class URLFieldController extends StringFieldAdvController {

    @Override
    public String getCode() {
        return "ft_web";
    }

    @Override
    public String getTitle() {
        return "field.type.hyperlink";
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        String value = getStringValue(field);
        if (!value .startsWith("http:") && !value .startsWith("https:") && !value .startsWith("ftp:")) {
            value = "http://" + value;
        }
        // Effectively final copy for the click lambdas.
        String url = value;

        FieldValueColorize colorize = getFieldValueColorize(field.getTemplate());
        // With colorizing enabled, the superclass's styled view is kept and only gets a hand
        // cursor and a click handler. Otherwise a plain 14px Hyperlink is shown.
        if (colorize.isEnabled()) {
            Node node = super.createCardView(field, parent);
            node.setCursor(Cursor.HAND);
            node.setOnMouseClicked(mouseEvent -> URIUtils.openURI(url));
            return node;
        } else {
            Hyperlink link = new Hyperlink(url);
            link.setStyle("-fx-font-size:14;");
            link.setOnAction(event -> URIUtils.openURI(url));
            return link;
        }
    }

    @Override
    protected String getEditFieldImage(EntryField field) {
        return "fth-link-2";
    }

    @Override
    protected TableCell<Entry, String> createTableCell(FieldTemplate field, AutoCompletionSuggestionProvider suggestionProvider) {
        return new URLTableCell<>();
    }

    @Override
    public String getIconId() {
        return "mdi2l-link-variant";
    }
}
