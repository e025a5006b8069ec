/*
 * Streams the phone's location fixes to a bridge over UDP as JSON datagrams. onCreate opens a
 * socket that may broadcast and asks for location permission. Once permission is granted,
 * onRequestPermissionsResult subscribes to the gps and network providers. Each fix the selection
 * policy lets through gets the next sequence number and is handed to a single background thread.
 * That thread runs the exchange through PhoneGpsUdpExchange and keeps any address it returns as
 * the primary for later fixes.
 */
package com.example.phonegpsbridge;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PhoneGpsBridgeActivity extends Activity implements LocationListener {
    /**
     * Fixed UDP port the bridge listens on; the test binds its own socket to it.
     */
    static final int BRIDGE_PORT = 47474;

    private final PhoneLocationSelectionPolicy policy = new PhoneLocationSelectionPolicy();
    /**
     * A single thread, so exchanges run one at a time in the order fixes were accepted.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Random for each activity instance, so a new instance starts a new session with its sequence
     * counter back at zero.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private DatagramSocket socket;
    private String endpointId;
    private String host;
    private long sequence;
    /**
     * Written by the sender thread and read on other threads, including by the test, hence
     * volatile; it stays null until an exchange returns an address.
     */
    volatile InetAddress primaryAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        endpointId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without a host extra, datagrams go to the limited broadcast address, which is why the
        // socket below enables broadcast.
        host = getIntent().hasExtra("host") ? getIntent().getStringExtra("host") : "255.255.255.255";
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, fine location, is checked; a denial leaves the activity with no
        // location updates.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = getSystemService(LocationManager.class);
        for (String provider : manager.getAllProviders()) {
            // matches needs the whole name to match, so only providers named exactly gps or
            // network subscribe, each at most once a second with no distance threshold.
            if (provider.matches("gps|network")) {
                manager.requestLocationUpdates(provider, 1000, 0, this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!policy.shouldTransmit(location.getProvider(), location.hasAccuracy(), location.getAccuracy(),
                SystemClock.elapsedRealtime())) {
            return;
        }
        // Incremented on the main thread and copied into a local, so the task sends the number
        // this fix got even if later fixes bump the field first.
        long fixSequence = ++sequence;
        sender.execute(() -> {
            // Read once, so the null check and the list built from it see the same value.
            InetAddress primary = primaryAddress;
            try {
                InetAddress acked = PhoneGpsUdpExchange.exchange(socket,
                        PhoneGpsProtocol.encodeLocation(endpointId, sessionId, fixSequence, location),
                        primary == null ? Collections.emptyList() : Collections.singletonList(primary),
                        Arrays.asList(InetAddress.getAllByName(host)), BRIDGE_PORT, endpointId, sessionId,
                        fixSequence);
                // A null result keeps the earlier primary; an exception from the exchange also
                // leaves it unchanged and drops the fix.
                if (acked != null) {
                    primaryAddress = acked;
                }
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops new fixes before the executor and socket they use are torn down.
        getSystemService(LocationManager.class).removeUpdates(this);
        sender.shutdownNow();
        socket.close();
        super.onDestroy();
    }
}
