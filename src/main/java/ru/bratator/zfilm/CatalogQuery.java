/*
 * Rewrites a catalog listing URL and filters the page returned for it. The constructor strips a
 * trailing /page/N segment, picks a content kind from the route, query and path prefix, merges
 * year, genre and country filters into path segments after /f/, drops query parameters starting
 * with octo_, and rebuilds the URL as https with the page segment appended again. present then
 * narrows a page's items to that kind and to the requested filters, and continuation carries the
 * series marker into the next-page link.
 */
package ru.bratator.zfilm;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogQuery {
    final String source;
    final String kind;
    private final JSONObject filters;

    CatalogQuery(String url, JSONObject requested) throws Exception {
        this(url, requested, "");
    }

    CatalogQuery(String url, JSONObject requested, String route) throws Exception {
        // Copied through its JSON text so later changes to the caller's object do not affect
        // matches.
        filters = requested == null ? new JSONObject() : new JSONObject(requested.toString());
        URI parsed = URI.create(url);
        String path = parsed.getRawPath();
        String query = parsed.getRawQuery();
        Matcher page = Pattern.compile("/page/\\d+/?$").matcher(path);
        // For "/films/page/3/" the suffix is "/page/3/" and the path becomes "/films/"; the suffix
        // is appended again without its leading slash.
        String suffix = page.find() ? page.group() : "";
        if (!suffix.isEmpty()) {
            path = path.substring(0, path.length() - suffix.length()) + "/";
        }
        String decoded = query == null ? "" : URLDecoder.decode(query, "UTF-8");
        // Checked in this order: the anime route, then the series marker in the decoded query,
        // then path prefixes; an empty kind disables filtering in present.
        kind = "anime".equals(route) ? "anime"
                : decoded.contains("octo_format=series") ? "cartoon-series"
                : path.startsWith("/multfilmi/") ? "cartoons"
                : path.startsWith("/serials/") ? "series"
                : path.startsWith("/films/") ? "movie" : "";
        if (requested != null) {
            StringBuilder values = new StringBuilder();
            for (String field : List.of("year", "genre", "country")) {
                String value = requested.optString(field).trim();
                if (value.isEmpty()) continue;
                // Slashes, colons and control characters would break the field:value path segment
                // format, so such values are rejected.
                if (value.length() > 120 || value.matches(".*[\\p{Cntrl}/:].*")) {
                    throw new IllegalArgumentException("Неверное значение фильтра");
                }
                // Removes any existing segment for this field so it is not repeated; genre
                // "science fiction" is then added as "genre:science%20fiction/".
                path = path.replaceAll("(?i)" + field + ":[^/]+/?", "");
                values.append(field).append(':')
                        .append(URLEncoder.encode(value, "UTF-8").replace("+", "%20")).append('/');
            }
            if (values.length() > 0) {
                path = path.replaceAll("/page/\\d+/?$", "/");
                if (!path.endsWith("/")) path += "/";
                if (!path.contains("/f/")) path += "f/";
                // For example "/films/" with year 2020 becomes "/films/f/year:2020/", and with the
                // page suffix "/films/f/year:2020/page/3/".
                path += values;
            }
        }
        List<String> retained = new ArrayList<>();
        // Keeps the raw, still-encoded query parts; only those starting with octo_ are dropped.
        if (query != null) for (String part : query.split("&")) if (!part.startsWith("octo_")) retained.add(part);
        source = "https://" + parsed.getRawAuthority() + path
                + (suffix.isEmpty() ? "" : suffix.substring(1))
                + (retained.isEmpty() ? "" : "?" + String.join("&", retained));
    }

    String continuation(String next) {
        // For cartoon-series, "x/page/2/" becomes "x/page/2/?octo_format=series", and a link that
        // already has a query gets "&" instead.
        return next.isEmpty() || !kind.equals("cartoon-series")
                ? next : next + (next.contains("?") ? "&" : "?") + "octo_format=series";
    }

    JSONObject present(JSONObject page) throws JSONException {
        JSONArray source = page.optJSONArray("items");
        // Pages without an items array, or with no recognised kind, are returned untouched.
        if (source == null || kind.isEmpty()) return page;
        JSONArray items = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            // Because && binds tighter than ||, collections and every anime item are kept, and
            // other items need both the matching contentKind and the filters.
            if (item.optString("kind").equals("collection") || kind.equals("anime")
                    || kind.equals(item.optString("contentKind")) && matches(item)) {
                items.put(item);
            }
        }
        // Writes into the given page object and returns that same object.
        return page.put("items", items).put("next", continuation(page.optString("next")));
    }

    private boolean matches(JSONObject item) {
        for (String key : List.of("year", "genre", "country")) {
            String wanted = filters.optString(key).trim();
            if (wanted.isEmpty()) continue;
            String field = key.equals("genre") ? "genres" : key.equals("country") ? "countries" : "year";
            // Each requested value must equal one comma-separated entry ignoring case and spaces:
            // wanted "drama" matches genres "Comedy, Drama".
            if (Arrays.stream(item.optString(field).split(",")).noneMatch(
                    value -> value.trim().equalsIgnoreCase(wanted))) return false;
        }
        return true;
    }
}
