/*
 * Reads bytes from an array through a position that stops at limit, and turns a stream's raw bytes
 * into decoded bytes. slice is the entry point: without a stream dictionary it returns a window
 * over the same array, and with one it copies the bytes and runs each /Filter in order, Flate
 * through inflate then predict, hex through hex. deflate is the inverse of inflate, used when
 * writing. A window reader shares the array with its parent but keeps its own position, limit and
 * mark.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Byte reader over a shared array (positions are indexes into getData()), and decoder of stream
 * data: a slice with a stream dictionary is decoded through its /Filter chain.
 */
public class PdfStreamReader {
    /**
     * Positions and limits are absolute indexes into this array, also in readers made by slice
     * without a dictionary.
     */
    private final byte[] data;
    /**
     * Bytes from startOffset to limit; equals data.length for a new reader.
     */
    public int length;
    public int position;
    /**
     * Exclusive end; read returns -1 once position reaches it.
     */
    public int limit;
    public int startOffset;
    public int markPosition;
    public PdfDictionary streamDict;
    public boolean decoded;

    public PdfStreamReader(byte[] data) {
        this.data = data;
        length = limit = data.length;
    }

    public int read() {
        // Masked to 0..255 so that -1 only ever means the end.
        return position < limit ? data[position++] & 0xff : -1;
    }

    public int readByte() {
        return read();
    }

    public void skip(int n) {
        // Not checked against limit; a position past limit just makes read return -1.
        position += n;
    }

    public void mark() {
        markPosition = position;
    }

    /** Skips line end bytes at the current position. */
    public void skipLine() {
        // Stops at the first byte that is neither CR nor LF, so several blank lines are skipped at
        // once.
        while (position < limit && (data[position] == '\r' || data[position] == '\n')) {
            position++;
        }
    }

    public byte[] getData() {
        return data;
    }

    /** The /E offset of a linearization dictionary in the first 1024 bytes, else 0. */
    public int getFirstPageOffset() {
        // The window is cut at limit, so a short reader looks at fewer than 1024 bytes.
        String head = new String(data, startOffset, Math.min(1024, limit - startOffset), StandardCharsets.ISO_8859_1);
        int i = head.indexOf("/Linearized");
        Matcher m = Pattern.compile("/E\\s+(\\d+)").matcher(head);
        // The /E match must start after /Linearized; e.g. "/Linearized 1 /L 9000 /E 1234" gives
        // 1234, and a head without /Linearized gives 0.
        return i >= 0 && m.find(i) ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * Reader on the same data from offset (length -1: to the end). With a stream dictionary the
     * bytes are copied and decoded; decoded is false when a filter is not supported.
     */
    public PdfStreamReader slice(int offset, int length, PdfDictionary streamDict) {
        // A negative length, or one running past the array, ends at data.length; e.g. offset 100
        // and length 50 on 120 bytes ends at 120.
        int end = length < 0 ? data.length : Math.min(data.length, offset + length);
        if (streamDict == null) {
            // No decoding: a view on the same array, with startOffset and position both at offset.
            PdfStreamReader r = new PdfStreamReader(data);
            r.startOffset = r.position = offset;
            r.limit = end;
            r.length = end - offset;
            return r;
        }
        byte[] b = Arrays.copyOfRange(data, offset, end);
        boolean ok = true;
        PdfObject filter = streamDict.get("Filter");
        PdfObject parms = streamDict.get("DecodeParms");
        // Number of filters: the array's size, 1 for a single name, 0 when absent, in which case
        // the bytes are only copied.
        int n = filter instanceof PdfArray ? ((PdfArray) filter).size() : filter == null ? 0 : 1;
        for (int i = 0; i < n && ok; i++) {
            // Filter names are compared by their text form with the leading slash, so both the
            // full and the abbreviated names are listed.
            String name = (filter instanceof PdfArray ? ((PdfArray) filter).get(i) : filter).toString();
            // A DecodeParms array is read in step with the filters; a single dictionary applies to
            // every filter.
            PdfObject p = parms instanceof PdfArray ? ((PdfArray) parms).get(i) : parms;
            if (name.equals("/FlateDecode") || name.equals("/Fl")) {
                b = predict(inflate(b), p instanceof PdfDictionary ? (PdfDictionary) p : null);
            } else if (name.equals("/ASCIIHexDecode") || name.equals("/AHx")) {
                b = hex(new PdfStreamReader(b));
            } else {
                // An unknown filter ends the loop; b keeps the output of the filters before it and
                // decoded becomes false.
                ok = false;
            }
        }
        PdfStreamReader r = new PdfStreamReader(b);
        r.streamDict = streamDict;
        r.decoded = ok;
        return r;
    }

    private static byte[] inflate(byte[] b) {
        Inflater inf = new Inflater();
        inf.setInput(b);
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length * 3);
        byte[] buf = new byte[8192];
        try {
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                // With no output and either no input left (truncated data) or a preset dictionary
                // needed, the loop could never finish, so it stops with what it has.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            // keep what was decoded before the damaged part
        }
        // Releases the inflater's native resources, after both a normal end and a data error.
        inf.end();
        return out.toByteArray();
    }

    public static byte[] deflate(byte[] b) {
        Deflater def = new Deflater();
        def.setInput(b);
        // finish must come before the loop, otherwise deflate keeps waiting for input and finished
        // never becomes true.
        def.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length / 2 + 16);
        byte[] buf = new byte[8192];
        while (!def.finished()) {
            out.write(buf, 0, def.deflate(buf));
        }
        def.end();
        return out.toByteArray();
    }

    /** Undoes a PNG (10-15) or TIFF (2, 8 bits) predictor. */
    private static byte[] predict(byte[] b, PdfDictionary p) {
        // Predictor 1, or no DecodeParms at all, means the bytes are already final.
        int predictor = p == null ? 1 : p.getInt("Predictor", 1);
        if (predictor < 2) {
            return b;
        }
        int colors = p.getInt("Colors", 1), bits = p.getInt("BitsPerComponent", 8);
        // Bytes per pixel, at least 1 for sub-byte samples; e.g. Colors 3 at 8 bits gives 3,
        // Colors 1 at 4 bits gives 1.
        int bpp = Math.max(1, colors * bits / 8);
        // Bytes per row, rounded up; e.g. 3 colours, 8 bits and 4 columns give 12, and 1 colour, 1
        // bit and 10 columns give 2.
        int row = (colors * bits * p.getInt("Columns", 1) + 7) / 8;
        if (predictor == 2) {
            for (int s = 0; s < b.length; s += row) {
                // Each byte adds the byte bpp before it in the same row, in place and wrapping;
                // e.g. the row 5 3 2 with bpp 1 becomes 5 8 10.
                for (int i = s + bpp; i < Math.min(s + row, b.length); i++) {
                    b[i] += b[i - bpp];
                }
            }
            return b;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        // The row above the first row counts as all zeros.
        byte[] prev = new byte[row];
        // Each PNG row is one filter type byte followed by row data bytes, hence the stride of row
        // + 1.
        for (int s = 0; s < b.length; s += row + 1) {
            int type = b[s];
            // copyOfRange pads with zeros when the last row is short, so cur always has row bytes.
            byte[] cur = Arrays.copyOfRange(b, s + 1, s + 1 + row);
            for (int i = 0; i < row; i++) {
                // a is the byte bpp to the left, up the byte above, c the byte above-left; each is
                // 0 outside the row.
                int a = i >= bpp ? cur[i - bpp] & 0xff : 0, up = prev[i] & 0xff, c = i >= bpp ? prev[i - bpp] & 0xff : 0;
                // Type 0 and any unknown type add nothing.
                int add = 0;
                if (type == 1) {
                    add = a;
                } else if (type == 2) {
                    add = up;
                } else if (type == 3) {
                    add = (a + up) / 2;
                } else if (type == 4) {
                    int pa = Math.abs(up - c), pb = Math.abs(a - c), pc = Math.abs(a + up - 2 * c);
                    // Paeth: pa, pb and pc are the distances of a, up and c from a + up - c, the
                    // nearest wins and ties go to a, then up; e.g. a 10, up 20, c 10 give pa 10,
                    // pb 0, pc 10, so up.
                    add = pa <= pb && pa <= pc ? a : pb <= pc ? up : c;
                }
                // The byte sum wraps mod 256; e.g. type Up with 200 above and 100 here gives 44.
                cur[i] += add;
            }
            out.write(cur, 0, row);
            // The decoded row becomes the reference row for the next one.
            prev = cur;
        }
        return out.toByteArray();
    }

    public static byte[] hex(PdfStreamReader in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int hi = -1;
        int c;
        // Stops at the end of input or at '>', which is consumed.
        while ((c = in.read()) != -1 && c != '>') {
            // Whitespace and other non-hex characters are skipped; e.g. "4 1>" yields the single
            // byte 0x41.
            int d = Character.digit(c, 16);
            if (d >= 0) {
                if (hi < 0) {
                    hi = d;
                } else {
                    out.write(hi * 16 + d);
                    hi = -1;
                }
            }
        }
        // An odd final digit is taken as the high half; e.g. "A>" yields 0xA0.
        if (hi >= 0) {
            out.write(hi * 16);
        }
        return out.toByteArray();
    }
}
