/*
 * Checks MiniUDP on loopback. send hands the reply datagram to the given handler. The
 * four-argument send, given 200 and 16, throws SocketTimeoutException when the peer never answers.
 */
package com.belrania.centralcontrolvis.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

public class MiniUDPTest {

    @Test
    public void unicastSendGetsTheReply() throws Exception {
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (peer) {
                DatagramPacket dp = new DatagramPacket(new byte[16], 16);
                peer.receive(dp);
                // The peer sends back 9 followed by the request's first byte, so {7} returns as
                // {9, 7}, proving the reply answers this request.
                peer.send(new DatagramPacket(new byte[]{9, dp.getData()[0]}, 2, dp.getSocketAddress()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        AtomicReference<byte[]> reply = new AtomicReference<>();
        // send has already run the handler when it returns, since reply is read right after
        // without waiting.
        new MiniUDP("127.0.0.1", peer.getLocalPort()).send(new byte[]{7}, dp -> reply.set(Arrays.copyOf(dp.getData(), dp.getLength())));
        assertArrayEquals(new byte[]{9, 7}, reply.get());
    }

    @Test
    public void noReplyTimesOut() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            MiniUDP miniUDP = new MiniUDP("127.0.0.1", silent.getLocalPort(), "127.0.0.1");
            assertThrows(SocketTimeoutException.class, () -> miniUDP.send(new byte[]{7}, 200, 16, dp -> { }));
        }
    }
}
