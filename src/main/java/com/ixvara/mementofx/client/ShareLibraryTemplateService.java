/*
 * Uploads a template with one server call and returns the catalog id the server assigns.
 * TemplateItem is a plain holder: its @SerializedName keys are fixed, so renaming a Java field
 * does not change the serialized name, and body carries the library structure as JSON text.
 */
package com.ixvara.mementofx.client;

import com.google.gson.annotations.SerializedName;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Publishes a library template in the online catalog; the value is the template's id there.
 */
public class ShareLibraryTemplateService extends Service<Long> {

    /** A template to publish: what the share dialog collects and the library structure as JSON. */
    public static class TemplateItem {
        @SerializedName("title") public String title;
        @SerializedName("icon") public String icon;
        @SerializedName("description") public String description;
        @SerializedName("category") public String category;
        @SerializedName("body") public String body;

        public TemplateItem(String title, String icon, String description, String category, String body) {
            this.title = title;
            this.icon = icon;
            this.description = description;
            this.category = category;
            this.body = body;
        }
    }

    /**
     * Held by reference, so changes made to the item's public fields before the call serializes it
     * are sent.
     */
    private final TemplateItem template;

    public ShareLibraryTemplateService(TemplateItem template) {
        this.template = template;
    }

    @Override
    protected Task<Long> createTask() {
        return new Task<Long>() {
            @Override
            protected Long call() throws Exception {
                return MementoAPI.GET.shareCatalogTemplate(template);
            }
        };
    }
}
