/*
 * Exposes a text view to scripts, holding its text and font on the Java side and mirroring the
 * text to a platform bridge when one is attached. getText refreshes the cached text from the
 * bridge, and setText writes both the cache and the bridge, so the cache serves alone until a
 * bridge exists. font turns a script object with size, color, style and family keys into a
 * JsUITextFont with only getters, read back through getFont.
 */
package com.ixvara.droidbase.script.js.ui;

import com.ixvara.droidbase.utils.CommonUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JsUIText<T extends JsUIText.IUITextBridge> extends JsUIView<T> {
    public static interface IUITextBridge {
        public String getText();
        public void setText(String text);
    }
    private String text;
    private JsUITextFont font;

    public JsUIText() {
        // Rhino binds the "text" property to getText and setText by name, and DONTENUM hides both
        // it and the font function from for-in enumeration of the object.
        defineProperty("text", JsUIText.class, ScriptableObject.DONTENUM);
        defineFunctionProperties(new String[]{"font"}, JsUIText.class, ScriptableObject.DONTENUM);
    }

    public class JsUITextFont {
        public JsUITextFont(Integer size, Integer color, String style, String family) {
            this.size = size;
            this.color = color;
            this.style = style;
            this.family = family;
        }

        public static final String NORMAL = "normal";
        public static final String BOLD = "bold";
        public static final String ITALIC = "italic";
        public static final String BOLD_ITALIC = "bold_italic";

        private Integer size;
        private Integer color;
        /**
         * The constructor always assigns style, so this NORMAL default is overwritten, and a font
         * built without a style key ends up with a null style.
         */
        private String style = NORMAL;
        private String family;

        public Integer getSize() {
            return size;
        }

        public Integer getColor() {
            return color;
        }

        public String getStyle() {
            return style;
        }

        public String getFamily() {
            return family;
        }
    }

    public String getText() {
        if(bridge != null) {
            text = bridge.getText();
        }
        return text;
    }

    public void setText(String text) {
        this.text = text;
        if(bridge != null) {
            bridge.setText(text);
        }
    }

    public JsUIText font(NativeObject params) {
        Object objSize = params.get("size");
        Object objColor = params.get("color");
        Object objStyle = params.get("style");
        Object objFamily = params.get("family");

        font = new JsUITextFont(
            objSize != null && !objSize.equals(Scriptable.NOT_FOUND)? (int)Context.toNumber(objSize) : null,
            objColor != null && !objColor.equals(Scriptable.NOT_FOUND)? CommonUtils.parseColor(Context.toString(objColor)) : null,
            objStyle != null && !objStyle.equals(Scriptable.NOT_FOUND)? Context.toString(objStyle) : null,
            objFamily != null && !objFamily.equals(Scriptable.NOT_FOUND)? Context.toString(objFamily) : null
        );
        return this;
    }

    public JsUITextFont getFont() {
        return font;
    }

    @Override
    public String getClassName() {
        return "JsUIText";
    }
}
