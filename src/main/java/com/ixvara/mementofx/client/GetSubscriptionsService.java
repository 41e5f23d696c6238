/*
 * Fetches the available storage plans on a background thread and exposes the server's result as
 * the service value; any exception from the call fails the service.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetStoragePlansCommand3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class GetSubscriptionsService extends Service<MementoGetStoragePlansCommand3.StoragePlansResult> {

    @Override
    protected Task<MementoGetStoragePlansCommand3.StoragePlansResult> createTask() {
        return new Task<MementoGetStoragePlansCommand3.StoragePlansResult>() {

            @Override
            protected MementoGetStoragePlansCommand3.StoragePlansResult call() throws Exception {
                return MementoAPI.GET.getSubscriptions();
            }
        };
    }

}
