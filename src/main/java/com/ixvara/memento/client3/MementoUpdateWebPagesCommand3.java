/*
 * Sends a library's web pages to the server with the "update_web_pages" command; the attr holds
 * the library UUID with both versions fixed at 0 plus the page list, and the reply is a plain
 * MementoResultBase3.
 */
package com.ixvara.memento.client3;

import com.ixvara.web.WebPageModel;

import java.util.List;

public class MementoUpdateWebPagesCommand3  extends MementoLibraryCommandBase3<MementoResultBase3, MementoUpdateWebPagesCommand3.UpdateWebPagesAttr> {

    public MementoUpdateWebPagesCommand3(String session, UpdateWebPagesAttr attr) {
        super(session, attr);
    }

    @Override
    public String getCommandName() {
        return "update_web_pages";
    }

    public static class UpdateWebPagesAttr extends MementoLibraryCommandBase3.MementoLibraryAttrBase {
        /**
         * Package-private with no getter; the constructor stores the caller's list reference
         * without copying it.
         */
        List<WebPageModel> pages;

        public UpdateWebPagesAttr(String libUUID, List<WebPageModel> pages) {
            super(libUUID, 0L, 0L);
            this.pages = pages;
        }
    }

    @Override
    protected MementoResultBase3 createResultInstance() {
        return new MementoResultBase3();
    }

}
