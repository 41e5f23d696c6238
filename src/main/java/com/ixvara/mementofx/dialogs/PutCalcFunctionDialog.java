/*
 * Collects the names of the evaluator's built-in functions and of the program's own calculation
 * functions into one sorted list. Picking a name by double-click or with OK returns it followed by
 * empty parentheses, ready to insert into a formula.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calc.functions.DateAddFunction;
import com.ixvara.mementofx.calc.functions.DaysBetweenFunction;
import com.ixvara.mementofx.calc.functions.IfFunction;
import com.ixvara.mementofx.calc.functions.NowFunction;
import com.ixvara.mementofx.calc.functions.NumberToStringFunction;
import com.ixvara.mementofx.calc.functions.RefAvgAggregationFunction;
import com.ixvara.mementofx.calc.functions.RefMaxAggregationFunction;
import com.ixvara.mementofx.calc.functions.RefMinAggregationFunction;
import com.ixvara.mementofx.calc.functions.RefSumAggregationFunction;
import com.ixvara.mementofx.calc.functions.RelativeTimeStrFunction;
import com.ixvara.mementofx.calc.functions.SecToDateFunction;
import com.ixvara.mementofx.calc.functions.SecToDateTimeFunction;
import com.ixvara.mementofx.calc.functions.SecToDurationFunction;
import com.ixvara.mementofx.calc.functions.SecToDurationTextFunction;
import com.ixvara.mementofx.calc.functions.SecToTimeFunction;
import com.ixvara.mementofx.calc.functions.SwitchFunction;
import com.ixvara.resources.CommonStrings;

import java.util.TreeSet;
import java.util.stream.Stream;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;

/**
 * Picks a function of calculation fields: the evaluator's built-in ones and the program's own.
 * The result is the call text to insert, such as "dateAdd()".
 */
public class PutCalcFunctionDialog extends Dialog<String> {

    public PutCalcFunctionDialog() {
        setTitle(CommonStrings.getString("calc.function"));
        if (MementoApp.app != null) {
            MementoApp.app.initTheme(this);
        }
        // Sorted and deduplicated ignoring case: names that differ only in case count as one, and
        // the first one added is kept, so a built-in name wins over a program function spelled the
        // same.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // A fresh evaluator is created only to read its function table; each key is turned into a
        // string whatever its type.
        new Evaluator().getFunctions().keySet().forEach(k -> names.add(String.valueOf(k)));
        // The program's functions are created only to read their names.
        Stream.of(new DaysBetweenFunction(), new DateAddFunction(), new NumberToStringFunction(), new SecToDateFunction(),
                new SecToDateTimeFunction(), new SecToTimeFunction(), new IfFunction(), new SwitchFunction(), new NowFunction(),
                new RelativeTimeStrFunction(), new SecToDurationFunction(), new SecToDurationTextFunction(),
                new RefSumAggregationFunction(), new RefAvgAggregationFunction(), new RefMinAggregationFunction(),
                new RefMaxAggregationFunction()).map(Function::getName).forEach(names::add);
        ListView<String> list = new ListView<>();
        list.getItems().setAll(names);
        list.setPrefSize(300, 400);
        // A double-click on a selected row sets the result itself and closes the dialog, so no
        // button press is needed.
        list.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && list.getSelectionModel().getSelectedItem() != null) {
                setResult(list.getSelectionModel().getSelectedItem() + "()");
                close();
            }
        });
        getDialogPane().setContent(list);
        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
        // OK is enabled only while a row is selected, so the converter never appends the
        // parentheses to null.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        // Cancel or closing the window gives null.
        setResultConverter(b -> b == ButtonType.OK ? list.getSelectionModel().getSelectedItem() + "()" : null);
    }
}
