/*
 * A rule is a list of steps plus an optional condition and a loop, and generateJavaScript turns it
 * into one braced JavaScript block. The block holds a title comment, an optional filter
 * declaration, an "if" around the body when a condition exists, the loop header, then each enabled
 * step and the closing braces. One ExpressionTransformer is shared by the condition, the loop and
 * every step. For EACH loops the loop alias is removed from it after the body. Rules with a DEMAND
 * loop are wrapped in a named function. copy round-trips through JSON, so only what toJSON writes
 * carries over.
 */
package com.ixvara.auto.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AutoRule extends BlockContainer {

    private long id;
    /**
     * Null means no condition; toJSON then omits it and generation skips the "if".
     */
    private FilterBlock condition;

    private String title;
    private String comment;

    private boolean disabled;

    /**
     * Starts as a fresh LoopBlock; parseJSON fills this instance in place rather than replacing
     * it.
     */
    private LoopBlock loop = new LoopBlock();

    public FilterBlock getCondition() {
        return condition;
    }

    public AutoRule setCondition(FilterBlock condition) {
        this.condition = condition;
        return this;
    }

    public LoopBlock getLoop() {
        return loop;
    }

    public AutoRule setLoop(LoopBlock loop) {
        this.loop = loop;
        return this;
    }

    public long getId() {
        return id;
    }

    public AutoRule setId(long id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public AutoRule setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public AutoRule setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public String getDemandRuleFunctionName() {
        // For example, id 42 gives "demand_rule_42", so distinct ids are needed for distinct
        // function names.
        return "demand_rule_" + getId();
    }

    public void generateJavaScript(JavaScriptCodeBuilder js) {
        // singleLine keeps the title on the "//" line; a null title is printed as "null".
        js.append("// ").append(singleLine(this.getTitle())).append("\n");
        if (StringUtils.isNotEmpty(this.getComment())) {
            js.append("/* ").append(this.getComment().replace("*/", "* /")).append(" */\n");
        }

        ExpressionTransformer expressionTransformer = js.createTransformer();

        // DEMAND rules become a named function that runs when called; other loop types emit a bare
        // block that runs where it sits.
        if ((loop.getLoopType() == LoopBlock.LoopType.DEMAND)) {
            js.append("function " + getDemandRuleFunctionName() + "() ");
        }
        js.append("{\n");

        if (condition != null) {
            // A filter condition, one starting with "@{", needs its filter object declared before
            // the "if" that tests it.
            if (FilterBlock.isFilter(condition.getExpression())) {
                js.append(condition, condition.generateFilterJavaScript("entry()"));
            }
            // Passing the condition to append records the lines it produced in a LineMapper tied
            // to that block.
            js.append(condition, "if (").append(condition.generateTestJavaScript("entry()", expressionTransformer)).append(") {\n");
        }
        // For EACH loops the header opens braces that the code after the body closes.
        js.append(loop, loop.generateJavaScript(expressionTransformer));
        for (AutoBlock block : getBlocks()) {
            // Disabled steps are left out of the script entirely, and no line mapping is recorded
            // for them.
            if (block.isDisabled()) {
                continue; // block is disabled
            }
            js.append(block, block.generateJavaScript(expressionTransformer)).append("\n");
        }

        if (condition != null) {
            js.append("}");
        }

        // Closes the braces an EACH loop header left open: one for the loop, and one more when the
        // loop has its own condition. The alias is dropped from the transformer before they are
        // closed.
        if ((loop.getLoopType() == LoopBlock.LoopType.EACH)) {
            if (StringUtils.isNotEmpty(loop.getAlias())) {
                expressionTransformer.removeVariable(loop.getAlias());
            }
            js.append("}");
            if (loop.getCondition() != null) {
                js.append("}");
            }
        }

        // Closes the rule's outer brace, which is also the demand function body.
        js.append("}\n");
    }

    @Override
    public JSONObject toJSON() {
        // Starts from the "blocks" array written by BlockContainer, then adds the rule's own
        // fields.
        JSONObject jsonObject = super.toJSON();
        jsonObject.put("id", id);
        // org.json drops a key whose value is null, so a null title or comment is simply not
        // written.
        jsonObject.put("title", title);
        if (disabled) {
            jsonObject.put("disabled", true);
        }
        if (condition != null) {
            jsonObject.put("condition", condition.toJSON());
        }
        jsonObject.put("loop", loop.toJSON());
        jsonObject.put("comment", comment);
        return jsonObject;
    }

    @Override
    public void parseJSON(JSONObject jsonObject) {
        super.parseJSON(jsonObject);
        // id is required; getLong throws when it is missing. A missing title stays null.
        id = jsonObject.getLong("id");
        title = jsonObject.optString("title", null);
        // Without a default, optString gives "" for a missing comment, unlike title, which stays
        // null.
        comment = jsonObject.optString("comment");
        disabled = jsonObject.optBoolean("disabled");
        // Fields absent from the JSON keep their current values: the loop is updated in place, and
        // the condition is left as it was when there is no "condition" key.
        if (jsonObject.has("loop")) {
            loop.parseJSON(jsonObject.getJSONObject("loop"));
        }
        if (jsonObject.has("condition")) {
            condition = new FilterBlock();
            condition.parseJSON(jsonObject.getJSONObject("condition"));
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    public AutoRule setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public AutoRule copy() {
        // A fresh rule filled from this rule's JSON gets new block objects, so editing the copy
        // does not change this rule.
        AutoRule autoRule = new AutoRule();
        autoRule.parseJSON(this.toJSON());
        return autoRule;
    }

    @Override
    public void blocksTraverse(Consumer<AutoBlock> consumer) {
        // Visits the body steps first, then the loop, then the condition if one is set.
        super.blocksTraverse(consumer);
        loop.blocksTraverse(consumer);
        if (condition != null) {
            condition.blocksTraverse(consumer);
        }
    }

    private static String singleLine(String text) {
        // Covers \r and \n plus the two Unicode separators that JavaScript also treats as line
        // ends.
        return text == null ? null : text.replaceAll("[\\r\\n\\u2028\\u2029]", " ");
    }

    public List<AutoBlock> previouseBlocks(AutoBlock autoBlock) {
        List<AutoBlock> result = new ArrayList<>();
        // indexOf uses equals, so the first matching block decides. A block not in the list (-1)
        // or the first block (0) yields an empty list; index 2 returns the first two blocks.
        int index = getBlocks().indexOf(autoBlock);
        if (index > 0) {
            result.addAll(getBlocks().subList(0, index));
        }
        return result;
    }

    public Collection<? extends AutoVariable> getGlobalVariables() {
        List<AutoVariable> variables = new ArrayList<>();
        // Only top-level steps are checked, not the loop or the condition; steps without the
        // output interface, without an output, or returning no variable are skipped.
        for (AutoBlock block : getBlocks()) {
            if (block instanceof IBlockOutVariable) {
                AutoBlockOutput output = ((IBlockOutVariable) block).getBlockOutput();
                if ((output != null) && output.isShare()) {
                    AutoVariable ov = ((IBlockOutVariable) block).createOutputVariable();
                    if (ov != null) {
                        variables.add(ov);
                    }
                }
            }
        }
        return variables;
    }
}
