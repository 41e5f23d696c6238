/*
 * Converts a tree of script-defined JsUIView objects into JavaFX nodes and wires each control's
 * events back to Rhino functions. render walks the tree recursively and dispatches on the view's
 * type. Each control gets its size and id from initNode, and most controls get a bridge object so
 * scripts can reach the live node. Every callback goes through runJavaScriptFunction, which runs
 * it on the given executor, waits for the result, and skips it entirely while the restoring flag
 * is set.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.ui.JsUIButton;
import com.ixvara.droidbase.script.js.ui.JsUICheckbox;
import com.ixvara.droidbase.script.js.ui.JsUIChoiceBox;
import com.ixvara.droidbase.script.js.ui.JsUIImage;
import com.ixvara.droidbase.script.js.ui.JsUILayout;
import com.ixvara.droidbase.script.js.ui.JsUIPages;
import com.ixvara.droidbase.script.js.ui.JsUIText;
import com.ixvara.droidbase.script.js.ui.JsUITextEditor;
import com.ixvara.droidbase.script.js.ui.JsUIView;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.events.ReloadCurrentLibraryEvent;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.bridges.UICheckboxBridge;
import com.ixvara.mementofx.script.bridges.UIChoiceBoxBridge;
import com.ixvara.mementofx.script.bridges.UIImageBridge;
import com.ixvara.mementofx.script.bridges.UILabelBridge;
import com.ixvara.mementofx.script.bridges.UITextBridge;
import com.ixvara.mementofx.ui.theme.FontOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ScriptUIRender {

    private static final Logger log = Logger.getLogger(ScriptHelper.class.getName());

    private final JsUIView root;
    private final ExecutorService scriptExecutor;
    private final Scriptable scriptScope;
    /**
     * While true, control events do not call scripts, so setting controls back to stored values
     * fires no callbacks.
     */
    private boolean restoring = false;
    /**
     * When true, each callback enters and exits its own Rhino context. When false, callbacks use
     * the executor thread's current context, which must already have been entered.
     */
    private boolean createJavaScriptContext = false;

    public ScriptUIRender(JsUIView root, ExecutorService scriptExecutor, Scriptable scriptScope) {
        this.root = root;
        this.scriptExecutor = scriptExecutor;
        this.scriptScope = scriptScope;
    }
    /**
     * Returns this so it can be chained before render().
     */
    public ScriptUIRender setCreateJavaScriptContext(boolean createJavaScriptContext) {
        this.createJavaScriptContext = createJavaScriptContext;
        return this;
    }
    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public Node render() {
        return render(root);
    }

    /**
     * A type that extends another checked here must be tested before its parent type, or it would
     * take the parent's branch.
     */
    private Node render(JsUIView view) {
        if (view instanceof JsUILayout) {
            return renderLayout((JsUILayout) view);
        }
        else if (view instanceof JsUICheckbox) {
            return renderCheckBox((JsUICheckbox) view);
        }
        else if (view instanceof JsUIButton) {
            return renderButton((JsUIButton) view);
        }
        else if (view instanceof JsUITextEditor) {
            return renderTextEditor((JsUITextEditor) view);
        }
        else if (view instanceof JsUIText) {
            return renderText((JsUIText) view);
        }
        else if (view instanceof JsUIImage) {
            return renderImage((JsUIImage) view);
        }
        else if (view instanceof JsUIChoiceBox) {
            return renderChoiceBox((JsUIChoiceBox) view);
        }
        else if (view instanceof JsUIPages) {
            return renderPages((JsUIPages) view);
        }
        // Unknown view types yield null; the layout and page renderers drop these nulls.
        return null;
    }

    private Node renderChoiceBox(JsUIChoiceBox view) {
        ComboBox<String> choiceBox = new ComboBox<>();
        choiceBox.setItems(FXCollections.observableList(view.getItems()));
        // The listener is attached after the initial selection, so setting up the control does not
        // call the script.
        choiceBox.getSelectionModel().select(view.getSelected());
        choiceBox.setMaxWidth(Double.MAX_VALUE);
        if (view.getChangeAction() != null) {
            choiceBox.getSelectionModel().selectedIndexProperty().addListener((observableValue, number, position) -> {
                // The script gets the new index; clearing the selection passes -1.
                runJavaScriptFunction(view.getChangeAction(), new Integer[] {position.intValue()});
            });
        }
        initNode(choiceBox, view);
        view.setBridge(new UIChoiceBoxBridge(choiceBox));
        return choiceBox;
    }

    private Node renderImage(JsUIImage view) {
        ImageView imageView = new ImageView();
        if (view.getWidth() != null) {
            // intValue truncates the value, so a width of 120.7 becomes 120.
            imageView.setFitWidth(view.getWidth().intValue());
        }
        if (view.getHeight() != null) {
            imageView.setFitHeight(view.getHeight().intValue());
        }
        // With no size given, the height is fixed at 200, and preserveRatio scales the width to
        // match.
        if (view.getWidth() == null && view.getHeight() == null) {
            imageView.setFitHeight(200.);
        }
        imageView.setPreserveRatio(true);
        UIImageBridge.setImage(imageView, view.getImage());
        view.setBridge(new UIImageBridge(imageView));
        return imageView;
    }

    private Node renderText(JsUIText view) {
        Label label = new Label(view.getText());
        initNode(label, view);
        view.setBridge(new UILabelBridge(label));
        if (view.getFont() != null) {
            applyTextFont(label, view.getFont());
        }
        return label;
    }

    private void applyTextFont(Label label, JsUIText.JsUITextFont font) {
        FontOptions fontOptions = new FontOptions();
        fontOptions.familyDesktop = font.getFamily();
        // Unset font properties fall back to size 14, style "Regular" and color -1.
        fontOptions.size = (font.getSize() != null) ? font.getSize().intValue() : 14;
        fontOptions.setFontStyle((font.getStyle() != null) ? font.getStyle() : "Regular");
        fontOptions.color = (font.getColor() != null) ? font.getColor().intValue() : -1;

        fontOptions.apply(label);
    }

    private Node renderTextEditor(JsUITextEditor view) {
        TextField textField = new TextField(view.getText());
        initNode(textField, view);
        view.setBridge(new UITextBridge(textField));
        return textField;
    }

    private Node renderButton(JsUIButton view) {
        Button button = new Button(view.getText());
        button.setMinWidth(110);
        if (StringUtils.isNotEmpty(view.getIcon())) {
            button.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(view.getIcon(), 24)));
            // A button with an icon and no text drops its 110 minimum width to the 24-pixel icon
            // size.
            if (StringUtils.isEmpty(button.getText())) {
                button.setMinWidth(24);
            }
        }
        initNode(button, view);
        if (view.getClickAction() != null) {
            button.setOnAction(e -> runJavaScriptFunction(view.getClickAction(), new String[] {}));
        }
        return button;
    }

    private void runJavaScriptFunction(Function clickAction, Object[] args) {
        try {
            // While restoring, the callback is dropped rather than queued, so it never runs later.
            if (restoring) {
                return;
            }
            // get() blocks the calling UI thread until the script returns, so callbacks run one at
            // a time and in order.
            scriptExecutor.submit(() -> {
                //call script action
                try {
                    // A context entered here is exited in finally on the same executor thread,
                    // since Rhino contexts are thread-bound.
                    Object result = clickAction.call(createJavaScriptContext ? Context.enter() : Context.getCurrentContext(),
                            scriptScope, clickAction.getParentScope(), args);
                    if (Boolean.TRUE.equals(result)) {
                        Platform.runLater(() ->
                                MementoApp.app.getEventBus().post(new ReloadCurrentLibraryEvent()).now());
                    }
                } finally {
                    if (createJavaScriptContext) {
                        Context.exit();
                    }
                }
            }).get();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Can't execute java script function", e);
        }
    }

    private Node renderCheckBox(JsUICheckbox view) {
        CheckBox checkBox = new CheckBox(view.getText());
        // As with the choice box, the checked state is set before the listener exists, so the
        // script only sees user changes.
        checkBox.setSelected(view.getChecked());
        if (view.getChangeAction() != null) {
            checkBox.selectedProperty().addListener((observableValue, aBoolean, isChecked) -> {
                runJavaScriptFunction(view.getChangeAction(), new Boolean[] { isChecked });
            });
        }
        initNode(checkBox, view);
        view.setBridge(new UICheckboxBridge(checkBox));
        return checkBox;
    }

    private Node renderLayout(JsUILayout view) {
        // Orientation 0 gives a horizontal row; any other value gives a vertical column. Both use
        // 5-pixel spacing.
        Pane layout = (view.getOrientation() == 0) ? new HBox(5) : new VBox(5);
        initNode(layout, view);
        // Children keep their script order; children with no renderer are skipped.
        view.getChildren().stream().map(this::render).filter(v -> v != null).forEach(view1 -> layout.getChildren().add(view1));
        return layout;
    }

    private Node renderPages(JsUIPages view) {
        List<Node> nodes = new ArrayList<>(view.getChildren().stream().map(this::render).filter(v -> v != null).collect(Collectors.toList()));
        // The page count equals the number of children that rendered, so a skipped child does not
        // leave an empty page.
        Pagination pagination = new Pagination(nodes.size());
        pagination.getStyleClass().add("compact_pagination");

        // Each page index maps directly to the prebuilt node, so switching pages reuses nodes
        // instead of rendering them again.
        pagination.setPageFactory(nodes::get);

        return pagination;
    }

    private void initNode(Region node, JsUIView jsView) {
        if (jsView.getWidth() != null) {
            // Width sets both the preferred and the minimum width, so the container cannot shrink
            // the node below it. Height is only a preference.
            node.setPrefWidth(jsView.getWidth().intValue());
            node.setMinWidth(jsView.getWidth().intValue());
        }
        if (jsView.getHeight() != null) {
            node.setPrefHeight(jsView.getHeight().intValue());
        }
        if (jsView.getTag() != null) {
            // The script tag becomes the node id, which CSS and node lookups can use.
            node.setId(jsView.getTag());
        }
    }
}
