/*
 * Loads site pages one at a time from a queue and turns each into parsed JSON with a JavaScript
 * parser run inside a hidden WebView. A page is first fetched directly on a single background
 * thread and parsed from its HTML string. If that fails, the page is loaded in the WebView itself,
 * and the live document is polled until the parser reports ready or 35 seconds pass. Successful
 * results are cached on disk per URL and returned, marked cached, when a later load fails. Each
 * job carries a token, so deferred callbacks for a finished job do nothing. Verification mode
 * shows the WebView full screen and pauses the queue until it is hidden.
 */
package ru.bratator.zfilm;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class SiteBrowser {
    /**
     * Receives either parsed JSON with a null error, or null with a message. When a cached copy
     * exists for a failed load, it receives that copy with cached=true and a null error.
     */
    interface Result {
        void done(JSONObject parsed, String error);
    }

    private static final class Job {
        String url;
        Result callback;
        /**
         * Taken from serial when the job starts; every deferred callback compares it with
         * current.token before acting.
         */
        long token;
        /**
         * Reset when the WebView fallback begins, so the 35-second limit in poll counts from the
         * page load, not from the direct fetch.
         */
        long start;

        Job(String url, Result callback) {
            this.url = url;
            this.callback = callback;
        }
    }

    private final Activity activity;
    private final FrameLayout root;
    final WebView browser;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    /**
     * At most one job runs at a time; null means idle, and startNext takes the next job only then.
     */
    private Job current;
    private final String parser;
    private final ExecutorService network =
        Executors.newSingleThreadExecutor();
    private LinearLayout verification;
    /**
     * While true, startNext does nothing, so queued jobs wait until hideVerification resumes them.
     */
    private boolean verifying = false;
    private boolean destroyed = false;
    /**
     * Incremented when a job starts and again in finish, so a token held by an old callback never
     * matches a later job.
     */
    private long serial = 0;

    SiteBrowser(Activity host, FrameLayout layout) {
        activity = host;
        root = layout;
        parser = Net.asset(host, "site-parser.js");
        browser = new WebView(host);
        browser.setBackgroundColor(Color.rgb(17, 21, 27));
        // The WebView stays attached at 1x1 pixels and fully transparent; verify reparents this
        // same instance to make it visible.
        browser.setAlpha(0f);
        browser.setFocusable(false);
        WebSettings s = browser.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportMultipleWindows(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true);
        layout.addView(browser, new FrameLayout.LayoutParams(1, 1));
        browser.setWebChromeClient(new WebChromeClient());
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                CookieManager.getInstance().flush();
                // Gives an immediate poll on each page finish, in addition to the timed polls;
                // poll ignores it if the token no longer matches.
                if (current != null) poll(current.token);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so the WebView only follows URLs that
                // pass Net.publicHttps.
                return !Net.publicHttps(request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String host = request.getUrl().getHost();
                String path = request.getUrl().getPath();
                if (host == null) return blank();
                // Requests to these host fragments, or with no host, get an empty text response
                // instead of being fetched.
                if (host.contains("aj2517.") || host.contains("aj2204.") || host.contains("traffer.") || host.contains("franecki.")
                    || host.contains("doubleclick.") || host.contains("googlesyndication.")) {
                    return blank();
                }
                // Media requests from subresources, paths under /v/ or ending in .m3u8 or .mp4,
                // also get empty responses; main-frame loads are never blocked here.
                if (!request.isForMainFrame() && path != null
                    && (path.startsWith("/v/") || path.endsWith(".m3u8") || path.endsWith(".mp4"))) {
                    return blank();
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure ends the job; errors on subresources are ignored and
                // polling continues.
                if (request.isForMainFrame() && current != null) {
                    finish(null, "Не удалось открыть сайт. Проверьте интернет или адрес источника в настройках.");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the page. finish may still replace the error message with a
                // cached copy.
                handler.cancel();
                if (current != null) {
                    finish(null, "Не удалось проверить HTTPS-сертификат сайта.");
                }
            }
        });
    }

    static WebResourceResponse blank() {
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    String userAgent() {
        return browser.getSettings().getUserAgentString();
    }

    void load(String url, Result callback) {
        // A rejected URL is reported through the callback at once and is never queued.
        if (!Net.publicHttps(url)) {
            callback.done(null, "Нужен публичный адрес HTTPS.");
            return;
        }
        queue.add(new Job(url, callback));
        startNext();
    }

    private void startNext() {
        if (destroyed || current != null || verifying || queue.isEmpty()) return;
        current = queue.remove();
        current.token = ++serial;
        current.start = System.currentTimeMillis();
        long token = current.token;
        Job job = current;
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent());
        headers.put("Referer", new StateStore(activity).site());
        // Cookies come from the WebView's store, so cookies set there, including during
        // verification, are sent with the direct fetch.
        String cookies = CookieManager.getInstance().getCookie(job.url);
        if (cookies != null) headers.put("Cookie", cookies);
        network.execute(() -> {
            try {
                Net.Response response = Net.get(job.url, headers, 6 * 1024 * 1024, null);
                // If none of these markers appear, the HTML is not parsed at all and the job goes
                // straight to the WebView fallback.
                if (!response.text.contains("poster__link") && !response.text.contains("page__header")
                    && !response.text.contains("hub-grid") && !response.text.contains("hub-page")
                    && !response.text.contains("Результаты поиска")) {
                    ui.post(() -> fallback(token));
                    return;
                }
                Uri parsedUrl = Uri.parse(response.url);
                // Mimics the href, pathname and search fields of a browser location, built from
                // the final response URL, so the parser sees the address that was actually
                // fetched.
                String location = new JSONObject()
                    .put("href", response.url)
                    .put("pathname", parsedUrl.getPath())
                    .put("search", parsedUrl.getEncodedQuery() == null ? "" : parsedUrl.getEncodedQuery())
                    .toString();
                // The parser expression is wrapped in a function whose document and location
                // parameters shadow the page's globals. The same parser code then runs against the
                // fetched HTML, which DOMParser parses from a string literal made by
                // JSONObject.quote.
                String source = "(function(document,location){return " + parser + ";})("
                    + "new DOMParser().parseFromString(" + JSONObject.quote(response.text) + ",'text/html'),"
                    + location + ")";
                ui.post(() -> {
                    // Checked again on the main thread, because the job may have finished, or the
                    // browser been destroyed, while the fetch ran.
                    if (current == null || current.token != token || destroyed) return;
                    browser.evaluateJavascript(source, encoded -> {
                        if (current == null || current.token != token) return;
                        try {
                            JSONObject parsed = new JSONObject(encoded);
                            // The page URL is the top-level url field, or detail.url when that is
                            // missing.
                            String rawPage = parsed.optString("url",
                                parsed.optJSONObject("detail") == null ? "" : parsed.optJSONObject("detail").optString("url"));
                            // A result is accepted only when it is ready and describes the
                            // requested page; anything else, including malformed JSON, falls
                            // through to the fallback.
                            if (parsed.optBoolean("ready") && samePage(job.url, rawPage)) {
                                cache(job.url, parsed);
                                finish(parsed, null);
                                return;
                            }
                        } catch (Exception ignored) {
                        }
                        fallback(token);
                    });
                });
            } catch (Exception ignored) {
                // Any fetch or JSON error also switches to the WebView fallback on the main
                // thread.
                ui.post(() -> fallback(token));
            }
        });
    }

    private void fallback(long token) {
        if (destroyed || current == null || current.token != token) return;
        current.start = System.currentTimeMillis();
        browser.loadUrl(current.url);
        // The first poll runs 1200 ms after the load starts; later polls come from onPageFinished
        // and the 850 ms retry.
        ui.postDelayed(() -> poll(token), 1200);
    }

    private void poll(long token) {
        if (destroyed || current == null || current.token != token) return;
        // After 35000 ms without a ready result, the job ends with the cached copy if one exists,
        // otherwise with an instruction to finish the browser check.
        if (System.currentTimeMillis() - current.start > 35000) {
            JSONObject old = cache(current.url, null);
            if (old != null) {
                try {
                    old.put("cached", true);
                } catch (Exception ignored) {
                }
                finish(old, null);
            } else {
                finish(null, "Сайт не отдал каталог. Откройте «Настройки → Проверка доступа», завершите проверку браузера и повторите попытку.");
            }
            return;
        }
        // Here the parser runs against the WebView's live document, unwrapped.
        browser.evaluateJavascript(parser, encoded -> {
            if (current == null || current.token != token) return;
            try {
                JSONObject parsed = new JSONObject(encoded);
                String rawPage = parsed.optString("url");
                if (rawPage.isEmpty() && parsed.optJSONObject("detail") != null) {
                    rawPage = parsed.getJSONObject("detail").optString("url");
                }
                if (parsed.optBoolean("ready") && samePage(current.url, rawPage)) {
                    cache(current.url, parsed);
                    finish(parsed, null);
                    return;
                }
            } catch (Exception ignored) {
            }
            // Any result that is not ready, or belongs to another page, schedules another attempt
            // 850 ms later, until the time limit ends the job.
            ui.postDelayed(() -> poll(token), 850);
        });
    }

    private boolean samePage(String requestedUrl, String rawPage) {
        try {
            Uri requested = Uri.parse(requestedUrl);
            Uri page = Uri.parse(rawPage);
            String requestedPath = Uri.decode(requested.getEncodedPath());
            String pagePath = Uri.decode(page.getEncodedPath());
            return Objects.equals(requested.getHost(), page.getHost()) &&
                requestedPath.replaceAll("/+$", "").equals(pagePath.replaceAll("/+$", "")) &&
                Objects.equals(requested.getQuery(), page.getQuery());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * current is cleared and serial bumped before the callback runs, so the callback may call load
     * again; startNext then picks up the next queued job.
     */
    private void finish(JSONObject parsed, String error) {
        Job job = current;
        if (job == null) return;
        current = null;
        serial++;
        // A failure is turned into success when a cached copy exists, so callers only see the
        // error when nothing was ever cached for this exact URL.
        if (parsed == null) {
            JSONObject old = cache(job.url, null);
            if (old != null) {
                try {
                    old.put("cached", true);
                } catch (Exception ignored) {
                }
                parsed = old;
                error = null;
            }
        }
        job.callback.done(parsed, error);
        startNext();
    }

    /**
     * Writes when parsed is non-null and returns it; reads when parsed is null. The file name is
     * the SHA-256 hex of the URL string, so each distinct URL string has its own file.
     */
    private JSONObject cache(String url, JSONObject parsed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            File directory = new File(activity.getFilesDir(), "catalog-cache");
            directory.mkdirs();
            File file = new File(directory, Net.hex(digest) + ".json");
            if (parsed != null) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(parsed.toString().getBytes(StandardCharsets.UTF_8));
                }
                return parsed;
            }
            // Files over 4,000,000 bytes are treated as absent and never read.
            if (!file.exists() || file.length() > 4_000_000L) return null;
            try (FileInputStream in = new FileInputStream(file);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    out.write(chunk, 0, read);
                }
                JSONObject cached = new JSONObject(out.toString("UTF-8"));
                // Catalog entries written by parser versions below 3 are ignored.
                return "detail".equals(cached.optString("kind"))
                        || cached.optInt("parserVersion") >= 3
                        ? cached
                        : null;
            }
        } catch (Exception ignored) {
            // Any I/O or JSON failure is reported as no cache; for a write, this means returning
            // null instead of parsed.
            return null;
        }
    }

    /**
     * Moves the single WebView into a full-screen layout with a back button and instructions. A
     * second call while verifying does nothing.
     */
    void verify(String url) {
        if (verifying) return;
        verifying = true;
        if (browser.getParent() instanceof ViewGroup) {
            ((ViewGroup) browser.getParent()).removeView(browser);
        }
        verification = new LinearLayout(activity);
        verification.setOrientation(LinearLayout.VERTICAL);
        verification.setBackgroundColor(Color.rgb(17, 21, 27));
        Button back = new Button(activity);
        back.setText("← Вернуться в приложение");
        back.setOnClickListener(x -> hideVerification());
        verification.addView(back, new LinearLayout.LayoutParams(MATCH_PARENT, 56));
        TextView help = new TextView(activity);
        help.setText("При необходимости завершите проверку сайта. Затем вернитесь и обновите каталог.");
        help.setTextColor(Color.WHITE);
        help.setPadding(18, 12, 18, 12);
        verification.addView(help);
        browser.setAlpha(1f);
        browser.setFocusable(true);
        browser.setFocusableInTouchMode(true);
        verification.addView(browser, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(verification, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The URL is loaded only when no job is running; otherwise the running job's page stays in
        // view and its polling continues.
        if (current == null) browser.loadUrl(url);
    }

    /**
     * Returns false when not verifying. Otherwise it restores the hidden 1x1 WebView and resumes
     * the queue.
     */
    boolean hideVerification() {
        if (!verifying) return false;
        verification.removeView(browser);
        root.removeView(verification);
        verification = null;
        browser.setAlpha(0f);
        browser.setFocusable(false);
        root.addView(browser, new FrameLayout.LayoutParams(1, 1));
        verifying = false;
        startNext();
        return true;
    }

    /**
     * After this, the destroyed flag turns pending callbacks into no-ops. shutdownNow interrupts a
     * running fetch and removeCallbacksAndMessages drops scheduled polls. The instance cannot be
     * reused.
     */
    void destroy() {
        destroyed = true;
        network.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        browser.stopLoading();
        browser.destroy();
    }
}
