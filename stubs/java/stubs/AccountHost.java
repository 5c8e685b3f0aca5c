/*
 * Stand-in for the account server (AccountSync.API): login with users from stubs/data/accounts.json,
 * tokens that logout revokes, history per user with a change cursor, clear, one title's progress
 * and heartbeats, all kept in memory. An unknown or revoked token answers session_expired.
 * Refusals go out as 403, not 401: the JVM's HttpURLConnection drops a 401 body in streaming mode,
 * which a device's does not, and AccountSync reads the error field before the status.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountHost implements StubServer.Part {
    static final int PAGE = 50;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, JSONObject> USERS = new LinkedHashMap<>();
    private static final Map<String, String> TOKENS = new HashMap<>();

    /** Loads the users again, forgetting tokens, history changes and heartbeats. */
    public static synchronized void reset() throws Exception {
        USERS.clear();
        TOKENS.clear();
        JSONArray users = new JSONArray(Files.readString(Path.of("stubs/data/accounts.json")));
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            JSONObject entries = new JSONObject();
            JSONArray history = user.getJSONArray("history");
            for (int j = 0; j < history.length(); j++) entries.put(history.getJSONObject(j).getString("key"), history.getJSONObject(j).put("seq", j + 1));
            user.put("entries", entries).put("seq", history.length()).put("clearedAt", 0L).put("heartbeats", new JSONArray());
            USERS.put(user.getString("username"), user);
        }
    }

    public static synchronized JSONObject user(String username) { return USERS.get(username); }

    public static synchronized boolean valid(String token) { return TOKENS.containsKey(token); }

    @Override public void handle(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("X-Zfilm-Token"));
        JSONObject reply;
        int status = 200;
        synchronized (AccountHost.class) {
            if (USERS.isEmpty()) reset();
            String action = request.optString("action");
            JSONObject user = TOKENS.containsKey(token) ? USERS.get(TOKENS.get(token)) : null;
            if (action.equals("login")) {
                user = USERS.get(request.optString("username"));
                if (user == null || !user.getString("password").equals(request.optString("password"))) {
                    status = 403;
                    reply = new JSONObject().put("error", "invalid_credentials");
                } else reply = login(user);
            } else if (user == null) {
                status = 403;
                reply = new JSONObject().put("error", "session_expired");
            } else if (action.equals("logout")) {
                TOKENS.remove(token);
                reply = new JSONObject().put("ok", true);
            } else if (action.equals("sync")) reply = sync(user, request);
            else if (action.equals("progress")) {
                JSONObject entry = user.getJSONObject("entries").optJSONObject(request.optString("key"));
                reply = state(user).put("change", entry != null ? entry : new JSONObject().put("key", request.optString("key"))
                        .put("updatedAt", 0).put("deleted", true).put("payload", JSONObject.NULL));
            } else if (action.equals("heartbeat")) {
                user.getJSONArray("heartbeats").put(request);
                reply = new JSONObject().put("ok", true);
            } else {
                status = 400;
                reply = new JSONObject().put("error", "unknown_action");
            }
        }
        StubServer.send(exchange, status, "application/json", reply.toString());
    }

    private static JSONObject login(JSONObject user) throws Exception {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte item : bytes) token.append(String.format("%02x", item & 255));
        TOKENS.put(token.toString(), user.getString("username"));
        return state(user).put("token", token.toString())
                .put("user", new JSONObject().put("id", user.getString("id")).put("username", user.getString("username")));
    }

    private static JSONObject state(JSONObject user) throws Exception {
        return new JSONObject().put("serverTime", System.currentTimeMillis()).put("clearedAt", user.getLong("clearedAt"))
                .put("profile", new JSONObject().put("displayName", user.getString("displayName"))
                        .put("betaTester", user.getBoolean("betaTester")).put("defaultBlockAds", user.getBoolean("defaultBlockAds")));
    }

    /** Applies a clear, then the mutations (the newer side wins), then returns changes after the cursor. */
    private static JSONObject sync(JSONObject user, JSONObject request) throws Exception {
        JSONObject entries = user.getJSONObject("entries");
        JSONArray ack = new JSONArray(), resolved = new JSONArray(), changes = new JSONArray();
        JSONObject clear = request.optJSONObject("clear");
        if (clear != null) {
            user.put("clearedAt", Math.max(user.getLong("clearedAt"), clear.getLong("updatedAt")));
            List<String> gone = new ArrayList<>();
            for (String key : iterable(entries)) if (entries.getJSONObject(key).getLong("updatedAt") <= user.getLong("clearedAt")) gone.add(key);
            for (String key : gone) entries.remove(key);
            ack.put(clear.getString("id"));
        }
        JSONArray mutations = request.optJSONArray("mutations");
        for (int i = 0; mutations != null && i < mutations.length(); i++) {
            JSONObject mutation = mutations.getJSONObject(i);
            ack.put(mutation.getString("id"));
            if (mutation.getLong("updatedAt") <= user.getLong("clearedAt")) continue;
            JSONObject current = entries.optJSONObject(mutation.getString("key"));
            if (current != null && current.getLong("updatedAt") >= mutation.getLong("updatedAt")) {
                resolved.put(current);
                continue;
            }
            long seq = user.getLong("seq") + 1;
            user.put("seq", seq);
            entries.put(mutation.getString("key"), new JSONObject().put("key", mutation.getString("key"))
                    .put("updatedAt", mutation.getLong("updatedAt")).put("deleted", mutation.getBoolean("deleted"))
                    .put("payload", mutation.get("payload")).put("seq", seq));
        }
        long cursor = request.optLong("cursor");
        List<JSONObject> after = new ArrayList<>();
        for (String key : iterable(entries)) if (entries.getJSONObject(key).getLong("seq") > cursor) after.add(entries.getJSONObject(key));
        after.sort((left, right) -> Long.compare(left.optLong("seq"), right.optLong("seq")));
        for (JSONObject change : after.subList(0, Math.min(PAGE, after.size()))) {
            changes.put(change);
            cursor = change.getLong("seq");
        }
        return state(user).put("ack", ack).put("resolved", resolved).put("changes", changes)
                .put("cursor", cursor).put("hasMore", after.size() > PAGE);
    }

    private static List<String> iterable(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }
}
