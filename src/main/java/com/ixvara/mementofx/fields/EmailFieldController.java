/*
 * Treats the field as a single-line email string whose card view opens a mailto: URI built from
 * the field's text. When value colorizing is enabled, the inherited view is reused with a hand
 * cursor and a click handler. Otherwise a HyperlinkLabel shows the address as a link. Table cells
 * use the masked email cell only when masks are allowed and a mask is set.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.table.EmailTableCell;
import com.ixvara.mementofx.ui.table.MaskedEmailTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.HyperlinkLabel;

public class EmailFieldController extends StringFieldAdvController {
    @Override
    public String getTitle() {
        return "field.type.email";
    }

    @Override
    public String getCode() {
        return "ft_email";
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    protected String getEditFieldImage(EntryField field) {
        return "fth-mail";
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        var colorize = getFieldValueColorize(field.getTemplate());
        if (colorize.isEnabled()) {
            Node node = super.createCardView(field, parent);
            node.setCursor(Cursor.HAND);
            node.setOnMouseClicked(mouseEvent -> URIUtils.openURI("mailto:" + getStringValue(field)));
            return node;
        }
        // HyperlinkLabel renders text inside square brackets as a link, so wrapping the whole
        // address makes all of it clickable.
        HyperlinkLabel label = new HyperlinkLabel("[" + getStringValue(field) + "]");
        label.setOnAction(event -> URIUtils.openURI("mailto:" + getStringValue(field)));
        return label;
    }

    @Override
    protected TableCell<Entry, String> createTableCell(FieldTemplate field, StringFieldController.AutoCompletionSuggestionProvider suggestionProvider) {
        var options = (StringFieldController.StringFieldJsonOptions) getJsonOptions(field);
        if (isAllowMask() && StringUtils.isNotEmpty(options.mask)) {
            return new MaskedEmailTableCell<>(options.mask);
        } else {
            return new EmailTableCell<>();
        }
    }

    @Override
    public String getIconId() {
        return "mdi2e-email-outline";
    }
}
