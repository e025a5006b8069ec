/*
 * Runs the activity under Robolectric against a UDP socket on loopback at the bridge port, which
 * acts as the bridge. The test grants permission and feeds two fixes. It then reads the one
 * datagram that arrives and replies with an ack built from it. Finally it waits until the activity
 * records loopback as its primary address.
 */
package com.example.phonegpsbridge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class PhoneGpsBridgeActivityTest {
    @Test
    public void gpsFixReachesTheBridgeAndItsAckIsTaken() throws Exception {
        // Sets the id the activity reads as endpointId, so the sent JSON carries phone-1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "phone-1");
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket bridge = new DatagramSocket(PhoneGpsBridgeActivity.BRIDGE_PORT, loopback)) {
            // Bounds the receive below, so a missing datagram fails the test after five seconds
            // instead of hanging.
            bridge.setSoTimeout(5000);
            PhoneGpsBridgeActivity activity = Robolectric.buildActivity(PhoneGpsBridgeActivity.class,
                    new Intent().putExtra("host", "127.0.0.1")).setup().get();
            activity.onRequestPermissionsResult(1,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[2]);
            Location fix = new Location("gps");
            fix.setLatitude(52.5);
            fix.setLongitude(13.25);
            LocationManager manager = activity.getSystemService(LocationManager.class);
            // Held back: no accuracy.
            shadowOf(manager).simulateLocation(new Location("network"));
            shadowOf(manager).simulateLocation(fix);
            // Runs queued main-looper work so the listener receives the simulated fixes.
            idleMainLooper();

            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            bridge.receive(packet);
            JSONObject sent = new JSONObject(new String(packet.getData(), 0, packet.getLength(), UTF_8));
            assertEquals(52.5, sent.getDouble("latitude"), 0);
            assertEquals(13.25, sent.getDouble("longitude"), 0);
            // Reuses the received object with only type changed, so endpointId, sessionId and
            // sequence match the values isValidAck compares.
            byte[] ack = sent.put("type", "ack").toString().getBytes(UTF_8);
            bridge.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
            // primaryAddress is set on the sender thread, so this polls it up to 100 times at 20
            // ms, about two seconds.
            for (int i = 0; i < 100 && activity.primaryAddress == null; i++) {
                Thread.sleep(20);
            }
            assertEquals(loopback, activity.primaryAddress);
        }
    }
}
