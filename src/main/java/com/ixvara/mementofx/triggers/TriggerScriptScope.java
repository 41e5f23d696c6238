/*
 * Gives trigger and action scripts their global object for one library. Callers fill in the
 * event's entry, default entry, changed field, linked entry, argument fields and permissions
 * through the chaining setters, then call init with a fresh standard scope before each run. init
 * publishes the methods named in GLOBALS as script functions, registers the script classes and
 * rebuilds the per-run objects, and every global that creates objects depends on the scope it
 * stores. Permission checks all go through getPermissionsChecker, and the caller reads the cancel
 * and push flags back after the run.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.script.js.IJsHttpRequestFactory;
import com.ixvara.droidbase.script.js.IJsPermissionsCheckerGetter;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.droidbase.script.js.JSImage;
import com.ixvara.droidbase.script.js.JSListItem;
import com.ixvara.droidbase.script.js.JSUsers;
import com.ixvara.droidbase.script.js.JsAI;
import com.ixvara.droidbase.script.js.JsAIResult;
import com.ixvara.droidbase.script.js.JsHttpResult;
import com.ixvara.droidbase.script.js.NeedPermissonException;
import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.script.js.ui.JsDialog;
import com.ixvara.droidbase.script.js.ui.JsUIButton;
import com.ixvara.droidbase.script.js.ui.JsUICheckbox;
import com.ixvara.droidbase.script.js.ui.JsUIChoiceBox;
import com.ixvara.droidbase.script.js.ui.JsUIImage;
import com.ixvara.droidbase.script.js.ui.JsUILayout;
import com.ixvara.droidbase.script.js.ui.JsUIPages;
import com.ixvara.droidbase.script.js.ui.JsUIText;
import com.ixvara.droidbase.script.js.ui.JsUITextEditor;
import com.ixvara.droidbase.script.js.ui.JsUIView;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.ai.JSAIEndpointImpl;
import com.ixvara.mementofx.ai.MementoAIAssistantEndpoint;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.dialogs.EmailSMTPSettingsDialog;
import com.ixvara.mementofx.events.ShowNotificationEvent;
import com.ixvara.mementofx.script.JSEmail;
import com.ixvara.mementofx.script.JSIntent;
import com.ixvara.mementofx.script.JSNotification;
import com.ixvara.mementofx.script.JSSQL;
import com.ixvara.mementofx.script.ScriptDialogBuilder;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.mementofx.triggers.objects.JSContacts;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.triggers.objects.JSEntryDefault;
import com.ixvara.mementofx.triggers.objects.JSEntryFilter;
import com.ixvara.mementofx.triggers.objects.JSLibrary;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.widgets.ListWidgetBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.util.Pair;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Global object of trigger and action scripts. It holds the library, the entry the event is about,
 * the action arguments and the script permissions, and offers the script API as global functions:
 * entry(), lib(), libByName(), libById(), arg(), cancel(), exit(), message(), log(), dialog(),
 * ui(), email(), http(), file(), sql(), ai(), notification(), intent(), mementoFilter(),
 * mementoSort(), modifiedField(), linkedEntry(), defaultEmailConfig().
 */
public class TriggerScriptScope extends ScriptableObject implements IJsPermissionsCheckerGetter {
    /**
     * Shared logger that the script's log() writes to, at INFO level.
     */
    public static final Logger log = Logger.getLogger("scripts");

    /**
     * Each name must match a public method of this class. defineFunctionProperties in init looks
     * the method up by name and makes it a global function, so adding a script function means
     * adding both the method and its name here.
     */
    private static final String[] GLOBALS = {"entry", "lib", "libByName", "libById", "arg", "cancel", "exit",
            "message", "log", "dialog", "ui", "email", "http", "file", "sql", "ai", "notification", "intent",
            "mementoFilter", "mementoSort", "modifiedField", "linkedEntry", "defaultEmailConfig"};

    /** Thrown by exit() to end a script quietly. */
    public static class ExitError extends Error {
        /**
         * Being an Error and not an Exception, it passes through handlers that catch only
         * Exception.
         */
        public ExitError() {
            super("exit");
        }
    }

    private final LocalLibrary library;
    private Entry entry;
    /**
     * Defaults to true, so setEntry(entry) without a flag lets script changes be saved.
     */
    private boolean persistEntry = true;
    /**
     * When set, entry() serves this entry and ignores the entry field.
     */
    private Entry defaultEntry;
    private EditEntryStage.EntryEditMode defaultMode;
    private EntryField field;
    private Entry linkedEntry;
    /**
     * Rebuilt from argFields on every init, keyed by field title. The LinkedHashMap keeps the
     * fields' order.
     */
    private final Map<String, Object> args = new LinkedHashMap<>();
    /**
     * Only the fields are held here; their script values are computed in initObjects against the
     * current scope.
     */
    private Collection<EntryField> argFields = new ArrayList<>();
    /**
     * May stay null, and then every permission check is denied.
     */
    private TriggersPermissions permissions;
    /**
     * Volatile, so a cancel set by the script is seen by whichever thread later reads isCancel.
     */
    private volatile boolean cancel;
    private volatile boolean needPush;
    /**
     * Set by init; create() and every global that builds script objects need it.
     */
    private Scriptable scope;
    protected JSLibrary jsLibrary;
    /**
     * Made once and kept across runs, unlike jsLibrary, which each init replaces.
     */
    protected JsUI jsUI;

    public TriggerScriptScope(LocalLibrary library) {
        // The scope's own library is always accessible to its scripts, without a library
        // permission.
        this.library = library;
    }

    @Override
    public String getClassName() {
        return "global";
    }

    public LocalLibrary getLibrary() {
        return library;
    }

    /** The entry scripts get from entry(); with persist off, their changes stay in memory. */
    public TriggerScriptScope setEntry(Entry entry, boolean persist) {
        this.entry = entry;
        this.persistEntry = persist;
        return this;
    }

    public TriggerScriptScope setEntry(Entry entry) {
        return setEntry(entry, true);
    }

    /** The entry being opened in the editor, filled in memory with default values. */
    public TriggerScriptScope setDefaultEntry(Entry entry, EditEntryStage.EntryEditMode mode) {
        this.defaultEntry = entry;
        this.defaultMode = mode;
        return this;
    }

    public TriggerScriptScope setField(EntryField field) {
        this.field = field;
        return this;
    }

    public TriggerScriptScope setLinkedEntry(Entry linkedEntry) {
        this.linkedEntry = linkedEntry;
        return this;
    }

    public void addArgs(Collection<EntryField> fields) {
        // Replaces the previous fields. The values only change at the next init, because
        // initObjects computes them there.
        argFields = fields;
    }

    public TriggersPermissions getPermissions() {
        return permissions;
    }

    public void setPermissions(TriggersPermissions permissions) {
        this.permissions = permissions;
    }

    @Override
    public TriggersPermissions getPermissionsChecker() {
        // A null permissions object falls back to deny-all, so network, file and other-library
        // calls throw NeedPermissonException.
        return permissions != null ? permissions : TriggersPermissions.createDenyAll();
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isNeedPush() {
        return needPush;
    }

    public void setNeedPush(boolean needPush) {
        this.needPush = needPush;
    }

    /**
     * Called on each run with the scope made by initStandardObjects: defines the globals and the
     * script classes, and resets the cancel and push flags.
     */
    public void init(Scriptable scope) {
        // Stored first, because the class definitions and initObjects both work in this scope.
        this.scope = scope;
        // Reset so that a scope reused for another run does not report the previous run's cancel
        // or push.
        cancel = false;
        needPush = false;
        // DONTENUM keeps the functions out of for-in loops over the global object.
        defineFunctionProperties(GLOBALS, TriggerScriptScope.class, ScriptableObject.DONTENUM);
        try {
            for (Class<? extends Scriptable> c : List.of(JSEntry.class, JSEntryDefault.class, JSLibrary.class,
                    JSEntryFilter.class, JsDialog.class, JSEmail.class, JSSQL.class, JsAI.class, JsAIResult.class,
                    JSNotification.class, JSIntent.class, JSContacts.class, JSGeolocations.class, JSUsers.class,
                    JSListItem.class, JSImage.class)) {
                // The raw cast gets past defineClass's generic bound. Each class must be
                // registered before create() builds its instances, because create looks the
                // prototype up by class name in this scope.
                ScriptableObject.defineClass(scope, (Class) c);
            }
        } catch (Exception e) {
            // Rhino's reflective definition errors are checked exceptions; wrapping them makes
            // init fail loudly with no checked signature.
            throw new IllegalStateException(e);
        }
        initObjects();
    }

    protected void initObjects() {
        // A fresh library object per run, bound to the new scope.
        jsLibrary = createLibrary(library);
        if (jsUI == null) {
            jsUI = new JsUI();
        }
        args.clear();
        for (EntryField f : argFields) {
            // The controller converts each field's value for this scope. Two fields with the same
            // title leave only the later one's value.
            args.put(f.getTemplate().getTitle(), f.getTemplate().getController().getJavaScriptValue(f, scope));
        }
    }

    private <T extends ScriptableObject> T create(T object) {
        // Gives the object the prototype registered under its class name and this scope as parent.
        // Before init has defined the class, the object gets no usable prototype.
        ScriptRuntime.setObjectProtoAndParent(object, scope);
        return object;
    }

    private JSLibrary createLibrary(LocalLibrary lib) {
        JSLibrary l = create(new JSLibrary());
        l.init(lib);
        return l;
    }

    // ---- globals ----

    public Object entry() {
        // A default entry takes priority, so editor-default scripts see JSEntryDefault even if an
        // entry is also set.
        if (defaultEntry != null) {
            JSEntryDefault e = create(new JSEntryDefault());
            e.init(defaultEntry, defaultMode);
            return e;
        }
        // With neither entry set, the script gets null.
        if (entry == null) {
            return null;
        }
        JSEntry e = JSEntry.create(entry, scope);
        // With persist false, the entry's changes stay in memory.
        e.setPersist(persistEntry);
        return e;
    }

    public JSEntry linkedEntry() {
        // Each call wraps the linked entry afresh; null when none was set.
        return linkedEntry == null ? null : JSEntry.create(linkedEntry, scope);
    }

    public JSLibrary lib() {
        return jsLibrary;
    }

    public JSLibrary libByName(String name) {
        // Only enabled libraries, exact title match, first one found. Null when none matches; a
        // match without permission throws.
        return Database.DB.listEnabledLibraries().stream().filter(l -> l.getTitle().equals(name)).findFirst()
                .map(l -> checkedLibrary(l.getUuid())).orElse(null);
    }

    public JSLibrary libById(String id) {
        // The id is first tried as a library key. Otherwise it is Base64-decoded and the result is
        // used as the key. An id that fits neither gives null.
        String uuid = Database.DB.libraries().containsKey(id) ? id : new String(com.google.api.client.util.Base64.decodeBase64(id));
        return Database.DB.libraries().containsKey(uuid) ? checkedLibrary(uuid) : null;
    }

    private JSLibrary checkedLibrary(String uuid) {
        if (!canAccessLibrary(uuid)) {
            throw new NeedPermissonException("Script do not have permission to access library", "libraries");
        }
        // The own library returns the same object as lib(). Any other library gets a new JSLibrary
        // on each call.
        return uuid.equals(library.getUuid()) ? jsLibrary : createLibrary(Database.DB.libraries().get(uuid));
    }

    private boolean canAccessLibrary(String uuid) {
        // The scope's own library always passes; others need the library permission.
        return uuid.equals(library.getUuid()) || getPermissionsChecker().canLibrary(uuid);
    }

    public Object arg(String name) {
        // Unknown names give null.
        return args.get(name);
    }

    public String modifiedField() {
        // Null when the event has no changed field.
        return field != null ? field.getTemplate().getTitle() : null;
    }

    public void cancel() {
        // Only sets the flag; the script keeps running, and the caller decides what cancel means
        // via isCancel.
        cancel = true;
    }

    public void exit() {
        throw new ExitError();
    }

    public void message(String text) {
        // Posted with Platform.runLater, so the notification is shown on the JavaFX application
        // thread whatever thread runs the script.
        Platform.runLater(() -> MementoApp.app.getEventBus().post(new ShowNotificationEvent(text)).now());
    }

    public void log(String text) {
        log.info(text);
    }

    public JsDialog dialog() {
        JsDialog dialog = create(new JsDialog());
        // The builder is bound to the scope, so script callbacks in the dialog run there.
        dialog.setDialogBuilder(new ScriptDialogBuilder(scope));
        return dialog;
    }

    public JsUI ui() {
        // The same JsUI across calls and runs; its views are tracked until JsUI.onStart clears
        // them.
        return jsUI;
    }

    public JSEmail email() {
        return create(new JSEmail());
    }

    /** The SMTP settings of the app (as set for automation e-mail), for email().send(). */
    public Scriptable defaultEmailConfig() {
        // The SMTP settings, password included, need the network permission.
        if (!getPermissionsChecker().canNetwork()) {
            throw new NeedPermissonException("Script do not have permission to access network", "network");
        }
        EmailSMTPSettingsDialog.SMTPSettings smtp = EmailSMTPSettingsDialog.SMTPSettings.load(Database.DB.mainOptionsString());
        // getCurrentContext needs a Rhino Context entered on this thread, as there is during a
        // script call.
        Scriptable config = Context.getCurrentContext().newObject(scope);
        config.put("host", config, smtp.host());
        // The port is handed over as a string, for example 587 becomes "587".
        config.put("port", config, String.valueOf(smtp.port()));
        config.put("user", config, smtp.user());
        config.put("pass", config, smtp.pass());
        config.put("from", config, smtp.from());
        return config;
    }

    public IJsHttpRequestFactory http() {
        // The permission is checked once here, not per request. A new JSHttp each call means a
        // timeout set on one does not affect others.
        if (!getPermissionsChecker().canNetwork()) {
            throw new NeedPermissonException("Script do not have permission to access network", "network");
        }
        return new JSHttp();
    }

    public JSFile file(String name) {
        File f = new File(name);
        // Relative names resolve under the library's working folder, so file("a.txt") lands there.
        // Absolute paths are used as given.
        if (!f.isAbsolute()) {
            f = new File(TriggersManager.INSTANCE.getWorkingFileFolder(library.getUuid()), name);
        }
        // The checker is captured now. exists() needs no permission; reading and writing check it.
        return new JSFile(f, getPermissionsChecker());
    }

    public JSSQL sql(String query) {
        JSSQL sql = create(new JSSQL());
        // The query can reach only libraries that canAccessLibrary allows.
        sql.init(query, this::canAccessLibrary);
        return sql;
    }

    public JsAI ai() {
        return create(new JsAI()).setEndpoint(new JSAIEndpointImpl(new MementoAIAssistantEndpoint()));
    }

    public JSNotification notification() {
        return create(new JSNotification());
    }

    public JSIntent intent(String action) {
        return create(new JSIntent()).action(action);
    }

    public JSEntryFilter mementoFilter(String json) {
        JSEntryFilter filter = create(new JSEntryFilter());
        filter.init(json);
        return filter;
    }

    /** The entries of the list sorted as the rule's sort options (a SortOptionsArray as JSON) say. */
    public ScriptableList mementoSort(Object list, String sortJson) {
        List<Object> items = ScriptUtils.toList(list);
        // Items that are not entries are dropped, so [entryA, "x", entryB] yields just the two
        // entries, sorted.
        List<JSEntry> entries = items.stream().filter(JSEntry.class::isInstance).map(JSEntry.class::cast).collect(Collectors.toList());
        // For an empty result the sort JSON is not parsed at all.
        if (!entries.isEmpty()) {
            SortOptions sort = new SortOptions();
            for (ListWidgetBuilder.SortOptionsItem i : ModelUtils.gson.fromJson(sortJson, ListWidgetBuilder.SortOptionsArray.class).getOptions()) {
                sort.getSort().add(new Pair<>(i.templateUUID, i.sortDirection));
            }
            Entry sample = entries.get(0).getEntry();
            // The comparator is built from the first entry's library fields, so all entries are
            // compared as if they were of that library.
            Comparator<Entry> comparator = sort.createComparator(sample, ModelUtils.getFieldsMap(sample.getLibUUID()));
            entries.sort((a, b) -> comparator.compare(a.getEntry(), b.getEntry()));
        }
        return new ScriptableList(scope, entries);
    }

    /** Builds the views of script dialogs and widgets. */
    public class JsUI {
        private final List<JsUIView<?>> views = new ArrayList<>();

        /** Forgets the views of the previous run, so they no longer drive old controls. */
        public void onStart() {
            // Unbinding each view detaches it from its controls before the list is emptied.
            views.forEach(v -> v.setBridge(null));
            views.clear();
        }

        private <V extends JsUIView<?>> V add(V view) {
            // Tracked for onStart, then tied to the scope like other script objects.
            views.add(view);
            return create(view);
        }

        private List<JsUIView<?>> children(Object list) {
            List<JsUIView<?>> result = new ArrayList<>();
            for (Object o : ScriptUtils.toList(list)) {
                // Anything in the list that is not a view is skipped silently.
                if (o instanceof JsUIView<?> v) result.add(v);
            }
            return result;
        }

        public JsUILayout layout(Object children) {
            return layout(children, "vertical");
        }

        public JsUILayout layout(Object children, String orientation) {
            // Only "horizontal" gives 0. Any other value, including null, gives 1, the vertical
            // layout.
            return add(new JsUILayout(children(children), "horizontal".equals(orientation) ? 0 : 1));
        }

        public JsUIPages pages(Object children) {
            return add(new JsUIPages(children(children)));
        }

        public JsUIText<?> text(String text) {
            JsUIText<?> view = add(new JsUIText<>());
            view.setText(text);
            return view;
        }

        public JsUITextEditor edit(String text) {
            JsUITextEditor view = add(new JsUITextEditor());
            view.setText(text);
            return view;
        }

        public JsUIButton button(String text, Function action) {
            return button(text, action, null);
        }

        public JsUIButton button(String text, Function action, String icon) {
            JsUIButton view = add(new JsUIButton(icon, action));
            view.setText(text);
            return view;
        }

        public JsUICheckbox checkbox(String text, boolean checked, Function action) {
            JsUICheckbox view = add(new JsUICheckbox(checked, action));
            view.setText(text);
            return view;
        }

        public JsUIChoiceBox choice(Object items, int selected, Function action) {
            // Items are turned into strings; selected is an index into them.
            return add(new JsUIChoiceBox(ScriptUtils.toStringList(ScriptUtils.toList(items)), selected, action));
        }

        public JsUIImage image(String uri) {
            return add(new JsUIImage(uri));
        }
    }

    /** A text file for scripts; reading and writing need the file permissions. */
    public static class JSFile {
        private final File file;
        private final TriggersPermissions permissions;
        /**
         * Read only when the writer is first opened, so appendMode must come before the first
         * write.
         */
        private boolean append;
        private Writer writer;

        JSFile(File file, TriggersPermissions permissions) {
            this.file = file;
            this.permissions = permissions;
        }

        public boolean exists() {
            return file.exists();
        }

        public String readAll() throws IOException {
            if (!permissions.isFileRead()) {
                throw new NeedPermissonException("Script do not have permission to read files", "file read");
            }
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        }

        public JSFile appendMode() {
            append = true;
            return this;
        }

        public JSFile write(String text) throws IOException {
            if (!permissions.isFileWrite()) {
                throw new NeedPermissonException("Script do not have permission to write files", "file write");
            }
            // The first write opens one writer, and later writes go through it until close.
            if (writer == null) {
                // Missing parent folders are created; a bare file name has no parent and skips
                // this.
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                // Without append mode an existing file is truncated; with it, text goes to the
                // end.
                writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
            }
            // Buffered, so text may not reach the file until close.
            writer.write(text);
            return this;
        }

        public void close() throws IOException {
            if (writer != null) {
                // Nulling the writer makes a second close do nothing. A write after close reopens
                // the file, and without append mode truncates it again.
                writer.close();
                writer = null;
            }
        }
    }

    /** HTTP for scripts, through OkHttp; the headers argument may be left out. */
    public static class JSHttp implements IJsHttpRequestFactory {
        /**
         * Every post, put and patch body is sent as JSON text.
         */
        private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
        /**
         * Starts from the shared client; timeout swaps in a copy for this object only.
         */
        private OkHttpClient client = HttpClientHelper.okClient;

        public JsHttpResult get(String url) throws IOException {
            // The overloads without headers pass null, so call adds no headers.
            return get(url, null);
        }

        public JsHttpResult post(String url, String body) throws IOException {
            return post(url, body, null);
        }

        public JsHttpResult put(String url, String body) throws IOException {
            return put(url, body, null);
        }

        public JsHttpResult patch(String url, String body) throws IOException {
            return patch(url, body, null);
        }

        public JsHttpResult delete(String url) throws IOException {
            return delete(url, null);
        }

        @Override
        public JsHttpResult get(String url, Map headers) throws IOException {
            return call(new Request.Builder().url(url).get(), headers);
        }

        @Override
        public JsHttpResult post(String url, String body, Map headers) throws IOException {
            return call(new Request.Builder().url(url).post(RequestBody.create(body, JSON)), headers);
        }

        @Override
        public JsHttpResult patch(String url, String body, Map headers) throws IOException {
            return call(new Request.Builder().url(url).patch(RequestBody.create(body, JSON)), headers);
        }

        @Override
        public JsHttpResult put(String url, String body, Map headers) throws IOException {
            return call(new Request.Builder().url(url).put(RequestBody.create(body, JSON)), headers);
        }

        @Override
        public JsHttpResult delete(String url, Map headers) throws IOException {
            return call(new Request.Builder().url(url).delete(), headers);
        }

        @Override
        public JsHttpResult form(String url, Map<String, String> formData) throws IOException {
            // Sent as a URL-encoded form POST, with no extra headers.
            FormBody.Builder form = new FormBody.Builder();
            ((Map<?, ?>) formData).forEach((k, v) -> form.add(Context.toString(k), Context.toString(v)));
            return call(new Request.Builder().url(url).post(form.build()), null);
        }

        @Override
        public void timeout(long timeout) {
            // newBuilder copies the client's settings, so the shared client keeps its own timeout.
            // The value is in milliseconds.
            client = client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build();
        }

        private JsHttpResult call(Request.Builder request, Map<?, ?> headers) throws IOException {
            if (headers != null) {
                Headers.Builder h = new Headers.Builder();
                // The built headers replace any set on the request, with each key and value
                // converted to a string.
                headers.forEach((k, v) -> h.add(Context.toString(k), Context.toString(v)));
                request.headers(h.build());
            }
            // The response is closed after the body is read fully into the result, and a failed
            // request surfaces as IOException.
            try (Response response = client.newCall(request.build()).execute()) {
                // A response without a body yields a null text.
                return new JsHttpResult(response.code(), response.body() != null ? response.body().string() : null);
            }
        }
    }
}
