/*
 * Turns a list item into display text: a JSEntry gives its title, a String is returned as is, and
 * anything else goes through String.valueOf, so null becomes "null".
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.mementofx.triggers.objects.JSEntry;

import java.util.function.Function;

public class SimpleScriptableListFormatter implements Function<Object, String> {
    @Override
    public String apply(Object o) {
        return (o instanceof JSEntry)? ((JSEntry)o).title() : ((o instanceof String)? (String) o : String.valueOf(o));
    }
}
