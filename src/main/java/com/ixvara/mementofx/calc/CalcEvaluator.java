/*
 * Computes a calculated field for one entry by running its expression through the JEval Evaluator
 * this class extends. The constructor registers extra functions, reads the expression and result
 * type from the template's CalcOptions and installs a CalcVariableResolver. evaluate(Entry) then
 * binds the entry's fields to that resolver, evaluates, and writes the outcome into the calculated
 * field's content. Fields are matched by their title passed through escapeVariableName, so an
 * expression names them in that lowercased, escaped form.
 */
package com.ixvara.mementofx.calc;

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
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.script.IScriptEvaluator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.sourceforge.jeval.Evaluator;

public class CalcEvaluator extends Evaluator implements IScriptEvaluator {
    private static final Logger log = Logger.getLogger(CalcEvaluator.class.getName());
    private final CalcVariableResolver variableResolver;
    /**
     * Supplies the field number that receives the result.
     */
    private FieldTemplate calcTemplate;
    /**
     * Read once in the constructor, so this instance keeps the expression it was built with.
     */
    private CalcOptions calcOptions;

    public CalcEvaluator(FieldTemplate calcTemplate) {
        super();
        optionFunctions();
        this.calcTemplate = calcTemplate;
        calcOptions = CalcOptions.fromTemplate(calcTemplate);

        variableResolver = new CalcVariableResolver();
        // The resolver is what JEval consults for variable values while evaluating.
        setVariableResolver(variableResolver);
    }

    /**
     * Makes each function callable by name inside expressions, alongside JEval's built-in ones.
     */
    private void optionFunctions() {
        putFunction(new DaysBetweenFunction());
        putFunction(new DateAddFunction());
        putFunction(new NumberToStringFunction());
        putFunction(new SecToDateFunction());
        putFunction(new SecToDateTimeFunction());
        putFunction(new SecToTimeFunction());
        putFunction(new IfFunction());
        putFunction(new SwitchFunction());
        putFunction(new NowFunction());
        putFunction(new RelativeTimeStrFunction());
        putFunction(new SecToDurationFunction());
        putFunction(new SecToDurationTextFunction());

        //
        // array math/statistic functions
        //
        putFunction(new RefSumAggregationFunction());
        putFunction(new RefAvgAggregationFunction());
        putFunction(new RefMinAggregationFunction());
        putFunction(new RefMaxAggregationFunction());

    }

    /**
     * Both the resolver and the evaluator's own variables are cleared first, so values bound for a
     * previous entry do not carry over when one instance is reused.
     */
    public void setEvaluatorVariables(Entry entry) {
        variableResolver.clear();
        clearVariables();
        List<EntryField> calcFields = entry.getFields().stream()
                .filter(f -> f.getTemplate().getController() instanceof ICalcValue)
                .collect(Collectors.toList());
        calcFields.forEach(f -> {
            final String variableName = escapeVariableName(f.getTemplate().getTitle());
            // Lowercased because escaped names are lowercase; e.g. a field titled "Price" becomes
            // "price" and is bound if "price" occurs anywhere in the expression.
            String expression = calcOptions.getExpression().toLowerCase();
            if (expression.contains(variableName)) {
                variableResolver.addField(variableName, f);
            }
            // A link field is also bound as a reference when its name is followed by '.', '?', ':'
            // or '@'.
            if (f.getTemplate().getController() instanceof LinkToEntryFieldController && (
                  expression.contains(variableName + ".") ||
                  expression.contains(variableName + "?") ||
                  expression.contains(variableName + ":") ||
                  expression.contains(variableName + "@")
                )) {
                variableResolver.addRefField(f);
            }
            // An embedded object field is bound only for the '.' and '@' forms.
            if (f.getTemplate().getController() instanceof EmbeddedObjectFieldController && (
                  expression.contains(variableName + ".") ||
                  expression.contains(variableName + "@")
                )) {
                variableResolver.addEmbeddedField(f);
            }
        });
    }

    /**
     * An empty value becomes "0" for controllers implementing IFieldDoubleValue and "" otherwise;
     * a non-empty value is cast to ICalcValue, so the controller must implement it.
     */
    public static String getCalcVariableValue(EntryField f) {
        FieldControllerBase controller = f.getTemplate().getController();
        if (controller.isEmptyValue(f)) {
            return (controller instanceof IFieldDoubleValue)?"0":"";
        } else {
            return ((ICalcValue)controller).getCalcValue(f);
        }
    }

    /**
     * Operators, brackets, quotes and backslash in a field title are replaced by '_' so the name
     * cannot be read as expression syntax.
     */
    private static Set<Character> notAllowedCalcVariableSymbols = new HashSet<> (Arrays.asList(
            new Character[] {'+','-','!','*','/','%','<','=','>','&','|','#','~','^','(',')','[',']','{', '}','"', '\'', '\\'}));

    /**
     * A leading digit is replaced, not prefixed: "1st-Price" becomes "_st-Price", then
     * "_st_Price", and finally "_st_price"; an empty name gives "".
     */
    public static String escapeVariableName(String name) {
        StringBuilder result = new StringBuilder();

        if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
            name = "_" + name.substring(1);
        }

        for (char c : name.toCharArray()) {
            if (notAllowedCalcVariableSymbols.contains(c) == false) {
                result.append(c);
            } else {
                result.append('_');
            }
        }
        return result.toString().toLowerCase();
    }

    @Override
    public void evaluate(Entry entry) {
        String strResult = null;
        Double numberResult = null;
        try {
            setEvaluatorVariables(entry);
            strResult = evaluate(calcOptions.getExpression(),
                    false, true);
            // For numeric result types the text is parsed and the string content cleared, so only
            // the number is stored; text that does not parse throws and is handled below.
            if (calcOptions.isNumericResult()) {
                numberResult = Double.parseDouble(strResult);
                strResult = null;
            }
        } catch (Exception e) {
            log.log(Level.WARNING,
                    "Can't evaluate expression: " + calcOptions.getExpression(), e);
            // Failures do not propagate: the message becomes the field's string content and the
            // number stays null.
            strResult = e.getMessage();
        }

        EntryField calcField = entry.getField(calcTemplate.getNumber());
        // Both contents are written on every path, so the one not produced is reset to null rather
        // than left from an earlier run.
        calcField.getContent().setRealContent(numberResult);
        calcField.getContent().setStringContent(strResult);
    }
}
