/*
 * Computes a calculated field by running the field template's JavaScript expression in Rhino and
 * storing the result as both a number and a string. The constructor enters a Rhino context and
 * builds one global scope whose field, entry and images functions read the current entry through a
 * read-only wrapper. evaluate points that scope at an entry, runs any listed libraries not yet
 * executed here, evaluates the expression and writes the outcome into the template's field.
 * Compiled library scripts are cached statically across evaluators, while each evaluator records
 * which libraries its own scope has run.
 */
package com.ixvara.mementofx.script;

import com.google.api.client.util.Base64;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.droidbase.script.js.JSImage;
import com.ixvara.droidbase.script.js.JSListItem;
import com.ixvara.droidbase.script.js.JSUsers;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.triggers.objects.JSContacts;
import com.ixvara.mementofx.triggers.objects.JSEntryBase;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JavaScriptFieldEvaluator implements IScriptEvaluator {
    private final static Logger log = Logger.getLogger(JavaScriptFieldEvaluator.class.getName());

    private FieldTemplate calcTemplate;
    private CalcOptions calcOptions;
    private org.mozilla.javascript.Context jsContext;
    /**
     * Libraries already executed in this scope, so each runs at most once per evaluator.
     */
    private HashSet<String> loadedLibraries;

    private ScriptScope entryScope;
    private Scriptable scope;

    public JavaScriptFieldEvaluator(FieldTemplate calcTemplate) {
        this.calcTemplate = calcTemplate;
        calcOptions = CalcOptions.fromTemplate(calcTemplate);
        // Context.enter binds the context to the current thread, so evaluate should run on the
        // thread that built the evaluator; optimization level -1 selects the interpreter.
        jsContext = org.mozilla.javascript.Context.enter();
        jsContext.setOptimizationLevel(-1);
        jsContext.setLanguageVersion(200);
        createScope(jsContext);
    }

    protected void createScope(org.mozilla.javascript.Context jsContext) {
        loadedLibraries = new HashSet<>();
        entryScope = new ScriptScope();
        scope = jsContext.initStandardObjects(entryScope);
        // Java strings and numbers returned to scripts then appear as JavaScript primitives rather
        // than wrapped Java objects.
        jsContext.getWrapFactory().setJavaPrimitiveWrap(false);
        String[] names = {"field", "entry", "images"};
        // field, entry and images become non-enumerable global functions forwarding to the current
        // read-only entry.
        entryScope.defineFunctionProperties(names, ScriptScope.class,
                ScriptableObject.DONTENUM);
        try {
            ScriptableObject.defineClass(scope, JSEntryReadOnly.class);
            ScriptableObject.defineClass(scope, JSContacts.class);
            ScriptableObject.defineClass(scope, JSGeolocations.class);
            ScriptableObject.defineClass(scope, JSUsers.class);
            ScriptableObject.defineClass(scope, JSListItem.class);
            ScriptableObject.defineClass(scope, JSImage.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static class ScriptScope extends ScriptableObject {
        private JSEntryReadOnly jsEntry;

        /**
         * Must run before a script calls field, entry or images, since they dereference jsEntry;
         * each call makes a fresh wrapper, so a cached prev is not carried over between entries.
         */
        public void option(Entry entry) {
            jsEntry = new JSEntryReadOnly();
            jsEntry.option(entry);
            ScriptRuntime.setObjectProtoAndParent(jsEntry, this);
        }

        @Override
        public String getClassName() {
            return "global";
        }

        public Object field(String name) {
            return jsEntry.field(name);
        }

        public Object images(String name) {
            return jsEntry.images(name);
        }

        public JSEntryReadOnly entry() {
            return jsEntry;
        }
    }

    public static class JSEntryReadOnly extends JSEntryBase {
        private Entry entry;
        private String id;
        private String author;
        private Date creationTime;
        private JSEntryReadOnly prev;

        public void option(Entry entry) {
            this.entry = entry;
            this.id = entry.getUUID();
            this.author = entry.getAuthor();
            this.creationTime = entry.getCreationTime();
        }

        @Override
        public String getClassName() {
            return "Entry";
        }

        @JSFunction
        public Object field(String name) {
            EntryField field = entry.getFieldByName(name);
            // A missing field yields a string instead of an error: field("Price") on an entry
            // without it returns "Price not found".
            return field != null ? field.getTemplate().getController().getJavaScriptValue(field, this) : name + " not found";
        }

        @JSFunction
        public ScriptableList images(String name) {
            EntryField field = entry.getFieldByName(name);
            if (field != null && field.getController() instanceof ImageFieldController) {
                ImageFieldController imageFieldController = (ImageFieldController)field.getController();
                if (field.isEmptyValue()) {
                    return new ScriptableList(this, Collections.emptyList());
                }
                return new ScriptableList(this, (List) imageFieldController.jsImageStream(this, field).toList());
            }
            throw ScriptRuntime.typeError("Can't find image field " + name);
        }

        @JSFunction
        public Object attr(String name) {
            if (attributesScriptSource != null) {
                return attributesScriptSource.get(this, entry, name);
            }
            throw ScriptRuntime.typeError("This entry instance does not support attr method");
        }

        @JSGetter
        public String id() {
            // Encodes the UUID's bytes, in the platform default charset, as URL-safe Base64
            // without padding.
            return id != null ? Base64.encodeBase64URLSafeString(id.getBytes()) : null;
        }

        @JSGetter
        public String author() {
            return author;
        }

        @JSGetter
        public Date creationTime() {
            return creationTime;
        }

        @JSFunction
        public JSEntryReadOnly prev() {
            // The entry that ModelUtils.getBeforeEntry finds for this entry's library, status and
            // creation time is cached; when none is found null is returned and the lookup repeats
            // on the next call.
            if (prev == null) {
                EntryModel3 prevModel = ModelUtils.getBeforeEntry(entry.getLibUUID(), entry.getStatus(), creationTime.getTime());
                if (prevModel != null) {
                    prev = new JSEntryReadOnly();
                    prev.option(Entry.create(prevModel, ModelUtils.getFields(entry.getLibUUID()), entry.getLibUUID()));
                    ScriptRuntime.setObjectProtoAndParent(prev, getParentScope());
                }
            }
            return prev;
        }

        @JSFunction
        public Object linksFrom(String libName, String fieldName) {
            // Linked entries found by LinksFromFinder come back as read-only entries in the same
            // parent scope.
            LinksFromFinder finder = new LinksFromFinder(entry, getParentScope(), e->{
                JSEntryReadOnly entry = new JSEntryReadOnly();
                ScriptRuntime.setObjectProtoAndParent(entry, getParentScope());
                entry.option(e);
                return entry;
            });
            return finder.linksFrom(libName, fieldName);
        }
    }

    /**
     * Synchronized because the cache is static and shared by all evaluators; a name starting with
     * "http" is downloaded, any other is read from /js/ on the classpath, and the compiled script
     * is cached under that exact name.
     */
    private static synchronized Script getLibraryScript(String libFile, JavaScriptFieldEvaluator evaluator) throws IOException {
        Script script = libScriptCache.get(libFile);
        if (script == null) {
            InputStreamReader isr;
            if (libFile.startsWith("http")) {
                isr = new ScriptDownloader().getScriptReader(libFile);
            }
            else {
                isr = new InputStreamReader(evaluator.getClass().getResourceAsStream("/js/" + libFile));
            }
            script = evaluator.jsContext.compileReader(isr, libFile, 1, null);
            isr.close();
            libScriptCache.put(libFile, script);
        }
        return script;
    }

    private static Map<String, Script> libScriptCache = new HashMap<>();

    private void loadJSLibrary(String libFile) throws Exception {
        try {
            long  t = System.currentTimeMillis();
            Script script = getLibraryScript(libFile, this);
            // Running the script defines its globals in this evaluator's scope; the library is
            // marked loaded only after that succeeds, so a failing library is retried on the next
            // evaluate.
            script.exec(jsContext, scope);
            loadedLibraries.add(libFile);
            log.log(Level.INFO, "js library " + libFile + " loaded for " + (System.currentTimeMillis()-t) + " ms");
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Can't load " + libFile, e);
            // Any failure, including errors that aren't exceptions, is logged and rethrown with
            // the library name, so evaluate can show it as the result.
            throw new Exception("Can't load " + libFile + ": " + e.toString());
        }
    }

    /**
     * The next evaluator that needs the library compiles it again; evaluators that already ran it
     * don't run it again, because of loadedLibraries.
     */
    static public void clearScriptLibraryCache(String libFile) {
        libScriptCache.remove(libFile);
    }

    private Double tryParseAsDouble(Object res) {
        // Uses JavaScript number conversion: the string "12.5" gives 12.5, true gives 1.0, and
        // "abc" or undefined give NaN, which is returned as null.
        double number = org.mozilla.javascript.Context.toNumber(res);
        return Double.isNaN(number) ? null : number;
    }

    @Override
    public void evaluate(Entry e) {
        if (StringUtils.isEmpty(calcOptions.getExpression())) {
            setEvaluateResult(e, null, null);
            return;
        }
        entryScope.option(e);
        Object res;
        try {
            for (String libFile : calcOptions.getLibs()) {
                if (!loadedLibraries.contains(libFile)) {
                    loadJSLibrary(libFile);
                }
            }
            res = jsContext.evaluateString(scope, calcOptions.getExpression(), "field.js", 1, null);
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Can't execute javascript:\n" + calcOptions.getExpression(), ex);
            res = ex.getLocalizedMessage();
            if (res == null) res = ex.getClass().getSimpleName();
        }
        if (res == null) {
            setEvaluateResult(e, null, null);
        }
        else {
            // A script ending in undefined gives Rhino's Undefined rather than null, so the string
            // result is "undefined" and the number is null.
            setEvaluateResult(e, tryParseAsDouble(res), org.mozilla.javascript.Context.toString(res));
        }
    }

    protected void setEvaluateResult(Entry entry, Double numberResult, String strResult) {
        // Writes into the entry's field at the calc template's number; subclasses can override
        // this to put results elsewhere.
        EntryField field = entry.getField(calcTemplate.getNumber().intValue());
        field.getContent().setRealContent(numberResult);
        field.getContent().setStringContent(strResult);
    }
}
