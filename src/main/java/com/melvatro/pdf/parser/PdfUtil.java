/*
 * Static helpers shared by the parser: logging through one java.util.logging logger, lowercase hex
 * encoding, PDF date strings and reading a whole stream.
 */
package com.melvatro.pdf.parser;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;

public class PdfUtil {
    private static final Logger LOG = Logger.getLogger("com.melvatro.pdf");

    public static void logWarning(String s) {
        LOG.warning(s);
    }

    public static void warn(String s) {
        LOG.warning(s);
    }

    public static void info(String s) {
        LOG.info(s);
    }

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // High nibble, then low nibble, in lowercase; masking with 15 drops the sign
            // extension, so byte -1 gives "ff".
            sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return sb.toString();
    }

    /** PDF date D:YYYYMMDDHHmmSS+HH'mm' of now, in UTC when utc is set. */
    public static String formatDate(boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssZ");
        if (utc) {
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        String s = f.format(new Date());
        // The Z pattern puts a sign and four digits after the 14-digit timestamp, so chars 0..16
        // are the time, the sign and the hours, and the rest is the minutes; +0130 becomes
        // +01'30', and with utc set it is +00'00'.
        return "D:" + s.substring(0, 17) + "'" + s.substring(17) + "'";
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
