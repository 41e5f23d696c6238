/*
 * Runs MementoAPI.GET.listAccessTokens() on a JavaFX background thread. Each start() creates a new
 * Task, and the Service then holds either the token list or the exception, such as
 * MementoRequestException.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.AccessToken3;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Loads the user's API access tokens.
 */
public class ListAccessTokensService extends Service<List<AccessToken3>> {

    @Override
    protected Task<List<AccessToken3>> createTask() {
        return new Task<List<AccessToken3>>() {
            @Override
            protected List<AccessToken3> call() throws Exception {
                return MementoAPI.GET.listAccessTokens();
            }
        };
    }
}
