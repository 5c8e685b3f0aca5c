/*
 * Keeps the ad state for a set of frames keyed by frame id, together with a child-to-parent map
 * that links frames into trees. Callers feed it fresh Frame snapshots through update, link frames,
 * and drop whole subtrees with remove. The revision counter increases only when the blocking
 * intent changes, on clear, or when the answer to "is any frame linear" flips, so a caller can
 * compare revisions to see whether those answers moved. The skip, banner and seconds queries
 * ignore frames whose last update is more than STALE_SECONDS older than the given now.
 */
package ru.bratator.zfilm;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class AdPlaybackState {
    /**
     * Compared against now minus Frame.updated, so now must use the same clock and unit as the
     * updated values.
     */
    static final long STALE_SECONDS = 30 * 60;

    private final Map<String, Frame> frames = new LinkedHashMap<>();
    private final Map<String, String> parents = new LinkedHashMap<>();
    private boolean wanted;
    private long revision;

    /**
     * Immutable snapshot of one frame; changing any value means passing a new Frame to update.
     */
    static final class Frame {
        final String id;
        final boolean linear;
        final boolean ready;
        final int seconds;
        final boolean banner;
        final boolean canClose;
        final int skipPriority;
        final String skipToken;
        final int bannerPriority;
        final String bannerToken;
        final boolean playing;
        final long updated;

        Frame(String id, boolean linear, boolean ready, int seconds, int skipPriority, String skipToken,
              boolean banner, boolean canClose, int bannerPriority, String bannerToken,
              boolean playing, long updated) {
            this.id = id;
            this.linear = linear;
            this.ready = ready;
            this.seconds = seconds;
            this.skipPriority = skipPriority;
            this.skipToken = skipToken;
            this.banner = banner;
            this.canClose = canClose;
            this.bannerPriority = bannerPriority;
            this.bannerToken = bannerToken;
            this.playing = playing;
            this.updated = updated;
        }
    }

    void clear() {
        frames.clear();
        parents.clear();
        wanted = false;
        // Bumps even when the state was already empty.
        revision++;
    }

    void intent(boolean blocked) {
        if (wanted != blocked) {
            wanted = blocked;
            revision++;
        }
    }

    boolean wanted() {
        return wanted;
    }

    long revision() {
        return revision;
    }

    boolean linear() {
        for (Frame frame : frames.values()) if (frame.linear) return true;
        return false;
    }

    boolean playing() {
        for (Frame frame : frames.values()) if (frame.linear && frame.playing) return true;
        return false;
    }

    /**
     * Replaces any frame with the same id. Only a flip of linear() bumps the revision: adding the
     * first linear frame goes false to true and bumps it, adding a second linear frame does not.
     */
    void update(Frame frame) {
        boolean previous = linear();
        frames.put(frame.id, frame);
        if (previous != linear()) revision++;
    }

    void link(String child, String parent) {
        // Empty child ids and self-links are ignored; an existing parent for the child is
        // overwritten below.
        if (child.isEmpty() || child.equals(parent)) return;
        // Refuse links that would close a cycle in the parent chain.
        String value = parent;
        // Walks up from the new parent for at most 64 hops; for example with b linked to a,
        // link(a, b) reaches a and is refused.
        for (int i = 0; i < 64 && value != null; i++) {
            if (value.equals(child)) return;
            value = parents.get(value);
        }
        parents.put(child, parent);
    }

    void remove(String id) {
        boolean previous = linear();
        Set<String> removed = new HashSet<>();
        removed.add(id);
        boolean changed;
        // Repeats passes until one adds nothing, collecting every descendant: with c under b and b
        // under a, remove(a) gathers a, b and c whatever the map order.
        do {
            changed = false;
            for (Map.Entry<String, String> item : parents.entrySet()) {
                if (removed.contains(item.getValue())) changed |= removed.add(item.getKey());
            }
        } while (changed);
        // Drops the frames and their own parent links; links from survivors never point into the
        // removed set, since any such child was collected.
        for (String key : removed) {
            frames.remove(key);
            parents.remove(key);
        }
        if (previous != linear()) revision++;
    }

    Frame skip(long now) {
        Frame result = null;
        for (Frame frame : frames.values()) {
            if (frame.linear && frame.ready && !frame.skipToken.isEmpty()
                    && now - frame.updated <= STALE_SECONDS
                    && (result == null || frame.skipPriority > result.skipPriority)) result = frame;
        }
        return result;
    }

    Frame banner(long now) {
        Frame result = null;
        for (Frame frame : frames.values()) {
            if (frame.banner && frame.canClose && !frame.bannerToken.isEmpty()
                    && now - frame.updated <= STALE_SECONDS
                    && (result == null || frame.bannerPriority > result.bannerPriority)) result = frame;
        }
        return result;
    }

    int seconds(long now) {
        for (Frame frame : frames.values()) {
            // Takes the first fresh linear frame in insertion order that reports non-negative
            // seconds, without checking ready; -1 means none qualifies.
            if (frame.linear && frame.seconds >= 0 && now - frame.updated <= STALE_SECONDS) return frame.seconds;
        }
        return -1;
    }
}
