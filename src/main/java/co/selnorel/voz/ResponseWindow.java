/*
 * Only a request of exactly 30,000 ms gets the extended window; anything else, such as 20,000,
 * gets 10,000.
 */
package co.selnorel.voz;

final class ResponseWindow {
    static final long STANDARD_MS = 10_000;
    static final long EXTENDED_MS = 30_000;

    static long duration(long requested) {
        return requested == EXTENDED_MS ? EXTENDED_MS : STANDARD_MS;
    }
}
