/*
 * Emits a script that folds every item of an EACH loop into one result variable. The constructor
 * turns the inherited LoopBlock into an EACH loop over entries with alias aggItem;
 * generateJavaScript writes the result initializer, the inherited loop and if headers, one
 * accumulate statement per item, the closing braces and, for AVG, a final division. The
 * aggregation type, value expression and output round-trip through JSON on top of the loop fields.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlockOutput;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.AutoVariable;
import com.ixvara.auto.model.ExpressionTransformer;
import com.ixvara.auto.model.IBlockOutVariable;
import com.ixvara.auto.model.LoopBlock;

import org.json.JSONObject;

public class AggregationBlock extends LoopBlock implements IBlockOutVariable {

    @Override
    public AutoVariable createOutputVariable() {
        return new AutoVariable(result.getAlias());
    }

    public static enum AggregationType {
        SUM, AVG, MAX, MIN, COUNT, JOIN
    }

    public AggregationBlock() {
        setLoopType(LoopBlock.LoopType.EACH);
        setEachClass("entry");
        setAlias("aggItem");
    }

    private AggregationType aggregationType = AggregationType.SUM;

    /**
     * Script expression evaluated for each item; COUNT does not use it.
     */
    private String value;

    private AutoBlockOutput result = new AutoBlockOutput("aggregation_result", false);

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        StringBuilder sb = new StringBuilder();
        String resultAlias = result.getAlias();
        if (!result.isShare()) {
            sb.append("var ");
        }
        sb.append(resultAlias);
        // JOIN starts from an empty string, so += concatenates values with no separator: items a
        // and b give ab.
        if (aggregationType == AggregationType.JOIN) {
            sb.append(" = ''\n");
        } else if (aggregationType == AggregationType.AVG) {
            sb.append(" = 0\n");
            // AVG keeps a second variable, named after the result with a _counter suffix, that
            // counts the items summed.
            sb.append("var ").append(resultAlias).append("_counter = 0\n");
        } else if (aggregationType == AggregationType.MIN || aggregationType == AggregationType.MAX) {
            // MIN and MAX start as undefined so that the first item always becomes the minimum or maximum.
            sb.append(" = undefined\n");
        } else {
            sb.append(" = 0\n");
        }
        transformer.addVariable(resultAlias);
        // The inherited code opens the for block and, with a condition, an if block; both are
        // closed below.
        sb.append(super.generateJavaScript(transformer));
        if (aggregationType == AggregationType.SUM || aggregationType == AggregationType.AVG || aggregationType == AggregationType.JOIN) {
            // With SUM, alias aggregation_result and no condition the full script is var
            // aggregation_result = 0, the for header over aggItem, aggregation_result += the
            // transformed value, then a closing brace.
            sb.append(resultAlias).append(" += ").append(expression(value, transformer)).append("\n");
        } else if (aggregationType == AggregationType.COUNT) {
            sb.append(resultAlias).append("++\n");
        } else if (aggregationType == AggregationType.MAX) {
            // let scopes _current_value to one iteration, so declaring it again on each pass is
            // allowed.
            sb.append("let _current_value = ").append(expression(value, transformer)).append("\n");
            sb.append("if (").append(resultAlias).append(" === undefined || _current_value > ").append(resultAlias).append(") { ").append(resultAlias).append(" = ").append("_current_value ").append("}\n");
        } else if (aggregationType == AggregationType.MIN) {
            sb.append("let _current_value = ").append(expression(value, transformer)).append("\n");
            sb.append("if (").append(resultAlias).append(" === undefined || _current_value < ").append(resultAlias).append(") { ").append(resultAlias).append(" = ").append("_current_value ").append("}\n");
        }

        if (aggregationType == AggregationType.AVG) {
            sb.append(resultAlias).append("_counter++\n");
        }

        sb.append("}");
        // Mirrors LoopBlock, which opens the if block only when a condition is set.
        if (getCondition() != null) {
            sb.append("}");
        }
        if (aggregationType == AggregationType.AVG) {
            // Runs after the loop closes; with no items this is 0/0, which JavaScript evaluates to
            // NaN.
            sb.append("\n").append(resultAlias).append(" = ").append(resultAlias).append("/").append(resultAlias).append("_counter");
        }
        return sb.toString();
    }

    public AggregationType getAggregationType() {
        return aggregationType;
    }

    public AggregationBlock setAggregationType(AggregationType aggregationType) {
        this.aggregationType = aggregationType;
        return this;
    }

    @Override
    public AutoBlockOutput getBlockOutput() {
        return result;
    }

    public AggregationBlock setBlockOutput(AutoBlockOutput result) {
        this.result = result;
        return this;
    }

    public String getValue() {
        return value;
    }

    public AggregationBlock setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.AGGREGATION;
    }

    @Override
    public JSONObject toJSON() {
        return super.toJSON().put("value", value).put("output", result.toJSON()).put("aggregation_type", aggregationType.name());
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        value = blockJson.optString("value");
        if (blockJson.has("output")) {
            result = AutoBlockOutput.fromJSON(blockJson.getJSONObject("output"));
        }
        // aggregation_type is required and must name an AggregationType constant, otherwise
        // parsing throws.
        aggregationType = AggregationType.valueOf(blockJson.getString("aggregation_type"));
    }
}
