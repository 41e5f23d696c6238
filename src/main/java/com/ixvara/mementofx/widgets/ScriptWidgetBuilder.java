/*
 * Builds script-driven widgets. createData runs the widget's script on one shared thread and
 * returns its result, or the exception it threw. createView turns that result into a rendered
 * script UI or a grey text label. update saves the current view's node values so the next
 * createView can restore them. Script scopes live in static maps keyed by widget UUID and are
 * reused until the script's hash changes, so the initialized flag and saved values survive
 * refreshes.
 */
package com.ixvara.mementofx.widgets;

import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.ixvara.droidbase.script.js.ui.JsUIView;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.script.ScriptUIRender;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.triggers.WidgetScriptScope;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.options.ScriptWidgetOptionsBuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;

public class ScriptWidgetBuilder implements IWidgetBuilder {
    /**
     * Shared by every builder instance; getScriptScope synchronizes on this map while reading or
     * replacing entries.
     */
    private static final Map<String, WidgetScriptScope> scriptScopes = new HashMap<>();
    /**
     * The script hash each cached scope was created for; when the current hash differs,
     * getScriptScope replaces the scope.
     */
    private static final Map<String, Integer> scriptHashes = new HashMap<>();

    /**
     * With a single thread, scripts and the render work handed to ScriptUIRender run one at a
     * time, in submission order.
     */
    public static final ExecutorService scriptExecutor = Executors.newSingleThreadExecutor();

    // Reuses the widget's cached scope while its script is unchanged, otherwise creates a new one
    private WidgetScriptScope getScriptScope(Widget widget, LocalLibrary library, Map<String, FieldTemplate> fields, ScriptWidgetOptions options) {
        synchronized (scriptScopes) {
            // When the hash no longer matches (for example, after the script text is edited), a
            // fresh scope replaces the cached one, and the old initialized flag and saved node
            // values are discarded.
            if (scriptScopes.containsKey(widget.getUuid()) &&
                    Objects.equal(options.getScriptHashcode(), scriptHashes.get(widget.getUuid()))) {
                WidgetScriptScope scope = scriptScopes.get(widget.getUuid());
                // The filter is rebuilt even on reuse, because the widget's filter or the library
                // fields can change without changing the script hash.
                scope.setFilter(LibraryFilter.widgetFilter(widget, fields));
                return scope;
            }
            WidgetScriptScope scope = new WidgetScriptScope(library, LibraryFilter.widgetFilter(widget, fields));
            scriptScopes.put(widget.getUuid(), scope);
            scriptHashes.put(widget.getUuid(), options.getScriptHashcode());
            return scope;
        }
    }

    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        try {
            // submit(...).get() blocks the caller until the script finishes. Any failure,
            // including an ExecutionException wrapping a script error, is returned as the data,
            // and createView then shows its toString as a label.
            return scriptExecutor.submit(() -> {
                ScriptWidgetOptions options = ScriptWidgetOptions.get(widget);
                Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());
                WidgetScriptScope scope = getScriptScope(widget, library, fields, options);
                scope.onStart();

                Map<String, Object> vars = new HashMap<>();
                // This is true only for a scope's first run, which lets the script tell its first
                // call apart from later ones.
                vars.put("_initWidget", !scope.isInitialized());
                Object result = TriggersManager.INSTANCE.run(scope, options.getScript(), vars, null);
                // The flag is set only after a successful run, so if the script throws, the next
                // run still sees _initWidget as true.
                scope.setInitialized(true);
                return scope.javaResult(result);
            }).get();
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    public Node createView(Pane parent, Widget widget, Object data) {
        ScriptWidgetOptions options = ScriptWidgetOptions.get(widget);
        if (data instanceof JsUIView) {
            Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(widget.getLibraryUUID());
            // This resolves to the same cached scope that createData used while the hash is
            // unchanged, so its saved values and id belong to this widget's current script.
            WidgetScriptScope scope = getScriptScope(widget, Database.DB.libraries().get(widget.getLibraryUUID()), fields, options);
            ScriptUIRender render = new ScriptUIRender((JsUIView) data, scriptExecutor, scope);
            Node nodes = render.render();

            // The renderer is put in restoring mode while saved values are copied into the new
            // nodes. The values are cleared afterwards, so they are applied to one rebuilt view
            // only.
            if (!scope.nodesValues.isEmpty() && nodes instanceof Parent) {
                render.setRestoring(true);
                UIUtils.setNodesValues((Parent)nodes, scope.nodesValues);
                scope.nodesValues.clear();
                render.setRestoring(false);
            }
            // The scope id is stamped on the root, which update checks before saving values.
            nodes.setId(scope.id);
            return nodes;
        } else if (data != null) {
            // Results that aren't a script UI, such as strings, numbers or a caught exception, are
            // shown as text.
            Label label = new Label(data.toString());
            label.setStyle("-fx-font-size:14; -fx-text-fill: #777777");
            return label;
        }
        return null;
    }

    @Override
    public boolean update(Widget widget, Node node, Object data) {
        // Saves the current node values so they can be restored when the view is rebuilt
        if (data instanceof JsUIView && node instanceof Parent && scriptScopes.containsKey(widget.getUuid())) {
            WidgetScriptScope scope = scriptScopes.get(widget.getUuid());
            // A view built by an earlier, replaced scope carries a different id, so its values
            // aren't saved into the new scope.
            if (scope.id.equals(node.getId())) {
                scriptScopes.get(widget.getUuid()).nodesValues = UIUtils.getNodesValues((Parent) node);
            }
        }
        return false;
    }

    @Override
    public boolean isSupportUpdate() {
        return true;
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new ScriptWidgetOptionsBuilder();
    }

    public static class ScriptWidgetOptions implements Serializable {
        public Trigger script;

        public static ScriptWidgetOptions get(Widget widget) {
            // A null or empty options string gives fresh options whose script is created lazily by
            // getScript.
            return StringUtils.isEmpty(widget.getOptions()) ?
                    new ScriptWidgetOptions() :
                    new Gson().fromJson(widget.getOptions(), ScriptWidgetOptions.class);
        }

        public Trigger getScript() {
            // The default is stored in the field, so later calls return the same Trigger instance.
            if (script == null) {
                script = createDefaultScript();
            }
            return script;
        }

        private Trigger createDefaultScript() {
            Trigger script = new Trigger();
            script.setName("Script");
            script.setEvent(TriggerEvents.WIDGET_CONTENT.name());
            script.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
            script.setScript("'Hello ' + lib().title");
            return script;
        }

        public int getScriptHashcode() {
            Trigger s = getScript();
            // The script and filter are trimmed, so whitespace-only edits at their ends leave the
            // hash, and therefore the cached scope, unchanged.
            return (StringUtils.trimToEmpty(s.getScript())+
                    StringUtils.trimToEmpty(s.getFilter()) +
                    String.join("", s.getJsLibs())).hashCode();
        }
    }
}
