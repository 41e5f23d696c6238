// Stand-in for the cloud server (a host): answers the requests the program's client sends, on 127.0.0.1.
package com.ixvara.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stands in for the cloud server of the program: a small working server on 127.0.0.1 that answers
 * the requests the client sends (see com.ixvara.mementofx.client.MementoAPI and the client3
 * commands). It keeps what is pushed in memory, and in a JSON file when one is given, and returns
 * it on pull. Sign-in accepts the account it is given (created on first sign-in). Every account is
 * unpaid (Lite); the AI request answers with a plain reply built from the request.
 * <p>
 * Usage: CloudServerStandIn PORT [DATA_FILE.json]
 */
public class CloudServerStandIn {
    private static final long MB = 1024L * 1024;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final File dataFile;
    private JsonObject data = new JsonObject();
    private HttpServer server;

    /** An error reply: HTTP status and the error text sent as {"error": ...}. */
    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    public CloudServerStandIn(File dataFile) throws IOException {
        this.dataFile = dataFile;
        if (dataFile != null && dataFile.isFile()) data = JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject();
        for (String key : new String[]{"users", "libraries", "groups", "user_groups", "tokens", "templates", "blobs"}) {
            if (!data.has(key)) data.add(key, new JsonObject());
        }
        if (!data.has("next_id")) data.addProperty("next_id", 1);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: CloudServerStandIn PORT [DATA_FILE.json]");
            System.exit(2);
        }
        CloudServerStandIn standIn = new CloudServerStandIn(args.length > 1 ? new File(args[1]) : null);
        standIn.start(Integer.parseInt(args[0]));
        System.out.println("Cloud stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                JsonObject result;
                synchronized (this) {
                    result = api(path.substring(5), q, body.length > 0 ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)) : null);
                    save();
                }
                reply = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/blob/")) {
                Object r;
                synchronized (this) {
                    r = blob(path.substring(6), q, ex.getRequestHeaders().getFirst("Content-Type"), body);
                    save();
                }
                if (r instanceof byte[] bytes) {
                    reply = bytes;
                    type = "application/octet-stream";
                } else reply = gson.toJson((JsonObject) r).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/pricing/")) {
                type = "text/html; charset=utf-8";
                reply = "<html><body><h3>Current plan: Lite (unpaid)</h3><p>Payments are not available on this server.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8);
            } else throw new Failure(404, "not_found");
        } catch (Failure f) {
            status = f.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", f.getMessage());
            reply = gson.toJson(error).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("error", "server_error");
            error.addProperty("error_detail", String.valueOf(e));
            reply = gson.toJson(error).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private void save() {
        if (dataFile == null) return;
        try {
            Files.writeString(dataFile.toPath(), gson.toJson(data));
        } catch (IOException e) {
            throw new IllegalStateException("Can't save " + dataFile, e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- the API

    private JsonObject api(String command, Map<String, String> q, JsonElement bodyElement) {
        JsonObject body = bodyElement != null && bodyElement.isJsonObject() ? bodyElement.getAsJsonObject() : new JsonObject();
        JsonObject r = new JsonObject();
        if (command.equals("login")) {
            String login = str(body, "login"), password = str(body, "password");
            if (login == null || login.isBlank()) throw new Failure(400, "invalid_login");
            JsonObject user = obj(data, "users").getAsJsonObject(login);
            if (user == null) {
                user = new JsonObject();
                user.addProperty("password", password);
                user.addProperty("name", login);
                obj(data, "users").add(login, user);
            } else if (!String.valueOf(password).equals(str(user, "password")) || user.has("deleted") && user.get("deleted").getAsBoolean()) {
                throw new Failure(403, "invalid_login");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, login);
            r.addProperty("session", session);
            r.addProperty("username", login);
            r.addProperty("moderator", false);
            return r;
        }
        String user = sessions.get(String.valueOf(q.get("session")));
        if (user == null) throw new Failure(401, "invalid_session");
        String libId = q.containsKey("lib") ? q.get("lib") : str(body, "lib");
        switch (command) {
            case "logout" -> sessions.remove(q.get("session"));
            case "delete_account_request" -> obj(data, "users").getAsJsonObject(user).addProperty("delete_requested", true);
            case "my_libraries3" -> myLibraries(user, r);
            case "storage3" -> r.add("storage", storage(user));
            case "storage_plans3" -> {
                JsonObject plan = new JsonObject();
                plan.addProperty("name", "FREE");
                plan.addProperty("size", 100 * MB);
                plan.addProperty("cur", true);
                plan.addProperty("price", 0);
                plan.addProperty("libs", 3);
                JsonArray plans = new JsonArray();
                plans.add(plan);
                r.add("plans", plans);
                r.add("storage", storage(user));
            }
            case "account_settings" -> {
                JsonObject u = obj(data, "users").getAsJsonObject(user);
                for (String k : new String[]{"name", "avatar", "email"}) if (body.has(k)) u.add(k, body.get(k));
            }
            case "upload_library3" -> {
                JsonObject lib = obj(data, "libraries").getAsJsonObject(libId);
                if (lib == null) {
                    lib = new JsonObject();
                    lib.addProperty("owner", user);
                    lib.addProperty("title", str(body, "title"));
                    lib.addProperty("icon", str(body, "icon"));
                    lib.addProperty("model_version", 1);
                    lib.addProperty("data_version", 0);
                    lib.addProperty("workplace_version", 0);
                    lib.addProperty("team_version", 1);
                    lib.addProperty("create_time", System.currentTimeMillis());
                    lib.addProperty("update_time", System.currentTimeMillis());
                    obj(data, "libraries").add(libId, lib);
                } else if (!user.equals(str(lib, "owner"))) throw new Failure(403, "access_denied");
                r.addProperty("model_version", lib.get("model_version").getAsLong());
            }
            case "delete_library" -> {
                requireOwner(library(libId), user);
                obj(data, "libraries").remove(libId);
            }
            case "find_library" -> {
                String[] parts = String.valueOf(q.get("address")).replaceAll("/+$", "").split("/");
                String key = parts[parts.length - 1];
                String found = obj(data, "libraries").entrySet().stream().filter(e -> e.getKey().equals(key) || key.equals(
                        Base64.getUrlEncoder().withoutPadding().encodeToString(e.getKey().getBytes(StandardCharsets.UTF_8))))
                        .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new Failure(404, "library_not_found"));
                r.add("descriptor", descriptor(found, readable(found, user), user));
            }
            case "pull_model3" -> {
                JsonObject lib = readable(libId, user);
                r.addProperty("model_version", lib.get("model_version").getAsLong());
                r.add("fields", new JsonArray());
                obj(lib, "fields").entrySet().forEach(e -> r.getAsJsonArray("fields").add(e.getValue()));
                r.add("options", lib.has("options") ? lib.get("options") : new JsonObject());
                r.add("title", lib.get("title"));
                r.add("icon", lib.get("icon"));
                if (lib.has("key")) r.add("key", lib.get("key"));
            }
            case "pull3" -> pullEntries(readable(libId, user), user, body, r);
            case "push3" -> push(readable(libId, user), user, body, r);
            case "pull_workplace3" -> {
                JsonObject lib = readable(libId, user);
                JsonObject workplace = obj(lib, "workplace");
                r.add("nodes", workplace.has(user) ? workplace.get(user) : new JsonObject());
                String owner = str(lib, "owner");
                r.add("shared", !owner.equals(user) && workplace.has(owner) ? workplace.get(owner) : new JsonObject());
            }
            case "get_team3" -> {
                JsonObject lib = readable(libId, user);
                JsonArray users = new JsonArray();
                users.add(profile(str(lib, "owner")));
                obj(lib, "rights").keySet().stream().filter(l -> !l.startsWith("@") && !l.startsWith("_")).forEach(l -> users.add(profile(l)));
                r.add("users", users);
                r.add("team_version", lib.get("team_version"));
            }
            case "get_rights3" -> {
                JsonObject lib = readable(libId, user);
                r.add("descriptor", descriptor(libId, lib, user));
                JsonArray rights = new JsonArray();
                obj(lib, "rights").entrySet().stream().filter(e -> isManager(lib, user) || e.getKey().equals(user))
                        .forEach(e -> rights.add(e.getValue()));
                r.add("rights", rights);
            }
            case "set_rights3" -> {
                JsonObject lib = library(libId);
                if (!isManager(lib, user)) throw new Failure(403, "access_denied");
                String login = str(body, "user");
                if (login == null || login.equals(str(lib, "owner"))) throw new Failure(400, "invalid_user");
                JsonObject right = new JsonObject();
                right.addProperty("user", login);
                right.add("r", body.get("read"));
                right.add("w", body.get("write"));
                right.add("c", body.get("create"));
                right.add("d", body.get("delete"));
                right.add("work", body.get("workplace"));
                right.add("fields", body.has("fields") ? body.get("fields") : new JsonArray());
                right.add("conditions", body.has("conditions") ? body.get("conditions") : new JsonArray());
                if (login.startsWith("@")) {
                    obj(data, "user_groups").entrySet().stream().map(e -> e.getValue().getAsJsonObject())
                            .filter(g -> user.equals(str(g, "owner")) && login.substring(1).equals(str(g, "title")))
                            .findFirst().ifPresentOrElse(g -> right.add("group", g), () -> { throw new Failure(404, "group_not_found"); });
                } else if (obj(data, "users").has(login)) {
                    JsonObject p = profile(login);
                    right.add("name", p.get("name"));
                    right.add("email", p.has("email") && !p.get("email").isJsonNull() ? p.get("email") : new JsonPrimitive(login));
                    right.add("avatar", p.get("avatar"));
                }
                boolean deny = right.get("r").getAsInt() == 0 && right.get("w").getAsInt() == 0 && right.get("d").getAsInt() == 0
                        && !right.get("c").getAsBoolean();
                if (deny) obj(lib, "rights").remove(login);
                else obj(lib, "rights").add(login, right);
                lib.addProperty("team_version", lib.get("team_version").getAsLong() + 1);
                return right;
            }
            case "list_comments" -> {
                JsonObject lib = readable(libId, user);
                long since = Long.parseLong(q.getOrDefault("since", "0"));
                JsonArray comments = new JsonArray();
                arr(lib, "comments").forEach(c -> {
                    if (c.getAsJsonObject().get("edit_time").getAsLong() > since) comments.add(c);
                });
                r.add("comments", comments);
            }
            case "add_comment" -> {
                JsonObject lib = readable(libId, user);
                JsonObject c = new JsonObject();
                long now = System.currentTimeMillis();
                c.addProperty("id", nextId());
                c.addProperty("entry", q.getOrDefault("entry", "root"));
                c.addProperty("author", user);
                c.add("message", body.get("message"));
                c.addProperty("create_time", now);
                c.addProperty("edit_time", now);
                arr(lib, "comments").add(c);
                lib.addProperty("last_comment_time", now);
                r.add("id", c.get("id"));
            }
            case "edit_comment" -> {
                JsonObject lib = readable(libId, user);
                long id = Long.parseLong(q.get("id"));
                JsonObject c = find(arr(lib, "comments"), "id", id);
                if (c == null) throw new Failure(404, "comment_not_found");
                if (!user.equals(str(c, "author")) && !isManager(lib, user)) throw new Failure(403, "access_denied");
                long now = Math.max(System.currentTimeMillis(), c.get("edit_time").getAsLong() + 1);
                c.add("message", body.get("message"));
                c.addProperty("edit_time", now);
                lib.addProperty("last_comment_time", now);
            }
            case "list_history" -> {
                JsonObject lib = readable(libId, user);
                long since = Long.parseLong(q.getOrDefault("since", "0"));
                JsonArray history = new JsonArray();
                arr(lib, "history").forEach(h -> {
                    if (h.getAsJsonObject().get("time").getAsLong() > since) history.add(h);
                });
                r.add("history", history);
            }
            case "get_web_pages" -> r.add("pages", arr(readable(libId, user), "web_pages"));
            case "update_web_pages" -> {
                JsonObject lib = library(libId);
                requireOwner(lib, user);
                JsonArray pages = new JsonArray();
                // a page sent with status 2 is deleted
                if (body.has("pages")) body.getAsJsonArray("pages").forEach(pg -> { if (pg.getAsJsonObject().get("status").getAsInt() != 2) pages.add(pg); });
                lib.add("web_pages", pages);
            }
            case "upload_user_file" -> r.addProperty("upload_url", "http://127.0.0.1:" + getPort() + "/blob/user_upload");
            case "edit_libraries_group" -> {
                JsonObject group = q.containsKey("id") ? obj(data, "groups").getAsJsonObject(q.get("id")) : null;
                if (group == null) {
                    group = new JsonObject();
                    group.addProperty("id", nextId());
                    group.addProperty("owner", user);
                    obj(data, "groups").add(group.get("id").getAsString(), group);
                } else if (!user.equals(str(group, "owner"))) throw new Failure(403, "access_denied");
                group.add("title", body.get("title"));
                r.add("group", group);
            }
            case "delete_libraries_group" -> {
                JsonObject group = obj(data, "groups").getAsJsonObject(q.get("id"));
                if (group == null || !user.equals(str(group, "owner"))) throw new Failure(404, "group_not_found");
                obj(data, "groups").remove(q.get("id"));
                obj(data, "libraries").entrySet().forEach(e -> {
                    JsonObject lib = e.getValue().getAsJsonObject();
                    if (q.get("id").equals(str(lib, "group"))) lib.remove("group");
                });
            }
            case "set_library_group" -> {
                JsonObject lib = library(libId);
                requireOwner(lib, user);
                if (q.containsKey("group")) lib.addProperty("group", Long.parseLong(q.get("group")));
                else lib.remove("group");
            }
            case "slave_users" -> {
                JsonArray users = new JsonArray();
                obj(data, "users").entrySet().stream().filter(e -> user.equals(str(e.getValue().getAsJsonObject(), "master"))).forEach(e -> {
                    JsonObject u = new JsonObject();
                    u.add("profile", profile(e.getKey()));
                    u.add("email", e.getValue().getAsJsonObject().get("email"));
                    u.addProperty("deleted", e.getValue().getAsJsonObject().has("deleted") && e.getValue().getAsJsonObject().get("deleted").getAsBoolean());
                    u.add("groups", e.getValue().getAsJsonObject().has("groups") ? e.getValue().getAsJsonObject().get("groups") : new JsonArray());
                    users.add(u);
                });
                r.add("users", users);
                r.add("groups", ownedBy(obj(data, "user_groups"), user));
                r.add("storage", storage(user));
            }
            case "create_slave_user" -> {
                long active = obj(data, "users").entrySet().stream().map(e -> e.getValue().getAsJsonObject())
                        .filter(u -> user.equals(str(u, "master")) && !(u.has("deleted") && u.get("deleted").getAsBoolean())).count();
                if (active >= storage(user).get("slave_users").getAsLong()) throw new Failure(403, "license_limit");
                String login = str(body, "login");
                if (login == null || login.isBlank() || obj(data, "users").has(login)) throw new Failure(409, "login_exists");
                JsonObject slave = new JsonObject();
                slave.add("password", body.get("password"));
                slave.addProperty("name", login);
                slave.add("email", body.get("email"));
                slave.addProperty("master", user);
                obj(data, "users").add(login, slave);
            }
            case "set_slave_user_status", "set_user_groups" -> {
                JsonObject slave = obj(data, "users").getAsJsonObject(q.get("user"));
                if (slave == null || !user.equals(str(slave, "master"))) throw new Failure(404, "user_not_found");
                if (command.equals("set_user_groups")) slave.add("groups", body.get("groups"));
                else slave.addProperty("deleted", Boolean.parseBoolean(q.get("deleted")));
            }
            case "add_user_group" -> {
                JsonObject group = new JsonObject();
                group.addProperty("id", nextId());
                group.add("title", body.get("title"));
                group.addProperty("owner", user);
                obj(data, "user_groups").add(group.get("id").getAsString(), group);
                r.add("group", group);
            }
            case "delete_user_group" -> {
                JsonObject group = obj(data, "user_groups").getAsJsonObject(q.get("id"));
                if (group == null || !user.equals(str(group, "owner"))) throw new Failure(404, "group_not_found");
                obj(data, "user_groups").remove(q.get("id"));
            }
            case "list_access_tokens" -> r.add("tokens", ownedBy(obj(data, "tokens"), user));
            case "edit_access_token" -> {
                String id = str(body, "id");
                JsonObject token = id != null ? obj(data, "tokens").getAsJsonObject(id) : null;
                if (token == null) {
                    token = new JsonObject();
                    token.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
                    token.addProperty("owner", user);
                    obj(data, "tokens").add(token.get("id").getAsString(), token);
                } else if (!user.equals(str(token, "owner"))) throw new Failure(403, "access_denied");
                token.add("access", body.get("access"));
                token.add("libs", body.get("libs"));
                r.add("token", token);
            }
            case "delete_access_token" -> {
                JsonObject token = obj(data, "tokens").getAsJsonObject(q.get("id"));
                if (token == null || !user.equals(str(token, "owner"))) throw new Failure(404, "token_not_found");
                obj(data, "tokens").remove(q.get("id"));
            }
            case "catalog_list" -> catalog(q, r);
            case "catalog_get" -> {
                JsonObject t = template(q.get("id"));
                t.addProperty("used", t.get("used").getAsLong() + 1);
                r.add("body", t.get("body"));
            }
            case "catalog_share" -> {
                JsonObject t = new JsonObject();
                t.addProperty("id", nextId());
                for (String k : new String[]{"title", "icon", "description", "category", "body"}) t.add(k, body.get(k));
                t.addProperty("author", user);
                t.addProperty("featured", false);
                t.addProperty("create_time", System.currentTimeMillis());
                t.addProperty("used", 0);
                obj(data, "templates").add(t.get("id").getAsString(), t);
                r.add("id", t.get("id"));
            }
            case "catalog_delete" -> {
                if (!user.equals(str(template(q.get("id")), "author"))) throw new Failure(403, "access_denied");
                obj(data, "templates").remove(q.get("id"));
            }
            case "catalog_feature" -> throw new Failure(403, "access_denied");
            case "ai_request2" -> {
                JsonArray messages = body.has("messages") && body.get("messages").isJsonArray() ? body.getAsJsonArray("messages") : new JsonArray();
                String last = "";
                if (messages.size() > 0 && messages.get(messages.size() - 1).isJsonObject()) {
                    JsonObject m = messages.get(messages.size() - 1).getAsJsonObject();
                    last = m.has("content") ? m.get("content").getAsString() : m.has("text") ? m.get("text").getAsString() : "";
                }
                r.addProperty("answer", "You wrote: " + last);
                r.addProperty("tokens", last.length() / 4 + 1);
                r.addProperty("left_tokens", 0);
            }
            default -> throw new Failure(404, "unknown_command");
        }
        return r;
    }

    private void myLibraries(String user, JsonObject r) {
        JsonArray libs = new JsonArray();
        JsonObject groups = new JsonObject();
        obj(data, "libraries").entrySet().forEach(e -> {
            JsonObject lib = e.getValue().getAsJsonObject();
            // Public libraries are not listed: the user adds them by their address.
            if (canRead(lib, user) && (user.equals(str(lib, "owner")) || right(lib, user) != obj(lib, "rights").get("_all_memento_users_"))) {
                libs.add(descriptor(e.getKey(), lib, user));
                if (lib.has("group") && obj(data, "groups").has(lib.get("group").getAsString())) {
                    groups.add(lib.get("group").getAsString(), obj(data, "groups").get(lib.get("group").getAsString()));
                }
            }
        });
        ownedBy(obj(data, "groups"), user).forEach(g -> groups.add(g.getAsJsonObject().get("id").getAsString(), g));
        r.add("libraries", libs);
        JsonArray groupList = new JsonArray();
        groups.entrySet().forEach(e -> groupList.add(e.getValue()));
        r.add("groups", groupList);
        r.add("storage", storage(user));
        JsonElement master = obj(data, "users").getAsJsonObject(user).get("master");
        if (master != null && !master.isJsonNull()) r.add("master", master);
    }

    private JsonObject descriptor(String id, JsonObject lib, String user) {
        JsonObject d = new JsonObject(), model = new JsonObject();
        model.addProperty("uuid", id);
        model.add("title", lib.get("title"));
        model.add("icon", lib.get("icon"));
        model.addProperty("shorter", Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8)));
        d.add("model", model);
        d.add("owner", lib.get("owner"));
        d.addProperty("entries", obj(lib, "entries").entrySet().stream().filter(e -> e.getValue().getAsJsonObject().get("status").getAsInt() != 2).count());
        d.addProperty("files", obj(lib, "entries").entrySet().stream().flatMap(e -> arr(e.getValue().getAsJsonObject(), "fields").asList().stream())
                .mapToInt(f -> f.getAsJsonObject().has("rfiles") ? f.getAsJsonObject().getAsJsonArray("rfiles").size() : 0).sum());
        d.addProperty("size", gson.toJson(lib).length());
        d.add("create_time", lib.get("create_time"));
        d.add("update_time", lib.get("update_time"));
        d.addProperty("frozen", false);
        if (!user.equals(str(lib, "owner"))) d.add("right", right(lib, user));
        if (lib.has("group")) d.add("group", lib.get("group"));
        return d;
    }

    /** Unpaid (Lite) storage of every account. */
    private JsonObject storage(String user) {
        long used = obj(data, "libraries").entrySet().stream().filter(e -> user.equals(str(e.getValue().getAsJsonObject(), "owner")))
                .mapToLong(e -> gson.toJson(e.getValue()).length()).sum();
        JsonObject s = new JsonObject();
        s.addProperty("used", used);
        s.addProperty("max", 100 * MB);
        s.add("quotas", new JsonArray());
        s.addProperty("slave_users", 0);
        s.addProperty("plan", "FREE");
        s.addProperty("max_one_file_size", 10 * MB);
        s.addProperty("desktop", "lite");
        s.addProperty("features", 0);
        s.addProperty("corporate", false);
        JsonObject ai = new JsonObject();
        ai.addProperty("max_tokens", 0);
        ai.addProperty("used_tokens", 0);
        ai.addProperty("expires_at", 0);
        s.add("ai_credits", ai);
        return s;
    }

    private void pullEntries(JsonObject lib, String user, JsonObject body, JsonObject r) {
        if (body.get("model_version").getAsLong() != lib.get("model_version").getAsLong()) throw new Failure(409, "model_not_equal");
        long since = body.get("data_version").getAsLong();
        int limit = body.has("limit") ? Math.max(1, body.get("limit").getAsInt()) : 100;
        int offset = body.has("cursor") && !body.get("cursor").isJsonNull() ? Integer.parseInt(body.get("cursor").getAsString()) : 0;
        List<JsonObject> changed = new ArrayList<>();
        obj(lib, "entries").entrySet().forEach(e -> {
            if (e.getValue().getAsJsonObject().get("ver").getAsLong() > since) changed.add(e.getValue().getAsJsonObject());
        });
        changed.sort(Comparator.comparingLong(e -> e.get("ver").getAsLong()));
        JsonArray page = new JsonArray();
        changed.stream().skip(offset).limit(limit).forEach(e -> {
            JsonObject copy = e.deepCopy();
            copy.remove("ver");
            page.add(copy);
        });
        r.add("entries", page);
        r.add("data_version", lib.get("data_version"));
        if (offset + limit < changed.size()) r.addProperty("next", String.valueOf(offset + limit));
        if (!user.equals(str(lib, "owner"))) r.add("right", right(lib, user));
        r.addProperty("last_comment_time", lib.has("last_comment_time") ? lib.get("last_comment_time").getAsLong() : 0);
        r.add("workplace_version", lib.get("workplace_version"));
        r.add("team_version", lib.get("team_version"));
    }

    private void push(JsonObject lib, String user, JsonObject body, JsonObject r) {
        if (body.get("model_version").getAsLong() != lib.get("model_version").getAsLong()) throw new Failure(409, "model_not_equal");
        JsonObject entriesErrors = new JsonObject();
        if (body.has("model") && !body.get("model").isJsonNull()) {
            if (!isManager(lib, user)) throw new Failure(403, "access_denied");
            JsonObject model = body.getAsJsonObject("model");
            if (model.has("title") && !model.get("title").isJsonNull()) lib.add("title", model.get("title"));
            if (model.has("icon") && !model.get("icon").isJsonNull()) lib.add("icon", model.get("icon"));
            if (model.has("options") && !model.get("options").isJsonNull()) lib.add("options", model.get("options"));
            if (model.has("fields")) model.getAsJsonArray("fields").forEach(f -> obj(lib, "fields").add(str(f.getAsJsonObject(), "uuid"), f));
            lib.addProperty("model_version", lib.get("model_version").getAsLong() + 1);
        }
        if (body.has("entries") && !body.get("entries").isJsonNull() && body.getAsJsonArray("entries").size() > 0) {
            long version = lib.get("data_version").getAsLong() + 1;
            JsonObject right = user.equals(str(lib, "owner")) ? null : right(lib, user);
            for (JsonElement element : body.getAsJsonArray("entries")) {
                JsonObject pushed = element.getAsJsonObject();
                String uuid = str(pushed, "uuid");
                JsonObject stored = obj(lib, "entries").getAsJsonObject(uuid);
                if (right != null && (stored == null ? !right.get("c").getAsBoolean() : right.get("w").getAsInt() == 0)) {
                    entriesErrors.addProperty(uuid, "access_denied");
                    continue;
                }
                if (stored == null) {
                    stored = pushed.deepCopy();
                    stored.add("fields", new JsonArray());
                    obj(lib, "entries").add(uuid, stored);
                }
                for (String k : new String[]{"edit_time", "status"}) stored.add(k, pushed.get(k));
                for (JsonElement f : arr(pushed, "fields")) mergeField(stored, f.getAsJsonObject().deepCopy(), user);
                stored.addProperty("ver", version);
                JsonObject history = new JsonObject();
                history.addProperty("id", nextId());
                history.addProperty("entry_id", uuid);
                history.addProperty("author", user);
                history.addProperty("time", System.currentTimeMillis());
                JsonObject snapshot = stored.deepCopy();
                snapshot.remove("ver");
                history.add("entry", snapshot);
                arr(lib, "history").add(history);
            }
            if (entriesErrors.size() < body.getAsJsonArray("entries").size()) lib.addProperty("data_version", version);
        }
        if (body.has("workplace") && !body.get("workplace").isJsonNull()) {
            JsonObject nodes = obj(obj(lib, "workplace"), user);
            body.getAsJsonObject("workplace").entrySet().forEach(e -> nodes.add(e.getKey(), e.getValue()));
            lib.addProperty("workplace_version", lib.get("workplace_version").getAsLong() + 1);
        }
        lib.addProperty("update_time", System.currentTimeMillis());
        r.add("model_version", lib.get("model_version"));
        r.add("data_version", lib.get("data_version"));
        r.add("workplace_version", lib.get("workplace_version"));
        r.add("entries_errors", entriesErrors);
    }

    /**
     * Replaces the field of that number; files sent for upload become the field's cloud files, and
     * cloud files the client has not pulled yet stay.
     */
    private void mergeField(JsonObject entry, JsonObject field, String user) {
        int number = field.get("n").getAsInt();
        JsonArray fields = arr(entry, "fields"), known = new JsonArray();
        for (int i = fields.size() - 1; i >= 0; i--) {
            JsonObject old = fields.get(i).getAsJsonObject();
            if (old.get("n").getAsInt() == number && old.has("rfiles") && old.get("rfiles").isJsonArray()) known.addAll(old.getAsJsonArray("rfiles"));
            if (old.get("n").getAsInt() == number) fields.remove(i);
        }
        if (field.has("files") && field.get("files").isJsonArray()) {
            JsonArray remote = field.has("rfiles") && field.get("rfiles").isJsonArray() ? field.getAsJsonArray("rfiles") : new JsonArray();
            for (JsonElement k : known) {
                JsonObject rf = k.getAsJsonObject();
                if (find(remote, "uid", rf.get("uid").getAsLong()) == null && remote.asList().stream().noneMatch(r -> str(r.getAsJsonObject(), "path").equals(str(rf, "path")))) remote.add(rf);
            }
            for (JsonElement f : field.getAsJsonArray("files")) {
                JsonObject local = f.getAsJsonObject(), rf = new JsonObject();
                rf.add("uid", local.get("uid"));
                rf.add("path", local.get("path"));
                JsonElement blob = obj(data, "blobs").get(local.get("uid").getAsString());
                rf.addProperty("size", blob != null ? Base64.getDecoder().decode(blob.getAsString()).length : 0);
                if (find(remote, "uid", local.get("uid").getAsLong()) == null) remote.add(rf);
            }
            field.add("rfiles", remote);
            field.remove("files");
        }
        if (!field.has("author") || field.get("author").isJsonNull()) field.addProperty("author", user);
        fields.add(field);
    }

    private void catalog(Map<String, String> q, JsonObject r) {
        List<JsonObject> list = new ArrayList<>();
        obj(data, "templates").entrySet().forEach(e -> list.add(e.getValue().getAsJsonObject()));
        String text = q.get("q") != null ? q.get("q").toLowerCase() : null;
        list.removeIf(t -> q.containsKey("id") && !q.get("id").equals(t.get("id").getAsString())
                || q.containsKey("author") && !q.get("author").equals(str(t, "author"))
                || text != null && !(String.valueOf(str(t, "title")) + " " + str(t, "description")).toLowerCase().contains(text)
                || q.containsKey("cat") && !List.of("popular", "latest", "features").contains(q.get("cat")) && !q.get("cat").equals(str(t, "category"))
                || "features".equals(q.get("cat")) && !t.get("featured").getAsBoolean());
        if ("title".equals(q.get("sort")) && !"popular".equals(q.get("cat"))) list.sort(Comparator.comparing(t -> String.valueOf(str(t, "title"))));
        else list.sort("popular".equals(q.get("cat")) || "used".equals(q.get("sort"))
                ? Comparator.comparingLong((JsonObject t) -> -t.get("used").getAsLong())
                : Comparator.comparingLong((JsonObject t) -> -t.get("create_time").getAsLong()));
        int offset = q.containsKey("cursor") ? Integer.parseInt(q.get("cursor")) : 0, limit = 30;
        JsonArray page = new JsonArray();
        list.stream().skip(offset).limit(limit).forEach(t -> {
            JsonObject item = t.deepCopy();
            item.remove("body");
            page.add(item);
        });
        r.add("templates", page);
        if (offset + limit < list.size()) r.addProperty("next", String.valueOf(offset + limit));
    }

    // ---- files

    private Object blob(String command, Map<String, String> q, String contentType, byte[] body) {
        JsonObject blobs = obj(data, "blobs"), r = new JsonObject();
        switch (command) {
            case "upload2", "user_upload" -> {
                byte[] file = multipartFile(contentType, body);
                String key = command.equals("upload2") ? q.get("uid") : "u" + nextId();
                if (key == null) throw new Failure(400, "no_uid");
                blobs.addProperty(key, Base64.getEncoder().encodeToString(file));
                if (command.equals("upload2")) obj(data, "libraries").entrySet().forEach(l -> obj(l.getValue().getAsJsonObject(), "entries").entrySet()
                        .forEach(e -> arr(e.getValue().getAsJsonObject(), "fields").forEach(f -> {
                            JsonObject rf = f.getAsJsonObject().has("rfiles") ? find(f.getAsJsonObject().getAsJsonArray("rfiles"), "uid", Long.parseLong(key)) : null;
                            if (rf != null) rf.addProperty("size", file.length);
                        })));
                if (command.equals("user_upload")) r.addProperty("serving_url", "http://127.0.0.1:" + getPort() + "/blob/get?blob=" + key);
                return r;
            }
            case "get" -> {
                String key = q.containsKey("blob") ? q.get("blob") : q.get("uid");
                JsonElement blob = key != null ? blobs.get(key) : null;
                if (blob == null) throw new Failure(404, "blob_not_found");
                return Base64.getDecoder().decode(blob.getAsString());
            }
            default -> throw new Failure(404, "not_found");
        }
    }

    /** The content of the first file part of a multipart/form-data body. */
    private static byte[] multipartFile(String contentType, byte[] body) {
        int b = contentType != null ? contentType.indexOf("boundary=") : -1;
        if (b < 0) throw new Failure(400, "not_multipart");
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf(boundary);
        while (part >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", part);
            int next = text.indexOf("\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            if (text.substring(part, headersEnd).toLowerCase().contains("filename=")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            part = text.indexOf(boundary, next);
        }
        throw new Failure(400, "no_file");
    }

    // ---- helpers

    private JsonObject library(String id) {
        JsonObject lib = id != null ? obj(data, "libraries").getAsJsonObject(id) : null;
        if (lib == null) throw new Failure(404, "library_not_found");
        return lib;
    }

    private JsonObject readable(String id, String user) {
        JsonObject lib = library(id);
        if (!canRead(lib, user)) throw new Failure(403, "access_denied");
        return lib;
    }

    private void requireOwner(JsonObject lib, String user) {
        if (!user.equals(str(lib, "owner"))) throw new Failure(403, "access_denied");
    }

    private boolean canRead(JsonObject lib, String user) {
        JsonObject right = user.equals(str(lib, "owner")) ? null : right(lib, user);
        return right == null || right.get("r").getAsInt() != 0;
    }

    private boolean isManager(JsonObject lib, String user) {
        if (user.equals(str(lib, "owner"))) return true;
        JsonObject right = right(lib, user);
        return right.has("m") && right.get("m").getAsBoolean();
    }

    /** The user's right: own, else through a user group, else the public one, else none. */
    private JsonObject right(JsonObject lib, String user) {
        JsonObject rights = obj(lib, "rights");
        if (rights.has(user)) return rights.getAsJsonObject(user);
        JsonObject u = obj(data, "users").getAsJsonObject(user);
        JsonArray groups = u != null && u.has("groups") ? u.getAsJsonArray("groups") : new JsonArray();
        for (Map.Entry<String, JsonElement> e : rights.entrySet()) {
            JsonObject g = e.getValue().getAsJsonObject().getAsJsonObject("group");
            if (g != null && groups.contains(g.get("id"))) return e.getValue().getAsJsonObject();
        }
        if (rights.has("_all_memento_users_")) return rights.getAsJsonObject("_all_memento_users_");
        JsonObject none = new JsonObject();
        none.addProperty("user", user);
        for (String k : new String[]{"r", "w", "d", "work"}) none.addProperty(k, 0);
        none.addProperty("c", false);
        return none;
    }

    private JsonObject profile(String login) {
        JsonObject u = obj(data, "users").getAsJsonObject(login), p = new JsonObject();
        p.addProperty("username", login);
        if (u != null) for (String k : new String[]{"name", "avatar", "email"}) p.add(k, u.has(k) ? u.get(k) : JsonNull.INSTANCE);
        return p;
    }

    private JsonObject template(String id) {
        JsonObject t = id != null ? obj(data, "templates").getAsJsonObject(id) : null;
        if (t == null) throw new Failure(404, "template_not_found");
        return t;
    }

    private static JsonArray ownedBy(JsonObject items, String owner) {
        JsonArray result = new JsonArray();
        items.entrySet().stream().filter(e -> owner.equals(str(e.getValue().getAsJsonObject(), "owner"))).forEach(e -> result.add(e.getValue()));
        return result;
    }

    private static JsonObject find(JsonArray items, String key, long value) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsLong() == value) return e.getAsJsonObject();
        }
        return null;
    }

    private long nextId() {
        long id = data.get("next_id").getAsLong();
        data.addProperty("next_id", id + 1);
        return id;
    }

    private static JsonObject obj(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) parent.add(key, new JsonObject());
        return parent.getAsJsonObject(key);
    }

    private static JsonArray arr(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonArray()) parent.add(key, new JsonArray());
        return parent.getAsJsonArray(key);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
