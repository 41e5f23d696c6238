/*
 * Describes an AI question step: generateJavaScript emits a chained ai() call that optionally sets
 * a system prompt and a model, then asks the prompt and stores the answer in the output variable.
 * The output alias is registered with the transformer and exposed through createOutputVariable.
 * The prompts, model and output settings round-trip through toJSON and parseJSON.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoBlockOutput;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.AutoVariable;
import com.ixvara.auto.model.ExpressionTransformer;
import com.ixvara.auto.model.IBlockOutVariable;

import org.json.JSONObject;

public class AIAskBlock extends AutoBlock implements IBlockOutVariable {

    public static final String DEFAULT_MODEL = "gpt-4o-mini";

    private AutoBlockOutput result = new AutoBlockOutput("ai_answer", false);

    private String prompt;
    private String systemPrompt;
    private String model;

    public AIAskBlock() {
    }

    public AIAskBlock(String model, String prompt, AutoBlockOutput result) {
        this.model = model;
        this.prompt = prompt;
        this.result = result;
    }

    /**
     * True only for three fixed model names; a null or any other model gives false.
     */
    public boolean isFreeModel() {
        return "gpt-4o-mini".equals(model) || "gpt-4.1-nano".equals(model) || "gpt-4.1-mini".equals(model);
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        StringBuilder sb = new StringBuilder();

        // A shared output omits var, so the statement assigns to the variable instead of declaring
        // it.
        if (!result.isShare()) {
            sb.append("var ");
        }
        // For alias ai_answer, unshared, model gpt-4o-mini and no system prompt the script reads
        // var ai_answer=ai(), then .model('gpt-4o-mini'), then .ask(...) with the transformed
        // prompt.
        sb.append(result.getAlias()).append("=").append("ai()");

        // Only null skips these calls; parseJSON turns missing keys into empty strings, which
        // still emit .system() and .model('').
        if (systemPrompt != null) {
            sb.append(".system(").append(expression(systemPrompt, transformer)).append(")\n");
        }
        if (model != null) {
            sb.append(".model('").append(model).append("')\n");
        }
        sb.append(".ask(").append(expression(prompt, transformer)).append(")");

        transformer.addVariable(result.getAlias());
        return sb.toString();
    }

    public String getPrompt() {
        return prompt;
    }

    public AIAskBlock setPrompt(String prompt) {
        this.prompt = prompt;
        return this;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public AIAskBlock setSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
        return this;
    }

    public String getModel() {
        return model;
    }

    public AIAskBlock setModel(String model) {
        this.model = model;
        return this;
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.AI_ASK;
    }

    @Override
    public AutoVariable createOutputVariable() {
        return new AutoVariable(result.getAlias());
    }

    @Override
    public AutoBlockOutput getBlockOutput() {
        return result;
    }

    @Override
    public JSONObject toJSON() {
        return super.toJSON().put("prompt", prompt).put("systemPrompt", systemPrompt).put("model", model).put("output", result.toJSON());
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        prompt = blockJson.optString("prompt");
        systemPrompt = blockJson.optString("systemPrompt");
        model = blockJson.optString("model");
        // Without an output key the existing output settings are kept.
        if (blockJson.has("output")) {
            result = AutoBlockOutput.fromJSON(blockJson.getJSONObject("output"));
        }
    }
}
