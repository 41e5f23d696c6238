/*
 * Converts fonts to and from JSON holding the family, the size and bold and italic flags. Missing
 * keys fall back to the default font's family and size, and to not bold and not italic.
 */
package com.ixvara.mementofx.utils;

import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import org.json.JSONObject;

public class JsonUtils {
    public static JSONObject fontToJson(Font font) {
        // The style is read by substring, so weights other than bold, and postures other than
        // italic, are lost.
        String style = font.getStyle().toLowerCase();
        return new JSONObject().put("family", font.getFamily()).put("size", font.getSize())
                .put("bold", style.contains("bold")).put("italic", style.contains("italic"));
    }

    public static Font jsonToFont(JSONObject json) {
        return Font.font(json.optString("family", Font.getDefault().getFamily()),
                json.optBoolean("bold") ? FontWeight.BOLD : FontWeight.NORMAL,
                json.optBoolean("italic") ? FontPosture.ITALIC : FontPosture.REGULAR,
                json.optDouble("size", Font.getDefault().getSize()));
    }
}
