/*
 * A background service that removes a catalog template on the server by its id. If the call
 * throws, the service fails with that exception.
 */
package com.ixvara.mementofx.client;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Removes a template from the online catalog.
 */
public class DeleteLibraryTemplateService extends Service<Void> {
    private final long templateId;

    public DeleteLibraryTemplateService(long templateId) {
        this.templateId = templateId;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                MementoAPI.GET.deleteCatalogTemplate(templateId);
                return null;
            }
        };
    }
}
