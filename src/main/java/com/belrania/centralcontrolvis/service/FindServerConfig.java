/*
 * Finds a reachable server in two stages: a TCP connect to the given or default address, then a
 * UDP broadcast asking servers to reply. Returns a two-element array of ip and port strings.
 * Either entry stays null when nothing usable was found.
 */
package com.belrania.centralcontrolvis.service;

import android.content.Context;

import com.belrania.centralcontrolvis.tool.GetIpFromAndroid;
import com.belrania.centralcontrolvis.tool.MiniBaseConversion;
import com.belrania.centralcontrolvis.tool.MiniTcp;
import com.belrania.centralcontrolvis.tool.MiniUDP;

public class FindServerConfig {

    private static final String SERVER_IP = "169.254.1.11";
    private static final int SERVER_PORT = 80;


    public static String[] find(String serverIp, int serverPort, Context context){
        String[] serverConfig = new String[2];
        // With no saved ip the port is replaced as well, so any passed port is ignored.
        if (serverIp == null) {
            serverIp = SERVER_IP;
            serverPort = SERVER_PORT;
        }
        if (tryConnect(serverIp, serverPort)) {
            serverConfig[0] = serverIp;
            serverConfig[1] = String.valueOf(serverPort);
            return serverConfig;
        }
        MiniUDP miniUDP = new MiniUDP(
                "255.255.255.255",
                6666,
                GetIpFromAndroid.get(context)
        );
        try {
            // A broadcast MiniUDP waits for one reply for up to five seconds; a timeout throws, is
            // printed below and leaves both entries null.
            miniUDP.send("Find ServerConfig".getBytes(), dp -> {
                System.out.println(dp.getAddress());
                byte[] bytes = dp.getData();
                int length = dp.getLength();
                // Bytes 0 to 3 are not read; the sender's address becomes the ip. Only a 6-byte
                // reply carries a big-endian port in bytes 4 and 5, e.g. 0x1F, 0x90 gives 8080. A
                // 4- or 5-byte reply yields an ip with a null port.
                if (length < 4) {
                    return;
                }
                serverConfig[0] = dp.getAddress().getHostAddress();
                if (length == 6) {
                    serverConfig[1] = String.valueOf(MiniBaseConversion.bytesToInt(new byte[]{bytes[4], bytes[5]}));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverConfig;
    }

    /**
     * Opens and at once closes a connection with a five-second timeout; any failure counts as
     * unreachable.
     */
    private static boolean tryConnect(String serverIp, int serverPort) {
        try {
            new MiniTcp(serverIp, serverPort, 5000).close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
