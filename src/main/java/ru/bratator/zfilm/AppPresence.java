/*
 * Sends heartbeat requests carrying a device and app telemetry sample, optionally with an event,
 * for whichever instance is currently active. resume makes an instance active and starts a
 * 30-second pulse on the main looper; pause stops its callbacks, clears the active instance and
 * sends one background sample. Each resume and pause increments generation, and the single IO
 * thread compares it and the foreground state against what was expected when a heartbeat was
 * queued, dropping heartbeats that no longer match. The session owner and token are captured when
 * a request is queued and checked again before sending, so a request is only sent while the same
 * session is still stored.
 */
package ru.bratator.zfilm;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

final class AppPresence {
    interface Transport { void send(JSONObject body, String token) throws Exception; }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker and a queue of four; when full, the oldest queued heartbeat is discarded to make
     * room.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Touched only from main-looper runnables, it rate-limits reported events per owner, category
     * and code.
     */
    private static final Map<String, Long> errors = new HashMap<>();
    private static volatile AppPresence active;
    private static volatile long generation;
    /**
     * Replaceable static hook through which every heartbeat is sent.
     */
    static volatile Transport transport = (body, token) -> AccountSync.post(body, token, 3000, 5000);

    private final Context context;
    private final Supplier<JSONObject> sample;
    private final Runnable pulse = new Runnable() {
        @Override public void run() {
            // Stops the loop on its own once another instance has become active or this one has
            // paused.
            if (active != AppPresence.this) return;
            emit(true, null);
            MAIN.postDelayed(this, 30000L);
        }
    };
    private final Runnable changed = () -> { if (active == this) emit(true, null); };

    AppPresence(Context context, Supplier<JSONObject> sample) {
        this.context = context.getApplicationContext();
        this.sample = sample;
    }

    void resume() {
        // Cancels the previous active instance's pending pulse and debounced emit so only one loop
        // runs.
        if (active != null && active != this) {
            MAIN.removeCallbacks(active.pulse);
            MAIN.removeCallbacks(active.changed);
        }
        active = this;
        // Invalidates foreground telemetry queued before this resume.
        generation++;
        MAIN.removeCallbacks(pulse);
        MAIN.removeCallbacks(changed);
        MAIN.post(pulse);
    }

    void pause() {
        // Cancelled before the active check so an inactive instance's callbacks are also stopped.
        MAIN.removeCallbacks(pulse);
        MAIN.removeCallbacks(changed);
        if (active != this) return;
        active = null;
        generation++;
        emit(false, null);
    }

    /**
     * Debounces: each call replaces the pending emit, so a burst of calls sends one heartbeat 300
     * ms after the last call.
     */
    void changed() {
        MAIN.removeCallbacks(changed);
        MAIN.postDelayed(changed, 300);
    }

    /**
     * Posts to the main looper so it can be called from any thread and reads the active instance
     * there.
     */
    static void refresh() {
        MAIN.post(() -> {
            AppPresence value = active;
            if (value != null) value.changed();
        });
    }

    static void report(Context context, String category, String code) {
        if (!PresencePolicy.event(category, code)) return;
        Context app = context.getApplicationContext();
        StateStore store = new StateStore(app);
        String owner = store.owner();
        String token = store.token();
        if (!store.hasSession()) return;
        MAIN.post(() -> {
            StateStore current = new StateStore(app);
            // Drops the event if the session ended or changed between the call and this runnable.
            if (!current.hasSession() || !current.owner().equals(owner)
                    || !current.token().equals(token)) return;
            String key = current.owner() + ":" + category + ":" + code;
            long now = SystemClock.elapsedRealtime();
            Long previous = errors.get(key);
            // The same key is reported at most once per 60 seconds; past 100 keys the whole map is
            // cleared rather than pruned.
            if (previous != null && now - previous < 60000L) return;
            if (errors.size() > 100) errors.clear();
            errors.put(key, now);
            try {
                JSONObject event = new JSONObject().put("category", category).put("code", code);
                // With an active instance the event rides on a foreground heartbeat; otherwise it
                // goes alone with no telemetry, which skips the foreground check in enqueue.
                if (active != null) active.emit(true, event);
                else enqueue(app, null, event, generation, false);
            } catch (Exception ignored) {}
        });
    }

    private void emit(boolean value, JSONObject event) {
        try {
            JSONObject metrics = PresencePolicy.sample(
                    value, sample.get(), BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME,
                    Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE);
            // Uses the generation current at emit time; any sampling or JSON failure silently
            // drops this heartbeat.
            enqueue(context, metrics, event, generation, value);
        } catch (Exception ignored) {}
    }

    private static void enqueue(Context context, JSONObject telemetry, JSONObject event,
                                long expected, boolean expectedForeground) throws JSONException {
        StateStore store = new StateStore(context);
        if (!store.hasSession()) return;
        String owner = store.owner();
        String token = store.token();
        JSONObject request = new JSONObject().put("action", "heartbeat");
        if (telemetry != null) request.put("telemetry", telemetry);
        if (event != null) request.put("event", event);
        IO.execute(() -> {
            // Drop telemetry that no longer matches the current foreground state.
            if (telemetry != null) {
                boolean foreground = active != null;
                // Foreground telemetry needs the same generation and an active instance;
                // background telemetry needs no active instance. For example, pause queues at
                // generation 4 expecting background, and a resume before this runs makes the check
                // fail and drops it.
                if (expectedForeground ? (generation != expected || !foreground)
                        : foreground) return;
            }
            StateStore current = new StateStore(context);
            if (!current.hasSession() || !current.owner().equals(owner)
                    || !current.token().equals(token)) return;
            try {
                transport.send(request, token);
            } catch (Exception ignored) {}
        });
    }

    /**
     * The single worker runs tasks in queue order, so this returns once tasks queued before it
     * have run, or throws after 15 seconds.
     */
    static void awaitIdle() throws Exception {
        IO.submit(() -> {}).get(15, TimeUnit.SECONDS);
    }
}
