/*
 * Decides which failure events count as reportable and builds a JSON snapshot of app state from
 * the player's JSON, with every string cut to a maximum length and every number clamped to a fixed
 * range. `event` and `sample` are independent; neither keeps state.
 */
package ru.bratator.zfilm;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class PresencePolicy {

    static boolean event(String category, String name) {
        // Only the listed failure names in the app, update and player categories return true; any
        // other pair, including null, returns false.
        if (category == null || name == null) return false;
        if (category.equals("app") && name.equals("catalog_load_failed")) return true;
        if (category.equals("update") && Set.of("check_failed", "download_failed", "installer_failed").contains(name)) {
            return true;
        }
        return category.equals("player") && Set.of("source_unavailable", "page_load_failed", "media_failed").contains(name);
    }

    /**
     * A null value becomes an empty string; for example, a 300-character title with limit 250
     * keeps its first 250 characters.
     */
    private static String text(String value, int limit) {
        return value == null ? "" : value.substring(0, Math.min(value.length(), limit));
    }

    static JSONObject sample(boolean appForeground, JSONObject player, long versionCode, String versionName, String device, String osLabel) throws JSONException {
        // In the background the screen is an empty string; in the foreground any screen other than
        // "player" is reported as "catalog". The player object is read unconditionally a few lines
        // below, so it must not be null.
        String screen = appForeground
            ? player.optString("screen").equals("player") ? "player" : "catalog"
            : "";
        boolean playing = appForeground && screen.equals("player") && player.optBoolean("playing");
        JSONObject state = new JSONObject()
            .put("foreground", appForeground)
            .put("screen", screen)
            .put("playing", playing)
            .put("platform", player.optString("platform").equals("tv") ? "tv" : "phone")
            .put("versionCode", versionCode)
            .put("versionName", text(versionName, 40))
            .put("model", text(device, 120))
            .put("osVersion", text(osLabel, 40));
        // Playback fields are added only on the player screen. Season and episode are clamped to
        // 0..10000 and position to 0..604800, so a position of 700000 is sent as 604800 and -5 as
        // 0.
        if (screen.equals("player")) {
            state.put("title", text(player.optString("title"), 250))
                .put("season", Math.max(0, Math.min(10000, player.optInt("season"))))
                .put("episode", Math.max(0, Math.min(10000, player.optInt("episode"))))
                .put("position", Math.max(0, Math.min(604800, player.optInt("position"))));
        }
        return state;
    }
}
