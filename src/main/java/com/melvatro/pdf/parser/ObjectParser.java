/*
 * Turns the bytes behind a PdfInputAdapter into PDF objects. readToken scans one lexical token at
 * a time, and parse builds arrays, dictionaries and indirect references from those tokens
 * recursively. When the keyword "stream" follows a dictionary, readStream takes the raw data that
 * comes after it. Up to two tokens are held back, so "12 0 R" can be told apart from two plain
 * numbers. During one nextDecrypted call, strings and stream data are RC4-decrypted with the given
 * key.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfIndirectRef;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNullObject;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.PdfStreamReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads PDF objects from its input. buffer and secondToken are the two look-ahead tokens (needed for
 * "n g R"); with the reader position they make up the whole parser state.
 */
public class ObjectParser {
    /**
     * Returned by readToken at end of input; parse rejects it as the start of an object.
     */
    private static final PdfKeyword EOF = PdfKeyword.of("");
    private static final PdfKeyword R = PdfKeyword.of("R");
    private static final byte[] ENDSTREAM = "endstream".getBytes(StandardCharsets.ISO_8859_1);

    public PdfInputAdapter input;
    public PdfObject buffer;
    public PdfObject secondToken;
    public boolean inObjectStream;
    private final XRefTable xref;
    /**
     * Non-null only while nextDecrypted runs; parse and readStream decrypt with it when it is set.
     */
    private byte[] key;

    public ObjectParser(PdfInputAdapter input, boolean fileLevel, XRefTable xref) {
        this.input = input;
        this.inObjectStream = !fileLevel;
        this.xref = xref;
    }

    public PdfObject nextObject() throws ParseException {
        key = null;
        return parse();
    }

    /** Like nextObject, decrypting strings and stream data with the object key. */
    public PdfObject nextDecrypted(byte[] key) throws ParseException {
        this.key = key;
        try {
            return parse();
        } finally {
            this.key = null;
        }
    }

    /**
     * Hands out buffered look-ahead tokens first, in input order, shifting secondToken into
     * buffer, and reads fresh input only when nothing is buffered.
     */
    private PdfObject token() throws ParseException {
        if (buffer == null) {
            return readToken();
        }
        PdfObject t = buffer;
        buffer = secondToken;
        secondToken = null;
        return t;
    }

    private PdfObject peek() throws ParseException {
        if (buffer == null) {
            buffer = readToken();
        }
        return buffer;
    }

    private PdfObject peekSecond() throws ParseException {
        peek();
        if (secondToken == null) {
            secondToken = readToken();
        }
        return secondToken;
    }

    private PdfObject parse() throws ParseException {
        PdfObject t = token();
        if (t == EOF) {
            throw new ParseException("unexpected end of data");
        }
        // Only a number, then a number, then the keyword R form a reference. For example, "12 0 R"
        // gives xref.getReference(12, 0), while "12 0 obj" leaves 0 and obj buffered for later
        // reads.
        if (t instanceof PdfNumber && peek() instanceof PdfNumber && peekSecond() == R) {
            int generation = ((PdfNumber) token()).value;
            token();
            return new PdfIndirectRef(xref.getReference(((PdfNumber) t).value, generation), xref);
        }
        // Strings nested in arrays and dictionaries are decrypted too, since they pass through
        // this recursive call.
        if (t instanceof PdfString && key != null) {
            return new PdfString(PdfCrypto.rc4(key, ((PdfString) t).getBytes()));
        }
        if (t == PdfKeyword.of("null")) {
            return PdfNullObject.nullValue(xref);
        }
        if (t == PdfKeyword.of("[")) {
            PdfArray a = new PdfArray(xref);
            // If the data ends before "]", the recursive parse meets EOF and throws, so an
            // unterminated array fails rather than looping.
            while (peek() != PdfKeyword.of("]")) {
                a.add(parse());
            }
            token();
            return a;
        }
        if (t != PdfKeyword.of("<<")) {
            return t;
        }
        PdfNullObject d = new PdfNullObject(xref);
        // Keys must be names. Each value is parsed recursively, so it may be a nested array,
        // dictionary or reference, and a repeated key goes to putEntry again.
        while (peek() != PdfKeyword.of(">>")) {
            PdfObject k = token();
            if (!(k instanceof PdfName)) {
                throw new ParseException("invalid dictionary key: " + k);
            }
            d.putEntry(((PdfName) k).getValue(), parse());
        }
        token();
        // readStream reads from the reader's current position, which lies just after "stream" only
        // if no second look-ahead token has been read yet. Inside object streams this check is
        // skipped.
        if (!inObjectStream && peek() == PdfKeyword.of("stream") && secondToken == null) {
            token();
            return readStream(d);
        }
        return "/Page".equals(String.valueOf(d.get("Type"))) ? new PdfPage(d) : d;
    }

    /** Data after the "stream" keyword; a missing or wrong /Length is found by "endstream". */
    private PdfStream readStream(PdfNullObject d) throws ParseException {
        PdfStreamReader r = input.reader;
        byte[] data = r.getData();
        int start = r.position;
        // One end-of-line (CR, LF or CRLF) after "stream" belongs to the keyword, not to the data.
        if (start < r.limit && data[start] == '\r') {
            start++;
        }
        if (start < r.limit && data[start] == '\n') {
            start++;
        }
        int length = -1;
        try {
            // /Length may be an indirect reference, so it is resolved through xref when one
            // exists; any failure leaves length at -1 and the scan below takes over.
            PdfObject l = xref == null ? d.get("Length") : xref.resolveObject(d.get("Length"));
            length = l instanceof PdfNumber ? ((PdfNumber) l).value : -1;
        } catch (Exception e) {
            // scanned below
        }
        // The declared length is kept only if it stays within the data and "endstream" follows
        // after optional whitespace. Otherwise the data runs to the next "endstream", or to limit
        // if there is none, minus trailing CR/LF. For example, with no /Length and
        // "ABC\r\nendstream" the scan finds 5, and trimming leaves 3.
        if (length < 0 || start + length > r.limit || !endsAt(data, start + length, r.limit)) {
            length = indexOf(data, ENDSTREAM, start, r.limit) - start;
            while (length > 0 && (data[start + length - 1] == '\n' || data[start + length - 1] == '\r')) {
                length--;
            }
        }
        byte[] raw = Arrays.copyOfRange(data, start, start + length);
        r.position = start + length;
        if (peek() == PdfKeyword.of("endstream")) {
            token();
        }
        // Cross-reference streams are not decrypted; the bytes of every other stream are decrypted
        // with the same key as strings.
        if (key != null && !"/XRef".equals(String.valueOf(d.get("Type")))) {
            raw = PdfCrypto.rc4(key, raw);
        }
        return new PdfStream(d, new PdfStreamReader(raw));
    }

    private static boolean endsAt(byte[] data, int p, int limit) {
        while (p < limit && PdfInputAdapter.isWhitespace(data[p])) {
            p++;
        }
        return indexOf(data, ENDSTREAM, p, Math.min(limit, p + 9)) == p;
    }

    /**
     * Plain byte search that returns to, not -1, when nothing matches; callers use that value as
     * an end position.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from, int to) {
        for (int i = from; i + pattern.length <= to; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return to;
    }

    private PdfObject readToken() throws ParseException {
        int c;
        while (true) {
            c = input.read();
            if (c == '%') {
                while ((c = input.peek()) != -1 && c != '\r' && c != '\n') {
                    input.read();
                }
            } else if (!PdfInputAdapter.isWhitespace(c)) {
                break;
            }
        }
        switch (c) {
            case -1:
                return EOF;
            case '(':
                return readLiteral();
            case '/':
                return new PdfName(readName());
            case '<':
                if (input.peek() == '<') {
                    input.read();
                    return PdfKeyword.of("<<");
                }
                return new PdfString(PdfStreamReader.hex(input.reader));
            case '>':
                if (input.peek() == '>') {
                    input.read();
                    return PdfKeyword.of(">>");
                }
                return PdfKeyword.of(">");
            case '[':
            case ']':
            case '{':
            case '}':
            case ')':
                return PdfKeyword.of(String.valueOf((char) c));
            default:
                break;
        }
        // Any other byte starts a regular token, which runs to the next delimiter and is then
        // classified as a number, a boolean or a keyword.
        StringBuilder sb = new StringBuilder().append((char) c);
        while (!PdfInputAdapter.isDelimiter(input.peek())) {
            sb.append((char) input.read());
        }
        String w = sb.toString();
        char first = w.charAt(0);
        if (first == '+' || first == '-' || first == '.' || Character.isDigit(first)) {
            try {
                // Integers go through Long first: "42" becomes PdfNumber 42, but "4294967296" does
                // not fit an int and becomes a PdfReal. Any token with a dot is parsed as a float.
                if (w.indexOf('.') < 0) {
                    long v = Long.parseLong(w);
                    return v == (int) v ? new PdfNumber((int) v) : new PdfReal(v);
                }
                return new PdfReal(Float.parseFloat(w));
            } catch (NumberFormatException e) {
                // a keyword such as "-" falls through
            }
        }
        if (w.equals("true") || w.equals("false")) {
            return new PdfBoolean(w.equals("true"));
        }
        return PdfKeyword.of(w);
    }

    private String readName() {
        StringBuilder sb = new StringBuilder();
        while (!PdfInputAdapter.isDelimiter(input.peek())) {
            int c = input.read();
            // A # escape takes up to two hex digits: "#20" gives a space, "#4" before a delimiter
            // gives char 4, and # before a non-hex character stays #.
            if (c == '#') {
                int h = Character.digit(input.peek(), 16) < 0 ? -1 : Character.digit(input.read(), 16);
                int l = h < 0 || Character.digit(input.peek(), 16) < 0 ? -1 : Character.digit(input.read(), 16);
                c = h < 0 ? '#' : l < 0 ? h : h * 16 + l;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    private PdfString readLiteral() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // depth counts unescaped parentheses, so balanced pairs stay in the data and only the
        // matching ")" ends the string. At end of data, the bytes read so far are returned.
        int depth = 1;
        int c;
        while ((c = input.read()) != -1) {
            if (c == '\\') {
                c = input.read();
                int e = "nrtbf".indexOf(c);
                if (e >= 0) {
                    out.write("\n\r\t\b\f".charAt(e));
                } else if (c >= '0' && c <= '7') {
                    int v = c - '0';
                    for (int i = 0; i < 2 && input.peek() >= '0' && input.peek() <= '7'; i++) {
                        v = v * 8 + input.read() - '0';
                    }
                    out.write(v);
                } else if (c == '\r') {
                    if (input.peek() == '\n') {
                        input.read();
                    }
                } else if (c != '\n' && c != -1) {
                    out.write(c);
                }
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                break;
            }
            out.write(c);
        }
        return new PdfString(out.toByteArray());
    }
}
