/*
 * Wraps one TCP socket that connects in the constructor, with separate connect and read timeouts
 * and Nagle's algorithm off. Each instance serves one exchange: send or connect writes the bytes,
 * optionally lets a callback read from the socket, then closes it. A later call on the same
 * instance finds the socket closed.
 */
package com.belrania.centralcontrolvis.tool;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

public class MiniTcp {

    private final Socket socket;

    public MiniTcp(String ip, int port) throws IOException {
        this(ip, port, 5000);
    }

    public MiniTcp(String ip, int port, int timeOut) throws IOException {
        this(ip, port, timeOut, timeOut);
    }

    /**
     * Blocks up to connectTimeOut milliseconds and throws IOException if the peer cannot be
     * reached, so a returned instance has connected.
     */
    public MiniTcp(String ip, int port, int connectTimeOut, int readTimeOut) throws IOException {
        socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
        socket.connect(socketAddress, connectTimeOut);
        socket.setSoTimeout(readTimeOut);
        socket.setTcpNoDelay(true);
    }

    /**
     * 无线程阻塞
     */
    public void send(byte[] sendDataPackage) throws Exception {
        connect(sendDataPackage, null);
    }

    /**
     * Reads once into a 1024-byte buffer and returns exactly the bytes read. It returns null if
     * the stream ended or the read failed or timed out, since that IOException is only printed;
     * longer replies are cut at what the first read delivered.
     */
    public byte[] connect(byte[] sendDataPackage) throws Exception {
        AtomicReference<byte[]> receiveBytes = new AtomicReference<>();
        connect(sendDataPackage, object -> {
            byte[] bytes = new byte[1024];
            Socket socket = (Socket) object;
            try {
                int len = socket.getInputStream().read(bytes);
                // end of stream: nothing received
                if (len < 0) {
                    return;
                }
                byte[] curr_bytes = new byte[len];
                System.arraycopy(bytes, 0, curr_bytes, 0, len);
                receiveBytes.set(curr_bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        return receiveBytes.get();
    }

    public void connect(byte[] sendDataPackage, Callback callback) throws Exception {
        // Socket rejects a buffer size of 0, so the packet must not be empty.
        socket.setSendBufferSize(sendDataPackage.length);
        try {
            OutputStream os = socket.getOutputStream();
            os.write(sendDataPackage);
            if (callback != null) {
                callback.handle(socket);
            }
        } finally {
            // Closing here covers the write, the callback and any exception between them.
            if (!socket.isClosed() && socket.isConnected())
            {
                socket.close();
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    /**
     * The object passed in is the connected Socket, which the handler casts.
     */
    public interface Callback {
        void handle(Object object);
    }

}
