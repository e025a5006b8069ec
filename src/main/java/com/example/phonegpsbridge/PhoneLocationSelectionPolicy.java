/*
 * Decides for each location fix whether it should be transmitted, preferring GPS over network
 * fixes. GPS fixes pass when their accuracy is missing or at most 120 m, and each one that passes
 * records its time. Network fixes need a reported accuracy of at most 80 m and no usable GPS fix
 * in the last 15 s. All other providers are rejected.
 */
package com.example.phonegpsbridge;

final class PhoneLocationSelectionPolicy {
    static final long GPS_PREFERENCE_MS = 15_000;
    static final float MAX_GPS_ACCURACY_METERS = 120f;
    static final float MAX_NETWORK_ACCURACY_METERS = 80f;

    /**
     * Long.MIN_VALUE means no usable GPS fix has been seen yet.
     */
    private long lastUsableGpsElapsedMs = Long.MIN_VALUE;

    synchronized boolean shouldTransmit(
            String provider, boolean hasAccuracy, float accuracyMeters, long nowElapsedMs) {
        if ("gps".equals(provider)) {
            if (!isAccuracyUsable(hasAccuracy, accuracyMeters, MAX_GPS_ACCURACY_METERS, true)) {
                return false;
            }
            lastUsableGpsElapsedMs = nowElapsedMs;
            return true;
        }
        if (!"network".equals(provider)) {
            return false;
        }
        // Network fixes are suppressed while a usable GPS fix is recent.
        if (lastUsableGpsElapsedMs != Long.MIN_VALUE
                && nowElapsedMs >= lastUsableGpsElapsedMs
                && nowElapsedMs - lastUsableGpsElapsedMs <= GPS_PREFERENCE_MS) {
            // For example, with GPS at 10,000 ms, a network fix at 24,000 ms is suppressed (gap
            // 14,000), while one at 26,000 ms goes on to the accuracy check. A time earlier than
            // the last GPS fix does not suppress.
            return false;
        }
        return isAccuracyUsable(hasAccuracy, accuracyMeters, MAX_NETWORK_ACCURACY_METERS, false);
    }

    private static boolean isAccuracyUsable(
            boolean hasAccuracy, float accuracyMeters, float maximum, boolean missingAccuracyIsUsable) {
        if (!hasAccuracy) {
            return missingAccuracyIsUsable;
        }
        // Rejects NaN, infinite, zero and negative accuracies.
        return Float.isFinite(accuracyMeters) && accuracyMeters > 0f && accuracyMeters <= maximum;
    }
}
