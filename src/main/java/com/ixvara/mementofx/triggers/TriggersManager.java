/*
 * Loads each library's script triggers from its stored options, caches them per library UUID, and
 * runs them as JavaScript through Rhino. event picks the enabled triggers that match an event and
 * moment and passes each to run. run builds a scope from a TriggerScriptScope, sets permissions,
 * then evaluates the trigger's bootstrap libraries, the enabled common scripts and finally the
 * trigger's own script, and may start an entry push afterwards. Compiled library scripts are
 * cached by name, and permissions are cached per library and written to the database on save.
 * eventAsync queues event on a single-thread executor, and createScriptActionTask wraps an action
 * run in a JavaFX Task that asks for arguments first and asks again whenever the script cancels.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggerRestriction;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ActionArgumentsDialog;
import com.ixvara.mementofx.fields.UserFieldController;
import com.ixvara.mementofx.filters.UserFieldFilter;
import com.ixvara.mementofx.script.ActionScriptAttributes;
import com.ixvara.mementofx.script.ScriptDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * A single-element enum, so INSTANCE is the one shared manager, and its caches and executor are
 * shared by every caller.
 */
public enum TriggersManager {

    INSTANCE;

    /**
     * Parsed triggers keyed by library UUID, filled lazily by getLibraryTriggers; stored trigger
     * edits are not seen until clearCache removes the entry.
     */
    private Map<String,List<Trigger>> triggersCache = new ConcurrentHashMap<>();
    /**
     * Keyed by library UUID and filled by getPermissions or savePermissions; a library with no
     * stored permissions never gets an entry here.
     */
    private Map<String, TriggersPermissions> permissionsMap = new ConcurrentHashMap<>();
    private ScriptDownloader scriptDownloader = new ScriptDownloader();

    /**
     * A cache hit returns the cached list itself, so every caller shares the same list instance.
     */
    public List<Trigger> getLibraryTriggers(String libUUID){
        List<Trigger> triggers = triggersCache.get(libUUID);
        if (triggers != null){
            return triggers;
        }

        triggers = Trigger.fromJson(Database.DB.libraries().get(libUUID).getOptions().mTriggers);
        triggersCache.put(libUUID, triggers);
        return triggers;
    }


    /**
     * Keeps the enabled action triggers whose moment name equals the given moment and that the
     * current user may run according to filterActionByUser.
     */
    public List<Trigger> getLibraryActions(String libUUID, TriggerMoments context){
        return getLibraryTriggers(libUUID).stream()
                .filter(Trigger::isEnabled)
                .filter(Trigger::isAction)
                .filter(t -> context.name().equals(t.getMoment()))
                .filter(a -> filterActionByUser(a, libUUID))
                .collect(Collectors.toList());
    }


    /**
     * Narrows the actions for the moment further to those whose script filter accepts the given
     * entry.
     */
    public List<Trigger> getLibraryActions(String libUUID, TriggerMoments context, Entry entry){
        return getLibraryActions(libUUID, context)
                .stream()
                .filter(a -> filterLibraryAction(a, entry))
                .collect(Collectors.toList());
    }


    /**
     * With no filter on the action, or when scriptFilter returns null, the action applies;
     * otherwise it applies only if filtering a one-entry list keeps that entry. Templates are
     * keyed by UUID from the entry's own fields, and Collectors.toMap throws IllegalStateException
     * if two fields share a template UUID.
     */
    public boolean filterLibraryAction(Trigger a, Entry entry) {
        if (a.getFilter() != null) {
            LibraryFilter filter = LibraryFilter.scriptFilter(a, entry.getFields().stream().map(EntryField::getTemplate)
                    .collect(Collectors.toMap(FieldTemplate::getUuid, t -> t)));
            if (filter != null) {
                return !filter.filter(Collections.singletonList(entry)).isEmpty();
            }
        }
        return true;
    }

    /**
     * A null or NONE restriction allows everyone. USERS with a non-empty JSON rule tests the
     * current user. Every other case, including USERS with an empty filter, falls back to whether
     * the current user owns the library.
     */
    public boolean filterActionByUser(Trigger action, String libraryId){
        if (action.getRestriction() == null || action.getRestriction() == TriggerRestriction.NONE)
            return true;

        if (action.getRestriction() == TriggerRestriction.USERS && StringUtils.isNotEmpty(action.getUsersFilter())) {
            UserFieldFilter.UserFieldFilterRule rule = ModelUtils.gson.fromJson(action.getUsersFilter(), UserFieldFilter.UserFieldFilterRule.class);
            // The rule tests entry fields, so a throwaway user-type field is built whose content
            // is the current user name as a URI, letting the ordinary user-field filter judge the
            // caller.
            FieldTemplate fakeUserTemplate = new FieldTemplate();
            fakeUserTemplate.setTypeCode("ft_user");
            fakeUserTemplate.setController();
            fakeUserTemplate.setLibUUID(libraryId);
            EntryField fakeUserField = new EntryField(fakeUserTemplate, new FieldContent());
            fakeUserField.getContent().setStringContent(new UserFieldController.UserObject(MementoAPI.GET.getUserName()).toURI().toString());
            return rule.test(fakeUserField);
        }

        return LibraryAccessManager.get(libraryId).isOwner();
    }

    public void clearCache(String libUUID){
        triggersCache.remove(libUUID);
    }


    /**
     * Runs every enabled trigger whose moment and event names match, in list order and on the same
     * scope. It returns false if the scope reported cancel after any run and true otherwise. A
     * cancel does not stop the loop, so later matching triggers still run.
     */
    public boolean event(TriggerEvents event, TriggerMoments moment, TriggerScriptScope eventScope) {
        List<Trigger> triggers = getLibraryTriggers(eventScope.getLibrary().getUuid());
        boolean cancel = false;
        for (Trigger trigger : triggers) {
            if (trigger.isEnabled() && moment.name().equals(trigger.getMoment())
                    && event.name().equals(trigger.getEvent())) {
                TriggersManager.INSTANCE.run(eventScope, trigger);
                if (eventScope.isCancel()) {
                    cancel = true;
                }
            }
        }
        return !cancel;
    }


    /**
     * The boolean result is discarded; queued events run one at a time on the executor's single
     * thread, in the order they were submitted.
     */
    public void eventAsync(TriggerEvents event, TriggerMoments moment, TriggerScriptScope eventScope) {
        triggerExecutor.execute(() -> event(event, moment, eventScope));
    }


    /**
     * A single thread runs every async event one after another; stop shuts it down.
     */
    public final ExecutorService triggerExecutor = Executors.newSingleThreadExecutor();


    /**
     * Runs with no extra globals, using the library's enabled common scripts.
     */
    public Object run(TriggerScriptScope eventScope, final Trigger trigger) {
        return run(eventScope, trigger, null, null);
    }


    /**
     * Returns the script's result, or the caught Throwable when anything fails, so callers must
     * check the type of the return value instead of catching.
     */
    public Object run(TriggerScriptScope eventScope, final Trigger trigger, Map<String, Object> globalVars, List<Trigger> sharedScripts) {
        long start = System.currentTimeMillis();
        Context jsContext = Context.enter();
        // Level -1 makes Rhino interpret the script instead of compiling it to bytecode, and the
        // language version enables ES6 syntax.
        jsContext.setOptimizationLevel(-1);
        jsContext.setLanguageVersion(Context.VERSION_ES6);
        Level scriptLogLevel = MementoApp.app.getScriptLogLevel();
        Handler globalLogHandler = null;
        // A log handler tagged with the library and trigger is attached only when script logging
        // is not OFF. It is removed in finally, so handlers do not pile up on the shared logger.
        if (!scriptLogLevel.getName().equals(Level.OFF.getName())) {
            globalLogHandler = new ScriptLogHandler(eventScope.getLibrary().getUuid(), trigger);
            globalLogHandler.setLevel(scriptLogLevel);
            TriggerScriptScope.log.addHandler(globalLogHandler);
        }

        try {
            // The TriggerScriptScope becomes the top scope holding the standard JS objects.
            // Turning off primitive wrapping makes Java strings and numbers reach scripts as JS
            // primitives.
            Scriptable scope = jsContext.initStandardObjects(eventScope);
            jsContext.getWrapFactory().setJavaPrimitiveWrap(false);
            eventScope.init(scope);

            // Caller-supplied globals are put directly on the top scope after init, so scripts see
            // them as global names.
            if (globalVars != null) {
                for (Map.Entry<String, Object> e : globalVars.entrySet()) {
                    scope.put(e.getKey(), scope, e.getValue());
                }
            }

            // Permissions already set on the scope are kept; otherwise the library's stored
            // permissions, or deny-all, apply.
            if (eventScope.getPermissions() == null) {
                eventScope.setPermissions(getPermissions(eventScope.getLibrary().getUuid()));
            }

            //initialize bootstrap libs
            evaluateLibraries(trigger, jsContext, scope);

            //initialize global scripts
            evaluateCommons(sharedScripts == null ? getCommons(eventScope.getLibrary().getUuid()) : sharedScripts, eventScope, jsContext, scope);

            //initialize actual script
            Object res = evaluateScript(trigger, jsContext, scope);

            // The push service starts only when the script asked for it and evaluation got this
            // far without throwing.
            if (eventScope.isNeedPush()) {
                new PushEntriesService(eventScope.getLibrary().getUuid()).start();
            }
            TriggerScriptScope.log.info("Successfully executed script " + trigger.getName() + " for " + (System.currentTimeMillis() - start) + " ms");
            return res;

        } catch (Throwable e) {
            // Every failure, Errors included, is logged as a warning and returned instead of
            // thrown.
            TriggerScriptScope.log.log(Level.WARNING, "Can't execute script " + trigger.getName(), e);
            return e;
        } finally {
            if (globalLogHandler != null)
                TriggerScriptScope.log.removeHandler(globalLogHandler);
        }
    }

    /**
     * The trigger's libraries run in list order before its script, so the script can use what they
     * define.
     */
    private void evaluateLibraries(Trigger trigger, Context jsContext, Scriptable scope) throws IOException {
        ArrayList<String> jsLibs = trigger.getJsLibs();
        if (jsLibs != null) {
            for (String lib : jsLibs) {
                evaluateLibrary(jsContext, scope, lib);
            }
        }
    }

    /**
     * An ExitError raised by the script ends the run normally with a null result instead of
     * reaching run's catch as a failure.
     */
    private Object evaluateScript(Trigger trigger, Context jsContext, Scriptable scope) {
        try {
            return jsContext.evaluateString(scope, trigger.getScript(), trigger.getName() + ".js", 1, null);
        } catch (TriggerScriptScope.ExitError ignored) {
            return null;
        }
    }


    /**
     * After shutdown the executor takes no new async events, but already queued ones still run.
     */
    public void stop() {
        triggerExecutor.shutdown();
    }

    /**
     * Compiled library scripts keyed by name or URL, shared across all libraries and runs until
     * clearScriptLibraryCache removes an entry.
     */
    private Map<String, Script> libScriptCache = new HashMap<>();

    /**
     * Names starting with "http" are fetched through ScriptDownloader, and any other name is read
     * from the classpath under /js/. Each name is compiled once and then executed into every scope
     * that needs it.
     */
    protected void evaluateLibrary(Context jsContext, Scriptable scope, String lib) throws IOException {
        Script script = libScriptCache.get(lib);
        if (script == null) {
            InputStreamReader isr;
            if (lib.startsWith("http")) {
                isr = scriptDownloader.getScriptReader(lib);
            } else {
                isr = new InputStreamReader(getClass().getResourceAsStream("/js/" + lib));
            }
            script = jsContext.compileReader(isr, lib, 1, null);
            isr.close();
            libScriptCache.put(lib, script);
        }
        script.exec(jsContext, scope);
    }


    /**
     * Each common script gets its own libraries first and then its code, in list order. Unlike
     * evaluateScript, an ExitError here is not caught, so it fails the whole run.
     */
    private void evaluateCommons(List<Trigger> commons, TriggerScriptScope eventScope, Context jsContext, Scriptable scope) throws IOException {
        for (Trigger common : commons) {
            evaluateLibraries(common, jsContext, scope);
            jsContext.evaluateString(scope, common.getScript(), common.getName() + ".js", 1, null);
        }
    }


    public List<Trigger> getCommons(String libraryId) {
        return getLibraryTriggers(libraryId).stream()
                .filter(Trigger::isCommon)
                .filter(Trigger::isEnabled)
                .collect(Collectors.toList());
    }


    /**
     * Checks the in-memory map first, then the stored JSON. If nothing parses, a new deny-all
     * object is returned without being cached, so the store is read again on the next call.
     */
    public TriggersPermissions getPermissions(String libUUID) {
        TriggersPermissions permission = permissionsMap.get(libUUID);
        if (permission != null) {
            return permission;
        }

        permission = TriggersPermissions.fromJson(Database.DB.triggerPermissions().get(libUUID));
        if (permission != null) {
            permissionsMap.put(libUUID, permission);
            return permission;
        }

        return TriggersPermissions.createDenyAll();
    }


    /**
     * Updates the cache and the database together and commits at once.
     */
    public void savePermissions(String libUUID, TriggersPermissions permissions) {
        this.permissionsMap.put(libUUID, permissions);
        Database.DB.triggerPermissions().put(libUUID, permissions.toJson());
        Database.DB.commit();
    }


    /**
     * The folder is stored per library and per user: for user name u the key is
     * working_file_folder_u. When unset, it defaults to Documents/Memento under the user's home
     * directory.
     */
    public String getWorkingFileFolder(String libUUID) {
        return Database.DB.libraryOptionsString(libUUID).getOrDefault("working_file_folder_" + MementoAPI.GET.getUserName(),
                new File(new File(System.getProperty("user.home"), "Documents"), "Memento").getAbsolutePath());
    }

    public void setWorkingFileFolder(String libUUID, String folder) {
        Database.DB.libraryOptionsString(libUUID).put("working_file_folder_" + MementoAPI.GET.getUserName(), folder);
        Database.DB.commit();
    }


    /**
     * When the action takes arguments, a dialog asks for them before any task exists; dismissing
     * it returns an empty Optional and nothing runs. showAndWait needs the JavaFX application
     * thread, so this method must be called there.
     */
    public Optional<Task> createScriptActionTask(TriggerScriptScope scriptScope, Trigger action) {
        ActionScriptAttributes attr = ActionScriptAttributes.get(action);
        ActionArgumentsDialog argumentsDialog = attr.isHaveArguments() ?
                new ActionArgumentsDialog(scriptScope.getLibrary(), action, attr.getArgumentsTemplates()) : null;

        if (argumentsDialog != null) {
            Optional<Collection<EntryField>> argumentFields = argumentsDialog.showAndWait();
            if (!argumentFields.isPresent()) {
                return Optional.empty();
            }
            scriptScope.addArgs(argumentFields.get());
        }

        return Optional.of(new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                runActionScript();
                return null;
            }

            private void runActionScript() throws Exception {
                TriggersManager.INSTANCE.run(scriptScope, action);
                // When the script cancels and there were arguments, the dialog is cleared and
                // shown again on the FX thread while this task thread blocks on the FutureTask.
                // Dismissing it ends the task with InterruptedException; otherwise the new
                // arguments are added and the script runs again, repeating until it no longer
                // cancels.
                if (scriptScope.isCancel() && argumentsDialog != null) {
                    argumentsDialog.setResult(null);
                    FutureTask<Optional<Collection<EntryField>>> again = new FutureTask<>(argumentsDialog::showAndWait);
                    Platform.runLater(again);
                    Optional<Collection<EntryField>> argumentFields = again.get();
                    if (!argumentFields.isPresent()) {
                        throw new InterruptedException();
                    }
                    scriptScope.addArgs(argumentFields.get());
                    runActionScript();
                }
            }
        });
    }

    /**
     * Dropping the entry makes the next use of this library fetch and compile it again.
     */
    public void clearScriptLibraryCache(String lib) {
        libScriptCache.remove(lib);
    }

    /**
     * Unlike event, this ignores the enabled flag, so a disabled trigger with a matching event and
     * moment still counts.
     */
    public boolean isNotHaveTriggerFor(LocalLibrary library, TriggerEvents events, TriggerMoments moments) {
        List<Trigger> triggers = getLibraryTriggers(library.getUuid());
        for(Trigger t : triggers){
            if (events.name().equals(t.getEvent()) && moments.name().equals(t.getMoment()))
                return false;
        }
        return true;
    }
}
