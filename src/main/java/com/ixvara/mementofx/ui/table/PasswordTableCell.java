/*
 * Edits a string as a password in a PasswordTextField and, outside editing, shows one bullet per
 * character next to a checkbox that swaps in the plain text. The editor is built once, with an eye
 * icon that toggles revealing. Enter commits the field's password when editing and valid, and
 * Escape cancels. The view node is rebuilt on every non-editing update and on cancel. The checkbox
 * listener finds the label as the first child of the cell's current HBox graphic, so that child
 * order must be kept.
 */
package com.ixvara.mementofx.ui.table;

import atlantafx.base.controls.PasswordTextField;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.StringUtils;
import org.kordamp.ikonli.javafx.FontIcon;

public class PasswordTableCell<E> extends FieldTableCell<E, String> {

    private PasswordTextField passwordTextField;
    private boolean changingVisibility = false;

    public PasswordTableCell() {
        getStyleClass().add("text-field-table-cell");
        setContentDisplay(ContentDisplay.RIGHT);
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }

        if (passwordTextField == null) {
                passwordTextField = new PasswordTextField();
                FontIcon icon = new FontIcon("fth-eye-off");
                icon.setOnMouseClicked((e)->{
                    // The icon is set from the reveal state before it is flipped, so the crossed
                    // eye marks hidden text and the open eye marks revealed text.
                    icon.setIconLiteral(passwordTextField.getRevealPassword() ? "fth-eye-off" : "fth-eye");
                    passwordTextField.setRevealPassword(!passwordTextField.getRevealPassword());
                });
                passwordTextField.setRight(icon);
                validator(passwordTextField);
                passwordTextField.setOnKeyReleased(t -> {
                    if (t.getCode() == KeyCode.ESCAPE) {
                        cancelEdit();
                        t.consume();
                    } else if (t.getCode() == KeyCode.ENTER && isEditing() && isValid(passwordTextField)) {
                        // The committed value is the field's password property, read only after
                        // validation passes.
                        commitEdit(passwordTextField.getPassword());
                        t.consume();
                    }
                });
        }

        passwordTextField.setText(getItem());
        super.startEdit();
        setText(null);
        setGraphic(passwordTextField);
        passwordTextField.selectAll();
        passwordTextField.requestFocus();
    }

    /**
     * Mask character, repeated once for each character of the value.
     */
    public final static char BULLET = '\u25CF';

    private Node createViewNode() {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        Pane pane = new Pane();
        // The empty pane grows to push the checkbox to the right edge.
        HBox.setHgrow(pane, Priority.SOMETIMES);
        CheckBox passwordCheckbox = createPasswordCheckbox();
        hBox.getChildren().addAll(new Label(maskPassword(getItem())), pane, passwordCheckbox);
        hBox.setPadding(new Insets(0, 5, 0, 5));
        // The checkbox is hidden for null or empty values, which have nothing to reveal.
        passwordCheckbox.setVisible(StringUtils.length(getItem()) > 0);

        return hBox;
    }

    private CheckBox createPasswordCheckbox() {
        CheckBox openPasswordCheckbox = new CheckBox();
        openPasswordCheckbox.setFocusTraversable(false);
        openPasswordCheckbox.setCursor(Cursor.HAND);
        openPasswordCheckbox.getStyleClass().add("password-field-checkbox");
        openPasswordCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Relies on the label being child 0 of the HBox built by createViewNode.
            Label label = (Label) ((HBox) getGraphic()).getChildren().get(0);
            if (newValue) {
                label.setText(getItem());
            } else {
                label.setText(maskPassword(getItem()));
            }
        });
        return openPasswordCheckbox;
    }

    private String maskPassword(String text) {
        if (text == null) {
            return "";
        }
        // Output length equals input length, e.g. "abc" becomes three bullets.
        final int n = text.length();
        final StringBuilder passwordBuilder = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            passwordBuilder.append(BULLET);
        }
        return passwordBuilder.toString();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Cancelling rebuilds the view, so the checkbox starts unchecked and the value is masked
        // again.
        setGraphic(createViewNode());
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // A null value on a non-empty row still gets the view node, with an empty label and a
        // hidden checkbox.
        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (passwordTextField != null) {
                    passwordTextField.setText(getItem());
                }
                setText(null);
                setGraphic(passwordTextField);
            } else {
                setGraphic(createViewNode());
            }
        }
    }

}
