/*
 * Library commands are posted with the session and the library id in the query and the whole
 * attribute object, serialized by Gson, as the JSON body. Subclasses pick the command name and
 * result type, and may pass a subclass of the attributes to send more fields.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * A POST command on one library. The attributes are sent as the JSON body (Gson field names) and
 * the library id also goes in the query.
 */
public abstract class MementoLibraryCommandBase3<R extends MementoResultBase3, A extends MementoLibraryCommandBase3.MementoLibraryAttrBase>
        extends MementoCommandWithAuthorizeBase<R> {

    public static class MementoLibraryAttrBase {
        /**
         * These keys shape the body, e.g. {"lib":"L1","model_version":3,"data_version":7}.
         */
        @SerializedName("lib") private String mLibUUID;
        @SerializedName("model_version") private long mModelVersion;
        @SerializedName("data_version") private long mDataVersion;

        public MementoLibraryAttrBase(String libUUID, long modelVersion, long dataVersion) {
            mLibUUID = libUUID;
            mModelVersion = modelVersion;
            mDataVersion = dataVersion;
        }

        public String getLibUUID() {
            return mLibUUID;
        }
    }

    protected final A attr;

    public MementoLibraryCommandBase3(String session, A attr) {
        super(session);
        this.attr = attr;
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<>();
        params.put("lib", attr.getLibUUID());
        return params;
    }

    @Override
    protected boolean isHaveRequestBody() {
        // Makes execute write a body through writeOutput.
        return true;
    }

    @Override
    protected void writeOutput(StringWriter writer) {
        // Gson serializes by the runtime class, so fields added in an attribute subclass are sent
        // too.
        writer.append(new Gson().toJson(attr));
    }
}
