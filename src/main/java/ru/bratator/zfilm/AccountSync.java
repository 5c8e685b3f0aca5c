/*
 * Sends JSON requests to the account server over HTTPS and reconciles locally stored history and
 * profile with the replies. post handles transport, size limits and error mapping, while login,
 * sync, verifySession and refreshTitle build requests and pass the results to StateStore. LOCK
 * serializes login and sync so only one runs against the server at a time, and refreshTitle only
 * waits briefly for it. The SESSION monitor guards a generation counter that each local logout
 * increments, and login rechecks that counter after every slow step so a logout during login
 * cancels it rather than restoring the session.
 */
package ru.bratator.zfilm;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Account transport and reconciliation. */
final class AccountSync {
  private static final String API = "https://history.example/api/account.cgi", UNAVAILABLE = "Сервер истории временно недоступен";
  private static final ReentrantLock LOCK = new ReentrantLock();
  private static final Object SESSION = new Object();
  /**
   * The counter is read and written only while holding SESSION.
   */
  private static long sessionGeneration;
  /**
   * expired is true only when the server reports session_expired or no usable session exists, and
   * callers use it to stop retrying.
   */
  static final class Failure extends IOException { final boolean expired; Failure(String m, boolean expired) { super(m); this.expired = expired; } }

  static JSONObject post(JSONObject request, String token) throws Exception { return post(request, token, 12000, 20000); }

  static JSONObject post(JSONObject request, String token, int connectTimeout, int readTimeout) throws Exception {
    var connection = (HttpsURLConnection) new URL(API).openConnection();
    connection.setRequestMethod("POST");
    // A redirect is not followed, so a 3xx reply goes through the error branch.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    connection.setUseCaches(false);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("Accept", "application/json");
    if (!token.isEmpty()) connection.setRequestProperty("X-Zfilm-Token", token);
    byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
    // The body length is known in advance, so it is sent with a fixed Content-Length and no
    // chunking.
    connection.setFixedLengthStreamingMode(body.length);
    try {
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      int code = connection.getResponseCode();
      // The error stream can be null when the server sends no body, hence the null check below.
      try (InputStream input = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream()) {
        var buffer = new ByteArrayOutputStream();
        if (input != null) {
          byte[] chunk = new byte[8192]; int read;
          // The limit is 4 << 20 = 4,194,304 bytes and is checked before each write, so the buffer
          // never grows past it.
          while ((read = input.read(chunk)) != -1) { if (buffer.size() + read > 4 << 20) throw new IOException("Ответ истории слишком большой"); buffer.write(chunk, 0, read); }
        }
        JSONObject response;
        // Any body that is not a JSON object, including an empty one, becomes the generic
        // unavailable error, even with a 2xx status.
        try { response = new JSONObject(buffer.toString("UTF-8")); } catch (Exception ignored) { throw new IOException(UNAVAILABLE); }
        if (code < 200 || code >= 300) {
          String error = response.optString("error");
          // The error field is checked before the status, so a 429 carrying invalid_credentials
          // still reports bad credentials.
          throw new Failure(error.equals("invalid_credentials") ? "Неверный логин или пароль" : error.equals("session_expired")
          ? "Войдите в аккаунт ещё раз" : code == 429 ? "Слишком много попыток. Повторите вход через 15 минут" : UNAVAILABLE, error.equals("session_expired"));
        }
        return response;
      }
    } finally { connection.disconnect(); }
  }

  static void login(Context context, String username, String password, boolean connected) throws Exception {
    long session;
    // The generation is read before waiting for LOCK, so a logout that happens while a sync holds
    // the lock still cancels this login.
    synchronized (SESSION) { session = sessionGeneration; }
    LOCK.lock();
    try {
      var state = new StateStore(context);
      synchronized (SESSION) { if (session != sessionGeneration) throw new Failure("Вход отменён", false); }
      JSONObject response = post(new JSONObject().put("action", "login").put("username", username).put("password", password)
          .put("deviceId", state.deviceId()).put("deviceName", Build.MANUFACTURER + " " + Build.MODEL), "");
      JSONObject user = response.getJSONObject("user");
      String owner = user.getString("id"), token = response.getString("token");
      // The owner id must be 1 to 18 digits and the token 64 lowercase hex characters before
      // anything is stored.
      if (!owner.matches("[0-9]{1,18}") || !token.matches("[a-f0-9]{64}")) throw new IOException("Неверный ответ сервера аккаунта");
      // The check and the activation share one SESSION block, so logoutLocal cannot run between
      // them.
      synchronized (SESSION) {
        if (session != sessionGeneration) throw new Failure("Вход отменён", false);
        state.activate(owner, user.getString("username"), token, response.getLong("serverTime"), connected);
        state.applyProfile(owner, response.optJSONObject("profile"));
      }
      // A failed first sync does not fail the login, because syncLocked has already recorded the
      // error and the queued worker retries. LOCK is already held here, so the unlocked variant is
      // called.
      try { syncLocked(context); } catch (Exception ignored) {}
      AccountWorker.schedule(context); AccountWorker.request(context);
      synchronized (SESSION) { if (session != sessionGeneration) throw new Failure("Вход отменён", false); }
    } finally { LOCK.unlock(); }
  }

  /**
   * Only SESSION is taken, not LOCK, so logout never waits for a running sync. The old token is
   * returned so it can be revoked on the server after local state is cleared.
   */
  static String logoutLocal(Context context) {
    synchronized (SESSION) {
      sessionGeneration++;
      var state = new StateStore(context);
      String token = state.token(); state.logout(); return token;
    }
  }

  static void revoke(String token) {
    // Revocation uses 3-second timeouts and ignores every error; an empty token sends nothing.
    if (!token.isEmpty()) try { post(new JSONObject().put("action", "logout"), token, 3000, 3000); } catch (Exception ignored) {}
  }

  static void logout(Context context) { revoke(logoutLocal(context)); }

  static void sync(Context context) throws Exception {
    LOCK.lock();
    try { syncLocked(context); } finally { LOCK.unlock(); }
  }

  /** Validates a connected session without uploading history. */
  static void verifySession(Context context) throws Exception {
    var state = new StateStore(context);
    // Owner and token are captured before the request so any later change reveals a logout or new
    // login made meanwhile.
    String owner = state.owner(), token = state.token();
    if (!state.hasSession()) throw new Failure("Войдите в аккаунт", true);
    try {
      JSONObject current = post(new JSONObject().put("action", "progress").put("key", "zfilm:0"), token, 5000, 7000);
      // A reply that arrives after the session changed is discarded rather than applied to the new
      // account.
      if (!state.owner().equals(owner) || !state.token().equals(token)) throw new Failure("Вход отменён", false);
      state.applyProfile(owner, current.optJSONObject("profile"));
    } catch (Exception error) {
      // Errors are recorded only for the session they belong to, and the expired flag is set only
      // by an expired Failure.
      if (state.owner().equals(owner) && state.token().equals(token)) state.syncError(owner,
          error instanceof Failure ? error.getMessage() : "Не удалось проверить вход. Проверьте интернет и повторите попытку",
          error instanceof Failure failure && failure.expired);
      throw error;
    }
  }

  /** Best-effort refresh of one title's progress from the server; failures are swallowed. */
  static void refreshTitle(Context context, String titleId) {
    boolean locked = false;
    try {
      // Waits at most 500 ms and quietly skips the refresh if a login or sync still holds the
      // lock.
      locked = LOCK.tryLock(500, TimeUnit.MILLISECONDS);
      if (!locked) return;
      var state = new StateStore(context);
      String owner = state.owner(), token = state.token();
      if (owner.isEmpty() || token.isEmpty() || state.prefs.getBoolean("account.expired", false)) return;
      state.applyTitle(owner, post(new JSONObject().put("action", "progress").put("key", HistoryPolicy.key(titleId)), token, 2500, 3000));
    } catch (Exception error) {
      // Only an expired session is recorded; every other error, including interruption, is
      // dropped.
      if (error instanceof Failure failure && failure.expired) {
        var state = new StateStore(context); state.syncError(state.owner(), error.getMessage(), true);
      }
    } finally { if (locked) LOCK.unlock(); }
  }

  /**
   * Callers must hold LOCK.
   */
  private static void syncLocked(Context context) throws Exception {
    var state = new StateStore(context); String owner = state.owner();
    if (owner.isEmpty()) return; String token = state.token();
    // A missing token or an expired flag is recorded and thrown as an expired Failure, so the
    // worker stops retrying.
    if (token.isEmpty() || state.prefs.getBoolean("account.expired", false)) {
      state.syncError(owner, "Войдите в аккаунт ещё раз", true); throw new Failure("Войдите в аккаунт ещё раз", true); }
    // Each pass posts pending changes and applies the reply, ending once the server has no more
    // and nothing is pending. After 12 passes, or if the owner changes, the loop ends without an
    // error.
    for (int pass = 0; pass < 12 && state.owner().equals(owner); pass++) {
      try { JSONObject response = post(state.syncRequest(owner), token); state.applySync(owner, response); if (!response.optBoolean("hasMore") && state.pendingCount(owner) == 0) return; }
      catch (Exception error) {
        state.syncError(owner, error instanceof Failure ? error.getMessage() : "Нет связи. История сохранена на устройстве и отправится позже",
            error instanceof Failure failure && failure.expired);
        throw error;
      }
    }
  }
}
