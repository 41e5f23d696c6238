/*
 * Turns a script-described JsDialog into a JavaFX dialog and runs the script callback that matches
 * the button the user pressed. show hands the work to the JavaFX application thread. There showInt
 * builds the content, which is either a custom view rendered by ScriptUIRender or plain text, adds
 * the buttons, and blocks in showAndWait. runJavaScriptFunction then runs the chosen Rhino
 * function on the shared script executor and waits for it to finish.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.ui.IJsDialogBuilder;
import com.ixvara.droidbase.script.js.ui.JsDialog;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.events.ReloadCurrentLibraryEvent;
import com.ixvara.mementofx.widgets.ScriptWidgetBuilder;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ScriptDialogBuilder implements IJsDialogBuilder {

    private static final Logger log = Logger.getLogger(ScriptDialogBuilder.class.getName());

    /**
     * Scope passed to every script callback and to the custom view's renderer, so dialog callbacks
     * see the same script globals.
     */
    private final Scriptable scriptScope;

    public ScriptDialogBuilder(Scriptable scriptScope) {
        this.scriptScope = scriptScope;
    }

    @Override
    public void show(JsDialog jsDialog) {
        // JavaFX dialogs must be built and shown on the application thread, so this returns at
        // once and the dialog appears later.
        Platform.runLater(() -> showInt(jsDialog));
    }

    /**
     * Must run on the JavaFX application thread; it blocks in showAndWait until the dialog closes,
     * then runs at most one callback.
     */
    public void showInt(JsDialog jsDialog) {
        Dialog<ButtonType> dialog = new Dialog<>();
        MementoApp.app.initTheme(dialog);

        if (jsDialog.getTitle() != null) {
            dialog.setTitle(jsDialog.getTitle());
        }
        if (jsDialog.getCustomView() != null) {
            // Context creation is enabled because the view's callbacks run on the executor thread,
            // where a Rhino context has to be entered explicitly.
            Node node = new ScriptUIRender(jsDialog.getCustomView(), ScriptWidgetBuilder.scriptExecutor, scriptScope)
                    .setCreateJavaScriptContext(true).render();
            dialog.getDialogPane().setContent(node);
        } else if (jsDialog.getText() != null) {
            dialog.setContentText(jsDialog.getText()); //ignore text if exists view
        }

        if (jsDialog.getNeutralText() != null) {
            dialog.getDialogPane().getButtonTypes().add(new ButtonType(jsDialog.getNeutralText(), ButtonBar.ButtonData.OTHER));
        } else if (jsDialog.getNeutralAction() != null) {
            // An action with no label still gets a button labelled "Neutral", so the action can be
            // reached.
            dialog.getDialogPane().getButtonTypes().add(new ButtonType("Neutral", ButtonBar.ButtonData.OTHER));
        }

        if (jsDialog.getNegativeText() != null) {
            dialog.getDialogPane().getButtonTypes().add(new ButtonType(jsDialog.getNegativeText(), ButtonBar.ButtonData.CANCEL_CLOSE));
        } else if (jsDialog.getNegativeAction() != null) {
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        }

        if (jsDialog.getPositiveText() != null) {
            dialog.getDialogPane().getButtonTypes().add(new ButtonType(jsDialog.getPositiveText(), ButtonBar.ButtonData.OK_DONE));
        } else if (jsDialog.getPositiveAction() != null) {
            dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
        }

        // Reached only when no text and no action was given for any of the three buttons.
        if (dialog.getDialogPane().getButtonTypes().isEmpty()) { //default close button
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        }

        dialog.setOnCloseRequest(dialogEvent -> dialog.close());

        Optional<ButtonType> result = dialog.showAndWait();
        result.ifPresent(buttonType -> {
            // Matching uses ButtonData rather than the button instance, so custom-labelled buttons
            // and the stock OK and CANCEL buttons map the same way. The default CLOSE button also
            // carries CANCEL_CLOSE, but it is only added when there is no negative action, so
            // pressing it runs nothing.
            if (buttonType.getButtonData().equals(ButtonBar.ButtonData.OK_DONE) && jsDialog.getPositiveAction() != null) {
                runJavaScriptFunction(jsDialog.getPositiveAction());
            }
            else if (buttonType.getButtonData().equals(ButtonBar.ButtonData.CANCEL_CLOSE) && jsDialog.getNegativeAction() != null) {
                runJavaScriptFunction(jsDialog.getNegativeAction());
            }
            else if (buttonType.getButtonData().equals(ButtonBar.ButtonData.OTHER) && jsDialog.getNeutralAction() != null) {
                runJavaScriptFunction(jsDialog.getNeutralAction());
            }
        });
    }

    private void runJavaScriptFunction(Function clickAction) {
        try {
            // get() blocks this thread, which is the UI thread here, until the script returns.
            ScriptWidgetBuilder.scriptExecutor.submit(() -> {
                //call script action
                try {
                    // Enter and exit happen inside the task because a Rhino context is bound to
                    // the thread that entered it.
                    Object result = clickAction.call(Context.enter(), scriptScope, clickAction.getParentScope(), new String[]{});
                    // A script that returns true asks for the current library to be reloaded; the
                    // event is posted back on the UI thread.
                    if (Boolean.TRUE.equals(result)) {
                        Platform.runLater(() ->
                                MementoApp.app.getEventBus().post(new ReloadCurrentLibraryEvent()).now());
                    }
                } finally {
                    Context.exit();
                }
            }).get();
        } catch (Exception e) {
            // Script errors arrive wrapped by get() and are only logged, so the dialog flow never
            // sees them.
            log.log(Level.SEVERE, "Can't execute java script function", e);
        }
    }

}
