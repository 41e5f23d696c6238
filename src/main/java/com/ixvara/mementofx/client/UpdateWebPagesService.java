/*
 * Sends a list of web page models for one library to the server through MementoAPI in a background
 * task and yields the server's result as the service value, with any exception ending the Service
 * in its failed state.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.web.WebPageModel;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UpdateWebPagesService extends Service<MementoResultBase> {

    private final String libUUID;
    private final List<WebPageModel> pages;

    public UpdateWebPagesService(String libUUID, List<WebPageModel> pages) {
        this.libUUID = libUUID;
        this.pages = pages;
    }

    @Override
    protected Task<MementoResultBase> createTask() {
        return new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                return MementoAPI.GET.updateWebPages(libUUID, pages);
            }
        };
    }
}
