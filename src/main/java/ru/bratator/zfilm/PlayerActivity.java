/*
 * Plays one title's chosen source. A URL path ending in .m3u8 or .mp4 plays in ExoPlayer on a
 * SurfaceView; any other URL loads as a page in a WebView. While blocking is on, the page's
 * requests are filtered through AdBlockPolicy. A script run once a second reports iframes and the
 * main video's state, and ad frames feed AdPlaybackState, which drives the skip and close buttons
 * and the ad countdown. Progress is saved to StateStore every fifth tick, on pause and when play()
 * switches sources.
 */
package ru.bratator.zfilm;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays one title from its sources: media files in ExoPlayer, player pages in a WebView whose ads
 * are blocked, or skipped and closed through AdPlaybackState.
 */
public final class PlayerActivity extends Activity {
    /** Lists the page's frames (same-origin ones inside frames too) and its main video's state. */
    private static final String FRAMES = "(function () {"
            + "var list = [], top = window; top.zfilmFrames = top.zfilmFrames || 0;"
            + "function walk(doc, parent) { var frames = doc.getElementsByTagName('iframe');"
            + "for (var i = 0; i < frames.length; i++) { var frame = frames[i], id = frame.getAttribute('data-zfilm-frame');"
            + "if (!id) { id = 'f' + (++top.zfilmFrames); frame.setAttribute('data-zfilm-frame', id); }"
            + "var inner = null; try { inner = frame.contentDocument; } catch (e) {}"
            + "var media = inner && inner.querySelector('video'), left = media ? Math.ceil(media.duration - media.currentTime) : -1;"
            + "list.push({id: id, parent: parent, src: frame.src || frame.getAttribute('src') || '', seconds: isFinite(left) ? left : -1});"
            + "if (inner) walk(inner, id); } }"
            + "walk(document, ''); var video = document.querySelector('video');"
            + "return {frames: list, position: video ? Number(video.currentTime) || 0 : 0,"
            + " duration: video ? Number(video.duration) || 0 : 0, playing: !!video && !video.paused}; })()";
    /** Removes the frame with the given token wherever it stands. */
    private static final String REMOVE = "(function (id) { function walk(doc) { var frames = doc.getElementsByTagName('iframe');"
            + "for (var i = 0; i < frames.length; i++) { if (frames[i].getAttribute('data-zfilm-frame') == id) {"
            + "frames[i].parentNode.removeChild(frames[i]); return true; } var inner = null;"
            + "try { inner = frames[i].contentDocument; } catch (e) {} if (inner && walk(inner)) return true; } return false; }"
            + "return walk(document); })";
    /** Heights of the main video's sized sources. */
    private static final String SIZES = "(function () { var video = document.querySelector('video'), sizes = [];"
            + "if (video) { var sources = video.querySelectorAll('source[size]');"
            + "for (var i = 0; i < sources.length; i++) sizes.push(parseInt(sources[i].getAttribute('size'), 10) || 0); }"
            + "return sizes; })()";
    /**
     * Points the main video at the source whose size attribute matches the argument, only if it is
     * not already the video's src, and returns the size.
     */
    private static final String SWITCH = "(function (size) { var video = document.querySelector('video');"
            + "var source = video && video.querySelector('source[size=\"' + size + '\"]');"
            + "if (source && video.getAttribute('src') != source.getAttribute('src')) video.src = source.getAttribute('src');"
            + "return size; })";

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One ad state for the activity; play() clears it for each source.
     */
    private final AdPlaybackState ads = new AdPlaybackState();
    /**
     * Frame ids from the last scan, used to drop ads whose frames have since disappeared.
     */
    private final Set<String> seen = new HashSet<>();
    private StateStore state;
    private AppPresence presence;
    private JSONObject title;
    private JSONArray sources;
    /**
     * Stays -1 until the first play(); save() does nothing while it is negative.
     */
    private int current = -1;
    private String url = "";
    private FrameLayout stage;
    private LinearLayout bar;
    private TextView status;
    private Button skip;
    private Button close;
    private WebView web;
    ExoPlayer player;
    /**
     * volatile because play() sets it on the main thread while WebView calls
     * shouldInterceptRequest on another thread.
     */
    private volatile boolean blocking;
    private double position;
    private double duration;
    /**
     * Seconds saved from an unfinished earlier viewing; applied to every source opened here.
     */
    private double resume;
    private boolean playing;
    /**
     * Counts ticks so progress is saved every fifth one.
     */
    private int ticks;

    /** Once a second: the page's frames and video, and progress every fifth time. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Rescheduled before the work, which keeps a one-second cadence until onPause removes
            // it.
            ui.postDelayed(this, 1000);
            if (web != null) web.evaluateJavascript(FRAMES, PlayerActivity.this::scanned);
            else if (player != null) {
                position = player.getCurrentPosition() / 1000.0;
                // ExoPlayer reports a negative duration while it is unknown; clamping makes that
                // 0.
                duration = Math.max(0, player.getDuration() / 1000.0);
                playing(player.isPlaying());
            }
            // Saves about every five seconds while the tick loop runs.
            if (++ticks % 5 == 0) save();
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        state = new StateStore(this);
        try {
            // Missing or malformed extras close the activity.
            title = new JSONObject(getIntent().getStringExtra("title"));
            sources = new JSONArray(getIntent().getStringExtra("sources"));
        } catch (Exception error) {
            finish();
            // Returning leaves stage null, which onDestroy checks before releasing.
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        stage = new FrameLayout(this);
        root.addView(stage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(title.optString("title"));
        name.setTextColor(Color.WHITE);
        top.addView(name);
        bar = new LinearLayout(this);
        top.addView(bar);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        top.addView(status);
        root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout corner = new LinearLayout(this);
        // Each button acts on the ad AdPlaybackState offers now; the boolean chooses the skip
        // token or the banner token.
        skip = MainActivity.button(corner, "Пропустить рекламу", () -> dismiss(ads.skip(now()), true));
        close = MainActivity.button(corner, "Закрыть рекламу", () -> dismiss(ads.banner(now()), false));
        root.addView(corner, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(root);
        presence = new AppPresence(this, this::sample);
        JSONObject last = state.saved(title.optString("url"));
        // A completed entry is not resumed, so playback starts from zero.
        if (last != null && !last.optBoolean("completed")) resume = last.optDouble("position");
        // Source 0 is used when the intent carries no index.
        play(getIntent().getIntExtra("source", 0));
    }

    private void play(int index) {
        // Saved before release so the position is stored with the old source's index.
        save();
        release();
        current = index;
        url = sources.optJSONObject(index) == null ? "" : sources.optJSONObject(index).optString("url");
        ads.clear();
        ads.intent(state.blockAds());
        seen.clear();
        // Blocking needs both the user's setting and PlayerSourcePolicy not disabling it for this
        // URL.
        blocking = ads.wanted() && !PlayerSourcePolicy.disabled(url, sources);
        // Reset so the next save cannot store the previous source's position.
        position = duration = 0;
        status.setText("");
        bar.removeAllViews();
        for (int i = 0; i < sources.length(); i++) {
            int choice = i;
            String name = sources.optJSONObject(i) == null ? "" : sources.optJSONObject(i).optString("name");
            // The playing source is marked with "▶ "; each button replays through play().
            MainActivity.button(bar, (i == index ? "▶ " : "") + (name.isEmpty() ? "Плеер " + (i + 1) : name), () -> play(choice));
        }
        // Only the path's ending decides, so a query string does not matter: ".../a.m3u8?t=1" goes
        // to ExoPlayer.
        String path = Uri.parse(url).getPath();
        if (path != null && (path.endsWith(".m3u8") || path.endsWith(".mp4"))) media();
        else page();
        // Refreshes the ad buttons and status for the state just cleared.
        buttons();
    }

    private void media() {
        SurfaceView surface = new SurfaceView(this);
        stage.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surface);
        player.addListener(new Player.Listener() {
            @Override public void onTracksChanged(Tracks tracks) {
                // Quality is applied again each time the track list changes.
                NativeQuality.apply(player, state.videoQuality());
            }

            @Override public void onIsPlayingChanged(boolean isPlaying) {
                playing(isPlaying);
            }

            @Override public void onPlayerError(PlaybackException error) {
                status.setText("Не удалось воспроизвести видео.");
                AppPresence.report(PlayerActivity.this, "player", "media_failed");
            }
        });
        player.setMediaItem(MediaItem.fromUri(url));
        // The seek is set before prepare, so playback starts at the resume point.
        if (resume > 0) player.seekTo((long) (resume * 1000));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void page() {
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Lets the page's video autoplay without a tap.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // With blocking off, every request loads normally.
                if (!blocking) return null;
                switch (AdBlockPolicy.classify(request.getUrl().toString())) {
                    case VAST:
                        // Ad requests get an empty ad document instead of a failure.
                        return new WebResourceResponse("application/xml", "UTF-8",
                                new ByteArrayInputStream(AdBlockPolicy.EMPTY_VAST.getBytes(StandardCharsets.UTF_8)));
                    case SCRIPT:
                    case OTHER:
                        // Ad scripts and other ad requests get SiteBrowser's blank response.
                        return SiteBrowser.blank();
                    default:
                        // Allowed requests load normally.
                        return null;
                }
            }

            @Override public void onPageFinished(WebView view, String address) {
                // Each finished load picks the quality and seeks the video to the resume point.
                quality();
                if (resume > 0) view.evaluateJavascript("(function () { var video = document.querySelector('video');"
                        + " if (video) video.currentTime = " + resume + "; return 0; })()", null);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures, including blocked ads, are ignored; only a main-frame
                // failure is reported.
                if (!request.isForMainFrame()) return;
                status.setText("Не удалось открыть плеер. Выберите другой источник.");
                AppPresence.report(PlayerActivity.this, "player", "page_load_failed");
            }
        });
        stage.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        web.loadUrl(url);
    }

    /** Switches the page's video to the sized source that the quality setting picks. */
    private void quality() {
        int wanted = VideoQuality.height(state.videoQuality());
        // Does nothing outside page mode or when the height comes back as 0.
        if (web == null || wanted == 0) return;
        web.evaluateJavascript(SIZES, value -> {
            try {
                // SIZES returns a JSON array as text; any parse failure is ignored.
                JSONArray list = new JSONArray(value);
                int[] sizes = new int[list.length()];
                for (int i = 0; i < sizes.length; i++) sizes[i] = list.optInt(i);
                int size = VideoQuality.choose(wanted, sizes);
                // web is checked again because this callback can arrive after a switch to another
                // source.
                if (size > 0 && web != null) web.evaluateJavascript(SWITCH + "(" + size + ")", null);
            } catch (Exception ignored) {}
        });
    }

    /** Turns the page's frames into ads: VAST and script frames are linear, the rest banners. */
    private void scanned(String value) {
        JSONObject page;
        try {
            page = new JSONObject(value);
        } catch (Exception ignored) {
            return;
        }
        // Position and duration come from the page's main video and feed save().
        position = page.optDouble("position", 0);
        duration = page.optDouble("duration", 0);
        playing(page.optBoolean("playing"));
        JSONArray frames = page.optJSONArray("frames");
        Set<String> present = new HashSet<>();
        long now = now();
        for (int i = 0; frames != null && i < frames.length(); i++) {
            JSONObject frame = frames.optJSONObject(i);
            String id = frame.optString("id");
            AdBlockPolicy.Kind kind = AdBlockPolicy.classify(frame.optString("src"));
            // Frames the policy allows are not ads and are left alone.
            if (kind == AdBlockPolicy.Kind.ALLOW) continue;
            // Any frame not classified OTHER is treated as a linear ad; OTHER frames become
            // banners.
            boolean linear = kind != AdBlockPolicy.Kind.OTHER;
            present.add(id);
            // The frame id goes into the linear-token or banner-token slot by kind; dismiss later
            // passes that token to REMOVE. Seconds is -1 when no readable video was found.
            ads.update(new AdPlaybackState.Frame(id, linear, true, frame.optInt("seconds", -1), 1, linear ? id : "",
                    !linear, true, 1, linear ? "" : id, linear, now));
            // The parent id, empty for top-level frames, links nested frames in AdPlaybackState.
            ads.link(id, frame.optString("parent"));
        }
        // Frames present in the last scan but gone now are removed from the ad state.
        for (String id : seen) if (!present.contains(id)) ads.remove(id);
        seen.clear();
        seen.addAll(present);
        buttons();
    }

    private void dismiss(AdPlaybackState.Frame frame, boolean linear) {
        // Only page mode has frames to remove; a null frame means nothing is on offer.
        if (frame == null || web == null) return;
        String token = linear ? frame.skipToken : frame.bannerToken;
        // JSONObject.quote turns the token into a JavaScript string literal for REMOVE.
        web.evaluateJavascript(REMOVE + "(" + JSONObject.quote(token) + ")", null);
        // The ad is forgotten at once instead of waiting for the next scan.
        ads.remove(frame.id);
        seen.remove(frame.id);
        buttons();
    }

    private void buttons() {
        long now = now();
        skip.setVisibility(ads.skip(now) != null ? android.view.View.VISIBLE : android.view.View.GONE);
        close.setVisibility(ads.banner(now) != null ? android.view.View.VISIBLE : android.view.View.GONE);
        int seconds = ads.seconds(now);
        // A negative seconds value means the time is unknown, so only the word is shown.
        if (ads.linear()) status.setText(seconds >= 0 ? "Реклама · " + seconds + " с" : "Реклама");
        else if (status.getText().toString().startsWith("Реклама")) status.setText("");
    }

    private static long now() {
        // Whole seconds, the unit AdPlaybackState is asked about.
        return System.currentTimeMillis() / 1000;
    }

    private void playing(boolean value) {
        // Presence is notified only when the playing state changes.
        if (playing == value) return;
        playing = value;
        presence.changed();
    }

    /** Saves the position unless nothing has played yet or a linear ad is playing. */
    private void save() {
        if (current < 0 || position < 1 || ads.playing()) return;
        try {
            Uri source = Uri.parse(url);
            // Marked completed once 95% has played: with a duration of 3600, a position of 3420
            // counts.
            JSONObject progress = new JSONObject().put("url", title.optString("url")).put("title", title.optString("title"))
                    .put("type", title.optString("type")).put("poster", title.optString("poster"))
                    .put("position", position).put("durationSeconds", duration)
                    .put("completed", duration > 0 && position >= duration * 0.95).put("sourceIndex", current);
            // Season and episode come from the source URL's query and are kept only when they are
            // 1 to 5 digits.
            for (String field : new String[] {"season", "episode"}) {
                String number = source.getQueryParameter(field);
                if (number != null && number.matches("\\d{1,5}")) progress.put(field, Integer.parseInt(number));
            }
            state.saveProgress(progress);
        } catch (Exception ignored) {}
    }

    private JSONObject sample() {
        try {
            Uri source = Uri.parse(url);
            // Presence payload with the title, episode, whole-second position and platform, or an
            // empty object on error.
            return new JSONObject().put("screen", "player").put("playing", playing).put("title", title.optString("title"))
                    .put("season", source.getQueryParameter("season")).put("episode", source.getQueryParameter("episode"))
                    .put("position", (int) position).put("platform", MainActivity.platform(this));
        } catch (Exception e) { return new JSONObject(); }
    }

    @Override protected void onResume() {
        super.onResume();
        presence.resume();
        // Removing first keeps repeated resumes from starting a second tick loop.
        ui.removeCallbacks(tick);
        ui.postDelayed(tick, 1000);
    }

    @Override protected void onPause() {
        ui.removeCallbacks(tick);
        // Saves on pause, since the tick loop stops here.
        save();
        presence.pause();
        super.onPause();
    }

    private void release() {
        if (web != null) web.destroy();
        if (player != null) player.release();
        // Nulled so the tick loop and callbacks see that no player or page is active.
        web = null;
        player = null;
        stage.removeAllViews();
    }

    @Override protected void onDestroy() {
        // stage is null when onCreate finished early on bad extras.
        if (stage != null) release();
        super.onDestroy();
    }
}
