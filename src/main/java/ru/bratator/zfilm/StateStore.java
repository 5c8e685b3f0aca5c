/*
 * Keeps the app's settings, watch history and account sync state as strings, mostly JSON, in one
 * private SharedPreferences file. Saving progress, removing a title or clearing history rewrites
 * the per-account history list and queues pending mutations keyed by history key. syncRequest
 * batches those mutations into a request, and applySync folds the server's ack, resolved and
 * changes back in, dropping acknowledged and cleared entries. A static lock serialises every
 * read-modify-write step, and most writers return early when the given owner is no longer the
 * signed-in one, so a result for a previous account is dropped.
 */
package ru.bratator.zfilm;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StateStore {
    /**
     * Static so every StateStore instance shares it, since they all write the same preferences
     * file.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    /**
     * When false, writers still queue pending mutations but never call AccountWorker.request; the
     * one-argument constructor passes true.
     */
    private final boolean enqueueSync;
    final SharedPreferences prefs;

    StateStore(Context context) { this(context, true); }
    StateStore(Context context, boolean enqueueSync) {
        this.context = context.getApplicationContext();
        this.enqueueSync = enqueueSync;
        prefs = this.context.getSharedPreferences("zfilm", Context.MODE_PRIVATE);
    }
    /**
     * Only "blockAds" is redirected, to "account.blockAds.<owner>", and only when someone is
     * signed in and that key already exists; otherwise the key is used as given, so the global
     * value applies.
     */
    private String settingKey(String key) {
        String owner = prefs.getString("account.user", ""), account = "account.blockAds." + owner;
        return key.equals("blockAds") && !owner.isEmpty() && prefs.contains(account) ? account : key;
    }
    String get(String key, String fallback) { return prefs.getString(settingKey(key), fallback); }
    void set(String key, String value) { prefs.edit().putString(settingKey(key), value).apply(); }
    /**
     * Stores a reduced profile (display name and betaTester) for the owner; does nothing for a
     * null profile, an empty owner or an owner who is no longer signed in.
     */
    void applyProfile(String owner, JSONObject profile) {
        if (profile == null || owner.isEmpty()) return;
        synchronized (LOCK) {
            if (!owner().equals(owner)) return;
            try {
                // Control characters are stripped and the result trimmed, then cut to 100
                // characters below.
                String name = profile.optString("displayName", "").replaceAll("[\\p{Cntrl}]", "").trim();
                if (name.length() > 100) name = name.substring(0, 100);
                JSONObject data = new JSONObject().put("displayName", name).put("betaTester", profile.optBoolean("betaTester", false));
                SharedPreferences.Editor edit = prefs.edit().putString("account.profile." + owner, data.toString());
                String ads = "account.blockAds." + owner;
                // The server default only seeds the per-account ad setting when it is a real
                // Boolean and no value is stored yet, so an existing choice is kept.
                if (profile.opt("defaultBlockAds") instanceof Boolean && !prefs.contains(ads))
                    edit.putString(ads, Boolean.toString(profile.getBoolean("defaultBlockAds")));
                edit.apply();
            } catch (JSONException ignored) {}
        }
    }
    /**
     * Missing or unparsable JSON yields an empty array instead of an exception; reads go through
     * get, so settingKey applies.
     */
    JSONArray array(String key) { try { return new JSONArray(get(key, "[]")); } catch (Exception ignored) { return new JSONArray(); } }
    JSONObject object(String key) { try { return new JSONObject(get(key, "{}")); } catch (Exception ignored) { return new JSONObject(); } }
    String owner() { return get("account.user", ""); }
    /**
     * A session needs an owner, no expired flag, and a token that decrypts for this same owner.
     */
    boolean hasSession() { return !owner().isEmpty() && !prefs.getBoolean("account.expired", false) && !token().isEmpty(); }
    /**
     * Signed-out history lives under plain "history", which the merge in activate reads.
     */
    private String historyKey(String owner) { return owner.isEmpty() ? "history" : "account.history." + owner; }
    private String pendingKey(String owner) { return "account.pending." + owner; }
    /**
     * Shifted by the server offset stored in activate and applySync, so timestamps follow server
     * time.
     */
    long now() { return System.currentTimeMillis() + prefs.getLong("account.timeOffset", 0L); }
    /**
     * Per-owner clock that never repeats or goes back: with a stored 1000 and now() at 990 it
     * returns and stores 1001, so a later local edit always gets a larger updatedAt.
     */
    private long eventTime(String owner) {
        long value = Math.max(now(), prefs.getLong("history.clock." + owner, 0L) + 1L);
        prefs.edit().putLong("history.clock." + owner, value).apply();
        return value;
    }
    JSONArray history() {
        synchronized (LOCK) { return HistoryPolicy.view(array(historyKey(owner())), site()); }
    }
    JSONObject saved(String url) {
        // Java monitors are reentrant, so the nested history() call takes LOCK again without
        // blocking; any failure returns null.
        synchronized (LOCK) { try { return HistoryPolicy.find(history(), HistoryPolicy.key(url)); } catch (Exception ignored) { return null; } }
    }

    /**
     * Each mutation gets a fresh random id, which the server's ack list later names; a null
     * payload means deletion and is stored as JSONObject.NULL with deleted set.
     */
    private JSONObject mutation(String key, long updatedAt, JSONObject payload) throws JSONException {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("key", key)
                .put("updatedAt", updatedAt).put("deleted", payload == null)
                .put("payload", payload == null ? JSONObject.NULL : payload);
    }
    void saveProgress(JSONObject progress) { saveProgress(progress, owner()); }
    void saveProgress(JSONObject progress, String owner) {
        boolean changed = false;
        synchronized (LOCK) {
            if (!owner().equals(owner)) return;
            try {
                JSONObject clean = HistoryPolicy.clean(progress);
                // Progress with a position below 1 is not stored.
                if (clean.optDouble("position") < 1) return;
                String key = HistoryPolicy.key(clean.getString("url")); JSONArray history = array(historyKey(owner));
                JSONObject old = HistoryPolicy.find(history, key);
                // A stored entry that fails cleaning is treated as absent, so the new progress
                // replaces it.
                if (old != null) { try { old = HistoryPolicy.clean(old); } catch (Exception ignored) { old = null; } }
                // Unchanged progress returns without advancing the clock or queuing a mutation.
                if (HistoryPolicy.sameProgress(old, clean)) return;
                long updatedAt = eventTime(owner);
                // The stamp is also written into the caller's object so it sees the same
                // updatedAt.
                clean.put("updatedAt", updatedAt); progress.put("updatedAt", updatedAt);
                SharedPreferences.Editor edit = prefs.edit().putString(historyKey(owner), HistoryPolicy.put(history, key, clean).toString());
                if (!owner.isEmpty()) {
                    // Pending is keyed by history key, so a newer save replaces any queued
                    // mutation for the same title.
                    JSONObject pending = object(pendingKey(owner)); pending.put(key, mutation(key, updatedAt, clean));
                    edit.putString(pendingKey(owner), pending.toString());
                }
                edit.apply(); changed = true;
            } catch (Exception ignored) {}
        }
        // The worker is requested outside the lock, and only after a real change for a signed-in
        // owner.
        if (changed && enqueueSync && !owner.isEmpty()) AccountWorker.request(context);
    }
    void remove(String url) {
        String owner;
        synchronized (LOCK) { try {
            owner = owner(); String key = HistoryPolicy.key(url);
            SharedPreferences.Editor edit = prefs.edit().putString(historyKey(owner), HistoryPolicy.put(history(), key, null).toString());
            // Signed out, removal is only local; signed in, a deletion mutation is queued.
            if (!owner.isEmpty()) {
                JSONObject pending = object(pendingKey(owner)); long updatedAt = eventTime(owner);
                pending.put(key, mutation(key, updatedAt, null));
                edit.putString(pendingKey(owner), pending.toString());
            }
            edit.apply();
        } catch (Exception ignored) { return; } }
        if (enqueueSync && !owner.isEmpty()) AccountWorker.request(context);
    }
    void clearHistory() {
        synchronized (LOCK) { String owner = owner(); SharedPreferences.Editor edit = prefs.edit().putString(historyKey(owner), "[]");
            if (!owner.isEmpty()) try {
                // Clearing drops every queued mutation and records a clear marker whose clock time
                // applySync uses to discard anything older.
                edit.putString(pendingKey(owner), "{}").putString("account.clear." + owner, new JSONObject().put("id", UUID.randomUUID().toString()).put("updatedAt", eventTime(owner)).toString());
            } catch (Exception ignored) {}
            edit.apply();
        }
        if (enqueueSync && !owner().isEmpty()) AccountWorker.request(context);
    }
    String deviceId() {
        // Generated once and persisted; the lock keeps two threads from creating different ids.
        synchronized (LOCK) { String value = get("account.device", ""); if (value.isEmpty()) { value = UUID.randomUUID().toString(); set("account.device", value); } return value; }
    }
    String token() {
        // The token is stored encrypted together with its owner; a failed decrypt or a different
        // owner yields "".
        try { JSONObject value = new JSONObject(AccountSecrets.decrypt(get("account.token", ""))); return owner().equals(value.optString("owner")) ? value.optString("token") : ""; }
        catch (Exception ignored) { return ""; }
    }
    void activate(String owner, String login, String token, long serverTime, boolean merge) throws Exception {
        String stored = AccountSecrets.encrypt(new JSONObject().put("owner", owner).put("token", token).toString());
        synchronized (LOCK) {
            SharedPreferences.Editor edit = prefs.edit().putString("account.user", owner).putString("account.username", login).putString("account.lastUser", login)
                    .putString("account.token", stored).putBoolean("account.expired", false)
                    .putLong("account.timeOffset", serverTime - System.currentTimeMillis());
            edit.apply();
            if (merge) {
                // Merge the signed-out history into the account and queue it for sync
                JSONArray history = array(historyKey(owner)), queue = array("history"); JSONObject pending = object(pendingKey(owner));
                for (int i = 0; i < queue.length(); i++) try {
                    JSONObject item = HistoryPolicy.clean(queue.getJSONObject(i)); String key = HistoryPolicy.key(item.getString("url"));
                    // Items without a positive updatedAt are stamped with now().
                    JSONObject current = HistoryPolicy.find(history, key); long updatedAt = item.optLong("updatedAt", now()); if (updatedAt <= 0) updatedAt = now();
                    // A signed-out item replaces the account entry only if the account has none or
                    // an older one, and then it is also queued for sync; failing items are
                    // skipped.
                    item.put("updatedAt", updatedAt); if (current == null || current.optLong("updatedAt") < updatedAt) { history = HistoryPolicy.put(history, key, item); pending.put(key, mutation(key, updatedAt, item)); }
                } catch (Exception ignored) {}
                // The signed-out history itself is left in place.
                prefs.edit().putString(historyKey(owner), history.toString()).putString(pendingKey(owner), pending.toString()).apply();
            }
        }
    }
    /**
     * Only these four keys are removed; lastUser, per-owner history, pending mutations and cursor
     * stay for the next sign-in.
     */
    void logout() { synchronized (LOCK) { prefs.edit().remove("account.user").remove("account.username").remove("account.token").remove("account.expired").apply(); } }
    /**
     * The error is recorded only while that owner is still signed in.
     */
    void syncError(String owner, String message, boolean expired) {
        synchronized (LOCK) { if (owner().equals(owner)) prefs.edit().putString("account.error." + owner, message).putBoolean("account.expired", expired).apply(); }
    }
    JSONObject syncRequest(String owner) throws JSONException {
        synchronized (LOCK) {
        JSONObject pending = object(pendingKey(owner)); JSONArray mutations = new JSONArray(); int encoded = 0;
        Iterator<String> keys = pending.keys();
        // At most 50 mutations and about 380000 encoded bytes per request
        while (keys.hasNext() && mutations.length() < 50) { Object value = pending.get(keys.next()); int size = value.toString().getBytes(StandardCharsets.UTF_8).length; if (mutations.length() > 0 && encoded + size > 380000) break; mutations.put(value); encoded += size; }
        JSONObject request = new JSONObject().put("action", "sync").put("cursor", Long.parseLong(get("account.cursor." + owner, "0"))).put("mutations", mutations);
        // An outstanding clear marker travels with every request until acknowledged.
        JSONObject clear = object("account.clear." + owner); if (clear.has("id")) request.put("clear", clear);
        return request;
        }
    }
    /**
     * An outstanding clear marker counts as one pending item.
     */
    int pendingCount(String owner) { synchronized (LOCK) { return object(pendingKey(owner)).length() + (object("account.clear." + owner).has("id") ? 1 : 0); } }
    void applySync(String owner, JSONObject response) throws Exception {
        synchronized (LOCK) {
        if (!owner().equals(owner)) return;
        JSONObject pending = object(pendingKey(owner));
        JSONArray ack = response.getJSONArray("ack");
        Set<String> acknowledged = new HashSet<>(); for (int i = 0; i < ack.length(); i++) acknowledged.add(ack.getString(i));
        JSONObject clear = object("account.clear." + owner); ArrayList<String> remove = new ArrayList<>(); Iterator<String> keys = pending.keys();
        // The clear cutoff is the server's clearedAt or, while the local clear is not yet
        // acknowledged, its own time if later: clearedAt 500 with an unacknowledged clear at 700
        // gives 700.
        long cleared = Math.max(response.optLong("clearedAt"), acknowledged.contains(clear.optString("id")) ? 0L : clear.optLong("updatedAt"));
        // A pending mutation is dropped once acknowledged or when it is not newer than the clear
        // cutoff.
        while (keys.hasNext()) { String key = keys.next(); JSONObject value = pending.getJSONObject(key); if (acknowledged.contains(value.optString("id")) || value.optLong("updatedAt") <= cleared) remove.add(key); }
        for (String key : remove) pending.remove(key);
        JSONArray history = array(historyKey(owner)), nextHistory = new JSONArray();
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            // Entries with no updatedAt read as 0 and are dropped whenever the cutoff is positive.
            if (item != null && item.optLong("updatedAt") > cleared) nextHistory.put(item);
        }
        history = nextHistory;
        for (String field : List.of("resolved", "changes")) {
            JSONArray array = response.optJSONArray(field); if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i); String key = item.getString("key");
                // A queued local change newer than the server's version wins and the server item
                // is skipped.
                JSONObject local = pending.optJSONObject(key); if (local != null && local.optLong("updatedAt") > item.optLong("updatedAt")) continue;
                if (item.optBoolean("deleted") || item.optLong("updatedAt") <= cleared) history = HistoryPolicy.put(history, key, null);
                else { JSONObject clean = HistoryPolicy.clean(item.getJSONObject("payload")); if (!HistoryPolicy.key(clean.getString("url")).equals(key)) throw new JSONException("Invalid history key"); history = HistoryPolicy.put(history, key, clean); }
            }
        }
        // Server cursor and time are adopted, the error is cleared and the expired flag reset in
        // one edit.
        SharedPreferences.Editor edit = prefs.edit().putString(historyKey(owner), history.toString()).putString(pendingKey(owner), pending.toString())
                .putString("account.cursor." + owner, Long.toString(response.getLong("cursor"))).putLong("account.lastSync." + owner, System.currentTimeMillis())
                .putLong("account.timeOffset", response.getLong("serverTime") - System.currentTimeMillis()).putString("account.error." + owner, "").putBoolean("account.expired", false);
        // The stored clear marker is removed only when the ack names its id.
        if (acknowledged.contains(object("account.clear." + owner).optString("id"))) edit.remove("account.clear." + owner);
        edit.apply();
        // Nested call under the same reentrant lock.
        applyProfile(owner, response.optJSONObject("profile"));
        }
    }
    /**
     * needsLogin is true when someone is signed in but the session expired or the token cannot be
     * read for them.
     */
    JSONObject account() throws JSONException { String owner = owner(); JSONObject profile = object("account.profile." + owner);
        return new JSONObject().put("displayName", profile.optString("displayName")).put("betaTester", profile.optBoolean("betaTester")).put("signedIn", !owner.isEmpty())
                .put("username", get("account.username", "")).put("lastUsername", get("account.lastUser", ""))
                .put("needsLogin", !owner.isEmpty() && (prefs.getBoolean("account.expired", false) || token().isEmpty())).put("lastSync", prefs.getLong("account.lastSync." + owner, 0L))
                .put("error", get("account.error." + owner, "")).put("pending", owner.isEmpty() ? 0 : pendingCount(owner));
    }
    /**
     * Applies one server change by wrapping it in a sync response with an empty ack and the
     * unchanged cursor, then restores lastSync, which applySync overwrote.
     */
    void applyTitle(String owner, JSONObject response) throws Exception {
        synchronized (LOCK) { if (!owner().equals(owner)) return; applyProfile(owner, response.optJSONObject("profile"));
            long lastSync = prefs.getLong("account.lastSync." + owner, 0L);
            applySync(owner, new JSONObject().put("ack", new JSONArray()).put("resolved", new JSONArray()).put("changes", new JSONArray().put(response.getJSONObject("change")))
                    .put("cursor", Long.parseLong(get("account.cursor." + owner, "0"))).put("serverTime", response.getLong("serverTime"))
                    .put("clearedAt", response.getLong("clearedAt")));
            prefs.edit().putLong("account.lastSync." + owner, lastSync).apply(); }
    }
    /**
     * Keeps recent queries newest first without duplicates, at most 10: adding "b" to ["a","b"]
     * gives ["b","a"].
     */
    void query(String query) {
        synchronized (LOCK) {
            JSONArray old = array("queries"), next = new JSONArray(); next.put(query);
            for (int i = 0; i < old.length() && next.length() < 10; i++)
                if (!query.equals(old.optString(i))) next.put(old.optString(i));
            set("queries", next.toString());
        }
    }
    /**
     * Only the exact string "true" enables blocking; through settingKey this reads the per-account
     * value when one exists.
     */
    boolean blockAds() { return "true".equals(get("blockAds", "false")); }
    String videoQuality() { return VideoQuality.normalize(get("videoQuality", "auto")); }
    String site() { return get("siteUrl", "https://zfilm-hd.day/"); }
}
