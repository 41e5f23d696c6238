/*
 * Edits the script of a script widget through an FXML form. createWidgetMainOptionsNode takes the
 * Trigger out of the widget's options and hands it with the library's fields to the form's
 * controller. save writes the form's script text into that same Trigger and stores the options
 * back as JSON. The trigger and controller fields carry state between the two calls, so save must
 * come after createWidgetMainOptionsNode on the same instance.
 */
package com.ixvara.mementofx.widgets.options;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.controllers.EditScriptWidgetOptionsController;
import com.ixvara.mementofx.controllers.EditWidgetDialogController.WidgetEditModel;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;
import com.ixvara.mementofx.widgets.ScriptWidgetBuilder;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.Tab;

/**
 * Edits the script of a script widget; its libraries are set on the trigger by the editor.
 */
public class ScriptWidgetOptionsBuilder implements IWidgetOptionsBuilder {
    /**
     * The trigger object given to the controller; save changes it in place.
     */
    private Trigger trigger;
    private EditScriptWidgetOptionsController controller;

    @Override
    public String getMainOptionsTabTitle() {
        return "script";
    }

    @Override
    public Node createWidgetMainOptionsNode(Widget widget, WidgetEditModel editModel) {
        trigger = ScriptWidgetBuilder.ScriptWidgetOptions.get(widget).getScript();
        // Loading the view creates the controller, which holds the script text field.
        FXMLLoaderHelper<EditScriptWidgetOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_script_widget_options.fxml");
        controller = loader.getController();
        // The fields are copied into a new list before the controller gets them.
        controller.init(new ArrayList<>(ModelUtils.getFields(widget.getLibraryUUID())), trigger);
        return loader.getLayout();
    }

    @Override
    public void save(Widget widget, Tab mainTab, WidgetEditModel widgetEditModel) {
        // Reads the stored options again so that settings other than the script are kept.
        ScriptWidgetBuilder.ScriptWidgetOptions options = ScriptWidgetBuilder.ScriptWidgetOptions.get(widget);
        // Only the script text comes from the form; the trigger's other state is as the editor
        // left it.
        trigger.setScript(controller.script.getText());
        options.script = trigger;
        widget.setOptions(ModelUtils.gson.toJson(options));
    }
}
