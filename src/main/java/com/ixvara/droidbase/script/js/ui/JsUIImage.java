/*
 * Holds the image URI and, once a bridge is attached, pushes every script change to the shown
 * view. Reads always return the stored value.
 */
package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.ScriptableObject;

/**
 * An image given by URI; setting "image" from a script replaces the shown picture.
 */
public class JsUIImage extends JsUIView<JsUIImage.IUIImageBridge> {
    public interface IUIImageBridge {
        void setImage(String image);
    }

    private String image;

    public JsUIImage(String image) {
        this.image = image;
        // Exposes image as a hidden script property backed by the getter and setter.
        defineProperty("image", JsUIImage.class, ScriptableObject.DONTENUM);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
        if (bridge != null) {
            bridge.setImage(image);
        }
    }

    @Override
    public String getClassName() {
        return "JsUIImage";
    }
}
