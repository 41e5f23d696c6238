/*
 * Sends the "delete_account_request" command for a session through
 * MementoGetCommandWithAuthorizeBase and returns a plain MementoResultBase with no
 * command-specific fields parsed.
 */
package com.ixvara.memento.client3;

import com.ixvara.memento.client.results.MementoResultBase;

public class MementoDeleteAccountCommand3 extends MementoGetCommandWithAuthorizeBase<MementoResultBase> {

    public MementoDeleteAccountCommand3(String session) {
        super(session);
    }

    @Override
    public String getCommandName() {
        return "delete_account_request";
    }

    @Override
    protected MementoResultBase createResultInstance() {
        return new MementoResultBase();
    }
}
