/*
 * Checks video quality labels against a fixed set, turns them into pixel heights with "auto" as 0,
 * and picks a usable height from the ones offered.
 */
package ru.bratator.zfilm;

import java.util.Set;

final class VideoQuality {
    private static final Set<String> VALUES = Set.of(
            "auto", "360", "480", "720", "1080", "1440", "2160"
    );

    static boolean valid(String quality) {
        return VALUES.contains(quality);
    }

    static String normalize(String quality) {
        // The null check comes first because contains on a Set.of set throws on null.
        return quality == null || !valid(quality) ? "auto" : quality;
    }

    static int height(String quality) {
        String normalized = normalize(quality);
        // The parse cannot fail, since normalize only returns members of the set.
        return normalized.equals("auto") ? 0 : Integer.parseInt(normalized);
    }

    // Highest positive height not above the selected one; otherwise the smallest positive height; otherwise 0.
    static int choose(int selectedHeight, int... availableHeights) {
        int bestBelowOrEqual = 0;
        int smallestAvailable = Integer.MAX_VALUE;
        for (int height : availableHeights) {
            if (height <= 0) {
                continue;
            }
            smallestAvailable = Math.min(smallestAvailable, height);
            if (height <= selectedHeight) {
                bestBelowOrEqual = Math.max(bestBelowOrEqual, height);
            }
        }
        // With selected 720 and offers 480 and 1080, this returns 480; with selected 0 ("auto"),
        // nothing qualifies, so 480 comes from the fallback.
        if (bestBelowOrEqual > 0) {
            return bestBelowOrEqual;
        }
        return smallestAvailable < Integer.MAX_VALUE ? smallestAvailable : 0;
    }
}
