/*
 * Supplies variable values to the jeval evaluator and must be filled before an evaluation.
 * addField registers the entry's own fields, while addRefField and addEmbeddedField register link
 * and embedded fields under their escaped titles; clear resets all three maps. resolveVariable
 * tries the name among the own fields first, then splits it at a dot as host.attr.
 * toExpressionValue turns the fields it found into the number or quoted text the evaluator
 * substitutes.
 */
package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sourceforge.jeval.VariableResolver;
import net.sourceforge.jeval.function.FunctionException;

/**
 * Gives the values of #{name} variables: a field of the entry by its escaped title, or
 * #{link.field} / #{embedded.attribute} for the values of a field in the linked entries or the
 * embedded objects. Several numbers make one quoted list "'3;4'" for the refSum, refAvg, refMin
 * and refMax functions, and no value gives 0. Text values are quoted.
 */
public class CalcVariableResolver implements VariableResolver {
    /**
     * Own fields are keyed by the name given to addField. Lookups are lowercased, so only
     * lowercase keys can be found.
     */
    private final Map<String, EntryField> fields = new HashMap<>();
    /**
     * Link and embedded fields are keyed by escaped template title and are consulted only for
     * dotted names.
     */
    private final Map<String, EntryField> refFields = new HashMap<>();
    private final Map<String, EntryField> embeddedFields = new HashMap<>();

    public void clear() {
        fields.clear();
        refFields.clear();
        embeddedFields.clear();
    }

    public void addField(String name, EntryField field) {
        fields.put(name, field);
    }

    public void addRefField(EntryField field) {
        refFields.put(CalcEvaluator.escapeVariableName(field.getTemplate().getTitle()), field);
    }

    public void addEmbeddedField(EntryField field) {
        embeddedFields.put(CalcEvaluator.escapeVariableName(field.getTemplate().getTitle()), field);
    }

    @Override
    public String resolveVariable(String variableName) throws FunctionException {
        // Trimmed and lowercased before lookup, so " Price " looks up "price".
        String name = variableName.trim().toLowerCase();
        EntryField field = fields.get(name);
        if (field != null) {
            return toExpressionValue(List.of(field));
        }
        // Only the first dot splits, and a name starting with a dot is not split. For example,
        // "author.book.year" gives host "author" and attr "book.year".
        int dot = name.indexOf('.');
        if (dot > 0) {
            String host = name.substring(0, dot);
            String attr = name.substring(dot + 1);
            // Own fields were checked first, so an own field named like a dotted path wins over
            // this lookup.
            if (refFields.containsKey(host)) {
                EntryField ref = refFields.get(host);
                List<EntryField> values = new ArrayList<>();
                // From each linked entry, the first field whose escaped title equals attr is
                // taken. Entries lacking that field add nothing, and null entries are skipped.
                for (Entry e : ((LinkToEntryFieldController) ref.getController())
                        .getEntries(ref, LinkToEntryFieldController.getSlaveLibraryUUID(ref.getTemplate()))) {
                    if (e == null) continue;
                    e.getFields().stream().filter(f -> attr.equals(CalcEvaluator.escapeVariableName(f.getTemplate().getTitle())))
                            .findFirst().ifPresent(values::add);
                }
                return toExpressionValue(values);
            }
            if (embeddedFields.containsKey(host)) {
                EntryField emb = embeddedFields.get(host);
                // Unlike links, every matching property of every embedded object is collected, not
                // only the first per object.
                List<EntryField> values = ((EmbeddedObjectFieldController) emb.getController()).getObjectsWithProperties(emb).stream()
                        .flatMap(o -> o.getProperties().stream())
                        .filter(f -> attr.equals(CalcEvaluator.escapeVariableName(f.getTemplate().getTitle())))
                        .collect(Collectors.toList());
                return toExpressionValue(values);
            }
        }
        // Unknown names are left to the evaluator's own variables.
        return null;
    }

    /**
     * With all fields numeric, 3 and 4 give "'3;4'", a single 5 gives "5", an empty value counts
     * as "0", and no fields give "0" because allMatch on an empty list is true. Text fields "a"
     * and "b" give "'a, b'".
     */
    private static String toExpressionValue(List<EntryField> values) {
        boolean numeric = values.stream().allMatch(f -> f.getTemplate().getController() instanceof IFieldDoubleValue);
        if (numeric) {
            List<String> numbers = values.stream().map(CalcEvaluator::getCalcVariableValue)
                    .map(v -> v == null || v.isEmpty() ? "0" : v).collect(Collectors.toList());
            // Several numbers go as one quoted list, which the ref functions split again.
            return numbers.isEmpty() ? "0" : numbers.size() == 1 ? numbers.get(0) : quote(String.join(";", numbers));
        }
        String text = values.stream().map(CalcEvaluator::getCalcVariableValue)
                .map(v -> v == null ? "" : v).collect(Collectors.joining(", "));
        return quote(text);
    }

    /**
     * For example, it's becomes 'it’s'.
     */
    static String quote(String text) {
        // The evaluator has no escape for its quote character, so a quote inside text becomes a
        // typographic apostrophe.
        return "'" + text.replace('\'', '\u2019') + "'";
    }
}
