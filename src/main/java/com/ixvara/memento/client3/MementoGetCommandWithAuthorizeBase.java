/*
 * Fixes the method to GET, so execute sends no body, and starts the parameters empty.
 */
package com.ixvara.memento.client3;

import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client.results.MementoResultBase;

import java.util.HashMap;
import java.util.Map;

/**
 * A GET command without a body; subclasses add their query parameters.
 */
public abstract class MementoGetCommandWithAuthorizeBase<R extends MementoResultBase> extends MementoCommandWithAuthorizeBase<R> {

    public MementoGetCommandWithAuthorizeBase(String session) {
        super(session);
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        // A new map on each call, so a subclass can take it from super and add its own keys.
        return new HashMap<>();
    }
}
