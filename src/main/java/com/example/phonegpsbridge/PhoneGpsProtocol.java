/*
 * Builds the outgoing location datagram and checks replies against it, both as UTF-8 JSON. A reply
 * counts as the ack for a fix only when it echoes the same endpoint, session and sequence.
 */
package com.example.phonegpsbridge;

import android.location.Location;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

final class PhoneGpsProtocol {
    static byte[] encodeLocation(String endpointId, String sessionId, long sequence, Location location)
            throws Exception {
        JSONObject json = new JSONObject().put("type", "location").put("endpointId", endpointId)
                .put("sessionId", sessionId).put("sequence", sequence)
                .put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
        // accuracyMeters is left out, not zeroed, when the fix has no accuracy.
        if (location.hasAccuracy()) {
            json.put("accuracyMeters", location.getAccuracy());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    static boolean isValidAck(byte[] data, int length, String endpointId, String sessionId, long sequence)
            throws Exception {
        // Only the first length bytes are decoded; a missing field makes getString or getLong
        // throw rather than return false.
        JSONObject json = new JSONObject(new String(data, 0, length, StandardCharsets.UTF_8));
        return json.getString("type").equals("ack") && json.getString("endpointId").equals(endpointId)
                && json.getString("sessionId").equals(sessionId) && json.getLong("sequence") == sequence;
    }
}
