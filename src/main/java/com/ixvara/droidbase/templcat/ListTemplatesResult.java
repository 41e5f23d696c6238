/*
 * Parses one page of the template list. The base class reads the reply first, and only an
 * error-free reply fills the items and the next cursor. Items come from the templates array
 * through Gson, which maps the JSON keys named in @SerializedName.
 */
package com.ixvara.droidbase.templcat;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client.results.MementoResultBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the template catalog, with the cursor of the next page (null on the last one).
 */
public class ListTemplatesResult extends MementoResultBase {
    private List<TemplatesListItem> templates = new ArrayList<>();
    private String next;

    @Override
    public void setBody(JSONObject body) throws JSONException {
        super.setBody(body);
        if (isHaveError()) return;
        // Wrapped in a new ArrayList because Arrays.asList is fixed-size, so callers can add or
        // remove items; a missing templates array throws JSONException.
        templates = new ArrayList<>(Arrays.asList(new Gson().fromJson(body.getJSONArray("templates").toString(), TemplatesListItem[].class)));
        // A missing or JSON-null next gives null, marking the last page.
        next = body.optString("next", null);
    }

    public List<TemplatesListItem> getTemplates() {
        return templates;
    }

    public String getNext() {
        return next;
    }

    public static class TemplatesListItem {
        @SerializedName("id") private long id;
        @SerializedName("title") private String title;
        @SerializedName("icon") private String icon;
        @SerializedName("author") private String author;
        @SerializedName("description") private String description;
        @SerializedName("featured") private boolean featured;
        /**
         * The 0 defaults hold only when a key is absent; an explicit JSON null leaves the field
         * null.
         */
        @SerializedName("create_time") private Long createTime = 0L;
        @SerializedName("used") private Long used = 0L;

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public String getAuthor() {
            return author;
        }

        public String getDescription() {
            return description;
        }

        public boolean isFeatured() {
            return featured;
        }

        public void setFeatured(boolean featured) {
            this.featured = featured;
        }

        public Long getCreateTime() {
            return createTime;
        }

        /** How many times the template was downloaded. */
        public Long getUsed() {
            return used;
        }
    }
}
