/*
 * Helpers for HTTPS requests, file digests and asset text. open checks each hop with publicHttps
 * and an optional fixed host, follows redirects by hand, and strips Cookie and Authorization when
 * a redirect changes host. get reads the returned connection's body into a UTF-8 string under a
 * byte limit and disconnects afterwards. sha256 and hex give lower-case hex digests, and asset
 * reads a bundled asset as text.
 */
package ru.bratator.zfilm;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

final class Net {
    /**
     * Holds the decoded body and the address of the last request made.
     */
    final static class Response {
        final String text;
        final String url;

        Response(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }

    // Accepts only HTTPS on the default port to hosts that are not local or private IPv4 ranges.
    static boolean publicHttps(String value) {
        try {
            final URI uri = URI.create(value);
            final String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || host == null
                    || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return false;
            }
            final String normalized = host.toLowerCase(Locale.ROOT);
            if (normalized.equals("localhost")
                    || normalized.endsWith(".localhost")
                    || normalized.endsWith(".local")
                    || !normalized.contains(".")
                    || normalized.contains(":")) {
                return false;
            }
            if (normalized.matches("[0-9.]+")) {
                String[] parts = normalized.split("\\.");
                if (parts.length != 4) return false;
                int first = Integer.parseInt(parts[0]);
                int second = Integer.parseInt(parts[1]);
                return !(first == 0
                        || first == 10
                        || first == 127
                        || first >= 224
                        || first == 169 && second == 254
                        || first == 172 && second >= 16 && second <= 31
                        || first == 192 && second == 168
                        || first == 100 && second >= 64 && second <= 127);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static HttpsURLConnection open(String value, Map<String, String> headers,
                                   String expectedHost) throws IOException {
        String current = value;
        Map<String, String> allowedHeaders = headers;
        // Each pass makes one request, so at most five redirects are followed; a sixth redirect
        // response ends in the error below.
        for (int redirects = 0; redirects < 6; redirects++) {
            if (!publicHttps(current)) {
                throw new IOException("Неподдерживаемый адрес HTTPS");
            }
            final URL url = new URL(current);
            // expectedHost pins every hop, redirect targets included, to that one host.
            if (expectedHost != null && !url.getHost().equalsIgnoreCase(expectedHost)) {
                throw new IOException("Адрес обновления не соответствует серверу");
            }

            final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            // Redirects go through this loop so that each target passes publicHttps and the host
            // check before it is requested.
            connection.setInstanceFollowRedirects(false);
            // Asks for an uncompressed body, which get reads as plain bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (allowedHeaders != null) {
                for (final Map.Entry<String, String> item : allowedHeaders.entrySet()) {
                    connection.setRequestProperty(item.getKey(), item.getValue());
                }
            }

            final int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                final String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("Пустой адрес перенаправления");
                // Location is resolved against the current URL, so relative targets work.
                final String next = new URL(url, location).toString();
                // Credentials are not forwarded to another host.
                if (!new URL(next).getHost().equalsIgnoreCase(url.getHost())) {
                    // A new map is built, so the caller's headers are not changed.
                    final HashMap<String, String> safe = new HashMap<>(allowedHeaders == null
                            ? Collections.emptyMap() : allowedHeaders);
                    safe.remove("Cookie");
                    safe.remove("Authorization");
                    allowedHeaders = safe;
                }
                current = next;
                continue;
            }
            // Any status outside 2xx after redirects is an error, and the connection is closed
            // before throwing.
            if (status < 200 || status >= 300) {
                connection.disconnect();
                throw new IOException("Сервер вернул HTTP " + status);
            }
            return connection;
        }
        throw new IOException("Слишком много перенаправлений");
    }

    /**
     * limit is the largest body size in bytes; a larger body throws as soon as the running total
     * passes it.
     */
    static Response get(String value, Map<String, String> headers, int limit,
                        String expectedHost) throws IOException {
        final HttpsURLConnection connection = open(value, headers, expectedHost);
        try {
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[16384];
                int total = 0;
                int bytes;
                while ((bytes = input.read(buffer)) != -1) {
                    total += bytes;
                    if (total > limit) throw new IOException("Ответ сервера слишком большой");
                    output.write(buffer, 0, bytes);
                }
                return new Response(
                        output.toString(StandardCharsets.UTF_8.name()),
                        connection.getURL().toString());
            }
        } finally {
            // Runs whether reading succeeds or throws.
            connection.disconnect();
        }
    }

    /**
     * Reads the file in 32 KB blocks, so it is never held whole in memory.
     */
    static String sha256(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32768];
            int bytes;
            while ((bytes = input.read(buffer)) != -1) digest.update(buffer, 0, bytes);
            return hex(digest.digest());
        }
    }

    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        // item & 255 maps the signed byte into 0..255, so -1 becomes ff.
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }

    static String asset(Context context, String name) {
        try (InputStream input = context.getAssets().open(name);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int size;
            while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (IOException ignored) {
            return "";
        }
    }
}
