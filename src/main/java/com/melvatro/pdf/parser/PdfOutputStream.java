/*
 * Forwards every byte to the wrapped stream and counts it, so the writer can take getPosition as
 * the byte offset of whatever it starts next. key is state shared with stream writing:
 * PdfDictionary.writeStream reads it to RC4-encrypt the stream data.
 */
package com.melvatro.pdf.parser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Counts the bytes written. key is the encryption key of the object being written, or null.
 */
public class PdfOutputStream extends OutputStream {
    private final OutputStream out;
    private long position;
    public byte[] key;

    public PdfOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        position++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // OutputStream.write(byte[]) routes through this method, so bytes written by print are
        // counted too.
        position += len;
    }

    public void print(String s) throws IOException {
        // ISO-8859-1 gives one byte per char, so the count grows by the string length for text
        // below 256.
        write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public long getPosition() {
        return position;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
