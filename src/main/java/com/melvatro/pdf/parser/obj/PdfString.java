/*
 * Holds a PDF string as raw bytes: text is encoded into bytes on construction, decoded back by
 * getValue, and written by write either as a parenthesised literal or as hex, encrypted first when
 * the output stream carries a key. Equality and hashing follow the byte content, so two strings
 * with the same bytes are interchangeable as map keys.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfCrypto;
import com.melvatro.pdf.parser.PdfOutputStream;
import com.melvatro.pdf.parser.PdfUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PdfString extends ReferencedObject {
    private byte[] bytes;

    /** Latin-1 text is stored as is, other text as UTF-16BE with a byte order mark. */
    public PdfString(String s) {
        if (StandardCharsets.ISO_8859_1.newEncoder().canEncode(s)) {
            bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        } else {
            // For example "€" is not Latin-1, so it is stored as FE FF 20 AC: the byte order mark,
            // then the UTF-16BE code unit.
            byte[] b = s.getBytes(StandardCharsets.UTF_16BE);
            bytes = new byte[b.length + 2];
            bytes[0] = (byte) 0xfe;
            bytes[1] = (byte) 0xff;
            System.arraycopy(b, 0, bytes, 2, b.length);
        }
    }

    /**
     * The array is kept, not copied, and getBytes hands out the same array, so a change made
     * through either side shows in this object and in its hashCode.
     */
    public PdfString(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int getType() {
        return 4;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** Decoded text: UTF-16BE when it starts with a byte order mark, else one char per byte. */
    public String getValue() {
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** Printable text as a literal string, anything else (and encrypted data) as hex. */
    @Override
    protected void write(PdfOutputStream os) throws IOException {
        // With a key the bytes go through PdfCrypto.rc4 and printable starts false, so encrypted
        // output is always hex.
        byte[] b = os.key != null ? PdfCrypto.rc4(os.key, bytes) : bytes;
        boolean printable = os.key == null;
        for (int i = 0; printable && i < b.length; i++) {
            // Bytes are signed, so any byte of 128 or more is negative and forces hex, as does any
            // control byte below 32.
            printable = b[i] >= 32 && b[i] < 127;
        }
        if (!printable) {
            os.print("<" + PdfUtil.toHex(b) + ">");
            return;
        }
        StringBuilder sb = new StringBuilder("(");
        for (byte c : b) {
            // Only parentheses and backslash are escaped; for example a(b) is written as (a\(b\)).
            sb.append(c == '(' || c == ')' || c == '\\' ? "\\" : "").append((char) c);
        }
        os.print(sb.append(")").toString());
    }

    @Override
    public boolean equals(Object o) {
        // Compares byte content only, which matches hashCode.
        return o instanceof PdfString && Arrays.equals(((PdfString) o).bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return render();
    }
}
