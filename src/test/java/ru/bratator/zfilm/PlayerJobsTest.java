package ru.bratator.zfilm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bratator.zfilm.Screens.launch;
import static ru.bratator.zfilm.Screens.press;
import static ru.bratator.zfilm.Screens.screen;
import static ru.bratator.zfilm.Screens.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private static final String TITLE = "https://zfilm-hd.day/101-tikhiy-gorod.html";
    private final StateStore state = new StateStore(RuntimeEnvironment.getApplication());
    private MainActivity main;

    /** Opens the first movie's title page, then its player from the given source's button. */
    private PlayerActivity player(String source) throws Exception {
        if (main == null) main = launch();
        waitFor(main, "[Фильмы]");
        press(main, "Фильмы");
        waitFor(main, "Тихий город (2021)");
        press(main, "Тихий город (2021)");
        waitFor(main, "[Плеер 3]");
        press(main, source);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertTrue(screen(player).contains("[▶ " + source + "]"));
        return player;
    }

    private static WebView web(View view) {
        if (view instanceof WebView web) return web;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) if (web(group.getChildAt(i)) != null) return web(group.getChildAt(i));
        return null;
    }

    private static String evaluate(PlayerActivity player, String script) {
        String[] result = new String[1];
        web(player.getWindow().getDecorView()).evaluateJavascript(script, value -> result[0] = value);
        waitFor(() -> result[0] != null, () -> script);
        return result[0];
    }

    private static void seconds(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
        }
    }

    @Test public void adsAreSkippedAndProgressIsSavedAfterThem() throws Exception {
        PlayerActivity player = player("Плеер 2");
        waitFor(player, "[Пропустить рекламу]");
        seconds(6);
        assertNull(state.saved(TITLE));
        press(player, "Пропустить рекламу");
        assertEquals("0", evaluate(player, "document.getElementsByTagName('iframe').length"));
        waitFor(() -> state.saved(TITLE) != null, () -> screen(player));
        assertFalse(screen(player).contains("Пропустить рекламу"));
        assertEquals(1, state.saved(TITLE).getInt("sourceIndex"));
        press(main, "История");
        assertTrue(screen(main).contains("[Тихий город — 0:"));
    }

    @Test public void settingsBlockAdsAndPickTheWebQuality() throws Exception {
        main = launch();
        waitFor(main, "[Настройки]");
        press(main, "Настройки");
        press(main, "Блокировать рекламу");
        press(main, "720p");
        assertTrue(state.blockAds());
        assertEquals("720", state.videoQuality());
        assertTrue(screen(main).contains("[● 720p]"));
        PlayerActivity player = player("Плеер 2");
        waitFor(() -> evaluate(player, "document.querySelector('video').getAttribute('src')").contains("h=720"), () -> "720");
        WebView web = web(player.getWindow().getDecorView());
        WebResourceResponse vast = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://distribrey.com/load-xml/7"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        assertEquals(AdBlockPolicy.EMPTY_VAST, new String(vast.getData().readAllBytes(), StandardCharsets.UTF_8));
        seconds(4);
        assertEquals("0", evaluate(player, "document.getElementsByTagName('iframe').length"));
        assertFalse(screen(player).contains("Пропустить рекламу"));
    }

    @Test public void nativeSourceAppliesTheQuality() throws Exception {
        state.set("videoQuality", "480");
        PlayerActivity player = player("Плеер 1");
        press(player, "Плеер 3");
        assertTrue(screen(player).contains("[▶ Плеер 3]"));
        waitFor(() -> player.player.getTrackSelectionParameters().maxVideoHeight == 480, () -> "ExoPlayer's tracks");
    }

    private static Tracks tracks(int... heights) {
        Format[] formats = new Format[heights.length];
        for (int i = 0; i < heights.length; i++)
            formats[i] = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(heights[i]).build();
        int[] support = new int[heights.length];
        java.util.Arrays.fill(support, C.FORMAT_HANDLED);
        return new Tracks(List.of(new Tracks.Group(new TrackGroup(formats), false, support, new boolean[heights.length])));
    }

    @Test public void playerRules() throws Exception {
        assertEquals(AdBlockPolicy.Kind.VAST, AdBlockPolicy.classify("https://Ad.DoubleClick.NET./load-xml/7"));
        assertEquals(AdBlockPolicy.Kind.SCRIPT, AdBlockPolicy.classify("https://traffer.net/tag.js"));
        assertEquals(AdBlockPolicy.Kind.OTHER, AdBlockPolicy.classify("http://franecki.net/pixel.gif"));
        assertEquals(AdBlockPolicy.Kind.ALLOW, AdBlockPolicy.classify("https://notdoubleclick.net/a.js"));
        assertEquals(AdBlockPolicy.Kind.SCRIPT, AdBlockPolicy.classify("https://cdn.jsdelivr.net/npm/cdn4script@1.2/linearvpaid.js"));
        assertEquals(AdBlockPolicy.Kind.ALLOW, AdBlockPolicy.classify("data:text/html,doubleclick.net"));

        JSONArray named = new JSONArray().put(new JSONObject().put("name", "Плеер 1")).put(new JSONObject().put("name", " плеер  2 "));
        assertEquals(1, PlayerSourcePolicy.second(named));
        JSONArray indexed = new JSONArray().put(new JSONObject().put("index", 1).put("url", "https://a.example/p?episode=2&season=1&x=1"))
                .put(new JSONObject().put("index", 0).put("url", "https://b.example/p"));
        assertEquals(0, PlayerSourcePolicy.second(indexed));
        assertEquals(1, PlayerSourcePolicy.second(new JSONArray().put(new JSONObject()).put(new JSONObject())));
        assertEquals(-1, PlayerSourcePolicy.second(new JSONArray().put(new JSONObject())));
        assertFalse(PlayerSourcePolicy.disabled("https://A.example/p?x=1&season=3", indexed));
        assertTrue(PlayerSourcePolicy.disabled("https://b.example/p", indexed));

        assertEquals("auto", VideoQuality.normalize("999"));
        assertEquals(0, VideoQuality.height(null));
        assertEquals(480, VideoQuality.choose(720, 480, 1080));
        assertEquals(360, VideoQuality.choose(240, 720, 360));
        assertEquals(0, VideoQuality.choose(720, 0, -1));
        assertEquals(1, (int) NativeQuality.rendition(tracks(1080, 720, 360), 800).trackIndices.get(0));
        assertEquals(2, (int) NativeQuality.rendition(tracks(1080, 720, 360), 240).trackIndices.get(0));
        assertNull(NativeQuality.rendition(tracks(1080), 0));
    }

    @Test public void adPlaybackStateRules() {
        AdPlaybackState ads = new AdPlaybackState();
        ads.intent(true);
        long revision = ads.revision();
        ads.update(new AdPlaybackState.Frame("a", true, true, 12, 1, "a", false, false, 0, "", true, 1000));
        ads.update(new AdPlaybackState.Frame("b", true, true, -1, 5, "b", false, false, 0, "", false, 1000));
        ads.update(new AdPlaybackState.Frame("c", false, true, -1, 0, "", true, true, 2, "c", false, 1000));
        assertEquals(revision + 1, ads.revision());
        assertEquals("b", ads.skip(1000).id);
        assertEquals("c", ads.banner(1000).id);
        assertEquals(12, ads.seconds(1000));
        assertTrue(ads.playing());
        assertNull(ads.skip(1000 + AdPlaybackState.STALE_SECONDS + 1));
        ads.link("b", "a");
        ads.link("a", "b");
        ads.link("c", "b");
        ads.remove("a");
        assertFalse(ads.linear());
        assertNull(ads.banner(1000));
        assertEquals(revision + 2, ads.revision());
        ads.clear();
        assertFalse(ads.wanted());
    }

    @Test public void presencePolicyRules() throws Exception {
        assertTrue(PresencePolicy.event("player", "media_failed"));
        assertFalse(PresencePolicy.event("player", "check_failed"));
        assertFalse(PresencePolicy.event(null, "x"));
        JSONObject player = PresencePolicy.sample(true, new JSONObject().put("screen", "player").put("playing", true)
                .put("title", "т".repeat(300)).put("position", 700000).put("season", -2).put("platform", "tv"), 125, "1.0.23", "m", "15");
        assertEquals(250, player.getString("title").length());
        assertEquals(604800, player.getInt("position"));
        assertEquals(0, player.getInt("season"));
        assertEquals("tv", player.getString("platform"));
        JSONObject background = PresencePolicy.sample(false, new JSONObject().put("screen", "player").put("playing", true), 125, "1.0.23", "m", "15");
        assertEquals("", background.getString("screen"));
        assertFalse(background.getBoolean("playing"));
        assertFalse(background.has("title"));
        assertEquals("catalog", PresencePolicy.sample(true, new JSONObject().put("screen", "search"), 1, "", "", "").getString("screen"));
    }
}
