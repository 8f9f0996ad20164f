package com.melvatro.util;

/**
 * String helpers.
 */
public class TextUtils {

    /** Replaces every literal occurrence of from by to. */
    public static String replace(String s, String from, String to) {
        // An empty from returns s as is, because String.replace would insert to between every
        // character.
        return s == null || from == null || from.isEmpty() ? s : s.replace(from, to);
    }

    /**
     * Short decimal for content streams: up to 4 decimals, no trailing zeros, no exponent;
     * e.g. 0.75 gives "0.75", 1.0 gives "1" and 6.1E-17 gives "0".
     */
    public static String formatNumber(double v) {
        // Rounds half up to 4 decimals, so 1.23456 gives "1.2346". A result of 0 prints "0", never
        // "-0".
        long r = Math.round(v * 10000);
        if (r == 0) return "0";
        return java.math.BigDecimal.valueOf(r, 4).stripTrailingZeros().toPlainString();
    }
}
