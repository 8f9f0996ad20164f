package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.PdfOutputStream;
import com.melvatro.pdf.parser.XRefTable;
import com.melvatro.pdf.parser.stream.PdfStreamReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stream object: dictionary plus data. raw holds the bytes as written (still filtered), reader,
 * data and decodedData the decoded bytes.
 */
public class PdfStream extends PdfNullObject {

    /** Decoded stream bytes. */
    public record Data(byte[] bytes) {
        public byte[] getBytes() {
            return bytes;
        }
    }

    public PdfStreamReader reader;
    public Data data;
    public Data decodedData;
    /**
     * The bytes as written, still filtered. Empty until data is set.
     */
    private byte[] raw = new byte[0];

    public PdfStream(XRefTable xref) {
        super(xref);
    }

    /** Takes the dictionary entries and the raw data as they are; the data is decoded for reading. */
    public PdfStream(PdfNullObject dict, PdfStreamReader in) {
        super(dict.xref);
        // Shares dict's entries map rather than copying it, so puts on either show in both.
        entries = dict.entries;
        // Copies only the bytes from startOffset up to limit.
        raw = Arrays.copyOfRange(in.getData(), in.startOffset, in.limit);
        reader = new PdfStreamReader(raw).slice(0, -1, this);
        data = decodedData = new Data(reader.getData());
    }

    @Override
    public int getType() {
        return 11;
    }

    /** Builder data, written Flate-compressed. */
    public void setData(byte[] bytes) {
        // /Filter is replaced with FlateDecode and raw holds the compressed bytes. reader and data
        // keep the given bytes.
        entries.put("Filter", new PdfName("FlateDecode"));
        raw = PdfStreamReader.deflate(bytes);
        reader = new PdfStreamReader(bytes);
        data = decodedData = new Data(bytes);
    }

    public void setText(String s) {
        // One byte per char; chars above 255 become '?'.
        setData(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    protected void write(PdfOutputStream os) throws IOException {
        // raw is already filtered, so nothing is compressed here. writeStream still sets /Length
        // and encrypts with os.key.
        writeStream(os, raw, false);
    }

    @Override
    public boolean equals(Object o) {
        // super.equals checks for type code 11 first, so the cast sees a stream.
        return super.equals(o) && Arrays.equals(raw, ((PdfStream) o).raw);
    }

    @Override
    public int hashCode() {
        // Combines the entries and raw, the same fields that equals compares.
        return super.hashCode() * 31 + Arrays.hashCode(raw);
    }
}
