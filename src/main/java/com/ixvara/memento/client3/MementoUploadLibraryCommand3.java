/*
 * Sends upload_library3 with a new library's title, icon, color and engine version, and reads back
 * only the model version from the reply. The attributes pass 0 as both the model and data version
 * to the base attributes, since the library is being created. The result's model version is read
 * in setBody and stays 0 when the reply reports an error.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a new library on the server. Its fields follow with a push.
 */
public class MementoUploadLibraryCommand3 extends MementoLibraryCommandBase3<MementoUploadLibraryCommand3.UploadLibraryResult, MementoUploadLibraryCommand3.UploadLibrary> {

    public MementoUploadLibraryCommand3(String session, UploadLibrary attr) {
        super(session, attr);
    }

    @Override
    public String getCommandName() {
        return "upload_library3";
    }

    @Override
    protected UploadLibraryResult createResultInstance() {
        return new UploadLibraryResult();
    }

    public static class UploadLibrary extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        @SerializedName("title") private String title;
        @SerializedName("icon") private String icon;
        @SerializedName("color") private int color;
        @SerializedName("engine") private int engineVersion;

        public UploadLibrary(String libUUID, String title, String icon, int color, int engineVersion) {
            // The two zeros are the model and data versions, in the same parameter order that
            // PushAttr uses.
            super(libUUID, 0, 0);
            this.title = title;
            this.icon = icon;
            this.color = color;
            this.engineVersion = engineVersion;
        }
    }

    public static class UploadLibraryResult extends MementoResultBase3 {
        private long modelVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // model_version is required, so getLong throws JSONException when it is missing.
            modelVersion = body.getLong("model_version");
        }

        public long getModelVersion() {
            return modelVersion;
        }
    }
}
