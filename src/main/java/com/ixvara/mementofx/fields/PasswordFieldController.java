/*
 * A password variant of the advanced string field. The editor is a PasswordTextField with an eye
 * icon that toggles reveal, and the card view shows a fixed asterisk string until it is clicked.
 * Default-value options, masks and uniqueness are switched off. In tables, the raw string is
 * passed to PasswordTableCell for display, and edits are saved through setTextToContent.
 */
package com.ixvara.mementofx.fields;

import atlantafx.base.controls.PasswordTextField;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.PasswordTableCell;
import com.ixvara.mementofx.utils.TableUtils;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.kordamp.ikonli.javafx.FontIcon;

public class PasswordFieldController extends StringFieldAdvController {

	private static final String PASS_HIDE_STRING = "*******";

	@Override
	public String getTitle() {
		return "field.type.pass";
	}

	@Override
	public String getCode() {
		return "ft_psw";
	}

	@Override
	protected boolean isHaveDefaultValueOptions() {
		return false;
	}

	@Override
	protected boolean isSingleLine(FieldTemplate field) { return true; }

	@Override
	public Node createCardEdit(EntryField field, Pane parent) {
		final PasswordTextField tf  = new PasswordTextField("qwerty");
		final FontIcon icon = new FontIcon("fth-eye-off");
		icon.setCursor(Cursor.HAND);

		tf.setText(getStringValue(field));
		tf.setPromptText(field.getTemplate().getHint());

		// The icon reflects the state after the click: starting hidden with "fth-eye-off", the
		// first click shows "fth-eye" and reveals the text, and the next click reverses both.
		icon.setOnMouseClicked(e -> {
			icon.setIconLiteral(tf.getRevealPassword() ? "fth-eye-off" : "fth-eye");
			tf.setRevealPassword(!tf.getRevealPassword());
		});

		tf.setRight(icon);
		
		setEditWidth(field, tf);
		return tf;
	}

	/**
	 * The edited value is read from the password property of the control, not from its displayed
	 * text.
	 */
	@Override
	protected String getCardEditText(Node editView) {
		return ((PasswordTextField)editView).getPassword();
	}

	/**
	 * Relies on the base view being a Label. Each click compares the label with the mask string
	 * and swaps between the mask and the stored value.
	 */
	@Override
	public Node createCardView(EntryField field, Pane parent) {
		Label label = (Label) super.createCardView(field, parent);
		label.setText(PASS_HIDE_STRING);
		label.setOnMouseClicked(event -> {
			label.setText(PASS_HIDE_STRING.equals(label.getText()) ? getStringValue(field) : PASS_HIDE_STRING);
		});
		return label;
	}

	@Override
	public boolean isCanBeUnique() {
		return false;
	}

	/**
	 * The cell value is the row field's raw string, found by template UUID; committed edits go
	 * through TableUtils and setTextToContent.
	 */
	@Override
	public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
		FieldTableColumn<String> resultsColumn =
				new FieldTableColumn<>(field);
		resultsColumn.setCellValueFactory(param ->
				new SimpleObjectProperty<String>(param.getValue().getField(field.getUuid()).getStringValue())
		);
		resultsColumn.setCellFactory(param ->
				new PasswordTableCell<>());
		resultsColumn.setOnEditCommit(TableUtils.<String>createOnEditHandler(library, field,
				(v, inst) -> {
					setTextToContent(inst, v);
				}
		));
		return resultsColumn;
	}

	@Override
	public String getIconId() {
		return "mdi2f-form-textbox-password";
	}

    @Override
    protected boolean isAllowMask() {
        return false;
    }
}
