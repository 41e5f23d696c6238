/*
 * Holds the item list and the selected index. Before a bridge exists, the index lives only in a
 * field. Afterwards reads come from the control and writes go to both, so a script sees what the
 * user picked.
 */
package com.ixvara.droidbase.script.js.ui;

import java.util.List;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * A drop-down list of strings; "selected" is the chosen index and the script function, if any,
 * gets the new index on each change.
 */
public class JsUIChoiceBox extends JsUIView<JsUIChoiceBox.IUIChoiceBoxBridge> {
    public interface IUIChoiceBoxBridge {
        int getSelected();

        void setSelected(int selected);
    }

    private final List<String> items;
    private int selected;
    private final Function changeAction;

    public JsUIChoiceBox(List<String> items, int selected, Function changeAction) {
        this.items = items;
        this.selected = selected;
        this.changeAction = changeAction;
        // Makes selected a hidden script property routed through getSelected and setSelected.
        defineProperty("selected", JsUIChoiceBox.class, ScriptableObject.DONTENUM);
    }

    public List<String> getItems() {
        return items;
    }

    public int getSelected() {
        if (bridge != null) {
            selected = bridge.getSelected();
        }
        return selected;
    }

    public void setSelected(int selected) {
        // There is no range check here: the index is passed to the bridge exactly as given.
        this.selected = selected;
        if (bridge != null) {
            bridge.setSelected(selected);
        }
    }

    public Function getChangeAction() {
        return changeAction;
    }

    @Override
    public String getClassName() {
        return "JsUIChoiceBox";
    }
}
