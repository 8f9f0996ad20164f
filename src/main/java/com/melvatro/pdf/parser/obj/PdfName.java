/*
 * Name value stored without its slash. toString adds the slash and escapes the text, while
 * equality and hash use the raw text.
 */
package com.melvatro.pdf.parser.obj;

public class PdfName extends ReferencedObject {
    private final String value;

    public PdfName(String value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return 5;
    }

    /** The name without the slash. */
    public String getValue() {
        return value;
    }

    /** Writes delimiters, white space, '#' and non-printable characters as #xx. */
    public static String escape(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (c < 33 || c > 126 || "()<>[]{}/%#".indexOf(c) >= 0) {
                // Writes the low 8 bits as two hex digits: a space gives #20 and '#' gives #23,
                // and a char above 255 loses its high byte.
                sb.append('#').append(String.format("%02x", c & 0xff));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PdfName && ((PdfName) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "/" + escape(value);
    }
}
