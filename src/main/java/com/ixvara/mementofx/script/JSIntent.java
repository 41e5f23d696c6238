/*
 * Gives scripts a chainable Intent object whose send puts the joined extra values on the system
 * clipboard as text. action and mimeType accept a value but keep nothing, so only extra shapes the
 * result.
 */
package com.ixvara.mementofx.script;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class JSIntent extends ScriptableObject {

    private Map<String, String> extra = new HashMap<>();

    @Override
    public String getClassName() {
        return "Intent";
    }

    @JSFunction
    public JSIntent action(String action) {
        return this;
    }

    @JSFunction
    public JSIntent mimeType(String mimeType) {
        return this;
    }

    @JSFunction
    public JSIntent extra(String key, String value) {
        extra.put(key, value);
        return this;
    }

    @JSFunction
    public void send() {
        // Scripts mostly run off the FX thread, and the clipboard may only be used on it.
        if (!Platform.isFxApplicationThread()) {
            // Re-runs send on the FX thread, where the check above then passes.
            Platform.runLater(this::send);
            return;
        }
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        // Values are joined with no separator in HashMap order, so extra("a","x") and
        // extra("b","y") give either "xy" or "yx"; repeating a key replaces its earlier value.
        content.putString(String.join("", extra.values()));
        clipboard.setContent(content);
    }
}
