/*
 * Emits a script that creates an entry in the current or a given library from a map of field IDs
 * to values, optionally storing the new entry in an output variable. The map keeps insertion
 * order, which fixes the order of fields in the generated object literal and in the JSON values
 * object. The library ID, output and values round-trip through toJSON and parseJSON.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoBlockOutput;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.AutoVariable;
import com.ixvara.auto.model.ExpressionTransformer;
import com.ixvara.auto.model.IBlockOutVariable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CreateEntryBlock extends AutoBlock implements IBlockOutVariable {

    /**
     * Marker library ID that makes the script call lib() instead of libById(); isCurrentLibrary
     * treats null the same way.
     */
    public static final String CURRENT_LIBRARY = "self";

    private String libraryId = CURRENT_LIBRARY;

    private Map<String, String> values = new LinkedHashMap<>();

    private AutoBlockOutput result = new AutoBlockOutput("created_entry", false);

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        StringBuilder sb = new StringBuilder();
        String resultAlias = result.getAlias();
        if (StringUtils.isNotEmpty(resultAlias)) {
            if (!result.isShare()) {
                sb.append("var ");
            }
            sb.append(resultAlias).append(" = ");
            transformer.addVariable(resultAlias);
        }

        if (isCurrentLibrary()) {
            sb.append("lib().createByIds({\n");
        } else {
            // Any other ID is quoted into libById, so abc gives libById('abc').createByIds({.
            sb.append("libById('").append(libraryId).append("').createByIds({\n");
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            sb.append("'").append(entry.getKey()).append("' : ");
            // Values that WriteFieldBlock.isContentValue accepts become escaped string literals
            // and the rest are transformed as expressions; key f1 with content x gives 'f1' :
            // 'x',.
            if (WriteFieldBlock.isContentValue(entry.getValue())) {
                sb.append("'").append(StringEscapeUtils.escapeEcmaScript(entry.getValue())).append("'");
            } else {
                sb.append(expression(entry.getValue(), transformer));
            }
            sb.append(",");
        }
        // Every pair ends with a comma, so the last one is removed; with no pairs the last
        // character is the newline after the opening brace, so the check avoids deleting it.
        if (!values.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("\n});");
        return sb.toString();
    }

    public String getLibraryId() {
        return libraryId;
    }

    public CreateEntryBlock setLibraryId(String libraryId) {
        this.libraryId = libraryId;
        return this;
    }

    @Override
    public AutoBlockOutput getBlockOutput() {
        return result;
    }

    public CreateEntryBlock setBlockOutput(AutoBlockOutput result) {
        this.result = result;
        return this;
    }

    public void addFieldValue(String fieldId, String value) {
        values.put(fieldId, value);
    }

    /**
     * Returns the map itself, so changes made through it alter later toJSON and script output.
     */
    public Map<String, String> getValues() {
        return values;
    }

    public CreateEntryBlock setValues(Map<String, String> values) {
        this.values = values;
        return this;
    }

    public boolean isCurrentLibrary() {
        return libraryId == null || CURRENT_LIBRARY.equals(libraryId);
    }

    @Override
    public JSONObject toJSON() {
        // org.json drops a null libraryId from the JSON, and parseJSON then reads it back as null.
        JSONObject json = super.toJSON().put("output", result.toJSON()).put("libraryId", libraryId);

        JSONObject values = new JSONObject();
        for (Map.Entry<String, String> entry : this.values.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        json.put("values", values);
        return json;
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        // values is required; a missing key throws. A missing libraryId stays null, which
        // isCurrentLibrary treats as the current library.
        this.libraryId = blockJson.optString("libraryId", null);
        if (blockJson.has("output")) {
            result = AutoBlockOutput.fromJSON(blockJson.getJSONObject("output"));
        }

        JSONObject jsonValues = blockJson.getJSONObject("values");
        // Keys are added into the existing map without clearing it, so keys already present stay
        // and same-named keys are overwritten; each value must be a string or getString throws.
        jsonValues.keySet().stream().forEach(key -> values.put(key, jsonValues.getString(key)));
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.CREATE_ENTRY;
    }

    @Override
    public AutoVariable createOutputVariable() {
        // Only the literal self maps to a null library ID; a null libraryId also stays null.
        return new AutoVariable(result.getAlias(), "entry", "self".equals(libraryId) ? null : libraryId);
    }

}
