/*
 * Describes a dialog step built on MessageBlock, which supplies the message text, adding a title
 * and up to three optional buttons. generateJavaScript chains dialog(), title(), text(), one call
 * per set button and finally show(); each button becomes a callback that runs its action code.
 * Buttons are written to JSON only when set and are created by parseJSON only when their key is
 * present.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.ExpressionTransformer;

import java.io.Serializable;

import org.json.JSONObject;

public class DialogBlock extends MessageBlock {

    /**
     * A button's label and the script code placed in its callback; both round-trip through JSON,
     * with a missing key read back as an empty string.
     */
    public static class DialogBlockButton implements Serializable {

        private String title;
        private String action;

        /**
         * org.json omits a null title or action from the object.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            json.put("title", title);
            json.put("action", action);
            return json;
        }

        public void parseJSON(JSONObject json) {
            this.title = json.optString("title");
            this.action = json.optString("action");
        }

        public String getTitle() {
            return title;
        }

        public DialogBlockButton setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getAction() {
            return action;
        }

        public DialogBlockButton setAction(String action) {
            this.action = action;
            return this;
        }
    }

    private String title;

    private DialogBlockButton positiveButton;
    private DialogBlockButton negativeButton;
    private DialogBlockButton neutralButton;

    public DialogBlock() { }

    public DialogBlock(String title, String message) {
        super(message);
        this.title = title;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON().put("title", title);
        if (positiveButton != null) {
            json.put("positiveButton", positiveButton.toJSON());
        }
        if (negativeButton != null) {
            json.put("negativeButton", negativeButton.toJSON());
        }
        if (neutralButton != null) {
            json.put("neutralButton", neutralButton.toJSON());
        }
        return json;
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);
        this.title = blockJson.optString("title");
        // A missing button key leaves the current field untouched rather than clearing it.
        if (blockJson.has("positiveButton")) {
            positiveButton = new DialogBlockButton();
            positiveButton.parseJSON(blockJson.getJSONObject("positiveButton"));
        }
        if (blockJson.has("negativeButton")) {
            negativeButton = new DialogBlockButton();
            negativeButton.parseJSON(blockJson.getJSONObject("negativeButton"));
        }
        if (blockJson.has("neutralButton")) {
            neutralButton = new DialogBlockButton();
            neutralButton.parseJSON(blockJson.getJSONObject("neutralButton"));
        }
    }

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        StringBuilder sb = new StringBuilder();
        // The title and message go through expression(), while button actions are inserted as raw
        // code.
        sb.append("dialog()\n.title(").append(expression(title, transformer)).append(")\n")
                .append(".text(").append(expression(getMessage(), transformer)).append(")\n");
        // Buttons are always emitted in positive, negative, neutral order, whichever of them are
        // set.
        if (positiveButton != null) {
            appendButtonCode(sb, positiveButton, "positiveButton", transformer);
        }
        if (negativeButton != null) {
            appendButtonCode(sb, negativeButton, "negativeButton", transformer);
        }
        if (neutralButton != null) {
            appendButtonCode(sb, neutralButton, "neutralButton", transformer);
        }
        sb.append(".show();");
        return sb.toString();
    }

    /**
     * For buttonName positiveButton and action x() this appends .positiveButton(transformed title,
     * function() { then x(), return true; and the closing }) on separate lines.
     */
    private void appendButtonCode(StringBuilder sb, DialogBlockButton button, String buttonName, ExpressionTransformer transformer) {
        sb.append(".").append(buttonName).append("(")
                .append(expression(button.title, transformer)).append(", function() {\n");
        // A null action leaves the callback empty; after parseJSON the action is an empty string
        // instead, so return true; is still written.
        if (button.action != null) {
            sb.append(button.action).append("\n");
            sb.append("return true;");
        }

        sb.append("})\n");
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.DIALOG;
    }

    public String getTitle() {
        return title;
    }

    public DialogBlockButton getPositiveButton() {
        return positiveButton;
    }

    public DialogBlock setPositiveButton(DialogBlockButton positiveButton) {
        this.positiveButton = positiveButton;
        return this;
    }

    public DialogBlockButton getNegativeButton() {
        return negativeButton;
    }

    public DialogBlock setNegativeButton(DialogBlockButton negativeButton) {
        this.negativeButton = negativeButton;
        return this;
    }

    public DialogBlockButton getNeutralButton() {
        return neutralButton;
    }

    public DialogBlock setNeutralButton(DialogBlockButton neutralButton) {
        this.neutralButton = neutralButton;
        return this;
    }
}
