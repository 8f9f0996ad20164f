/*
 * Builds stream content in memory. Bytes given by setBytes come first and text added by append is
 * collected after them. write joins the two and writes them as one stream, Flate-compressed if the
 * constructor asked for it.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfOutputStream;
import com.melvatro.pdf.parser.XRefTable;

import java.io.IOException;

/**
 * Page or form content being built: rawBytes (given as bytes) followed by content (appended text).
 */
public class PdfContentStream extends PdfNullObject {
    public byte[] content;
    public byte[] rawBytes;
    public boolean clipApplied;
    private final boolean compress;

    public PdfContentStream(XRefTable xref) {
        this(xref, false);
    }

    public PdfContentStream(XRefTable xref, boolean compress) {
        super(xref);
        this.compress = compress;
    }

    @Override
    public int getType() {
        return 14;
    }

    public void append(String s) {
        // Encodes with the platform default charset; each call copies both arrays into a new one,
        // so the cost grows with the content size.
        content = concat(content, s.getBytes());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Either side may be null, which counts as empty, so write also works before anything has
        // been set.
        byte[] r = a == null ? new byte[0] : a;
        byte[] c = b == null ? new byte[0] : b;
        byte[] all = new byte[r.length + c.length];
        System.arraycopy(r, 0, all, 0, r.length);
        System.arraycopy(c, 0, all, r.length, c.length);
        return all;
    }

    public void setBytes(byte[] bytes) {
        rawBytes = bytes;
    }

    @Override
    protected void write(PdfOutputStream os) throws IOException {
        writeStream(os, concat(rawBytes, content), compress);
    }
}
