/*
 * Checks MiniTcp against one-shot peers on loopback. The constructor already connects, so a
 * refused port throws IOException there. connect sends the bytes and returns the peer's reply, or
 * null when the peer closes without writing.
 */
package com.belrania.centralcontrolvis.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MiniTcpTest {

    /** A peer that reads the request and answers it, or closes without a reply when reply is null. */
    private static ServerSocket peer(byte[] reply) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (server; Socket socket = server.accept()) {
                // The peer reads before replying, so the reply comes after connect's request has
                // arrived. 16 bytes are ample for the 1-byte request.
                socket.getInputStream().read(new byte[16]);
                if (reply != null) {
                    socket.getOutputStream().write(reply);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        return server;
    }

    @Test
    public void connectReturnsTheReplyOrNullWhenThePeerCloses() throws Exception {
        ServerSocket answering = peer(new byte[]{4, 5});
        assertArrayEquals(new byte[]{4, 5}, new MiniTcp("127.0.0.1", answering.getLocalPort()).connect(new byte[]{1}));
        ServerSocket closing = peer(null);
        assertNull(new MiniTcp("127.0.0.1", closing.getLocalPort()).connect(new byte[]{1}));
    }

    @Test
    public void aRefusedConnectionThrows() throws Exception {
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Closing the server frees the port, so a later connection to it is refused.
            port = server.getLocalPort();
        }
        assertThrows(IOException.class, () -> new MiniTcp("127.0.0.1", port));
    }
}
