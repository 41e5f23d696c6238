/*
 * Sends an access token to the server on a background thread and yields the token the server
 * returns.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.AccessToken3;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Saves an access token's rights and libraries, or creates a token; the value is the saved token.
 */
public class EditAccessTokenService extends Service<AccessToken3> {
    private AccessToken3 token;

    /**
     * Set the token through this restart; createTask captures whatever value the field holds when
     * the task is made.
     */
    public void restart(AccessToken3 token) {
        this.token = token;
        restart();
    }

    @Override
    protected Task<AccessToken3> createTask() {
        final AccessToken3 accessToken = token;
        return new Task<AccessToken3>() {
            @Override
            protected AccessToken3 call() throws Exception {
                return MementoAPI.GET.editAccessToken(accessToken);
            }
        };
    }
}
