/*
 * Runs automation rules and computed fields against libraries made by ScriptFixture. script turns
 * a rule into JavaScript the way AutoRules does, and runAction runs it as a library-context ACTION
 * trigger; a second script then reads the library back to show what changed. Other tests cover a
 * script field computed from two text fields, the save and load of a create-entry block aimed at
 * the current library, and an SQL select with a where clause.
 */
package com.ixvara.mementofx.triggers;

import static com.ixvara.mementofx.triggers.ScriptFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.auto.model.AutoRule;
import com.ixvara.auto.model.AutoRules;
import com.ixvara.auto.model.FilterBlock;
import com.ixvara.auto.model.JavaScriptCodeBuilder;
import com.ixvara.auto.model.LoopBlock;
import com.ixvara.auto.model.actions.AggregationBlock;
import com.ixvara.auto.model.actions.CreateEntryBlock;
import com.ixvara.auto.model.actions.WriteFieldBlock;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.LibraryFixture;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScriptJobsTest {

    @BeforeAll
    static void init() throws Exception {
        start();
    }

    private static Object runAction(LocalLibrary lib, String script) {
        return TriggersManager.INSTANCE.run(new TriggerScriptScope(lib),
                trigger(TriggerEvents.ACTION.name(), TriggerMoments.LIBRARY_CONTEXT.name(), script));
    }

    /** The script that the rule's automation runs, built as AutoRules builds it. */
    private static String script(AutoRule rule) {
        AutoRules rules = new AutoRules();
        rules.addRule(rule);
        // The code builder is given an empty set, and the rules' global variables are set on it
        // before generateJavaScript writes into it.
        JavaScriptCodeBuilder code = new JavaScriptCodeBuilder(Set.of()).setGlobalVariables(rules.getGlobalVariables());
        rules.generateJavaScript(code);
        return code.toString();
    }

    @Test
    void javaScriptFieldIsComputedFromTwoFields() {
        LocalLibrary lib = library("People", List.of(), "First", "Last");
        FieldTemplate full = LibraryFixture.field(lib, 2, "Full", "ft_script");
        // The script field's content holds CalcOptions as JSON: the expression joins First and
        // Last with a space, and the result type is string.
        full.getContent().setStringContent(ModelUtils.gson.toJson(new CalcOptions()
                .setExpression("field('First') + ' ' + field('Last')").setResultType(CalcOptions.RESULT_TYPE_STRING)));
        LibraryFixture.save(lib, full);
        Entry entry = entry(lib, "Ada", "Lovelace");
        // Full is read right after the fixture persists "Ada" and "Lovelace", with no script run
        // in between.
        assertEquals("Ada Lovelace", value(entry, "Full"));
    }

    @Test
    void ruleWithFilterWritesMatchingEntries() {
        LocalLibrary lib = library("Tasks", List.of(), "Name", "State");
        entry(lib, "a", "new");
        entry(lib, "b", "old");
        entry(lib, "c", "new");
        String stateId = ModelUtils.getFields(lib.getUuid()).stream().filter(t -> t.getTitle().equals("State"))
                .findFirst().orElseThrow().getUuidBase64();

        AutoRule rule = new AutoRule().setTitle("close new").setLoop(new LoopBlock().setLoopType(LoopBlock.LoopType.EACH)
                .setAlias("item").setCondition(new FilterBlock("=#{item.State} == 'new'")));
        rule.addBlock(new WriteFieldBlock("item", stateId, "done"));
        String code = script(rule);

        // A Throwable result means that the generated script failed; the code itself is the
        // failure message.
        assertFalse(runAction(lib, code) instanceof Throwable, code);
        // Each name is paired with its state and the pairs are sorted, so entry order does not
        // matter: a and c become done, and b stays old.
        assertEquals("a:done,b:old,c:done", runAction(lib, "lib().entries().map(function(e) { return e.field('Name') + ':' + e.field('State') }).sort().join(',')"));
    }

    @Test
    void ruleWithFilterAndNoAliasWritesMatchingEntries() {
        LocalLibrary lib = library("Chores", List.of(), "Name", "State");
        entry(lib, "a", "new");
        entry(lib, "b", "old");
        entry(lib, "c", "new");
        FieldTemplate state = ModelUtils.getFields(lib.getUuid()).stream().filter(t -> t.getTitle().equals("State"))
                .findFirst().orElseThrow();

        AutoRule rule = new AutoRule().setTitle("close new").setLoop(new LoopBlock().setLoopType(LoopBlock.LoopType.EACH)
                .setAlias("").setCondition(new FilterBlock("@{\"items\":[{\"t\":\"" + state.getUuid() + "\",\"r\":\"{\\\"t\\\":\\\"new\\\"}\"}]}")));
        rule.addBlock(new WriteFieldBlock("i", state.getUuidBase64(), "done"));
        String code = script(rule);

        assertFalse(runAction(lib, code) instanceof Throwable, code);
        assertEquals("a:done,b:old,c:done", runAction(lib, "lib().entries().map(function(e) { return e.field('Name') + ':' + e.field('State') }).sort().join(',')"));
    }

    @Test
    void ruleMaxOfNegativeValues() {
        LocalLibrary lib = library("Temperatures", List.of(), "Day", "Degrees");
        entry(lib, "mon", "-5");
        entry(lib, "tue", "-2");
        entry(lib, "wed", "-9");

        AutoRule rule = new AutoRule().setTitle("warmest");
        // Without a loop, the aggregation reads Degrees of each entry through aggItem, and Number
        // makes -5, -2 and -9 compare as numbers, so MAX gives -2 rather than a text comparison
        // result.
        rule.addBlock(new AggregationBlock().setAggregationType(AggregationBlock.AggregationType.MAX)
                .setValue("=Number(#{aggItem.Degrees})"));
        String code = script(rule);

        // aggregation_result, which the generated code defines, is turned into the string "-2" for
        // the comparison.
        assertEquals("-2", runAction(lib, code + "\nString(aggregation_result)"), code);
    }

    @Test
    void ruleCreatingInCurrentLibraryIsSavedAndLoaded() {
        AutoRule rule = new AutoRule().setTitle("add");
        // A null library id must come back as the current library after toJSON and parseJSON.
        rule.addBlock(new CreateEntryBlock().setLibraryId(null));
        AutoRules rules = new AutoRules();
        rules.addRule(rule);

        AutoRules loaded = new AutoRules();
        loaded.parseJSON(rules.toJSON().toString());
        assertTrue(((CreateEntryBlock) loaded.getRules().get(0).getBlocks().get(0)).isCurrentLibrary());
    }

    @Test
    void sqlSelectWithWhere() {
        LocalLibrary lib = library("ScriptCities", List.of(), "Name", "Country");
        entry(lib, "Lyon", "FR");
        entry(lib, "Turin", "IT");
        entry(lib, "Nice", "FR");
        // The library title is the table name and field titles are its columns; ordering by Name
        // makes the result "Lyon,Nice".
        assertEquals("Lyon,Nice", runAction(lib, "sql(\"select Name from ScriptCities where Country = 'FR' order by Name\")"
                + ".asObjects().map(function(r) { return r.Name }).join(',')"));
    }
}
