/*
 * Sends one prebuilt datagram and waits for a matching acknowledgement, returning the
 * acknowledging address or null. exchange makes at most two rounds: the primary addresses first,
 * then the fallback addresses. Each round in which at least one send succeeded calls waitForAck,
 * which listens for up to 400 ms. Rounds stop early once the socket is closed. The socket's read
 * timeout is left changed afterwards.
 */
package com.example.phonegpsbridge;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collection;

final class PhoneGpsUdpExchange {
    static InetAddress exchange(DatagramSocket socket, byte[] packetBytes, Collection<InetAddress> primaryAddresses,
                                Collection<InetAddress> fallbackAddresses, int port, String endpointId,
                                String sessionId, long sequence) throws Exception {
        // First attempt goes to the primary addresses, the second to the fallback ones.
        for (int attempt = 0; attempt < 2 && !socket.isClosed(); ++attempt) {
            boolean sentAny = false;
            for (InetAddress address : attempt == 0 ? primaryAddresses : fallbackAddresses) {
                try {
                    socket.send(new DatagramPacket(packetBytes, packetBytes.length, address, port));
                    sentAny = true;
                } catch (IOException ignored) {
                }
            }
            // If every send in a round threw, there is nothing to wait for, so the code moves
            // straight to the next round.
            if (!sentAny) {
                continue;
            }

            InetAddress ackSender = waitForAck(socket, port, endpointId, sessionId, sequence);
            if (ackSender != null) {
                return ackSender;
            }
        }
        return null;
    }

    private static InetAddress waitForAck(
            DatagramSocket socket, int port, String endpointId, String sessionId, long sequence) throws Exception {
        long deadlineNs = System.nanoTime() + 400_000_000L;
        // One 1024-byte buffer is reused for each receive, so a longer datagram is cut short.
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            long remainingNs = deadlineNs - System.nanoTime();
            if (remainingNs <= 0) {
                return null;
            }
            // Rounds the remaining nanoseconds up to whole milliseconds, with a floor of 1 because
            // a timeout of 0 would block forever. For example, 1,500,000 ns becomes 2 ms.
            int timeoutMs = Math.max(1, (int) ((remainingNs + 999_999L) / 1_000_000L));
            socket.setSoTimeout(timeoutMs);

            DatagramPacket ack = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(ack);
            } catch (SocketTimeoutException e) {
                return null;
            }

            try {
                // Datagrams from another port, ones that fail validation, or ones whose check
                // throws are ignored, and waiting continues until the deadline.
                if (ack.getPort() == port && PhoneGpsProtocol.isValidAck(
                        ack.getData(), ack.getLength(), endpointId, sessionId, sequence)) {
                    return ack.getAddress();
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
