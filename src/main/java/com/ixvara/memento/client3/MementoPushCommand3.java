/*
 * Builds the push3 request from a PushAttr and reads the server's reply into a PushResult. A
 * caller fills PushAttr through chainable setters. Structure changes are gathered in a
 * LibraryModelContainer, and several containers can be folded into one with merge before it is
 * set. The result then exposes the model, data and workplace versions from the reply, and a map of
 * refused entries.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.LibraryOptions3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes local changes of a library: structure changes (model), changed entries and workplace
 * nodes. The reply gives the new versions and the entries the server refused, with the reason.
 */
public class MementoPushCommand3 extends MementoLibraryCommandBase3<MementoPushCommand3.PushResult, MementoPushCommand3.PushAttr> {

    public MementoPushCommand3(String session, PushAttr attr) {
        super(session, attr);
    }

    @Override
    public String getCommandName() {
        return "push3";
    }

    @Override
    protected PushResult createResultInstance() {
        return new PushResult();
    }

    @Override
    protected int getReadTimeout() {
        // Push uses its own read timeout of 1000 * 60 instead of the base value.
        return 1000 * 60;
    }

    public static class PushAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        /**
         * Each part is optional: a part never set stays null, and workplaceVersion stays 0.
         */
        @SerializedName("model") private LibraryModelContainer model;
        @SerializedName("entries") private List<EntryModel3> entries;
        @SerializedName("workplace") private Map<String, String> workplace;
        @SerializedName("workplace_version") private long workplaceVersion;

        public PushAttr(String libUUID, long modelVersion, long dataVersion) {
            super(libUUID, modelVersion, dataVersion);
        }

        public PushAttr setModel(LibraryModelContainer model) {
            this.model = model;
            return this;
        }

        public PushAttr setEntries(List<EntryModel3> entries) {
            this.entries = entries;
            return this;
        }

        /**
         * The workplace map and its version are only set together, so the version sent always
         * belongs to the map sent.
         */
        public PushAttr setWorkplace(Map<String, String> workplace, long workplaceVersion) {
            this.workplace = workplace;
            this.workplaceVersion = workplaceVersion;
            return this;
        }

        /**
         * The changed parts of a library's structure; the version is the template engine version
         * of the client that made them.
         */
        public static class LibraryModelContainer {
            @SerializedName("engine") private int engineVersion;
            @SerializedName("title") private String libraryTitle;
            @SerializedName("icon") private String libraryIcon;
            @SerializedName("options") private LibraryOptions3 options;
            /**
             * Starts empty rather than null, so addField, merge and isEmpty can use it without
             * checks.
             */
            @SerializedName("fields") private List<FieldTemplateModel3> fields = new ArrayList<>();

            public LibraryModelContainer(int engineVersion) {
                this.engineVersion = engineVersion;
            }

            public LibraryModelContainer setLibraryTitle(String title) {
                this.libraryTitle = title;
                return this;
            }

            public LibraryModelContainer setLibraryIcon(String icon) {
                this.libraryIcon = icon;
                return this;
            }

            public LibraryModelContainer setOptions(LibraryOptions3 options) {
                this.options = options;
                return this;
            }

            public LibraryModelContainer addField(FieldTemplateModel3 field) {
                // Drops any earlier field with the same UUID before appending, so each UUID
                // appears once and a replaced field moves to the end: with [A, B], adding a new A
                // gives [B, A].
                fields.removeIf(f -> f.mTemplateUUID.equals(field.mTemplateUUID));
                fields.add(field);
                return this;
            }

            /** Merges a later container into this one: its values win. */
            public LibraryModelContainer merge(LibraryModelContainer later) {
                // A null title, icon or options in the later container means no change, so merge
                // never clears a value already set here.
                if (later.libraryTitle != null) libraryTitle = later.libraryTitle;
                if (later.libraryIcon != null) libraryIcon = later.libraryIcon;
                if (later.options != null) options = later.options;
                // Fields go through addField, so a later field replaces one with the same UUID;
                // this container is changed and returned, while the later one is only read.
                later.fields.forEach(this::addField);
                // Keeps the higher engine version of the two; for example, 3 merged with 5 gives
                // 5.
                engineVersion = Math.max(engineVersion, later.engineVersion);
                return this;
            }

            public boolean isEmpty() {
                // The engine version is not checked, so a container that holds only its engine
                // version counts as empty.
                return libraryTitle == null && libraryIcon == null && options == null && fields.isEmpty();
            }
        }
    }

    public static class PushResult extends MementoResultBase3 {
        private long modelVersion, dataVersion, workplaceVersion;
        /**
         * Filled from entries_errors; it stays empty when the reply lists no refusals or reports
         * an error.
         */
        private final Map<String, String> entriesErrors = new HashMap<>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // model_version and data_version are required, and getLong throws JSONException when
            // either is absent; workplace_version falls back to 0.
            modelVersion = body.getLong("model_version");
            dataVersion = body.getLong("data_version");
            workplaceVersion = body.optLong("workplace_version", 0);
            JSONObject errors = body.optJSONObject("entries_errors");
            // entries_errors is optional; each key, an entry UUID, is copied with its reason text
            // into entriesErrors.
            if (errors != null) errors.keySet().forEach(k -> entriesErrors.put(k, errors.getString(k)));
        }

        public long getModelVersion() {
            return modelVersion;
        }

        public long getDataVersion() {
            return dataVersion;
        }

        public long getWorkplaceVersion() {
            return workplaceVersion;
        }

        /** Entry UUID to the reason the server refused that entry. */
        public Map<String, String> getEntriesErrors() {
            return entriesErrors;
        }
    }
}
