/*
 * Converts between big-endian byte arrays and ints.
 */
package com.belrania.centralcontrolvis.tool;

public class MiniBaseConversion {

    /**
     * Four bytes give a 32-bit value; any other length reads only the first two bytes as unsigned
     * 16-bit, e.g. {0x1F, 0x90} gives 8080. The 0xff masks stop negative bytes from
     * sign-extending.
     */
    public static int bytesToInt(byte[] bytes) {
        return bytes.length == 4 ?
                (((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff)) :
                ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
    }

    /**
     * Only size 4 is supported; any other size returns null.
     */
    public static byte[] intToBytes(int num, int byte_size) {
        if (byte_size != 4) {
            return null;
        }
        return new byte[]{(byte) (num >> 24 & 0xff), (byte) (num >> 16 & 0xff), (byte) (num >> 8 & 0xff), (byte) (num & 0xff)};
    }

}
