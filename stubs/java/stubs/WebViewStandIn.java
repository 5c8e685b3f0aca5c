/*
 * Stand-in for the device's WebView engine, which Robolectric does not run: loadUrl and
 * evaluateJavascript are handed to HtmlUnit on one engine thread, each request of a page passes
 * through the client's shouldInterceptRequest, and the client hears onPageFinished and main-frame
 * errors on the main thread. HtmlUnit plays no media, so a page's video elements get a clock that
 * runs while they play, with the duration a decoder would read taken from data-duration. Registered for every Robolectric run in robolectric.properties.
 */
package stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.htmlunit.BrowserVersion;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.NameValuePair;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Page loads and script calls run in call order on one engine thread. An evaluateJavascript issued
 * right after loadUrl therefore runs on the new page once it has loaded, and results and client
 * callbacks are posted to the main looper.
 */
@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
    private static final String MEDIA = "(function () { var list = document.getElementsByTagName('video');"
            + "for (var i = 0; i < list.length; i++) (function (video) { video.currentTime = 0;"
            + "video.duration = parseFloat(video.getAttribute('data-duration')) || NaN; video.paused = !video.hasAttribute('autoplay');"
            + "video.play = function () { video.paused = false; return Promise.resolve(); };"
            + "video.pause = function () { video.paused = true; };"
            + "setInterval(function () { if (!video.paused) video.currentTime += 1; }, 1000); })(list[i]); })()";
    @RealObject private WebView real;
    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebClient browser;
    private volatile String url;

    private WebClient browser() throws IOException {
        if (browser != null) return browser;
        browser = new WebClient(BrowserVersion.CHROME);
        browser.getOptions().setCssEnabled(false);
        browser.getOptions().setThrowExceptionOnScriptError(false);
        browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
        browser.getOptions().setPrintContentOnFailingStatusCode(false);
        browser.getOptions().setTimeout(10000);
        // HtmlUnit's own connection needs a newer Apache HttpClient than android-all holds, so pages
        // are fetched through the JDK's HttpsURLConnection instead.
        browser.setWebConnection(new WebConnection() {
            @Override public WebResponse getResponse(WebRequest request) throws IOException {
                String address = request.getUrl().toString();
                WebViewClient client = getWebViewClient();
                // An intercepted answer always gets status 200 and only a Content-Type header.
                // Unlike WebView, the response's own status code and headers are ignored.
                WebResourceResponse answer = client == null ? null : client.shouldInterceptRequest(real, request(address, address.equals(url)));
                if (answer != null) {
                    byte[] body = answer.getData() == null ? new byte[0] : answer.getData().readAllBytes();
                    String type = answer.getMimeType() + (answer.getEncoding() == null ? "" : "; charset=" + answer.getEncoding());
                    return new WebResponse(new WebResponseData(body, 200, "OK", List.of(new NameValuePair("Content-Type", type))), request, 0);
                }
                HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
                connection.setRequestMethod(request.getHttpMethod().name());
                request.getAdditionalHeaders().forEach(connection::setRequestProperty);
                int status = connection.getResponseCode();
                InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                byte[] body = input == null ? new byte[0] : input.readAllBytes();
                List<NameValuePair> headers = new ArrayList<>();
                connection.getHeaderFields().forEach((name, values) -> {
                    if (name != null) for (String value : values) headers.add(new NameValuePair(name, value));
                });
                return new WebResponse(new WebResponseData(body, status, String.valueOf(connection.getResponseMessage()), headers), request, 0);
            }

            @Override public void close() {}
        });
        return browser;
    }

    private static WebResourceRequest request(String address, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(address); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Implementation protected void loadUrl(String address) { loadUrl(address, null); }

    /**
     * The headers are ignored, unlike WebView, which sends them with the request. onPageStarted
     * and shouldOverrideUrlLoading are never called.
     */
    @Implementation protected void loadUrl(String address, Map<String, String> headers) {
        url = address;
        engine.execute(() -> {
            try {
                Page loaded = browser().getPage(address);
                if (loaded instanceof HtmlPage page) page.executeJavaScript(MEDIA);
                main.post(() -> { if (getWebViewClient() != null) getWebViewClient().onPageFinished(real, address); });
            } catch (Exception failure) {
                main.post(() -> {
                    if (getWebViewClient() != null) getWebViewClient().onReceivedError(real, request(address, true), new WebResourceError() {
                        @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                        @Override public CharSequence getDescription() { return String.valueOf(failure.getMessage()); }
                    });
                });
            }
        });
    }

    /**
     * Returns the last address passed to loadUrl, not the page's URL after redirects as WebView
     * does.
     */
    @Implementation protected String getUrl() { return url; }

    /** Evaluates an expression on the current page and hands back its value as JSON, as WebView does. */
    @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        engine.execute(() -> {
            String result = "null";
            try {
                // A frame that loads becomes HtmlUnit's current window; scripts run on the top one.
                Page current = browser().getCurrentWindow().getTopWindow().getEnclosedPage();
                if (current == null) current = browser.getPage("about:blank");
                if (current instanceof HtmlPage page) {
                    // The script is wrapped as one expression, so a script of several statements
                    // reads as null. WebView runs such a script whole and returns its last value.
                    Object value = page.executeJavaScript("JSON.stringify(" + script + ")").getJavaScriptResult();
                    if (value instanceof CharSequence) result = value.toString();
                }
            } catch (Exception ignored) {
                // A page's script error reads as null, as in WebView.
            }
            String value = result;
            main.post(() -> { if (callback != null) callback.onReceiveValue(value); });
        });
    }

    @Implementation protected void destroy() {
        super.destroy();
        engine.execute(() -> { if (browser != null) browser.close(); });
        engine.shutdown();
    }
}
