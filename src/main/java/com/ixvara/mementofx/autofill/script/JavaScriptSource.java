/*
 * Runs a user's JavaScript as an autofill search. The rules' options give the script and its
 * libraries; executeRequest wraps them in an unsaved trigger, runs it on a single shared thread
 * with the query in scope, and converts the returned objects into products. No HTTP is made, so
 * the URL and parse methods are not used.
 */
package com.ixvara.mementofx.autofill.script;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * An autofill source written by the user in JavaScript. The script sees the typed text as the
 * global "query" (and "format") and ends with an array of objects: "id", "title", "desc" and
 * "thumb" make the suggestion, and every property becomes a value to fill.
 */
public class JavaScriptSource extends DesktopAutoFillSourceBase {
    public static final String CODE = "javascript";
    /** Scripts run one at a time on this thread. */
    public static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /** The script and its JavaScript libraries, kept as the rules' options JSON. */
    public static class ScriptOptions {
        /**
         * Null means no script; executeRequest then returns no products without running anything.
         */
        public String script;
        public ArrayList<String> libs = new ArrayList<>();

        public static ScriptOptions fromRules(AutofillRules rules) {
            // Never returns null; missing or unreadable options give an empty instance.
            ScriptOptions options = rules != null ? rules.getOptions(ScriptOptions.class) : null;
            return options != null ? options : new ScriptOptions();
        }

        public String toJson() {
            // Gson writes the public fields script and libs, the same shape that fromRules reads
            // back.
            return new Gson().toJson(this);
        }
    }

    /**
     * Carries the library used as the script's scope and the options read when the context was
     * created.
     */
    public static class ScriptExecutionContext extends SourceExecutionContext {
        private final LocalLibrary library;
        private final ScriptOptions options;

        public ScriptExecutionContext(LocalLibrary library, ScriptOptions options) {
            this.library = library;
            this.options = options;
        }
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.script";
    }

    @Override
    public String getTitle() {
        return "JavaScript";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    public SourceExecutionContext createExecutionContext(AutofillRules rules, LocalLibrary library) {
        return new ScriptExecutionContext(library, ScriptOptions.fromRules(rules));
    }

    @Override
    public List<SourceProduct> executeRequest(String query, String format, SourceExecutionContext executionContext) throws ProductSearchException, IOException {
        ScriptExecutionContext context = (ScriptExecutionContext) executionContext;
        // An empty query or missing script gives an empty list without starting a script.
        if (query == null || query.isEmpty() || context.options.script == null) {
            return new ArrayList<>();
        }
        // Built for each request and never stored; the DATA_SOURCE event marks it as a source
        // script.
        Trigger trigger = new Trigger();
        trigger.setName(getTitle());
        trigger.setEvent(TriggerEvents.DATA_SOURCE.name());
        trigger.setScript(context.options.script);
        trigger.setJsLibs(context.options.libs);
        try {
            // get blocks the calling thread until the script finishes on the executor.
            return executorService.submit(() -> {
                Object result = TriggersManager.INSTANCE.run(new TriggerScriptScope(context.library), trigger,
                        Map.of("query", query, "format", format == null ? "text" : format), null);
                // The run gives back a Throwable when the script failed, and its message becomes
                // the search error.
                if (result instanceof Throwable t) {
                    throw new ProductSearchException(t.getMessage());
                }
                return toProducts(result);
            }).get();
        } catch (ExecutionException e) {
            // A search error is rethrown as it is, and any other failure in the script task is
            // wrapped in an IOException.
            if (e.getCause() instanceof ProductSearchException p) {
                throw p;
            }
            throw new IOException(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static List<SourceProduct> toProducts(Object result) {
        List<SourceProduct> products = new ArrayList<>();
        // A result that is not a list gives no products; items that are not script objects are
        // skipped.
        List<Object> items = ScriptUtils.toList(result);
        if (items == null) {
            return products;
        }
        for (Object item : items) {
            if (!(item instanceof Scriptable object)) {
                continue;
            }
            SourceProduct product = new SourceProduct(text(object, "id"), text(object, "title"), text(object, "desc"), text(object, "thumb"));
            // Every property becomes a value under its own name, id and title included; e.g.
            // {id:"1", title:"X", year:2020} adds id, title and year = "2020".
            for (Object id : object.getIds()) {
                product.addValue(id.toString(), text(object, id.toString()));
            }
            products.add(product);
        }
        return products;
    }

    private static String text(Scriptable object, String name) {
        Object value = object.get(name, object);
        // Missing, undefined or null properties give null; anything else uses JavaScript string
        // conversion, so 2020 becomes "2020".
        return value == null || value == Scriptable.NOT_FOUND || value instanceof org.mozilla.javascript.Undefined ? null : Context.toString(value);
    }

    @Override
    protected List<SourceProduct> parseResult(String content) {
        // executeRequest is overridden and never calls this or getQueryURL, so both throw.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getQueryURL(String query, String format, SourceExecutionContext executionContext) {
        throw new UnsupportedOperationException();
    }
}
