/*
 * Holds per-field value colouring: a target (none, text or background) and an ordered list of
 * rules, each pairing a filter rule set with a colour integer. getFieldValueColor picks the colour
 * of the first rule whose filter matches the entry field and falls back to a supplied default;
 * setColor and setColorStyle apply that colour to a control. toJson and fromJson store the target
 * and rules as a JSON object. fromJson needs the field template to choose the concrete filter
 * rules class.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.filters.IFilterRules;
import com.ixvara.mementofx.ui.controls.UserAvatarView;
import com.ixvara.mementofx.utils.ColorUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldValueColorize implements Serializable {
    /**
     * Shared instance with target none, for which getFieldValueColor returns empty.
     */
    public static final FieldValueColorize NONE = new FieldValueColorize();

    /**
     * Integer codes stored as colorTarget in the JSON form. Any value other than 0 counts as
     * enabled, but only 1 and 2 apply a colour in setColor or setColorStyle.
     */
    public static final int COLOR_TARGET_NONE = 0;
    public static final int COLOR_TARGET_TEXT = 1;
    public static final int COLOR_TARGET_BACKGROUND = 2;

    private int colorTarget = COLOR_TARGET_NONE;
    /**
     * Order matters, because the first matching rule wins.
     */
    private List<FieldValueColorizeRule> rules = new ArrayList<>();

    public FieldValueColorize() {

    }

    public FieldValueColorize(int colorTarget) {
        this.colorTarget = colorTarget;
    }

    public int getColorTarget() {
        return colorTarget;
    }

    public boolean isEnabled() {
        return colorTarget != COLOR_TARGET_NONE;
    }

    public boolean isBackgroundTarget() {
        return colorTarget == COLOR_TARGET_BACKGROUND;
    }

    public boolean isTextTarget() {
        return colorTarget == COLOR_TARGET_TEXT;
    }

    public void setColorTarget(int colorTarget) {
        this.colorTarget = colorTarget;
    }

    public List<FieldValueColorizeRule> getRules() {
        return rules;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("colorTarget", this.colorTarget);
            JSONArray rulesArray = new JSONArray();
            for (FieldValueColorizeRule rule : this.rules) {
                // The rule set is serialised by its own toJson and parsed again, so it nests as a
                // JSON object rather than as a quoted string.
                rulesArray.put(new JSONObject().put("color", rule.getColor()).put("rule", new JSONObject(rule.getRules().toJson())));
            }

            jsonObject.put("rules", rulesArray);
        } catch (JSONException e) {
            // The exception is wrapped as unchecked so callers need no handler.
            throw new RuntimeException(e);
        }
        return jsonObject.toString();
    }

    public static FieldValueColorize fromJson(final FieldTemplate template, final String json) {
        // Null or empty input gives null, not NONE. Malformed JSON or a missing colorTarget or
        // rules key also gives null through the catch below.
        if (StringUtils.isEmpty(json)) return null;

        try {
            var colorize = new FieldValueColorize();
            final JSONObject jsonObject = new JSONObject(json);
            colorize.colorTarget = jsonObject.getInt("colorTarget");
            JSONArray rulesArray = jsonObject.getJSONArray("rules");
            for (int i = 0; i < rulesArray.length(); i++) {
                JSONObject ruleJson = rulesArray.getJSONObject(i);
                FieldValueColorizeRule rule = new FieldValueColorizeRule();
                // A missing colour reads as 0.
                rule.color = ruleJson.optInt("color");

                if (ruleJson.has("rule")) {
                    // The concrete rules class is taken from the default rules of the template's
                    // filter, so each field type's rule format decides the class. Entries without
                    // a rule key are skipped entirely.
                    rule.rules = ModelUtils.gson.fromJson(ruleJson.getJSONObject("rule").toString(), template.getController().getFilter().createDefaultRules().getClass());
                    colorize.rules.add(rule);
                }
            }
            return colorize;
        } catch (JSONException e) {
            return null;
        }
    }

    public static int randomColor(final String value){
        // A null value is treated as the empty string before the generator is asked for a colour.
        return UserAvatarView.ColorGenerator.MATERIAL.getColor(value != null ? value : "");
    }

    public static class FieldValueColorizeRule implements Serializable {
        private IFilterRules rules;
        private Integer color;

        public FieldValueColorizeRule() {
        }

        public FieldValueColorizeRule(final IFilterRules rules, final Integer color) {
            this.rules = rules;
            this.color = color;
        }

        public IFilterRules getRules() {
            return rules;
        }

        public Integer getColor() {
            return color;
        }

        public FieldValueColorizeRule setColor(Integer color) {
            this.color = color;
            return this;
        }

        public FieldValueColorizeRule setRules(IFilterRules rules){
            this.rules = rules;
            return this;
        }

        public LibraryFilter.FilterItem createFilterItem(final FieldTemplate template){
            // Pairs the template's UUID with this rule's filter rules.
            return new LibraryFilter.FilterItem(template.getUuid(), rules);
        }
    }

    public void setRules(List<FieldValueColorizeRule> rules) {
        this.rules = rules;
    }

    public Optional<Color> getFieldValueColor(final EntryField field, final Function<EntryField, Integer> defaultColorFunction) {
        if ( !isEnabled() ) return Optional.empty();

        // Rules with no filter are skipped. The argument to orElse is evaluated even when a rule
        // matches, so defaultColorFunction runs on every lookup. A null rules list also falls back
        // to the default.
        int color = getRules() != null ?
                getRules()
                        .stream()
                        .filter(r -> r.getRules() != null && r.getRules().test(field))
                        .map(FieldValueColorizeRule::getColor)
                        .findFirst()
                        .orElse(defaultColorFunction.apply(field)) : defaultColorFunction.apply(field);
        return Optional.of(ColorUtils.colorFromInt(color));
    }

    public void setColor(final EntryField field, final Labeled labeled) {
        getFieldValueColor(field, f -> f.getController().getFieldValueDefaultColor(f))
                .ifPresent(color -> {
                    if (colorTarget == COLOR_TARGET_BACKGROUND) {
                        // For the background target the label gets 5-pixel side padding and a fill
                        // with 4-pixel rounded corners, and its text colour is chosen to contrast
                        // with that fill.
                        labeled.setPadding(new Insets(0, 5, 0, 5));
                        labeled.setBackground(new Background(new BackgroundFill(color, new CornerRadii(4), Insets.EMPTY)));
                        labeled.setTextFill(ColorUtils.getReadableTextColor(color));

                        // Removing the label style class stops stylesheet rules for .label from
                        // applying to this control, including any that set its text fill.
                        labeled.getStyleClass().remove("label");
                    } else if (colorTarget == COLOR_TARGET_TEXT) {
                        labeled.setTextFill(color);
                        labeled.getStyleClass().remove("label");
                    }
                });
    }

    public void setColorStyle(final EntryField field, final Node node) {
        getFieldValueColor(field, f -> f.getController().getFieldValueDefaultColor(f))
                .ifPresent(color -> {
                    if (colorTarget == COLOR_TARGET_BACKGROUND) {
                        // This replaces the whole inline style, so any earlier inline style on the
                        // node is lost. Colours are written as # followed by ColorUtils hex.
                        node.setStyle("-fx-background-color: #" + ColorUtils.getHexString(color) + ";" +
                                "-fx-text-fill: #" + ColorUtils.getHexString(ColorUtils.getReadableTextColor(color)) + ";");
                        node.getStyleClass().remove("label");
                    } else if (colorTarget == COLOR_TARGET_TEXT) {
                        node.setStyle("-fx-text-fill: #" + ColorUtils.getHexString(color) + ";");
                        node.getStyleClass().remove("label");
                    }
                });
    }
}
