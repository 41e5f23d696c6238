/*
 * Exposes one image to Rhino scripts: its position index, its uri and a caption the script can
 * edit. Host code wires two optional callbacks: setCaptionSetter forwards caption edits back to
 * the host, and setViewCallback lets the script's view() trigger the host's display. The primitive
 * value is the uri, and JsAI.ask reads the uri when an image is passed as an attachment.
 */
package com.ixvara.droidbase.script.js;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class JSImage extends ScriptableObject implements IJsObtain {

    private int index;
    private String uri;

    /**
     * Optional; when null, caption edits change only the local field.
     */
    private ICaptionSetter captionSetter;

    private Runnable viewCallback;
    private String caption;

    public JSImage(int index, String uri, String caption){
        this.index      = index;
        this.uri        = uri;
        this.caption    = caption;
    }

    public JSImage() {
    }

    @JSGetter
    public String caption() {
        return caption;
    }

    /**
     * Stores the caption locally before forwarding it, so caption() returns the new value even
     * without a setter.
     */
    @JSSetter
    public void setCaption(String caption) {
        this.caption = caption;
        if(captionSetter != null){
            captionSetter.setCaption(caption);
        }
    }

    @JSGetter
    public String uri(){
        return uri;
    }

    @JSGetter
    public int index(){
        return index;
    }

    @JSFunction
    public void view(){
        if(viewCallback != null){
            viewCallback.run();
        }
    }

    @Override
    public String toString() {
        return uri;
    }

    @Override
    public String getClassName() {
        return "JSImage";
    }

    public Object getDefaultValue(Class<?> typeHint) {
        return toString();
    }

    public void setViewCallback(Runnable viewCallback) {
        this.viewCallback = viewCallback;
    }

    public void setCaptionSetter(ICaptionSetter captionSetter) {
        this.captionSetter = captionSetter;
    }

    @JSFunction
    public Object obtain(String name){
        if("caption".equals(name)){
            return caption();
        } else if("uri".equals(name)){
            return uri();
        } else if("index".equals(name)){
            return index();
        }
        return null;
    }

    /**
     * Host callback that receives each caption change a script makes.
     */
    public interface ICaptionSetter {
        void setCaption(String caption);
    }
}
