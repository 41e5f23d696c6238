/*
 * Evaluates the expression with JEval as the user types, shows the result under the field, and
 * returns that result on OK.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Dialog;
import javafx.scene.layout.VBox;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;

import org.apache.commons.lang3.StringUtils;

/**
 * Evaluates an arithmetic expression typed for a number field, starting from the field's text.
 * The result is the value on OK; OK is disabled while the expression cannot be evaluated.
 */
public class CalculatorDialog extends Dialog<Number> {

    public CalculatorDialog(String title, String text) {
        setTitle(title);
        setHeaderText(CommonStrings.getString("calculator"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        TextField expression = new TextField(StringUtils.defaultString(text));
        expression.setPrefColumnCount(25);
        Label result = new Label();
        // Recomputed on every text change; null marks an empty or invalid expression.
        ObjectBinding<Double> value = Bindings.createObjectBinding(() -> evaluate(expression.getText()), expression.textProperty());
        result.textProperty().bind(Bindings.createStringBinding(() -> value.get() != null ? "= " + value.get() : "", value));
        getDialogPane().setContent(new VBox(8, expression, result));
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // Bound to the same binding, so OK is enabled exactly when a result shows.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(value.isNull());
        setResultConverter(b -> b == ButtonType.OK ? value.get() : null);
        // Deferred so focus lands after the dialog is shown, with the caret at the end for
        // appending.
        Platform.runLater(() -> {
            expression.requestFocus();
            expression.end();
        });
    }

    /** The value of the expression, or null when it is empty or not valid. */
    public static Double evaluate(String expression) {
        if (StringUtils.isBlank(expression)) return null;
        try {
            // Commas become dots, so 1,5*2 evaluates as 1.5*2 = 3.0.
            double v = new Evaluator().getNumberResult(expression.replace(',', '.'));
            // An infinite or NaN result is rejected like an invalid expression.
            return Double.isFinite(v) ? v : null;
        } catch (EvaluationException | RuntimeException e) {
            return null;
        }
    }
}
