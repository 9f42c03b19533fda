/*
 * Sends one UDP datagram to a unicast, broadcast or multicast address and can hand replies to a
 * callback. The mode comes from typeOf on the target ip unless it is given explicitly. Unicast and
 * broadcast wait for a single reply. Multicast joins the group and keeps receiving until the
 * thread is interrupted, stopReceive is called or a receive times out. Each send opens and closes
 * its own socket, so an instance holds only settings and the stop flag.
 */
package com.belrania.centralcontrolvis.tool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.atomic.AtomicReference;

public class MiniUDP {

    public enum ComM {
        UNICAST,
        BROADCAST,
        MULTICAST
    }

    /**
     * Datagrams longer than this many bytes are truncated to it.
     */
    private static final int RECEIVE_DATA_PACKAGE_SIZE = 1024;
    private static final int RECEIVE_TIME_OUT = 5000;//5s

    private final String ip;
    private final int port;
    private final String local_ip;
    private final int local_port;
    private final ComM comM;

    /**
     * Volatile so a stopReceive from another thread reaches the loop; it is checked only between
     * packets.
     */
    private volatile boolean is_stopReceive = false;

    public MiniUDP(String ip, int port, String local_ip, int local_port, ComM comM) {
        this.ip = ip;
        this.port = port;
        this.local_ip = local_ip;
        this.local_port = local_port;
        this.comM = comM;
    }

    public MiniUDP(String ip, int port) {
        this(ip, port, null);
    }

    public MiniUDP(String ip, int port, String local_ip) {
        // Local port 0 lets the system choose one.
        this(ip, port, local_ip, 0, typeOf(ip));
    }

    public void send(byte[] sendDataPackage) throws Exception {
        send(sendDataPackage, null);
    }

    public void send(byte[] sendDataPackage, HandleReceiveDataPacket handleReceiveDP) throws Exception {
        send(sendDataPackage, RECEIVE_TIME_OUT, RECEIVE_DATA_PACKAGE_SIZE, handleReceiveDP);
    }

    public void send(byte[] sendDataPackage, int receive_timeOut, int receive_dataPackage_size, HandleReceiveDataPacket handleReceiveDP) throws Exception {
        // Resolved first, so an unknown host throws before any socket is opened.
        InetAddress inetAddress = InetAddress.getByName(ip); //单播目的IP 广播IP 组播IP
        DatagramPacket sendDP = new DatagramPacket(sendDataPackage, sendDataPackage.length, inetAddress, port);
        DatagramSocket datagramSocket = null;
        MulticastSocket multicastSocket = null;
        try {
            if (ComM.MULTICAST == comM) {  //初始化socket
                multicastSocket = new MulticastSocket(local_port);
            } else {
                // A null local ip binds the wildcard address. A null mode, which typeOf returns
                // for malformed ips, also takes this path and acts as unicast.
                datagramSocket = new DatagramSocket(local_port, local_ip != null ? InetAddress.getByName(local_ip) : null); //0, 表示端口号由系统自动分配  //指定本地IP地址
                if (ComM.BROADCAST == comM) { //广播数据报传送
                    datagramSocket.setBroadcast(true);
                }
            }
            if (ComM.MULTICAST == comM) {
                if (handleReceiveDP != null) {
                    if (local_ip != null) {
                        multicastSocket.setInterface(InetAddress.getByName(local_ip)); //Specify this socket's interface.
                    }
                    multicastSocket.joinGroup(inetAddress);
                }
                multicastSocket.send(sendDP);
                if (handleReceiveDP != null) {
                    multicastSocket.setSoTimeout(receive_timeOut);
                    // The buffer is reused for every packet, so a handler that keeps the bytes
                    // must copy them before returning.
                    byte[] receiveBuffer = new byte[receive_dataPackage_size];
                    // Reset on entry, so a stopReceive made before send has no effect.
                    is_stopReceive = false;
                    while (!Thread.currentThread().isInterrupted() && !is_stopReceive) { //接受数据
                        DatagramPacket receiveDP = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                        // With no packet within receive_timeOut this throws
                        // SocketTimeoutException, which leaves send through the finally block.
                        multicastSocket.receive(receiveDP); //阻塞
                        handleReceiveDP.handle(receiveDP);
                    }
                    return;
                }
            } else {
                datagramSocket.send(sendDP); //send
                if (handleReceiveDP != null) {
                    datagramSocket.setSoTimeout(receive_timeOut);
                    byte[] receiveBuffer = new byte[receive_dataPackage_size];
                    DatagramPacket receiveDP = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                    // Only the first reply is delivered; a timeout throws to the caller.
                    datagramSocket.receive(receiveDP); //阻塞
                    handleReceiveDP.handle(receiveDP);
                    return;
                }
            }
        } finally {
            if (ComM.MULTICAST == comM) {
                if (multicastSocket != null) {
                    // The group is left only when it was joined, that is, when a handler was
                    // given; the inner finally still closes if leaving fails.
                    if (handleReceiveDP != null) {
                        try {
                            multicastSocket.leaveGroup(inetAddress);
                        } finally {
                            multicastSocket.close();
                        }
                    }
                    multicastSocket.close();
                }
            } else {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            }
        }
    }

    /**
     * Multicasts three bytes and stores each reply; with no stopReceive it ends when five seconds
     * pass without a packet and the timeout escapes main.
     */
    public static void main(String[] args) throws Exception {
        byte[] sendDataPackage = new byte[]{2, 0, 0};
        AtomicReference<byte[]> receiveBytes = new AtomicReference<>();
        MiniUDP miniUDP = new MiniUDP("225.1.0.0", 3333, "169.254.1.52", 3334, ComM.MULTICAST);
        miniUDP.send(sendDataPackage, dp -> {
            byte[] bytes = dp.getData();
            receiveBytes.set(bytes);
        });
    }

    private static ComM typeOf(String ip) {
        if ("255.255.255.255".equals(ip)) {
            return ComM.BROADCAST;
        }
        String[] octets = ip.split("\\.");
        if (octets.length != 4) {
            return null;
        }
        long address = (Long.parseLong(octets[0]) << 24) + (Long.parseLong(octets[1]) << 16) + (Long.parseLong(octets[2]) << 8) + Long.parseLong(octets[3]);
        // bounds are 224.0.0.0 and 239.255.255.255 as signed 32-bit values
        if ((int) address >= -536870912 && (int) address <= -268435457) {
            return ComM.MULTICAST;
        }
        return ComM.UNICAST;
    }

    /**
     * The loop sees the flag only after its current blocking receive returns.
     */
    public synchronized void stopReceive() {
        is_stopReceive = true;
    }

    public interface HandleReceiveDataPacket {
        void handle(DatagramPacket datagramPacket);
    }

}
