/*
 * Locates the linearization parameter dictionary near the start of the reader's data and parses it
 * once, in the constructor. The accessors only read entries of that parsed dictionary, so a failed
 * search or parse shows up as a ParseException when the object is built.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.stream.PdfStreamReader;

import java.nio.charset.StandardCharsets;

/**
 * The linearization parameter dictionary (the first object of a linearized file).
 */
public class Linearization {
    public PdfDictionary parameters;

    public Linearization(PdfStreamReader reader, XRefTable xref) throws ParseException {
        byte[] data = reader.getData();
        String head = new String(data, reader.startOffset, Math.min(1024, reader.limit - reader.startOffset), StandardCharsets.ISO_8859_1);
        // Only the first 1024 bytes are searched. If "/Linearized" is absent, indexOf gives -1,
        // lastIndexOf then also gives -1, and the constructor throws.
        int start = head.lastIndexOf("<<", head.indexOf("/Linearized"));
        if (start < 0) {
            throw new ParseException("no linearization dictionary");
        }
        PdfObject o = new ObjectParser(new PdfInputAdapter(reader.slice(reader.startOffset + start, -1, null)), true, xref).nextObject();
        if (!(o instanceof PdfDictionary)) {
            throw new ParseException("invalid linearization dictionary");
        }
        parameters = (PdfDictionary) o;
    }

    /** The end offset of the first page (/E) as recorded in the dictionary. */
    public int readOffset() {
        // A missing /E entry yields 0.
        return parameters.getInt("E", 0);
    }

    public int getFirstPageOffset() throws ParseException {
        return readOffset();
    }
}
