/*
 * Writes the low length bytes of value, most significant first; e.g. 258 with length 4 gives 00 00
 * 01 02, and -1 gives FF FF FF FF.
 */
package com.sylatia.datasync.util;

/**
 * Numbers as the data-sync package writes them: big-endian bytes.
 */
public class ConverByte {
    public static byte[] intToByteArray(int value, int length) {
        byte[] lBytes = new byte[length];
        for (int i = 0; i < length; i++) {
            lBytes[i] = (byte) (value >>> (8 * (length - 1 - i)));
        }
        return lBytes;
    }
}
