/*
 * Holds the ordered list of rules and produces the whole script. It first writes a "var" line for
 * each shared output across all rules, then each enabled rule in list order. parseJSON appends
 * rules from a {"rules": [...]} document without clearing existing ones, and toJSON writes the
 * same shape back. getDemandsRules picks the enabled rules that are emitted as named functions.
 */
package com.ixvara.auto.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoRules {

    private final List<AutoRule> rules = new ArrayList<>();

    public List<AutoRule> getRules() {
        return rules;
    }

    public void addRule(AutoRule rule) {
        rules.add(rule);
    }

    public AutoRule getRuleById(long id) {
        // Linear search: with duplicate ids the first rule in the list wins, and null means no
        // match.
        for (AutoRule rule : rules) {
            if (rule.getId() == id) {
                return rule;
            }
        }
        return null;
    }

    public void generateJavaScript(JavaScriptCodeBuilder script) {
        // Globals are collected from all rules, disabled ones included. For example, two rules
        // that both share "total" produce two "var total" lines, which JavaScript accepts.
        for (AutoVariable autoVariable : getGlobalVariables()) {
            script.append("var ").append(autoVariable.name).append("\n");
        }

        for (AutoRule rule : rules) {
            if (!rule.isDisabled()) {
                rule.generateJavaScript(script);
                script.append("\n");
            }
        }
    }

    public void parseJSON(String data) {
        JSONObject json = new JSONObject(data);
        // A document without "rules" leaves the list unchanged. A malformed rule throws part way
        // through, and the rules read before it stay added.
        if (json.has("rules")) {
            JSONArray ruleArray = json.getJSONArray("rules");
            for (int i = 0; i < ruleArray.length(); ++i) {
                AutoRule rule = new AutoRule();
                rule.parseJSON(ruleArray.getJSONObject(i));
                rules.add(rule);
            }
        }
    }

    public JSONObject toJSON() {
        JSONArray rulesJsonArray = new JSONArray();
        for (AutoRule rule : rules) {
            rulesJsonArray.put(rule.toJSON());
        }
        return new JSONObject().put("rules", rulesJsonArray);
    }

    public List<BlockContainer> getBlockContainers() {
        // Returns a new list, so adding to it does not change the rules.
        return new ArrayList<>(rules);
    }

    public List<AutoVariable> getGlobalVariables() {
        List<AutoVariable> variables = new ArrayList<>();
        for (AutoRule rule : rules) {
            variables.addAll(rule.getGlobalVariables());
        }
        return variables;
    }

    public List<AutoRule> getDemandsRules() {
        List<AutoRule> demandsRule = new ArrayList<>();
        for (AutoRule rule : rules) {
            if ((!rule.isDisabled()) && (rule.getLoop().getLoopType() == LoopBlock.LoopType.DEMAND)) {
                demandsRule.add(rule);
            }
        }
        return demandsRule;
    }

}
