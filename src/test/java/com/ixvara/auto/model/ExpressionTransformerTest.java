/*
 * Checks how ExpressionTransformer rewrites #{...} references. A name from the first set becomes
 * arg('...'), and a name from the second set stays a plain identifier. An added variable keeps its
 * name and reads fields through obtain. _first goes through lib(), and any other name reads
 * entry(), with quotes escaped. When the flag is true, the quoted string becomes a formatTemplate
 * call.
 */
package com.ixvara.auto.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import org.junit.jupiter.api.Test;

class ExpressionTransformerTest {

    @Test
    void referencesResolveToArgumentsVariablesLibraryAndFields() {
        ExpressionTransformer t = new ExpressionTransformer(Set.of("Count"), Set.of("total"));
        t.addVariable("item");
        assertEquals("arg('Count') + total + item.obtain('Name')[2]",
                t.transform("#{Count} + #{total} + #{item.Name[2]}", false));
        assertEquals("lib().firstEntry().obtain('Price') - entry().obtain('It\\'s')",
                t.transform("#{_first.Price} - #{It's}", false));
        assertEquals("'Total ${entry().obtain('Price')}'.formatTemplate()",
                t.transform("'Total #{Price}'", true));
    }
}
