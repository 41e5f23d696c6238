/*
 * Exposes one list entry to Rhino scripts: its text and a checked flag, both readable and writable
 * from scripts. There is no constructor that takes values, so the host must call init after
 * creating the object. The primitive value is the text.
 */
package com.ixvara.droidbase.script.js;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class JSListItem extends ScriptableObject implements IJsObtain {

    private String text;
    private boolean checked;

    /**
     * Sets both values at once; it may also be called again to reuse the object.
     */
    public void init(String text, boolean checked){
        this.text = text;
        this.checked = checked;
    }

    @JSGetter
    public String value(){
        return text;
    }

    @JSGetter
    public boolean checked(){
        return checked;
    }

    @JSSetter
    public void setValue(String text){
        this.text = text;
    }

    @JSSetter
    public void setChecked(boolean checked){
        this.checked = checked;
    }

    @Override
    public String getClassName() {
        return "JSListItem";
    }

    @Override
    public String toString() {
        // Returns null when no text has been set, which then becomes the primitive value.
        return text;
    }

    public Object getDefaultValue(Class<?> typeHint) {
        return toString();
    }

    @Override
    @JSFunction
    public Object obtain(String name){
        if("value".equals(name)){
            return value();
        } else if("checked".equals(name)){
            return checked();
        }
        return null;
    }
}
