/*
 * Generates a chained notification() call with a title, an optional small icon and optional big
 * text, and round-trips those three strings through JSON. Title and text go through the expression
 * helper, while the icon is copied straight into a single-quoted literal.
 */
package com.ixvara.auto.model.actions;

import com.ixvara.auto.model.AutoBlock;
import com.ixvara.auto.model.AutoBlockType;
import com.ixvara.auto.model.ExpressionTransformer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NotificationBlock extends AutoBlock {

    private String title;
    private String icon;
    private String text;

    @Override
    public String generateJavaScript(ExpressionTransformer transformer) {
        StringBuilder sb = new StringBuilder();
        // The title is always included, even when it is empty.
        sb.append("notification().title(" + expression(title, transformer) + ")");
        // Icon and text are added only when non-empty; parseJSON turns missing keys into "", so
        // absent fields drop out of the chain.
        if (StringUtils.isNotEmpty(icon))
            sb.append("\n.smallIcon('" + icon + "')");
        if (StringUtils.isNotEmpty(text)) {
            sb.append("\n.bigText(" + expression(text, transformer) + ")");
        }
        // Each link starts on a new line, and the chain ends with show() and no semicolon.
        sb.append("\n.show()");
        return sb.toString();
    }

    public String getTitle() {
        return title;
    }

    public NotificationBlock setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getIcon() {
        return icon;
    }

    public NotificationBlock setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public String getText() {
        return text;
    }

    public NotificationBlock setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public JSONObject toJSON() {
        return super.toJSON().put("title", title)
                .put("icon", icon)
                .put("text", text);
    }

    @Override
    public void parseJSON(JSONObject blockJson) {
        super.parseJSON(blockJson);

        title = blockJson.optString("title");
        icon = blockJson.optString("icon");
        text = blockJson.optString("text");
    }

    @Override
    public AutoBlockType getType() {
        return AutoBlockType.NOTIFICATION;
    }
}
