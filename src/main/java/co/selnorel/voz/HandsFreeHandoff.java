/*
 * Keeps a one-shot pending flag: expire reports true only if begin was not followed by
 * acknowledge, and clears the flag either way.
 */
package co.selnorel.voz;

final class HandsFreeHandoff {
    static final long TIMEOUT_MS = 5_000L;
    private boolean pending;

    void begin() { pending = true; }

    void acknowledge() { pending = false; }

    boolean expire() {
        boolean expired = pending;
        pending = false;
        return expired;
    }
}
