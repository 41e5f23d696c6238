/*
 * Editor for a block that runs another rule. The rule is stored as a call expression, a function
 * name followed by "()". The view model shows the called rule's title as its description once
 * onPrepareDescription has bound it to the controller's rules. createProperties offers a combo of
 * the context's callable rules, stores the chosen expression and displays rule titles.
 */
package com.ixvara.mementofx.automation.editors;

import com.ixvara.auto.model.AutoRule;
import com.ixvara.auto.model.actions.RunRuleBock;
import com.ixvara.mementofx.automation.AutoBlockContext;
import com.ixvara.mementofx.automation.IBlockEditor;
import com.ixvara.mementofx.controllers.AutoEditorController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;

import org.apache.commons.lang3.tuple.Pair;

public class RunRuleBlockEditor implements IBlockEditor<RunRuleBock, RunRuleBlockEditor.RunRuleBlockViewModel> {

    public static class RunRuleBlockViewModel extends AutoEditorController.BlockViewModelBase {
        private final StringProperty rule;
        /**
         * Stays unbound until onPrepareDescription runs, so until then the description is empty.
         */
        private final StringProperty description = new SimpleStringProperty();

        public RunRuleBlockViewModel(RunRuleBock block) {
            super(block);
            rule = new SimpleStringProperty(block.getRule());
        }

        @Override
        public void onPrepareDescription(AutoEditorController controller) {
            // Unbinding first lets this be called again and rebind to another controller.
            description.unbind();
            // the rule is stored as a call expression "<functionName>()"
            description.bind(Bindings.createStringBinding(
                    () -> rule.get() != null
                            ? controller.getDemandsRules().stream()
                            .filter(r -> rule.get().equals(r.getDemandRuleFunctionName() + "()"))
                            .findFirst()
                            .map(AutoRule::getTitle)
                            .orElse(CommonStrings.getString("none"))
                            : null, rule));
        }

        @Override
        public RunRuleBock createBlock() {
            return new RunRuleBock(rule.get());
        }

        @Override
        public StringProperty description() {
            return description;
        }
    }


    @Override
    public List<Node> createProperties(RunRuleBlockViewModel block, AutoBlockContext blockContext) {
        // Maps each call expression to its rule title for the combo's converter, filled by the
        // peek below as the list is built.
        Map<String, String> titles = new HashMap<>();
        // Each pair is a title and a function name; for example ("Archive", "archive") adds the
        // item "archive()", which is displayed as "Archive".
        var ruleSelector = new ComboBox<String>(FXCollections.observableArrayList(
                blockContext.getDemandedRules().stream()
                        .peek(p -> titles.put(p.getValue() + "()", p.getKey()))
                        .map(Pair::getValue).map(s -> s + "()")
                        .toList()));
        // The stored call is selected before the binding below, so binding does not reset it to an
        // empty selection.
        ruleSelector.getSelectionModel().select(block.rule.get());
        ruleSelector.setMaxWidth(Integer.MAX_VALUE);
        ruleSelector.setConverter(TextUtils.creteStringConverter(titles::get));

        // Drops a binding to a combo from an earlier call, so only the combo built here sets the
        // rule.
        block.rule.unbind();
        block.rule.bind(ruleSelector.getSelectionModel().selectedItemProperty());
        return List.of(ruleSelector);
    }

    @Override
    public RunRuleBlockViewModel createViewModel(RunRuleBock block, AutoEditorController.RuleViewModel rule) {
        return new RunRuleBlockViewModel(block);
    }
}
