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
        byte[] add = s.getBytes();
        byte[] b = content == null ? new byte[0] : content;
        content = new byte[b.length + add.length];
        System.arraycopy(b, 0, content, 0, b.length);
        System.arraycopy(add, 0, content, b.length, add.length);
    }

    public void setBytes(byte[] bytes) {
        rawBytes = bytes;
    }

    @Override
    protected void write(PdfOutputStream os) throws IOException {
        byte[] r = rawBytes == null ? new byte[0] : rawBytes;
        byte[] c = content == null ? new byte[0] : content;
        byte[] all = new byte[r.length + c.length];
        System.arraycopy(r, 0, all, 0, r.length);
        System.arraycopy(c, 0, all, r.length, c.length);
        writeStream(os, all, compress);
    }
}
