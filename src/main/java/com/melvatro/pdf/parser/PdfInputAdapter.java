/*
 * Wraps a PdfStreamReader so the object parser can read bytes one at a time and look one byte
 * ahead without consuming it, and classifies byte values as PDF white space or delimiters.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.stream.PdfStreamReader;

/**
 * Character input of the ObjectParser.
 */
public class PdfInputAdapter {
    public PdfStreamReader reader;

    public PdfInputAdapter(PdfStreamReader reader) {
        this.reader = reader;
    }

    public int read() {
        return reader.read();
    }

    public int peek() {
        // Gives the next byte as 0..255 without moving position, or -1 once position has reached
        // limit.
        return reader.position < reader.limit ? reader.getData()[reader.position] & 0xff : -1;
    }

    public static boolean isWhitespace(int c) {
        return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
    }

    public static boolean isDelimiter(int c) {
        // -1 counts as a delimiter, so a token also ends at the end of the input.
        return c == -1 || isWhitespace(c) || "()<>[]{}/%".indexOf(c) >= 0;
    }
}
