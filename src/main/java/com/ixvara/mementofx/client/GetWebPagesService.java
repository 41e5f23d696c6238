/*
 * Fetches the web pages of one library on a background thread and returns the list from the
 * server's result.
 */
package com.ixvara.mementofx.client;

import com.ixvara.web.WebPageModel;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GetWebPagesService extends Service<List<WebPageModel>> {
    /**
     * Fixed at construction; each restart fetches pages for the same library.
     */
    private String libUUID;

    public GetWebPagesService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<List<WebPageModel>> createTask() {
        return new Task<List<WebPageModel>>() {
            @Override
            protected List<WebPageModel> call() throws Exception {
                return MementoAPI.GET.getWebPages(libUUID).pages;
            }
        };
    }
}
