/*
 * Checks MiniBaseConversion's big-endian packing: 0x9c,0x41 give 40001, a first byte of 0x81 gives
 * a negative int, intToBytes inverts the 4-byte case, and intToBytes(1, 2) gives null.
 */
package com.belrania.centralcontrolvis.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MiniBaseConversionTest {

    @Test
    public void bigEndianBytesAndBack() {
        assertEquals(0x9c41, MiniBaseConversion.bytesToInt(new byte[]{(byte) 0x9c, 0x41}));
        assertEquals(0x81020304, MiniBaseConversion.bytesToInt(new byte[]{(byte) 0x81, 2, 3, 4}));
        assertArrayEquals(new byte[]{(byte) 0x81, 2, 3, 4}, MiniBaseConversion.intToBytes(0x81020304, 4));
        assertNull(MiniBaseConversion.intToBytes(1, 2));
    }
}
