/*
 * Builds a Google Charts DataTable in its JSON literal form and prints it with toString as
 * {"cols":[...],"rows":[...]}. Columns are added with a label and a type. Rows are added
 * afterwards, and each value is converted according to the type of the column at the same
 * position, so every column must exist before the first row. Per-column formatters add an "f"
 * display string beside each "v" value. Colors and a free-form user data object are held alongside
 * for renderers to read back when they build chart options.
 */
package com.ixvara.mementofx.charts.google;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartDataTable {
    /**
     * Each constant's name is written verbatim as a column's "type" and read back through valueOf
     * in addRow, so renaming a constant changes the JSON and breaks that lookup. string and number
     * have no writer, so their values pass through unchanged.
     */
    public enum ChartDataType {
        string,
        number,
        date(new DateGoogleChartDataWriter()),
        datetime(new DateTimeGoogleChartDataWriter()),
        timeofday(new TimeGoogleChartDataWriter());

        /**
         * Stays null for string and number, which addRow treats as "no conversion".
         */
        IGoogleChartDataWriter _dataWriter;

        ChartDataType(){}
        ChartDataType(IGoogleChartDataWriter dataWriter){
            _dataWriter = dataWriter;
        }

        IGoogleChartDataWriter getDataWriter(){
            return _dataWriter;
        }
    }

    /**
     * Turns a raw cell value into what the cell's "v" field should hold.
     */
    public interface IGoogleChartDataWriter {
        Object toGoogleDataType(Object o);
    }

    public interface IGoogleChartDataFormatter {
        String format(Object o);
    }

    public interface IGoogleChartDataTypeOwner {
        ChartDataType getChartDataType();
    }

    private JSONArray _cols = new JSONArray();
    private JSONArray _rows = new JSONArray();
    /**
     * Keyed by column index and looked up once per cell in addRow.
     */
    private final Map<Integer, IGoogleChartDataFormatter> _formatters = new HashMap<>();
    private Object _customUserData;
    private List<Integer> _colors;

    public List<Integer> getColors() {
        return _colors;
    }

    public ChartDataTable setColors(List<Integer> colors) {
        _colors = colors;
        return this;
    }

    /**
     * The enum name becomes the "type" field, and addRow later resolves the value writer from it.
     */
    public void addCol(String title, ChartDataType type) {
        try {
            JSONObject col = new JSONObject();
            col.put("label", title);
            col.put("type", type.name());
            _cols.put(col);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getColTitle(int index) throws JSONException {
        return _cols.getJSONObject(index).getString("label");
    }

    /**
     * Values match columns by position. Passing more values than there are columns makes
     * getJSONObject throw, which is rethrown as RuntimeException. Passing fewer values gives a row
     * with fewer cells.
     */
    public void addRow(Object ... objects){
        try {
            JSONObject row = new JSONObject();
            JSONArray rowArray = new JSONArray();
            for (int i = 0; i < objects.length; i++) {
                JSONObject val = new JSONObject();
                String  type = _cols.getJSONObject(i).getString("type");
                // Converts the stored type string back to the enum to find its writer.
                IGoogleChartDataWriter dataWriter = ChartDataType.valueOf(type).getDataWriter();
                Object value = objects[i];
                if(dataWriter != null){
                    val.put("v", dataWriter.toGoogleDataType(value));
                }
                else if(value instanceof Double){
                    if(Double.isInfinite((Double)value)){
                        val.put("v", "infinity");
                    }
                    else if(Double.isNaN((Double)value)){
                        val.put("v", "NaN");
                    }
                    else {
                        val.put("v", value);
                    }
                }
                else{
                    val.put("v", value);
                }
                // The formatter gets the raw value, not the converted one. A null result leaves
                // out "f".
                IGoogleChartDataFormatter formatter = _formatters.get(i);
                if(formatter != null){
                    String fValue = formatter.format(value);
                    if(fValue != null){
                        val.put("f", fValue);
                    }
                }

                rowArray.put(val);
            }
            row.put("c", rowArray);
            _rows.put(row);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void setFormatter(int colIndex, IGoogleChartDataFormatter formatter){
        _formatters.put(colIndex, formatter);
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("cols", _cols);
            json.put("rows", _rows);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json.toString();
    }

    /**
     * Calendar.MONTH is zero-based, which matches the JavaScript Date string form that Google
     * Charts parses. For example, 5 March 2021 becomes "Date(2021,2,5)". Non-Date values pass
     * through. The calendar uses the default time zone.
     */
    private static class DateGoogleChartDataWriter implements IGoogleChartDataWriter {
        @Override
        public Object toGoogleDataType(Object o) {
            if(o != null && o instanceof Date ){
                Calendar cal = DateUtils.toCalendar((Date)o);
                return "Date("+cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + cal.get(Calendar.DAY_OF_MONTH)+")";
            }
            return o;
        }
    }

    /**
     * Adds the hour and minute and drops seconds, so 5 March 2021 14:30:45 becomes
     * "Date(2021,2,5,14,30)".
     */
    private static class DateTimeGoogleChartDataWriter implements IGoogleChartDataWriter {
        @Override
        public Object toGoogleDataType(Object o) {
            if(o != null && o instanceof Date ){
                Calendar cal = DateUtils.toCalendar((Date)o);
                return "Date("+cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + cal.get(Calendar.DAY_OF_MONTH) + "," + cal.get(Calendar.HOUR_OF_DAY) + "," + cal.get(Calendar.MINUTE)+")";
            }
            return o;
        }
    }

    /**
     * Reads an Integer as a count of seconds and returns a timeofday array [hours, minutes,
     * seconds, ms] with the last two zero. For example, 5430 gives hours 1 and minutes 5430/60 −
     * 60 = 30, so [1,30,0,0]. Leftover seconds are dropped, and values of 86400 or more give hours
     * of 24 or more.
     */
    private static class TimeGoogleChartDataWriter implements IGoogleChartDataWriter {
        @Override
        public Object toGoogleDataType(Object o) {
            if(o != null && o instanceof Integer ){
                JSONArray array = new JSONArray();
                int numberSecond = (Integer) o;
                int hours = numberSecond / 3600;
                array.put((hours));
                array.put((numberSecond / 60 - 60 * hours));
                array.put(0);
                array.put(0);
                return array;
            }
            return o;
        }
    }

    /**
     * GoogleNColumnChartRenderer stores a Pair of axis titles here.
     */
    public Object getCustomUserData() {
        return _customUserData;
    }

    public void setCustomUserData(Object _customUserData) {
        this._customUserData = _customUserData;
    }
}
