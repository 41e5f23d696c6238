/*
 * Asks the server for a file upload URL with an authorized GET command named "upload_user_file"
 * that has no body and no parameters. UploadUserFileResult reads "upload_url" from a reply without
 * error and exposes it through getUploadUrl.
 */
package com.ixvara.memento.client3;

import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoUploadUserFileCommand3 extends MementoCommandWithAuthorizeBase<MementoUploadUserFileCommand3.UploadUserFileResult>  {

    public MementoUploadUserFileCommand3(String session) {
        super(session);
    }

    @Override
    protected boolean isHaveRequestBody() {
        // False matches the GET method below.
        return false;
    }

    @Override
    public String getCommandName() {
        return "upload_user_file";
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<>();
    }

    @Override
    protected UploadUserFileResult createResultInstance() {
        return new UploadUserFileResult();
    }


    public static class UploadUserFileResult extends MementoResultBase3  {

        public String upload_url;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if(isHaveError()) return;
            // getString throws JSONException when "upload_url" is missing; after an error reply
            // upload_url stays null.
            upload_url = body.getString("upload_url");
        }

        public String getUploadUrl() {
            return upload_url;
        }
    }

}
