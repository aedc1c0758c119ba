/*
 * Static helpers that dump bytes as hex and copy byte ranges.
 */
package com.peltanex.util;

import java.util.Locale;

public class ByteUtil {
    /**
     * Writes two uppercase hex digits per byte, a space after each and "\r\n" after every
     * sixteenth, so {0x0A, 0xFF} gives "0A FF ".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String aHex = Integer.toHexString(((int) bytes[i]) & 0xff).toUpperCase(Locale.getDefault());
            if (aHex.length() == 1) {
                aHex = "0" + aHex;
            }
            sb.append(aHex);
            if (i % 16 != 15) {
                sb.append(" ");
            } else {
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * Copies forward one index at a time with no bounds checks of its own.
     */
    static public void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        for (int i=0; i<length; i++) {
            dest[destPos + i] = src[srcPos + i];
        }
    }

}
