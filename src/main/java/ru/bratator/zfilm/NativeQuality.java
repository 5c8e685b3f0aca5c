/*
 * Applies a chosen video quality to a Media3 player. apply turns the quality string into a height
 * via VideoQuality.height and caps the maximum video height. It also asks for the highest
 * supported bitrate, and when rendition finds a suitable track among the player's current tracks
 * it adds an explicit override for that track.
 */
package ru.bratator.zfilm;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

final class NativeQuality {
    // Picks the tallest supported video track not above the requested height, else the smallest one.
    static TrackSelectionOverride rendition(Tracks tracks, int requested) {
        // A non-positive request gives no override.
        if (requested <= 0) return null;
        Tracks.Group target = null;
        int targetTrack = -1;
        int targetHeight = 0;
        int fallbackHeight = Integer.MAX_VALUE;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                int height = group.getTrackFormat(index).height;
                if (height <= 0) continue;
                // Requested 720 with tracks of 480, 720 and 1080 picks 720; with only 1080 and
                // 2160 nothing fits and the smallest, 1080, is kept, and once a fitting track is
                // found fallbacks no longer replace it.
                if (height <= requested && height > targetHeight) {
                    target = group;
                    targetTrack = index;
                    targetHeight = height;
                } else if (targetHeight == 0 && height < fallbackHeight) {
                    target = group;
                    targetTrack = index;
                    fallbackHeight = height;
                }
            }
        }
        if (target == null) return null;
        return new TrackSelectionOverride(target.getMediaTrackGroup(), targetTrack);
    }

    static void apply(Player player, String value) {
        int height = VideoQuality.height(value);
        // A height of 0 leaves the player's parameters untouched.
        if (height == 0) return;
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters()
                .buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setMaxVideoSize(Integer.MAX_VALUE, height)
                .setForceHighestSupportedBitrate(true);
        TrackSelectionOverride override = rendition(player.getCurrentTracks(), height);
        if (override != null) builder.setOverrideForType(override);
        TrackSelectionParameters next = builder.build();
        // Parameters are set only when they differ, so repeating the same quality does not reset
        // selection.
        if (!next.equals(player.getTrackSelectionParameters())) {
            player.setTrackSelectionParameters(next);
        }
    }
}
