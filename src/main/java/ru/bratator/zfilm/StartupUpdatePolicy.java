/*
 * Decides whether the installed build may start by comparing its version code with the highest
 * required version seen, taken from a cached value or from a fresh check, and records which update
 * step is in progress. Only State.CURRENT unlocks the app.
 */
package ru.bratator.zfilm;

final class StartupUpdatePolicy {
    enum State {CHECKING, CURRENT, REQUIRED, DOWNLOADING, PERMISSION, INSTALLING, ERROR}

    private final long installed;
    private long required;
    /**
     * volatile, so a state set on one thread is visible to callers of state() and allowed() on
     * other threads; required is not volatile.
     */
    private volatile State state = State.CHECKING;

    StartupUpdatePolicy(long installedCode, long cachedRequired) {
        installed = installedCode;
        // A negative cached value is treated as no requirement.
        required = Math.max(0, cachedRequired);
    }

    void remember(long cachedRequired) {
        // The requirement only ever rises; a lower cached value is ignored.
        required = Math.max(required, cachedRequired);
    }

    void checking() {
        state = State.CHECKING;
    }

    /** A non-positive version or one below the known requirement cannot unlock the application. */
    boolean accept(long latest, boolean compatible) {
        if (latest <= 0) {
            fail();
            return false;
        }
        // With installed 5 and required 7, latest 6 leaves required at 7 and ends in ERROR. latest
        // 8 raises required to 8 and gives REQUIRED when the device is compatible, or ERROR when it
        // is not.
        if (latest > required) required = latest;
        if (installed >= required) {
            state = State.CURRENT;
            return true;
        }
        // An install is only requested when compatible and the response meets the known requirement.
        state = compatible && latest >= required
                ? State.REQUIRED
                : State.ERROR;
        return false;
    }

    void fail() {
        state = State.ERROR;
    }

    void downloading() {
        state = State.DOWNLOADING;
    }

    void permission() {
        state = State.PERMISSION;
    }

    void installing() {
        state = State.INSTALLING;
    }

    boolean allowed() {
        return state == State.CURRENT;
    }

    long required() {
        return required;
    }

    State state() {
        return state;
    }
}
