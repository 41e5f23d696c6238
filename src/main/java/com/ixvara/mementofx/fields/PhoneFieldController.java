/*
 * A phone variant of the advanced string field: a single-line editor with a phone icon. The card
 * view opens a "tel:" URI built from the value. When value colouring is enabled, the coloured base
 * label becomes clickable; otherwise a hyperlink label is shown instead. Table cells use a masked
 * phone cell only when masks are allowed and a mask is configured.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.table.MaskedPhoneTableCell;
import com.ixvara.mementofx.ui.table.PhoneTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.HyperlinkLabel;

public class PhoneFieldController extends StringFieldAdvController {
	
	@Override
	public String getTitle() {
		return "field.type.phone";
	}
	
	@Override
	public String getCode() {
		return "ft_phone";
	}
	
	@Override
	protected String getEditFieldImage(EntryField field) {
		return "fth-phone";
	}

	@Override
	protected boolean isSingleLine(FieldTemplate field) { return true; }

	@Override
	public Node createCardView(EntryField field, Pane parent) {
		FieldValueColorize fieldValueColorize = getFieldValueColorize(field.getTemplate());
		if (fieldValueColorize.isEnabled()) {
			Node label = super.createCardView(field, parent);
			label.setCursor(Cursor.HAND);
			label.setOnMouseClicked(e -> URIUtils.openURI("tel:" + getStringValue(field)));
			return label;
		} else {
			// HyperlinkLabel turns text inside square brackets into a link, so wrapping the value
			// makes the whole number one clickable link.
			HyperlinkLabel linkLabel = new HyperlinkLabel("[" + getStringValue(field) + "]");
			linkLabel.setOnAction(event -> {
				URIUtils.openURI("tel:" + getStringValue(field));
			});
			return linkLabel;
		}
	}

	@Override
	protected TableCell<Entry, String> createTableCell(FieldTemplate field, StringFieldController.AutoCompletionSuggestionProvider suggestionProvider) {
		// The cast assumes this template's options are stored as StringFieldJsonOptions.
		StringFieldController.StringFieldJsonOptions options = (StringFieldController.StringFieldJsonOptions) getJsonOptions(field);

		// A mask is used only when isAllowMask permits it and the mask string is non-empty;
		// otherwise the plain phone cell is used.
		if (isAllowMask() && StringUtils.isNotEmpty(options.mask)) {
			return new MaskedPhoneTableCell<>(options.mask);
		} else {
			return new PhoneTableCell<>();
		}
	}


	@Override
	public String getIconId() {
		return "mdi2p-phone-outline";
	}
}
