/*
 * Decides whether the current player address belongs to the second source in a list of source
 * objects. second finds that source by its index field, by its name when no index is given, or by
 * array position. disabled returns true only when the current url matches some other source and
 * not the second one. Urls are compared by host, path and query; query order and season and
 * episode parameters are ignored.
 */
package ru.bratator.zfilm;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlayerSourcePolicy {
    /**
     * Zero-based: matched against each item's index field and used as the fallback array position.
     */
    static final int SLOT = 1;

    static int second(JSONArray source) {
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            // A missing index counts as -1, so only such items can match by name; an item with
            // another index never matches, whatever its name.
            int visualIndex = item.has("index") ? item.optInt("index", -1) : -1;
            String label = item.optString("name").trim();
            if (visualIndex == SLOT
                    || visualIndex < 0 && label.matches("(?iu)плеер\\s*2")) {
                return index;
            }
        }
        // With no match, position SLOT is used only if that item has neither index nor name.
        if (source.length() > SLOT) {
            JSONObject canonical = source.optJSONObject(SLOT);
            if (canonical != null && !canonical.has("index")
                    && canonical.optString("name").isEmpty()) {
                return SLOT;
            }
        }
        return -1;
    }

    static boolean disabled(String currentUrl, JSONArray sources) {
        int second = second(sources);
        // A match with the second source wins, so a url shared with another source is not
        // disabled.
        if (second >= 0 && same(currentUrl, sources.optJSONObject(second).optString("url"))) {
            return false;
        }
        for (int index = 0; index < sources.length(); index++) {
            if (index != second && sources.optJSONObject(index) != null
                    && same(currentUrl, sources.optJSONObject(index).optString("url"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(String first, String second) {
        try {
            URI left = URI.create(first);
            URI right = URI.create(second);
            return left.getHost() != null && right.getHost() != null
                    && left.getHost().equalsIgnoreCase(right.getHost())
                    && path(left).equals(path(right))
                    && query(left).equals(query(right));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String path(URI uri) {
        return uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
    }

    // Query parameters in sorted order, ignoring season and episode.
    private static String query(URI uri) {
        String raw = uri.getRawQuery();
        if (raw == null) return "";
        // Parameters named season or episode in any case are removed; the rest are sorted as raw
        // strings and rejoined with &.
        return Arrays.stream(raw.split("&"))
                .filter(item -> !item.toLowerCase(Locale.ROOT)
                        .matches("(?:season|episode)=.*"))
                .sorted().collect(Collectors.joining("&"));
    }
}
