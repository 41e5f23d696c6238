/*
 * Sends the pull_model3 command for one library and turns the JSON reply into a PullModelResult.
 * createResultInstance hands out a fresh, empty result, and that result's setBody fills it from
 * the reply body. The getters hold meaningful values only after setBody has returned without an
 * error. Field templates end up in a map keyed by their template UUID.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.LibraryOptions3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls a library's structure: fields, options, title, icon and, for an encrypted library, its key.
 */
public class MementoPullModelCommand3 extends MementoLibraryCommandBase3<MementoPullModelCommand3.PullModelResult, MementoLibraryCommandBase3.MementoLibraryAttrBase> {

    public MementoPullModelCommand3(String session, MementoLibraryAttrBase attr) {
        super(session, attr);
    }

    @Override
    public String getCommandName() {
        return "pull_model3";
    }

    @Override
    protected PullModelResult createResultInstance() {
        return new PullModelResult();
    }

    public static class PullModelResult extends MementoResultBase3 {
        private long modelVersion;
        private final Map<String, FieldTemplateModel3> fieldTemplates = new HashMap<>();
        private LibraryOptions3 options;
        private String title, icon, aesKey;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // When the base result reports an error, every field keeps its default: the version
            // stays 0, the map stays empty and options stays null.
            if (isHaveError()) return;
            // model_version is required, so getLong throws JSONException when it is missing or not
            // a number, unlike the optional keys read below.
            modelVersion = body.getLong("model_version");
            if (body.has("fields")) {
                // Gson turns the fields array into a list, and put keys each template by
                // mTemplateUUID; when two templates share a UUID, the later one in the array wins.
                List<FieldTemplateModel3> fields = new Gson().fromJson(body.getJSONArray("fields").toString(),
                        new TypeToken<List<FieldTemplateModel3>>() {}.getType());
                fields.forEach(f -> fieldTemplates.put(f.mTemplateUUID, f));
            }
            // Absent options become a fresh default object, so after a successful read
            // getLibraryOptions does not return null.
            options = body.has("options") ? new Gson().fromJson(body.getJSONObject("options").toString(), LibraryOptions3.class)
                    : new LibraryOptions3();
            // optString with a null default leaves title, icon and key null when the reply lacks
            // them.
            title = body.optString("title", null);
            icon = body.optString("icon", null);
            aesKey = body.optString("key", null);
        }

        public long getModelVersion() {
            return modelVersion;
        }

        public Map<String, FieldTemplateModel3> getFieldTemplates() {
            return fieldTemplates;
        }

        public LibraryOptions3 getLibraryOptions() {
            return options;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        /** The library key, or null for a library that is not encrypted. */
        public String getAESKey() {
            return aesKey;
        }
    }
}
