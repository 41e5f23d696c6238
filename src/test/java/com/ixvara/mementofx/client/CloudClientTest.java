/*
 * Runs the MementoAPI singleton against a CloudServerStandIn on a free port. In the first test
 * alice uploads a library, pushes its model and an entry and grants bob a right; bob pulls both
 * and pushes an edit, and alice pulls his change back. The second test checks how server errors
 * reach the caller. Each login replaces the API's session, so the order of login calls decides
 * whose session every later request uses, and both tests share the server and the singleton.
 */
package com.ixvara.mementofx.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.memento.client3.MementoLibraryCommandBase3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoSetLibraryRightCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.stubs.cloud.CloudServerStandIn;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The cloud client against the stand-in server: sign in, push and pull between two users, errors. */
class CloudClientTest {
    private static CloudServerStandIn server;
    /**
     * A singleton, so the server URL set in startServer holds for both tests.
     */
    private static final MementoAPI api = MementoAPI.GET;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 picks a free port; getPort reports the one actually bound.
        server = new CloudServerStandIn(null);
        server.start(0);
        api.setMementoServerUrl("http://127.0.0.1:" + server.getPort());
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Creation and modification time are both set to the given time.
     */
    private static EntryModel3 entry(String uuid, long time, FieldValueModel3... values) {
        EntryModel3 e = new EntryModel3(uuid, time, time, 0);
        e.mFieldValues.addAll(List.of(values));
        return e;
    }

    @Test
    void libraryIsPushedAndPulledByAnotherUserAndEditsComeBack() throws Exception {
        // Bob's first login sees no libraries, since nothing has been shared with him yet.
        assertTrue(api.login("bob", "b-pass").getLibraries().isEmpty());
        api.login("alice", "a-pass");
        assertEquals("alice", api.getUserName());

        // Upload returns the model version; each push that carries a model returns a new version,
        // which later pushes and pulls must quote.
        long version = api.uploadLibrary(new MementoUploadLibraryCommand3.UploadLibrary("lib-1", "Books", "book.png", 0, 26)).getModelVersion();
        MementoPushCommand3.PushAttr.LibraryModelContainer model = new MementoPushCommand3.PushAttr.LibraryModelContainer(26)
                .addField(new FieldTemplateModel3("f-title", "{\"title\":\"Title\"}"))
                .addField(new FieldTemplateModel3("f-year", "{\"title\":\"Year\"}"));
        // The entry push below quotes the model version returned here, and data version 0 because
        // no entries have been pushed yet.
        version = api.push(new MementoPushCommand3.PushAttr("lib-1", version, 0).setModel(model)).getModelVersion();
        api.push(new MementoPushCommand3.PushAttr("lib-1", version, 0).setEntries(List.of(entry("e-1", 1000,
                new FieldValueModel3(1, "{\"s\":\"Dune\"}"), new FieldValueModel3(2, "{\"i\":1965}")))));
        api.setRight(new MementoSetLibraryRightCommand3.SetRightAttr("lib-1", "bob", 1, 1, true, 1));

        api.login("bob", "b-pass");
        assertEquals("Books", api.getMyLibraries().getLibraries().get(0).mModel.mTitle);
        MementoPullModelCommand3.PullModelResult pulledModel = api.pullModel("lib-1", 0, 0);
        assertEquals(version, pulledModel.getModelVersion());
        assertEquals("{\"title\":\"Year\"}", pulledModel.getFieldTemplates().get("f-year").mJsonModel);
        // Data version 0 asks for all entries, at most 100.
        MementoPullEntriesCommand3.PullEntriesResult pulled = api.pullEntries("lib-1", version, 0, 100);
        assertEquals("{\"s\":\"Dune\"}", pulled.createMap().get("e-1").getFieldByNumber(1).mContent);
        // The pull also reports bob's right, whose write flag was granted as 1 above.
        assertEquals(1, pulled.getRight().getWrite());

        // bob changes only the title; the year stays as alice pushed it
        api.push(new MementoPushCommand3.PushAttr("lib-1", version, pulled.getDataVersion())
                .setEntries(List.of(entry("e-1", 1000, new FieldValueModel3(1, "{\"s\":\"Dune Messiah\"}")))));

        api.login("alice", "a-pass");
        // Pulling from the data version bob's edit started from returns only the entry his push
        // changed.
        MementoPullEntriesCommand3.PullEntriesResult changes = api.pullEntries("lib-1", version, pulled.getDataVersion(), 100);
        assertEquals(1, changes.getEntries().size());
        EntryModel3 edited = changes.getEntries().get(0);
        assertEquals("{\"s\":\"Dune Messiah\"}", edited.getFieldByNumber(1).mContent);
        assertEquals("{\"i\":1965}", edited.getFieldByNumber(2).mContent);
        // The history records the edit under bob's name exactly once.
        assertEquals(1, api.listHistory("lib-1", 0).stream().filter(h -> "bob".equals(h.author)).count());
    }

    @Test
    void serverErrorReachesTheCaller() throws Exception {
        api.login("carol", "c-pass");
        // Built as a raw command rather than through the api, the failure comes back as an error
        // inside the result; the api methods below throw MementoRequestException instead.
        MementoPullModelCommand3.PullModelResult result = new MementoPullModelCommand3(api.getSessionId(),
                new MementoLibraryCommandBase3.MementoLibraryAttrBase("no-such-library", 0, 0))
                .execute(api.getMementoServerUrl());
        assertTrue(result.isHaveError());
        assertEquals("library_not_found", result.getError());

        long version = api.uploadLibrary(new MementoUploadLibraryCommand3.UploadLibrary("lib-2", "Notes", "note.png", 0, 26)).getModelVersion();
        // Quoting a model version one past the server's is flagged as a model mismatch.
        MementoAPI.MementoRequestException stale = assertThrows(MementoAPI.MementoRequestException.class,
                () -> api.pullEntries("lib-2", version + 1, 0, 100));
        assertTrue(stale.isModelNotEqual());
        // A wrong password fails the login with an exception.
        assertThrows(MementoAPI.MementoRequestException.class, () -> api.login("carol", "wrong"));
    }
}
