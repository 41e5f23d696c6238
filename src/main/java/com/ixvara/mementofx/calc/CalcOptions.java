/*
 * Holds a calculated field's settings (expression, result type, decimal scale, real-time flag and
 * library ids) as a Gson-serialised object with short JSON keys, plus static helpers that turn a
 * numeric result into a display Format or value according to its result type. The setters return
 * this for chaining, and setExpression also recomputes the real-time flag.
 */
package com.ixvara.mementofx.calc;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CalcOptions {
    /**
     * Result type codes stored under "res"; every code except RESULT_TYPE_STRING counts as
     * numeric, and the two date codes as dates.
     */
    public static final int RESULT_TYPE_REAL = 0;
    public static final int RESULT_TYPE_INT = 1;
    public static final int RESULT_TYPE_DATE = 2;
    public static final int RESULT_TYPE_DATE_TIME = 3;
    public static final int RESULT_TYPE_STRING = 4;

    /**
     * REAL rounds half-up to realScale fraction digits, e.g. 1.25 with scale 1 shows as 1.3; INT
     * rounds half-up to a whole number; an unknown code throws.
     */
    public static Format createDoubleResultFormat(int formatType, int realScale, FieldTemplate template) {
        switch (formatType) {
            case RESULT_TYPE_REAL: {
                NumberFormat realFormat = NumberFormat.getNumberInstance();
                realFormat.setRoundingMode(RoundingMode.HALF_UP);
                realFormat.setMaximumFractionDigits(realScale);
                return realFormat;
            }
            case RESULT_TYPE_INT: {
                NumberFormat intFormat = NumberFormat.getIntegerInstance();
                intFormat.setRoundingMode(RoundingMode.HALF_UP);
                return intFormat;
            }
            // DateFormat accepts a Number as milliseconds, which customizeResultDouble supplies
            // for the date types.
            case RESULT_TYPE_DATE:
                return DateFormat.getDateInstance();
            case RESULT_TYPE_DATE_TIME:
                return DateFormat.getDateTimeInstance();
            case RESULT_TYPE_STRING:
                return NumberFormat.getNumberInstance();
            default:
                throw new RuntimeException("Unknown format type " + formatType);
        }
    }

    /**
     * Results are read as seconds for the date types: 1.5 becomes 1 by longValue, then 1000 ms;
     * INT rounds with Math.round, so 2.5 gives 3 and -2.5 gives -2.
     */
    public static Object customizeResultDouble(Double value, int formatType) {
        switch (formatType) {
            case RESULT_TYPE_INT:
                return Math.round(value);
            case RESULT_TYPE_DATE:
            case RESULT_TYPE_DATE_TIME:
                return value.longValue()*1000;
            default:
                return value;
        }
    }


    private @SerializedName("expr") String expression;
    private @SerializedName("res") int resultType;
    /**
     * Up to five fraction digits unless set otherwise.
     */
    private @SerializedName("s") int realScale = 5;
    /**
     * Only recomputed by setExpression; when Gson fills the fields directly, the stored
     * "real_time" value is kept as it is.
     */
    private @SerializedName("real_time") boolean realTime;
    private @SerializedName("libs") List<String> libs = new ArrayList<>();

    public CalcOptions() {}

    /**
     * True when the expression calls now( or relativeTimeStr(, whose values change with the clock.
     */
    private void checkHaveRealTimeFunction() {
        realTime = expression != null &&
                (expression.contains("now(") || expression.contains("relativeTimeStr("));
    }

    public String getExpression() {
        return expression;
    }
    public int getResultType() {
        return resultType;
    }
    public int getRealScale() {
        return realScale;
    }
    public boolean isRealTime() {
        return realTime;
    }
    public boolean isNumericResult() {
        return resultType != RESULT_TYPE_STRING;
    }
    public boolean isDateResult() {
        return resultType == RESULT_TYPE_DATE || resultType == RESULT_TYPE_DATE_TIME;
    }
    public List<String> getLibs() { return libs; }

    /**
     * The template's controller must be a ScriptFieldControllerBase, otherwise the cast throws.
     */
    public static CalcOptions fromTemplate(FieldTemplate t) {
        return ((ScriptFieldControllerBase)t.getController()).getCalcOptions(t);
    }

    public CalcOptions setExpression(String expression) {
        this.expression = expression;
        checkHaveRealTimeFunction();
        return this;
    }

    public CalcOptions setResultType(int resultType) {
        this.resultType = resultType;
        return this;
    }

    public CalcOptions setRealScale(int realScale) {
        this.realScale = realScale;
        return this;
    }

    public CalcOptions setLibs(List<String> libs) {
        this.libs = libs;
        return this;
    }
}
