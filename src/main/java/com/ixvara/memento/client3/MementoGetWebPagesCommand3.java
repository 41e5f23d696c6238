/*
 * Fetches a library's web pages with the "get_web_pages" command, using a plain
 * MementoLibraryAttrBase as the request attributes, and turns the response's "pages" array into
 * WebPageModel objects held in the result.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.web.WebPageModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetWebPagesCommand3  extends MementoLibraryCommandBase3<MementoGetWebPagesCommand3.GetWebPagesResult, MementoLibraryCommandBase3.MementoLibraryAttrBase> {
    public MementoGetWebPagesCommand3(String session, MementoLibraryAttrBase attr) {
        super(session, attr);
    }

    @Override
    public String getCommandName() {
        return "get_web_pages";
    }

    @Override
    protected GetWebPagesResult createResultInstance() {
        return new GetWebPagesResult();
    }


    public static class GetWebPagesResult extends MementoResultBase3  {

        public List<WebPageModel> pages = new ArrayList<>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if(isHaveError()) return;

            // A missing "pages" key makes getJSONArray throw JSONException; because the list is
            // created once and only appended to, a second setBody on the same result would add
            // both responses' pages.
            pages.addAll( Arrays.asList(new Gson().fromJson(body.getJSONArray("pages").toString(), WebPageModel[].class)));
        }
    }
}
