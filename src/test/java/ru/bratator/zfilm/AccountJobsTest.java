package ru.bratator.zfilm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.bratator.zfilm.Screens.launch;
import static ru.bratator.zfilm.Screens.press;
import static ru.bratator.zfilm.Screens.screen;
import static ru.bratator.zfilm.Screens.type;
import static ru.bratator.zfilm.Screens.waitFor;

import android.app.Application;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AccountHost;
import stubs.KeyStoreStandIn;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StateStore state = new StateStore(app, false);

    @Before public void fresh() throws Exception {
        StubServer.start();
        KeyStoreStandIn.install();
        AccountHost.reset();
        StubServer.updates = Path.of("stubs/data/updates");
    }

    private static JSONObject progress(int id, String title, double position) throws Exception {
        return new JSONObject().put("url", "https://zfilm-hd.day/" + id + "-x.html").put("title", title).put("position", position);
    }

    private static JSONObject stubHistory(String key) throws Exception {
        return AccountHost.user("anna").getJSONObject("entries").optJSONObject(key);
    }

    @Test public void signInMergesDeviceHistoryAndSignOutRevokes() throws Exception {
        state.saveProgress(progress(102, "Долгая дорога", 95));
        MainActivity activity = launch();
        waitFor(activity, "[Аккаунт]");
        press(activity, "Аккаунт");
        assertTrue(screen(activity).contains("[Логин=]"));
        type(activity, "Логин", "anna");
        type(activity, "Пароль", "wrong");
        press(activity, "Войти");
        waitFor(activity, "Неверный логин или пароль");
        type(activity, "Пароль", "kino2026");
        press(activity, "Войти");
        waitFor(activity, "Анна");
        assertEquals(95, stubHistory("zfilm:102").getJSONObject("payload").getDouble("position"), 0);
        assertEquals(2, state.history().length());
        String token = state.token();
        assertTrue(AccountHost.valid(token));
        press(activity, "Выйти");
        waitFor(activity, "[Логин=anna]");
        assertEquals("", state.owner());
        assertFalse(AccountHost.valid(token));
    }

    @Test public void historyIsSavedListedRemovedAndCleared() throws Exception {
        AccountSync.login(app, "anna", "kino2026", false);
        state.saveProgress(progress(103, "Северный ветер", 61));
        MainActivity activity = launch();
        waitFor(activity, "[История]");
        press(activity, "История");
        assertTrue(screen(activity).indexOf("Северный ветер — 1:01") < screen(activity).indexOf("Округ семь · Сезон 1, серия 2 — 5:00"));
        AccountSync.sync(app);
        assertEquals(61, stubHistory("zfilm:103").getJSONObject("payload").getDouble("position"), 0);
        press(activity, "Удалить");
        assertFalse(screen(activity).contains("Северный ветер"));
        AccountSync.sync(app);
        assertTrue(stubHistory("zfilm:103").getBoolean("deleted"));
        press(activity, "Очистить историю");
        assertTrue(screen(activity).contains("История пуста."));
        AccountSync.sync(app);
        assertNull(stubHistory("zfilm:201"));
        assertEquals(0, state.pendingCount(state.owner()));
    }

    @Test public void presenceHeartbeatsAndFailureEvent() throws Exception {
        AccountSync.login(app, "anna", "kino2026", false);
        StubServer.updates = Files.createTempDirectory("empty");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(controller.get(), "Не удалось подтвердить актуальность версии");
        AppPresence.awaitIdle();
        controller.pause();
        AppPresence.awaitIdle();
        JSONArray beats = AccountHost.user("anna").getJSONArray("heartbeats");
        JSONObject first = beats.getJSONObject(0).getJSONObject("telemetry");
        assertTrue(first.getBoolean("foreground"));
        assertEquals("catalog", first.getString("screen"));
        assertEquals("phone", first.getString("platform"));
        JSONObject last = beats.getJSONObject(beats.length() - 1).getJSONObject("telemetry");
        assertFalse(last.getBoolean("foreground"));
        int events = 0;
        for (int i = 0; i < beats.length(); i++) {
            JSONObject event = beats.getJSONObject(i).optJSONObject("event");
            if (event != null && event.getString("code").equals("check_failed")) events++;
        }
        assertEquals(1, events);
    }

    @Test public void historyPolicyKeysCleansAndViews() throws Exception {
        assertEquals("zfilm:12345", HistoryPolicy.key("https://zfilm-hd.day/12345-name.html"));
        assertEquals(HistoryPolicy.key("https://A.example/12345abc?x=1"), HistoryPolicy.key("https://a.example/12345abc"));
        assertTrue(HistoryPolicy.key("https://a.example/film").startsWith("url:"));
        for (String bad : new String[] {"http://a.example/1-x.html", "https://user@a.example/1-x.html", "nonsense"})
            assertThrows(bad, IllegalArgumentException.class, () -> HistoryPolicy.key(bad));

        JSONObject clean = HistoryPolicy.clean(progress(7, "  Сериал ", 9000).put("type", "series").put("durationSeconds", 3000)
                .put("episodeLabel", "Сезон 2, серия 5").put("poster", "http://insecure/p.jpg").put("sourceIndex", 40));
        assertEquals("Сериал", clean.getString("title"));
        assertEquals(3000, clean.getDouble("position"), 0);
        assertEquals(2, clean.getInt("season"));
        assertEquals(5, clean.getInt("episode"));
        assertEquals(11, clean.getInt("sourceIndex"));
        assertFalse(clean.has("poster"));
        assertEquals("movie", HistoryPolicy.clean(progress(7, "x", 1).put("type", "anime")).getString("type"));
        assertThrows(Exception.class, () -> HistoryPolicy.clean(progress(7, " ", 1)));

        JSONArray stored = new JSONArray().put(progress(5, "Старое", 10).put("updatedAt", 1))
                .put(new JSONObject().put("url", "https://old.example/5-x.html?a=1").put("title", "Новое").put("position", 20).put("updatedAt", 2))
                .put(new JSONObject().put("title", "без адреса"));
        JSONArray view = HistoryPolicy.view(stored, "https://mirror.example/");
        assertEquals(1, view.length());
        assertEquals("Новое", view.getJSONObject(0).getString("title"));
        assertEquals("https://mirror.example/5-x.html", view.getJSONObject(0).getString("url"));
    }

    @Test public void stateStoreSyncRules() throws Exception {
        state.saveProgress(progress(1, "Гость", 30).put("updatedAt", 500));
        state.activate("77", "guest", "ab".repeat(32), System.currentTimeMillis(), true);
        assertEquals(1, state.pendingCount("77"));
        assertEquals("guest", state.account().getString("lastUsername"));
        state.saveProgress(progress(2, "Второй", 40));
        JSONObject request = state.syncRequest("77");
        JSONArray mutations = request.getJSONArray("mutations");
        assertEquals(2, mutations.length());
        long local = mutations.getJSONObject(1).getLong("updatedAt");
        // The server acknowledges the first, sends an older copy of the second and a newer third.
        state.applySync("77", new JSONObject().put("ack", new JSONArray().put(mutations.getJSONObject(0).getString("id")))
                .put("changes", new JSONArray()
                        .put(new JSONObject().put("key", "zfilm:2").put("updatedAt", local - 1).put("payload", progress(2, "Второй", 5)))
                        .put(new JSONObject().put("key", "zfilm:3").put("updatedAt", local + 5).put("payload", progress(3, "Третий", 50))))
                .put("cursor", 9).put("serverTime", System.currentTimeMillis()).put("clearedAt", 0));
        assertEquals(1, state.pendingCount("77"));
        assertEquals(40, state.saved("https://zfilm-hd.day/2-x.html").getDouble("position"), 0);
        assertNotNull(state.saved("https://zfilm-hd.day/3-x.html"));
        assertEquals(9, state.syncRequest("77").getLong("cursor"));
        // A clear not yet acknowledged keeps its own time as the cutoff for later changes.
        state.clearHistory();
        JSONObject clear = state.syncRequest("77").getJSONObject("clear");
        state.applySync("77", new JSONObject().put("ack", new JSONArray())
                .put("changes", new JSONArray().put(new JSONObject().put("key", "zfilm:4")
                        .put("updatedAt", clear.getLong("updatedAt")).put("payload", progress(4, "Старый", 10))))
                .put("cursor", 10).put("serverTime", System.currentTimeMillis()).put("clearedAt", 0));
        assertEquals(0, state.history().length());
        assertEquals(1, state.pendingCount("77"));
        state.applySync("77", new JSONObject().put("ack", new JSONArray().put(clear.getString("id")))
                .put("cursor", 11).put("serverTime", System.currentTimeMillis()).put("clearedAt", clear.getLong("updatedAt")));
        assertEquals(0, state.pendingCount("77"));
    }
}
