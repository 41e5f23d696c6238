/*
 * Talks to the cloud server through one shared instance, GET, whose volatile fields hold the
 * server address and the signed-in session. Typed commands are run as they are, while replies that
 * have no result class go through the generic Call: call() or get() build it, and read() parses
 * the reply with Gson. Nearly every request passes through execute(), which tells errorListener of
 * any error and then throws MementoRequestException. login() must run first, because it sets the
 * sessionId that every command carries, and getMyLibraries() refreshes the team flags read by
 * isCorporate() and isCorporateMemember(). logout() and aiRequest() bypass execute(), so they
 * neither notify the listener nor throw on a server error.
 */
package com.ixvara.mementofx.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvara.ai.AiChatMessage;
import com.ixvara.droidbase.templcat.GetTemplateResult;
import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.memento.client3.MementoAIRequestCommand3;
import com.ixvara.memento.client3.MementoDeleteAccountCommand3;
import com.ixvara.memento.client3.MementoGetLibraryRightCommand3;
import com.ixvara.memento.client3.MementoGetLibraryTeamCommand3;
import com.ixvara.memento.client3.MementoGetLibraryWorkplaceCommand3;
import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.MementoGetStoragePlansCommand3;
import com.ixvara.memento.client3.MementoGetWebPagesCommand3;
import com.ixvara.memento.client3.MementoLibraryCommandBase3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoResultBase3;
import com.ixvara.memento.client3.MementoSetLibraryRightCommand3;
import com.ixvara.memento.client3.MementoUpdateWebPagesCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.MementoUploadUserFileCommand3;
import com.ixvara.memento.client3.model.AccessToken3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.web.WebPageModel;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the cloud server: keeps the session of the signed-in user and runs the commands.
 * A reply with an error becomes a MementoRequestException carrying the server's error text.
 */
public class MementoAPI {
    /**
     * The single instance the services share. The session state below is kept only here, so a
     * second instance would start signed out.
     */
    public static final MementoAPI GET = new MementoAPI();
    /**
     * Used when no address is configured; MementoClientSettings also falls back to it for a blank
     * setting.
     */
    public static final String DEFAULT_SERVER_URL = "https://cloud.app.example";

    /**
     * Reused by read() for every reply; Call creates its own Gson for request bodies.
     */
    private final Gson gson = new Gson();
    /**
     * The fields are volatile because requests run on service threads while the FX thread reads
     * these values, so each write is seen by the next reader. Once set through
     * setMementoServerUrl(), the URL never ends in a slash.
     */
    private volatile String serverUrl = DEFAULT_SERVER_URL;
    /**
     * Null means signed out. isHaveSession() tests exactly this, and commands built while it is
     * null carry a null session.
     */
    private volatile String sessionId;
    private volatile String userName;
    private volatile boolean catalogModerator;
    private volatile boolean corporate;
    /**
     * Set from the libraries reply; a non-null value is what isCorporateMemember() reports as team
     * membership.
     */
    private volatile String master;
    /**
     * Starts as a no-op so execute() can call it unconditionally. setErrorListener() must not be
     * given null, or every failing request would end in a NullPointerException instead of a
     * MementoRequestException.
     */
    private volatile Consumer<String> errorListener = error -> {};

    /**
     * Carries the server's error code as the exception message, so getMessage() and
     * getErrorMessage() return the same text.
     */
    public static class MementoRequestException extends Exception {
        private final String errorMessage;
        private final String errorDetailMessage;

        public MementoRequestException(String errorMessage, String errorDetailMessage) {
            super(errorMessage);
            this.errorMessage = errorMessage;
            this.errorDetailMessage = errorDetailMessage;
        }

        /** The error code the server sent, e.g. "model_not_equal". */
        public String getErrorMessage() {
            return errorMessage;
        }

        /** The server's description of the error, the code when it sent none. */
        public String getErrorDetailMessage() {
            return errorDetailMessage;
        }

        /** The library model on the server is newer than the one the request was made for. */
        public boolean isModelNotEqual() {
            return "model_not_equal".equals(errorMessage);
        }

        /**
         * True only for a MementoRequestException whose code equals error; any other Throwable,
         * including null, gives false. error itself must not be null.
         */
        public static boolean thisError(Throwable e, String error) {
            return e instanceof MementoRequestException && error.equals(((MementoRequestException) e).errorMessage);
        }
    }

    /** The reply of the commands that have no result class of their own: the body as sent. */
    private static class JsonResult extends MementoResultBase3 {
        /**
         * The raw reply object, kept after the base class has handled it; call() hands it to its
         * caller.
         */
        private JSONObject body;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            // super.setBody() runs first so the base class still sees every reply; the override
            // only keeps a reference.
            super.setBody(body);
            this.body = body;
        }
    }

    /** A command that has no class of its own: its name, method, query and JSON body. */
    private static class Call<R extends MementoResultBase> extends MementoCommandWithAuthorizeBase<R> {
        private final String name, method;
        /**
         * Query values are kept as strings, and a key set twice keeps its last value.
         */
        private final Map<String, String> params = new HashMap<>();
        /**
         * Makes the result object, so one Call type can return JsonResult, ListTemplatesResult or
         * GetTemplateResult.
         */
        private final Supplier<R> result;
        /**
         * JSON text of the body, or null for a request without one.
         */
        private String body;

        Call(String session, String name, String method, Supplier<R> result) {
            super(session);
            this.name = name;
            this.method = method;
            this.result = result;
        }

        /**
         * Null values are dropped, so optional parameters can be passed as they are. Other values
         * go through String.valueOf, e.g. 42L becomes "42" and true becomes "true". Returns this
         * for chaining.
         */
        Call<R> param(String key, Object value) {
            if (value != null) params.put(key, String.valueOf(value));
            return this;
        }

        /**
         * Serializes at once, so changes made to value after this call are not sent. A second call
         * replaces the earlier body.
         */
        Call<R> body(Object value) {
            body = new Gson().toJson(value);
            return this;
        }

        @Override
        public String getCommandName() {
            return name;
        }

        @Override
        public String getRequestMethod() {
            return method;
        }

        @Override
        public Map<String, String> getCommandParams() {
            return params;
        }

        @Override
        protected R createResultInstance() {
            return result.get();
        }

        @Override
        protected boolean isHaveRequestBody() {
            // A body exists only after body() was called.
            return body != null;
        }

        @Override
        protected void writeOutput(StringWriter writer) {
            writer.append(body);
        }
    }

    /** Gets the error of every failed request, e.g. to sign out when the session is no longer valid. */
    public void setErrorListener(Consumer<String> errorListener) {
        // Replaces the previous listener, since only one is kept. It runs on the thread that made
        // the request, before the exception is thrown.
        this.errorListener = errorListener;
    }

    public void setMementoServerUrl(String url) {
        // Drops one trailing slash so paths such as "/blob/get" can be appended directly: "x/"
        // becomes "x", while "x//" becomes "x/". url must not be null.
        serverUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getMementoServerUrl() {
        return serverUrl;
    }

    public String getMementoCloudBlobURL() {
        // Built from the current serverUrl on every call, so it follows a later change of server.
        return serverUrl + "/blob/get";
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isHaveSession() {
        // True from a successful login() until logout(). It does not check whether the server
        // still accepts the session.
        return sessionId != null;
    }

    public boolean isCatalogModerator() {
        return catalogModerator;
    }

    /** The account is a corporate (team) account, or a member of one. */
    public boolean isCorporate() {
        // master alone is enough, so a team member counts as corporate even when its own storage
        // is not flagged.
        return corporate || master != null;
    }

    /** The user is a team member of another user's corporate account. */
    public boolean isCorporateMemember() {
        return master != null;
    }

    public <R extends MementoResultBase> R execute(MementoCommandWithAuthorizeBase<R> command) throws IOException, MementoRequestException {
        // Blocks the calling thread until the reply arrives, which is why the services call it
        // from their Tasks.
        R result = command.execute(serverUrl);
        if (result.isHaveError()) {
            // The listener hears the error code before the throw, so a code it reacts to is
            // handled even when the caller ignores the exception.
            errorListener.accept(result.getError());
            throw new MementoRequestException(result.getError(), result.getErrorDetail());
        }
        return result;
    }

    private JSONObject call(String name, String method, Map<String, Object> params, Object body) throws IOException, MementoRequestException {
        // JsonResult::new makes the result keep the raw reply, which is what this method returns.
        Call<JsonResult> call = new Call<>(sessionId, name, method, JsonResult::new);
        // Entries with null values are skipped by param(), which is how editLibrariesGroup() and
        // setLibraryGroup() leave out a null id.
        if (params != null) params.forEach(call::param);
        if (body != null) call.body(body);
        return execute(call).body;
    }

    private JSONObject get(String name, Object... params) throws IOException, MementoRequestException {
        Map<String, Object> map = new HashMap<>();
        // params alternate key and value: get("list_comments", "lib", id, "since", 5) gives
        // {lib=id, since=5}. Keys must be Strings and the count must be even.
        for (int i = 0; i < params.length; i += 2) map.put((String) params[i], params[i + 1]);
        return call(name, "GET", map, null);
    }

    private <T> T read(JSONObject body, String key, Type type) {
        // The org.json value is turned back into JSON text and parsed by Gson into type. A
        // TypeToken type keeps the element type of a List, which List.class would lose. org.json's
        // get() throws JSONException when key is absent.
        return gson.fromJson(body.get(key).toString(), type);
    }

    /** Signs in and returns the user's libraries. */
    public MementoGetMyLibrariesCommand3.GetMyLibrariesResult login(String login, String password) throws IOException, MementoRequestException {
        Map<String, String> credentials = new HashMap<>();
        credentials.put("login", login);
        credentials.put("password", password);
        // The credentials travel in the JSON body, not the query. There is no session yet, so this
        // Call carries the current sessionId, normally null.
        JSONObject reply = call("login", "POST", null, credentials);
        // getString() requires a session in the reply. The fields are set before getMyLibraries()
        // runs, because that call needs sessionId.
        sessionId = reply.getString("session");
        // Falls back to the login that was typed in when the reply has no username.
        userName = reply.optString("username", login);
        catalogModerator = reply.optBoolean("moderator", false);
        // Also refreshes master and corporate, so the team flags are current right after sign-in.
        return getMyLibraries();
    }

    /** Ends the session on the server in the background; locally it ends at once. */
    public void logout() {
        // The old id is kept in a local before the field is cleared, so the request below still
        // names the ended session while every other call already sees no session.
        String session = sessionId;
        sessionId = null;
        master = null;
        corporate = false;
        catalogModerator = false;
        // Nothing was signed in, so there is nothing to tell the server.
        if (session == null) return;
        Thread thread = new Thread(() -> {
            try {
                // Calls the command directly instead of execute(), so a server error is neither
                // thrown nor passed to errorListener, and network errors are dropped.
                new Call<>(session, "logout", "POST", JsonResult::new).execute(serverUrl);
            } catch (IOException ignored) {
            }
        }, "memento-logout");
        // A daemon thread does not keep the JVM alive, so quitting right after logout is not
        // delayed by this request.
        thread.setDaemon(true);
        thread.start();
    }

    public MementoGetMyLibrariesCommand3.GetMyLibrariesResult getMyLibraries() throws IOException, MementoRequestException {
        MementoGetMyLibrariesCommand3.GetMyLibrariesResult result = execute(new MementoGetMyLibrariesCommand3(sessionId));
        // The flags are recomputed on every call, so they follow changes to the account; a missing
        // storage counts as not corporate.
        master = result.getMaster();
        corporate = result.getUserStorage() != null && result.getUserStorage().isCorporate();
        return result;
    }

    public UserStorageModel3 getStorage() throws IOException, MementoRequestException {
        // The reply wraps the model under "storage".
        return read(get("storage3"), "storage", UserStorageModel3.class);
    }

    public MementoGetStoragePlansCommand3.StoragePlansResult getSubscriptions() throws IOException, MementoRequestException {
        return execute(new MementoGetStoragePlansCommand3(sessionId));
    }

    public void setAccountSettings(UserProfileModel3 profile) throws IOException, MementoRequestException {
        call("account_settings", "POST", null, profile);
    }

    /** Asks the server to delete the signed-in account. */
    public void deleteAccountRequest() throws IOException, MementoRequestException {
        execute(new MementoDeleteAccountCommand3(sessionId));
    }

    // libraries

    public MementoUploadLibraryCommand3.UploadLibraryResult uploadLibrary(MementoUploadLibraryCommand3.UploadLibrary attr) throws IOException, MementoRequestException {
        return execute(new MementoUploadLibraryCommand3(sessionId, attr));
    }

    public void deleteLibrary(String libUUID) throws IOException, MementoRequestException {
        // Map.of rejects null, so libUUID must not be null; the same holds for every Map.of
        // argument below.
        call("delete_library", "POST", Map.of("lib", libUUID), null);
    }

    /** Finds a library the user may read by its address (the last part is its id or short id). */
    public LibraryDescriptor3 findLibrary(String address) throws IOException, MementoRequestException {
        return read(get("find_library", "address", address), "descriptor", LibraryDescriptor3.class);
    }

    public MementoPullModelCommand3.PullModelResult pullModel(String libUUID, long modelVersion, long dataVersion) throws IOException, MementoRequestException {
        return execute(new MementoPullModelCommand3(sessionId, new MementoLibraryCommandBase3.MementoLibraryAttrBase(libUUID, modelVersion, dataVersion)));
    }

    /** Pulls the entries changed since dataVersion, page by page, into one result. */
    public MementoPullEntriesCommand3.PullEntriesResult pullEntries(String libUUID, long modelVersion, long dataVersion, int limit) throws IOException, MementoRequestException {
        // The first page carries no cursor. Its result also supplies every field other than the
        // entries.
        MementoPullEntriesCommand3.PullEntriesResult result = execute(new MementoPullEntriesCommand3(sessionId,
                new MementoPullEntriesCommand3.PullEntriesAttr(libUUID, modelVersion, dataVersion).setLimit(limit)));
        String cursor = result.getNextCursor();
        // Example: page one returns cursor c1, page two returns c2 and page three returns none.
        // The loop runs twice, and result ends with the entries of all three pages. Every page is
        // requested with the same versions and limit.
        while (cursor != null) {
            MementoPullEntriesCommand3.PullEntriesResult page = execute(new MementoPullEntriesCommand3(sessionId,
                    new MementoPullEntriesCommand3.PullEntriesAttr(libUUID, modelVersion, dataVersion, cursor).setLimit(limit)));
            result.addEntries(page.getEntries());
            cursor = page.getNextCursor();
        }
        return result;
    }

    public MementoPushCommand3.PushResult push(MementoPushCommand3.PushAttr attr) throws IOException, MementoRequestException {
        return execute(new MementoPushCommand3(sessionId, attr));
    }

    public MementoGetLibraryWorkplaceCommand3.GetWorkplaceResult pullWorkplace(String libUUID, long modelVersion, long workplaceVersion) throws IOException, MementoRequestException {
        return execute(new MementoGetLibraryWorkplaceCommand3(sessionId, new MementoLibraryCommandBase3.MementoLibraryAttrBase(libUUID, modelVersion, workplaceVersion)));
    }

    public MementoGetLibraryTeamCommand3.GetLibraryTeamResult listLibraryUsers(String libUUID) throws IOException, MementoRequestException {
        return execute(new MementoGetLibraryTeamCommand3(sessionId, new MementoLibraryCommandBase3.MementoLibraryAttrBase(libUUID, 0, 0)));
    }

    public MementoGetLibraryRightCommand3.GetLibraryRightResult getRights(String libUUID) throws IOException, MementoRequestException {
        return execute(new MementoGetLibraryRightCommand3(sessionId, new MementoLibraryCommandBase3.MementoLibraryAttrBase(libUUID, 0, 0)));
    }

    public LibraryRightModel3 setRight(MementoSetLibraryRightCommand3.SetRightAttr attr) throws IOException, MementoRequestException {
        // Only the changed right is returned; the rest of the result is dropped.
        return execute(new MementoSetLibraryRightCommand3(sessionId, attr)).getRight();
    }

    public List<EntryCommentModel3> listComments(String libUUID, long since) throws IOException, MementoRequestException {
        // since is sent as text through String.valueOf, and the reply's "comments" array becomes
        // the list.
        return read(get("list_comments", "lib", libUUID, "since", since), "comments", new TypeToken<List<EntryCommentModel3>>() {}.getType());
    }

    /** Adds a comment to an entry ("root" for the library) and returns its id. */
    public long addComment(String libUUID, String entryUUID, String message) throws IOException, MementoRequestException {
        // libUUID and entryUUID go in the query and the message in the JSON body; the new id comes
        // from the reply's "id".
        return call("add_comment", "POST", Map.of("lib", libUUID, "entry", entryUUID), Map.of("message", message)).getLong("id");
    }

    public MementoResultBase editComment(String libUUID, long commentId, String message) throws IOException, MementoRequestException {
        // Built by hand rather than with call() so the caller gets the result object instead of
        // the raw JSON.
        return execute(new Call<>(sessionId, "edit_comment", "POST", JsonResult::new).param("lib", libUUID).param("id", commentId)
                .body(Map.of("message", message)));
    }

    public List<EntryHistoryModel3> listHistory(String libUUID, long since) throws IOException, MementoRequestException {
        return read(get("list_history", "lib", libUUID, "since", since), "history", new TypeToken<List<EntryHistoryModel3>>() {}.getType());
    }

    // groups of libraries

    /** Creates a group (id null) or renames one, and returns it. */
    public LibrariesGroupModel3 editLibrariesGroup(String title, Long groupId) throws IOException, MementoRequestException {
        Map<String, Object> params = new HashMap<>();
        // A HashMap, unlike Map.of, accepts a null id. param() then drops it, so the request
        // carries no id at all.
        params.put("id", groupId);
        return read(call("edit_libraries_group", "POST", params, Map.of("title", title)), "group", LibrariesGroupModel3.class);
    }

    public void deleteLibrariesGroup(long groupId) throws IOException, MementoRequestException {
        call("delete_libraries_group", "POST", Map.of("id", groupId), null);
    }

    /** Moves a library into a group, or out of any group for a null id. */
    public void setLibraryGroup(String libUUID, Long groupId) throws IOException, MementoRequestException {
        Map<String, Object> params = new HashMap<>();
        params.put("lib", libUUID);
        // A null group is left out of the request the same way; that is the case that removes the
        // library from its group.
        params.put("group", groupId);
        call("set_library_group", "POST", params, null);
    }

    // web pages and files

    public MementoGetWebPagesCommand3.GetWebPagesResult getWebPages(String libUUID) throws IOException, MementoRequestException {
        return execute(new MementoGetWebPagesCommand3(sessionId, new MementoLibraryCommandBase3.MementoLibraryAttrBase(libUUID, 0, 0)));
    }

    public MementoResultBase3 updateWebPages(String libUUID, List<WebPageModel> pages) throws IOException, MementoRequestException {
        return execute(new MementoUpdateWebPagesCommand3(sessionId, new MementoUpdateWebPagesCommand3.UpdateWebPagesAttr(libUUID, pages)));
    }

    public MementoUploadUserFileCommand3.UploadUserFileResult uploadUserFile() throws IOException, MementoRequestException {
        return execute(new MementoUploadUserFileCommand3(sessionId));
    }

    // team

    public MementoGetSlaveUsersCommand.SlaveUsersResult getSlaveUsers() throws IOException, MementoRequestException {
        return execute(new MementoGetSlaveUsersCommand(sessionId));
    }

    public void setSlaveUserStatus(String login, boolean deleted) throws IOException, MementoRequestException {
        // deleted is sent as "true" or "false".
        call("set_slave_user_status", "POST", Map.of("user", login, "deleted", deleted), null);
    }

    /** Creates a team member account of this (corporate) account. */
    public void createSlaveUser(String login, String email, String password) throws IOException, MementoRequestException {
        // Login, email and password go in the JSON body, and none may be null because of Map.of.
        call("create_slave_user", "POST", null, Map.of("login", login, "email", email, "password", password));
    }

    public void setUserGroups(String login, List<Long> groups) throws IOException, MementoRequestException {
        // Gson serializes the group ids as a JSON array under "groups".
        call("set_user_groups", "POST", Map.of("user", login), Map.of("groups", groups));
    }

    public UserGroupModel3 addUserGroup(String title) throws IOException, MementoRequestException {
        return read(call("add_user_group", "POST", null, Map.of("title", title)), "group", UserGroupModel3.class);
    }

    public MementoResultBase deleteUserGroup(long groupId) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, "delete_user_group", "POST", JsonResult::new).param("id", groupId));
    }

    // access tokens

    public List<AccessToken3> listAccessTokens() throws IOException, MementoRequestException {
        return read(get("list_access_tokens"), "tokens", new TypeToken<List<AccessToken3>>() {}.getType());
    }

    /** Saves a token; a token without id is created and comes back with its id. */
    public AccessToken3 editAccessToken(AccessToken3 token) throws IOException, MementoRequestException {
        // Gson serializes the whole token as the body, and the reply's "token" is the saved
        // version.
        return read(call("edit_access_token", "POST", null, token), "token", AccessToken3.class);
    }

    public MementoResultBase deleteAccessToken(String tokenId) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, "delete_access_token", "POST", JsonResult::new).param("id", tokenId));
    }

    // template catalog

    public ListTemplatesResult listCatalogTemplates(String category, String cursor, String sort) throws IOException, MementoRequestException {
        // Any of the three may be null and is then left out; a first page, for example, has no
        // cursor.
        return execute(new Call<>(sessionId, "catalog_list", "GET", ListTemplatesResult::new).param("cat", category)
                .param("cursor", cursor).param("sort", sort));
    }

    public ListTemplatesResult listMyCatalogTemplates() throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, "catalog_list", "GET", ListTemplatesResult::new).param("author", userName));
    }

    public ListTemplatesResult searchCatalogTemplates(String query) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, "catalog_list", "GET", ListTemplatesResult::new).param("q", query));
    }

    public ListTemplatesResult searchCatalogTemplateById(long id) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, "catalog_list", "GET", ListTemplatesResult::new).param("id", id));
    }

    public GetTemplateResult getCatalogTemplate(long id) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, "catalog_get", "GET", GetTemplateResult::new).param("id", id));
    }

    public MementoResultBase setTemplateFeature(long id, boolean featured) throws IOException, MementoRequestException {
        // Both values go in the query, so this POST is sent without a body.
        return execute(new Call<>(sessionId, "catalog_feature", "POST", JsonResult::new).param("id", id).param("featured", featured));
    }

    public void deleteCatalogTemplate(long id) throws IOException, MementoRequestException {
        call("catalog_delete", "POST", Map.of("id", id), null);
    }

    /** Publishes a library template in the catalog and returns its id. */
    public long shareCatalogTemplate(ShareLibraryTemplateService.TemplateItem template) throws IOException, MementoRequestException {
        // The template is sent as the JSON body, and the new template id is read from the reply.
        return call("catalog_share", "POST", null, template).getLong("id");
    }

    // AI

    /** Unlike the other calls, an error reply is returned to the caller in the result. */
    public MementoAIRequestCommand3.MementoAIRequestResult aiRequest(List<AiChatMessage> messages, String system, float temperature,
                                                                   String model, String jobType, String tools) throws IOException {
        // The command is executed directly, not through execute(). The caller must check the
        // result for an error, because only network failures throw.
        return new MementoAIRequestCommand3(sessionId, new MementoAIRequestCommand3.MementoAIRequestAttr(system, messages, temperature,
                model, jobType, tools)).execute(serverUrl);
    }
}
