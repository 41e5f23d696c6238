/*
 * Posts "get_rights3" for one library through the library base, which sends the attributes as the
 * body. On a successful reply it reads the descriptor and the rights list.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a library's descriptor and the rights given on it: the caller's own and, for its managers,
 * everybody's.
 */
public class MementoGetLibraryRightCommand3 extends MementoLibraryCommandBase3<MementoGetLibraryRightCommand3.GetLibraryRightResult, MementoLibraryCommandBase3.MementoLibraryAttrBase> {

    public MementoGetLibraryRightCommand3(String session, MementoLibraryAttrBase attr) {
        super(session, attr);
    }

    @Override
    public String getCommandName() {
        return "get_rights3";
    }

    @Override
    protected GetLibraryRightResult createResultInstance() {
        return new GetLibraryRightResult();
    }

    /**
     * On an error reply the descriptor stays null and the rights list stays empty.
     */
    public static class GetLibraryRightResult extends MementoResultBase3 {
        private LibraryDescriptor3 descriptor;
        private List<LibraryRightModel3> rights = new ArrayList<>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            if (isHaveError()) return;
            // The descriptor is required: without it getJSONObject throws, and execute reports an
            // IOException.
            descriptor = new Gson().fromJson(body.getJSONObject("descriptor").toString(), LibraryDescriptor3.class);
            // Rights are optional, and without them the list stays empty. The copy into an
            // ArrayList keeps the list growable, unlike the fixed-size Arrays.asList view.
            if (body.has("rights")) {
                rights = new ArrayList<>(Arrays.asList(new Gson().fromJson(body.getJSONArray("rights").toString(), LibraryRightModel3[].class)));
            }
        }

        public LibraryDescriptor3 getDescriptor() {
            return descriptor;
        }

        public List<LibraryRightModel3> getRights() {
            return rights;
        }
    }
}
