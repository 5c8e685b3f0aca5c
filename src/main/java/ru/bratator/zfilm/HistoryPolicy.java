/*
 * Normalizes and stores watch-history entries kept as JSON objects in a JSONArray. key derives an
 * identity from an entry's url: either a numeric title id or a SHA-256 of host and path. find, put
 * and view match entries by that key rather than by the raw url. clean rebuilds an entry from
 * known fields only, with clamped lengths and ranges, and throws on a bad url or an empty title.
 * view cleans each stored entry, keeps the newest per key, and rebases title-id urls onto a given
 * host; put and view both return entries newest first by updatedAt, capped at LIMIT.
 */
package ru.bratator.zfilm;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HistoryPolicy {
    /**
     * Maximum number of entries that put and view return; anything past it after sorting newest
     * first is dropped.
     */
    static final int LIMIT = 500;

    // Numeric title ids give a host-independent key; other addresses are keyed by a hash of host and path.
    static String key(String value) {
        try {
            final URI uri = URI.create(value);
            // Only https addresses with a host and no user info get a key; anything else,
            // including text URI.create rejects, ends in the IllegalArgumentException thrown from
            // the catch below.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getUserInfo() != null) {
                throw new IllegalArgumentException();
            }
            final String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            // Matches a path that starts with one to twelve digits followed by a hyphen, slash,
            // dot or the end: /12345-some-title gives zfilm:12345 on any host, while a path of
            // fifteen digits does not match and is hashed instead.
            final Matcher id = Pattern.compile("^/(\\d{1,12})(?:[-/.]|$)").matcher(path);
            if (id.find()) return "zfilm:" + id.group(1);

            // Query and fragment are not hashed, so addresses differing only there share a key;
            // the host is lower-cased but the raw path is not.
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((uri.getHost().toLowerCase(Locale.ROOT) + path)
                            .getBytes(StandardCharsets.UTF_8));
            final StringBuilder hash = new StringBuilder("url:");
            for (final byte item : digest) {
                hash.append(String.format(Locale.ROOT, "%02x", item & 255));
            }
            return hash.toString();
        } catch (Exception ignored) {
            // Every failure, the scheme check above included, surfaces as this one
            // IllegalArgumentException.
            throw new IllegalArgumentException("Неверная запись истории");
        }
    }

    /**
     * Deep copy through a JSON text round trip, so the result shares no nested objects with the
     * input; a failure gives an empty object.
     */
    static JSONObject copy(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Builds a new object from a fixed set of fields, so unknown keys are dropped; a url that key
     * rejects throws IllegalArgumentException, and a url over 2000 chars or a title empty after
     * trimming and cutting to 250 chars throws JSONException.
     */
    static JSONObject clean(JSONObject value) throws JSONException {
        final String rawUrl = value.optString("url");
        // Called only to validate the url; the key itself is not used here.
        key(rawUrl);

        final String title = text(value.optString("title").trim(), 250);
        if (rawUrl.length() > 2000 || title.isEmpty()) {
            throw new JSONException("Invalid history metadata");
        }

        final JSONObject result = new JSONObject().put("url", rawUrl).put("title", title);
        final String type = value.optString("type", "movie");
        // Any type outside the three accepted values, or a missing one, is stored as movie.
        result.put("type", Set.of("movie", "series", "cartoons").contains(type) ? type : "movie");

        for (final String name : List.of(
                "poster", "subtitle", "rating", "episodeLabel", "sourceKey")) {
            final String item = text(
                    value.optString(name),
                    name.equals("poster") ? 2000 : name.equals("subtitle") ? 500 : 200);
            if (!item.isEmpty() && (!name.equals("poster") || item.startsWith("https://"))) {
                result.put(name, item);
            }
        }

        final double rawDuration = finite(value.optDouble("durationSeconds"));
        final double rawPosition = finite(value.optDouble("position"));
        // optDouble gives NaN for a missing key, which finite turns into 0; duration is then
        // clamped to 0..604800 seconds (one week), and position to 0..duration, or to one week
        // when duration is 0.
        final double duration = Math.max(0, Math.min(7.0 * 24 * 60 * 60, rawDuration));
        double position = Math.max(0, Math.min(duration > 0 ? duration : 7.0 * 24 * 60 * 60, rawPosition));
        // A completed entry with position under one second jumps to the end: completed, position 0
        // and duration 5400 stores position 5400, while with duration 0 the position stays.
        if (position < 1 && duration > 0 && value.optBoolean("completed")) position = duration;
        result.put("position", position).put("durationSeconds", duration)
                .put("completed", value.optBoolean("completed"))
                .put("updatedAt", Math.max(0, value.optLong("updatedAt")));

        final int rawSeason = value.optInt("season");
        final int rawEpisode = value.optInt("episode");
        final String label = value.optString("episodeLabel");
        // A season or episode that is not positive is read from the label instead: a label "Season
        // 2 Episode 5" gives 2 and 5, and both results are clamped to 0..10000.
        final int fallbackSeason = rawSeason > 0 ? rawSeason
                : number(label, "(?:сезон|season)\\s*(\\d+)");
        final int fallbackEpisode = rawEpisode > 0 ? rawEpisode
                : number(label, "(?:серия|episode)\\s*(\\d+)");
        final int season = Math.max(0, Math.min(10000, fallbackSeason));
        final int episode = Math.max(0, Math.min(10000, fallbackEpisode));
        result.put("season", season).put("episode", episode)
                .put("sourceIndex", Math.max(0, Math.min(11, value.optInt("sourceIndex", 1))));
        // For a series with both numbers known the label is rewritten in a fixed form, replacing
        // any label copied in the loop above.
        if (type.equals("series") && season > 0 && episode > 0) {
            result.put("episodeLabel", "Сезон " + season + ", серия " + episode);
        }

        final JSONObject sourceSelections = value.optJSONObject("selections");
        final JSONObject selections = new JSONObject();
        if (sourceSelections != null) {
            final Iterator<String> keys = sourceSelections.keys();
            // At most 20 selections are kept; keys outside the allowed characters or longer than
            // 100 are skipped without counting toward the cap, and each value is cut to 200 chars.
            while (keys.hasNext() && selections.length() < 20) {
                final String key = keys.next();
                if (key.matches("[a-zA-Z0-9:_-]{1,100}")) {
                    selections.put(key, text(sourceSelections.optString(key), 200));
                }
            }
        }
        result.put("selections", selections);
        return result;
    }

    static double finite(double value) { return Double.isFinite(value) ? value : 0; }

    // Truncates without splitting a surrogate pair.
    static String text(String value, int limit) {
        if (value == null) return "";
        int size = Math.min(limit, value.length());
        // Cutting 'ab' plus one surrogate pair at limit 3 would end on a high surrogate, so size
        // drops to 2 and only 'ab' is returned.
        if (size < value.length() && size > 0 && Character.isHighSurrogate(value.charAt(size - 1))) {
            size--;
        }
        return value.substring(0, size);
    }

    static int number(String value, String pattern) {
        final Matcher matcher = Pattern.compile(
                pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value);
        // Digits too long for an int make parseInt throw, which, like no match, gives 0.
        try { return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0; }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Positions within a quarter second count as equal; selections are compared by their
     * serialized text, and a null on either side gives false.
     */
    static boolean sameProgress(JSONObject left, JSONObject right) {
        return left != null && right != null
                && Math.abs(left.optDouble("position") - right.optDouble("position")) < .25
                && left.optBoolean("completed") == right.optBoolean("completed")
                && left.optInt("season") == right.optInt("season")
                && left.optInt("episode") == right.optInt("episode")
                && left.optInt("sourceIndex", 1) == right.optInt("sourceIndex", 1)
                && left.optString("episodeLabel").equals(right.optString("episodeLabel"))
                && String.valueOf(left.optJSONObject("selections"))
                .equals(String.valueOf(right.optJSONObject("selections")));
    }

    /**
     * Linear scan returning the first entry whose url has wantedKey; non-objects and urls key
     * rejects are skipped, and null means no match.
     */
    static JSONObject find(JSONArray source, String wantedKey) {
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            try {
                if (key(item.optString("url")).equals(wantedKey)) return item;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Drops every entry with wantedKey, adds a copy of progress unless it is null, and returns a
     * new array newest first, cut to LIMIT; the source array is only read.
     */
    static JSONArray put(JSONArray source, String wantedKey, JSONObject progress) {
        final ArrayList<JSONObject> values = new ArrayList<>();
        if (progress != null) values.add(copy(progress));
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            try {
                if (!key(item.optString("url")).equals(wantedKey)) values.add(item);
            } catch (Exception ignored) {}
        }
        // List.sort is stable, so on an updatedAt tie the new progress, added first, stays ahead.
        values.sort((left, right) -> Long.compare(
                right.optLong("updatedAt"), left.optLong("updatedAt")));
        final JSONArray result = new JSONArray();
        for (JSONObject item : values) {
            if (result.length() >= LIMIT) break;
            result.put(item);
        }
        return result;
    }

    /**
     * Invalid entries are dropped without error; for a repeated key the larger updatedAt wins, and
     * on a tie the earlier entry is kept.
     */
    static JSONArray view(JSONArray source, String hostSource) {
        final Map<String, JSONObject> items = new HashMap<>();
        URI host = null;
        // An unparsable hostSource leaves host null, and urls are then kept as stored.
        try { host = URI.create(hostSource); } catch (Exception ignored) {}
        for (int i = 0; i < source.length(); i++) {
            try {
                final JSONObject item = clean(source.getJSONObject(i));
                final String rawKey = key(item.getString("url"));
                final JSONObject old = items.get(rawKey);
                if (old != null && old.optLong("updatedAt") >= item.optLong("updatedAt")) {
                    continue;
                }
                // Title ids are rebased onto the current host.
                if (rawKey.startsWith("zfilm:") && host != null && host.getHost() != null) {
                    final URI relative = URI.create(item.getString("url"));
                    item.put("url", "https://" + host.getHost() + relative.getRawPath());
                }
                items.put(rawKey, item);
            } catch (Exception ignored) {}
        }
        final ArrayList<JSONObject> values = new ArrayList<>(items.values());
        values.sort((left, right) -> Long.compare(
                right.optLong("updatedAt"), left.optLong("updatedAt")));
        final JSONArray result = new JSONArray();
        for (JSONObject item : values) {
            if (result.length() >= LIMIT) break;
            result.put(item);
        }
        return result;
    }
}
