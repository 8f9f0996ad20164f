package com.melvatro.fonts;

/**
 * Hex codes for CMap streams.
 */
public class CMapCodes {

    /** 4-digit hex code, e.g. 0x41 gives "&lt;0041&gt;". */
    public static String toCode(int cid) {
        // Uppercase hex padded to four digits; larger ids get more digits.
        return String.format("<%04X>", cid);
    }

    /** UTF-16BE hex of the text; code points above U+FFFF become surrogate pairs. */
    public static String utf16Hex(String text) {
        StringBuilder sb = new StringBuilder("<");
        for (int i = 0; i < text.length(); i++)
            sb.append(String.format("%04X", (int) text.charAt(i)));
        return sb.append('>').toString();
    }
}
